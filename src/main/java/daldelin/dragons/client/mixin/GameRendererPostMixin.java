package daldelin.dragons.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import daldelin.dragons.client.render.shader.DragonTransformPipeline;

/**
 * Post-Iris phase: once the world renderer has returned (and a shader pack has composited the
 * frame), the transform pass that {@link DragonTransformPipeline#render} deferred is drawn.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public class GameRendererPostMixin {

    @Inject(method = "renderWorld",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/render/WorldRenderer;render(Lnet/minecraft/client/render/RenderTickCounter;ZLnet/minecraft/client/render/Camera;Lnet/minecraft/client/render/GameRenderer;Lnet/minecraft/client/render/LightmapTextureManager;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V",
                    shift = At.Shift.AFTER))
    private void votivedragons$renderPostIris(CallbackInfo ci) {
        // Without a deferred frame (no shader pack, or nothing to draw) this returns at once.
        DragonTransformPipeline.renderPostIris();
    }
}
