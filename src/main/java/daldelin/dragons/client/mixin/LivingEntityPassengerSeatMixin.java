package daldelin.dragons.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import daldelin.dragons.client.render.DragonSeats;
import daldelin.dragons.client.state.DragonClientState;
import daldelin.dragons.client.state.DragonGrabView;

/**
 * Per-slot seat positioning for dragon-mounted players. Dispatches to
 * {@link DragonSeats}; when no seat is available, falls back to a point
 * behind the dragon rotated by its body yaw.
 */
@Mixin(class_1309.class)
@Environment(EnvType.CLIENT)
public abstract class LivingEntityPassengerSeatMixin {

    @Inject(method = "getPassengerRidingPos", at = @At("HEAD"), cancellable = true)
    private void votivedragons$seatOnSaddleBones(class_1297 passenger, CallbackInfoReturnable<class_243> cir) {
        // Only class_742 vehicles can be dragons here; any other vehicle keeps the vanilla
        // position.
        if (!((Object) this instanceof class_742 p)) return;
        if (!DragonClientState.isDragon(p.method_5667())) return;
        // Grab victim: place it at the dragon's claw position.
        if (DragonGrabView.isGrabVictim(p.method_5667(), passenger.method_5667())) {
            class_243 claw = DragonSeats.clawWorld(p.method_5667(), p.method_19538());
            if (claw != null) { cir.setReturnValue(claw); return; }
            // Fallback: in front of the dragon along its body yaw.
            float gYaw = -p.field_6283 * (float) (Math.PI / 180.0);
            double fx = class_3532.method_15374(gYaw);
            double fz = class_3532.method_15362(gYaw);
            cir.setReturnValue(p.method_19538().method_1031(fx * 1.7, 1.0, fz * 1.7));
            return;
        }
        // Seat index counts passengers before this one, skipping grab victims.
        int idx = 0; boolean found = false;
        for (class_1297 pas : p.method_5685()) {
            if (pas == passenger) { found = true; break; }
            if (!DragonGrabView.isGrabVictim(p.method_5667(), pas.method_5667())) idx++;
        }
        // A passenger missing from the list keeps the vanilla position.
        if (!found) return;
        class_243 seatWorld = DragonSeats.seatWorld(p.method_5667(), idx, p.method_19538());
        if (seatWorld != null) { cir.setReturnValue(seatWorld); return; }
        float yawRad = -p.field_6283 * (float) (Math.PI / 180.0);
        // Each seat sits 0.9 further back: idx 0 gives −0.6, idx 1 gives −1.5.
        double back = -0.6 - idx * 0.9;
        double dx = class_3532.method_15374(yawRad) * back;
        // At yaw 0 with idx 0, dz = −0.6, so the rider sits behind the root at height 2.1.
        double dz = class_3532.method_15362(yawRad) * back;
        // Fallback when no seat position is available.
        cir.setReturnValue(p.method_19538().method_1031(dx, 2.1, dz));
    }
}
