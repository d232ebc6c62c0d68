package daldelin.dragons.client.mixin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import daldelin.dragons.client.transform.FlightController;
import daldelin.dragons.client.transform.TransformController;

/**
 * While in dragon form, orbit the camera around the player instead of staring from their eye.
 */
@Mixin(value = class_4184.class, priority = 2000)
@Environment(EnvType.CLIENT)
public abstract class CameraTransformMixin {

    /**
     * Shadowed members of class_4184. orbitLift reads the position with method_19326 and writes
     * the shifted one back through method_19327.
     */
    @Shadow protected abstract void method_19327(double x, double y, double z);
    @Shadow public abstract class_243 method_19326();
    /**
     * The ModifyConstant handler cannot see update's tickDelta, so formProgress takes its partial
     * tick from this method instead.
     */
    @Shadow public abstract float method_55437();

    /**
     * Dragon form pulls the camera back. Only the literal orbit constant is
     * changed, eased from a small near distance to the configured full orbit
     * distance, plus a smoothed recoil term while flying.
     */
    @ModifyConstant(method = "update(Lnet/minecraft/world/BlockView;Lnet/minecraft/entity/Entity;ZZF)V", constant = @Constant(floatValue = 4.0F))
    private float votivedragons$orbitDistance(float original) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && TransformController.isDragonVisual(mc.field_1724)
                && TransformController.cameraOnSelf()) {
            double prog = TransformController.formProgress(mc.field_1724.method_5667(), method_55437());
            // Smoothstep of prog: e = 3p² − 2p³. For example, prog 0.25 gives e ≈ 0.156 and prog
            // 0.5 gives e = 0.5.
            double e = prog * prog * (3.0 - 2.0 * prog);
            double near = 1.5;
            double full = TransformController.getOrbitDistance();
            // With a full distance of 6, prog 0.5 gives 1.5 + 4.5 × 0.5 = 3.75 blocks.
            double dist = near + (full - near) * e;
            // While flying, push the camera back by dash and speed, eased and capped.
            UUID self = mc.field_1724.method_5667();
            if (FlightController.isFlying(self)) {
                // For example, dash 1 and speed 2 give 0.30 + 0.40 = 0.70 before the cap.
                double raw = Math.min(TransformController.getCamRecoilMax(),
                        0.30 * FlightController.getDashMag(self)
                                + 0.20 * FlightController.getSpeed(self));
                // Each call closes 15% of the gap to raw. The rate follows how often the camera
                // updates, not ticks.
                votivedragons$recoilSm += (raw - votivedragons$recoilSm) * 0.15;
            } else {
                // On landing, the recoil drops to zero at once, with no easing out.
                votivedragons$recoilSm = 0.0;
            }
            return (float) (dist + votivedragons$recoilSm);
        }
        return original;
    }

    /**
     * A single static value, not keyed by player, shared by every camera instance.
     */
    private static double votivedragons$recoilSm = 0.0;

    /**
     * Smoothed body-spring compensation per player (keyed by UUID), eased
     * toward the new offset each update so the camera doesn't jump.
     */
    private static final Map<UUID, Double> votivedragons$camYSm = new ConcurrentHashMap<>();

    /**
     * Runs at TAIL, after vanilla has placed the camera, so the lift adds to the final position.
     */
    @Inject(method = "update(Lnet/minecraft/world/BlockView;Lnet/minecraft/entity/Entity;ZZF)V", at = @At("TAIL"))
    private void votivedragons$orbitLift(class_1922 area, class_1297 focused, boolean thirdPerson,
                                         boolean inverseView, float tickDelta, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // Lift only when the camera is on the local player's own dragon form.
        if (mc.field_1724 == null || !TransformController.cameraOnSelf()) return;
        UUID self = mc.field_1724.method_5667();
        double progress = TransformController.formProgress(self, tickDelta);
        // Written as !(progress > 0) so that a NaN progress also returns early.
        if (!(progress > 0)) return;
        // Offset the eye by (springY - rawY) plus bob and orbit height; the lift
        // is scaled by `progress` so it eases in/out with the shape change.
        double rawY = focused.method_30950(tickDelta).field_1351;
        double springY = TransformController.getBodySpringY(self);
        boolean flying = FlightController.isFlying(self);
        // No spring compensation during flight.
        double camComp = !Double.isNaN(springY) && !flying ? springY - rawY : 0;
        if (!flying) {
            Double prev = votivedragons$camYSm.get(self);
            double smK = TransformController.getCamCompSmoothK();
            // The first update with no entry takes the raw offset with no easing. For example,
            // prev 0.4, target 0 and smK 0.2 give 0.32.
            camComp = (prev == null) ? camComp : prev + (camComp - prev) * smK;
            votivedragons$camYSm.put(self, camComp);
        } else {
            // Dropping the entry makes the first update after flight snap to the raw compensation.
            votivedragons$camYSm.remove(self);
        }
        class_243 pos = this.method_19326();
        double bob = TransformController.cameraBobY(self, tickDelta) * progress;
        // Only Y changes. Unlike the bob and orbit height, camComp is not scaled by progress.
        this.method_19327(pos.field_1352, pos.field_1351 + camComp + TransformController.getOrbitHeight() * progress + bob, pos.field_1350);
    }

}
