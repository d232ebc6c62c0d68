package daldelin.dragons.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import daldelin.dragons.client.transform.FlightController;
import daldelin.dragons.client.transform.TransformController;

/**
 * Flight FOV effect keyed to flight motion: horizontal speed above the base
 * fly speed (normalized to it), the dash magnitude, and downward velocity
 * each widen the FOV. The total is capped and eased; it resets when not flying.
 */
@Mixin(class_757.class)
@Environment(EnvType.CLIENT)
public class GameRendererFovMixin {

    private static final double SPEED_K = 0.5;  // speed above base -> FOV
    private static final double DASH_K  = 1.5;  // dashMag -> FOV
    private static final double DIVE_K  = 2.0;  // downward velocity -> FOV
    private static final double LERP    = 0.15; // easing toward the raw boost
    private static double boostSm = 0;          // eased boost currently applied

    @ModifyReturnValue(method = "getFov(Lnet/minecraft/client/render/Camera;FZ)D", at = @At("RETURN"))
    private double votivedragons$fovBoost(double original) {
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        // Resetting to zero makes the next flight ease its boost up from nothing.
        if (p == null || !FlightController.isFlying(p.method_5667())) { boostSm = 0; return original; }

        UUID self = p.method_5667();
        // The 0.01 floor keeps the division defined when the base speed is zero or negative.
        double base = Math.max(0.01, FlightController.getBaseSpeed());
        // For example, base 1.0 and hSpeed 1.6 give 0.6, which adds 0.3 through SPEED_K.
        double speedBoost = Math.max(0, FlightController.getHSpeed(self) - base) / base; // widen only above base speed
        double dashMag = FlightController.getDashMag(self);
        // Only downward velocity (a dive) widens.
        double downness = Math.max(0, -p.method_18798().field_1351);
        double raw = Math.min(TransformController.getFovBoostMax(),
                SPEED_K * speedBoost + DASH_K * dashMag + DIVE_K * downness);
        // A static value that closes 15% of the gap per getFov call, so the rate follows the call
        // frequency.
        boostSm += (raw - boostSm) * LERP;

        // boostSm is a fraction of the FOV: 0.2 turns 70 into 84.
        return original * (1.0 + boostSm);
    }
}
