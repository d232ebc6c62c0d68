/*
 * Intercepts player travel at its head. When the client's own player is flying in dragon form with
 * FlightController enabled, it passes the movement input to FlightController and cancels vanilla
 * travel, so flight motion comes only from the custom controller.
 */
package daldelin.dragons.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import daldelin.dragons.client.state.DragonClientState;
import daldelin.dragons.client.transform.FlightController;

/**
 * Replaces vanilla flying movement for the local dragon-form player with
 * FlightController's custom flight velocity.
 */
@Mixin(class_1657.class)
@Environment(EnvType.CLIENT)
public abstract class PlayerEntityFlightMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void votivedragons$dragonFlight(class_243 movementInput, CallbackInfo ci) {
        class_1657 self = (class_1657) (Object) this;
        // Only drive flight when actually flying.
        if (!(self instanceof class_746 cp)) return;
        // All three must hold: the abilities flying flag, the controller switch and dragon state;
        // otherwise vanilla travel runs unchanged.
        if (!(self.method_31549().field_7479 && FlightController.isEnabled() && DragonClientState.isDragon(cp))) return;
        FlightController.applyCustomFlightVelocity(cp, movementInput);
        // Cancelling after the custom velocity is applied keeps vanilla travel from also moving
        // the player this tick.
        ci.cancel();
    }
}
