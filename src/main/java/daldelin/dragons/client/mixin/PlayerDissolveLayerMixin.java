package daldelin.dragons.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_742;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import daldelin.dragons.client.render.dissolve.DissolveRenderLayers;
import daldelin.dragons.client.render.dissolve.DissolveShaders;
import daldelin.dragons.client.render.shader.IrisCompat;
import daldelin.dragons.client.transform.TransformController;

/**
 * A transforming player's humanoid body draws on the dissolve layer, with the uniforms
 * PlayerEntityRendererMixin set for that player. With Iris shaders on or the program not loaded,
 * the vanilla layer stays.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public abstract class PlayerDissolveLayerMixin {

    @Inject(method = "getRenderLayer", at = @At("HEAD"), cancellable = true)
    @SuppressWarnings("unchecked")
    private void votivedragons$dissolveLayer(class_1309 entity, boolean showBody, boolean translucent,
                                             boolean showOutline, CallbackInfoReturnable<class_1921> cir) {
        if (entity instanceof class_742 p && TransformController.active(p.method_5667())
                && !IrisCompat.areShadersActive() && DissolveShaders.dissolveReady()) {
            cir.setReturnValue(DissolveRenderLayers.dissolve(((class_897<class_1309>) (Object) this).method_3931(entity)));
        }
    }
}
