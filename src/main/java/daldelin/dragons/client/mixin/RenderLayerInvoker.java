package daldelin.dragons.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_293;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for the private RenderLayer.of(...) factory, used to build custom
 * render layers with their own phase parameters.
 */
@Mixin(class_1921.class)
@Environment(EnvType.CLIENT)
public interface RenderLayerInvoker {
    @Invoker("of")
    static class_1921.class_4687 votivedragons$of(String name, class_293 vertexFormat,
                                                  class_293.class_5596 drawMode, int bufferSize,
                                                  class_1921.class_4688 phases) {
        // Mixin replaces this body with the real factory call, so the throw runs only if the
        // invoker was never applied.
        throw new AssertionError();
    }
}
