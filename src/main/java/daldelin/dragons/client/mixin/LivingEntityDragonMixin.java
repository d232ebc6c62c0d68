/*
 * Hooks two LivingEntity methods at their head and short-circuits both behind one shared
 * predicate: jump is cancelled outright, and step height is forced to a fixed value. The predicate
 * requires ClimbController to be enabled and the entity to be a player that DragonClientState
 * reports as a dragon, so non-player mobs keep vanilla behaviour.
 */
package daldelin.dragons.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import daldelin.dragons.client.state.DragonClientState;
import daldelin.dragons.client.transform.ClimbController;

/**
 * Two custom movement rules for dragon-form players (when ClimbController is enabled):
 *
 * 1. {@code getStepHeight} returns {@value #DRAGON_STEP}.
 * <p>
 * 2. Jumping is disabled.
 */
@Mixin(class_1309.class)
@Environment(EnvType.CLIENT)
public abstract class LivingEntityDragonMixin {

    private static final float DRAGON_STEP = 1.0F;

    @Inject(method = "jump", at = @At("HEAD"), cancellable = true)
    private void votivedragons$noJump(CallbackInfo ci) {
        // Cancelling at HEAD skips the entire vanilla method body.
        if (votivedragons$dragon()) ci.cancel();
    }

    @Inject(method = "getStepHeight", at = @At("HEAD"), cancellable = true)
    private void votivedragons$step(CallbackInfoReturnable<Float> cir) {
        // Setting the return value ends the call before the vanilla height is computed.
        if (votivedragons$dragon()) cir.setReturnValue(DRAGON_STEP);
    }

    private boolean votivedragons$dragon() {
        // isEnabled() is checked first, so the type test and state lookup are skipped while
        // climbing is off.
        return ClimbController.isEnabled()
                && (Object) this instanceof class_1657 p && DragonClientState.isDragon(p);
    }
}
