package daldelin.dragons.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import daldelin.dragons.client.mob.DragonMobRenderer;
import daldelin.dragons.client.mob.DragonMobRenderers;
import daldelin.dragons.client.mob.DragonMobState;

/**
 * A mob the server made a dragon (one with a snapshot in {@link DragonMobState}) is drawn by the
 * dragon mob renderer instead of its vanilla one.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public abstract class DragonMobRenderMixin {

    @Inject(method = "getRenderer", at = @At("HEAD"), cancellable = true)
    private void votivedragons$dragonMobRenderer(class_1297 entity, CallbackInfoReturnable<class_897<?>> cir) {
        if (!DragonMobState.isDragonMob(entity)) return;
        DragonMobRenderer r = DragonMobRenderers.get();
        // get() is null until the client can build the renderer; the vanilla one draws until then.
        if (r != null) cir.setReturnValue(r);
    }
}
