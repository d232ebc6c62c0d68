/*
 * Takes geometry, texture and animation resources from the registry entry matching the model key
 * of the mob in the current render context, then layers procedural motion over the clip pose each
 * frame. setCustomAnimations feeds position and tick into TransformController's gait and footfall
 * tracking before reading isLocomotionActive, then applies exactly one of flight tilt, foot IK or
 * a full reset, and finally adds smoothed head look across the neck chain with an opposing tail
 * swing. The pose flag set by the animatable's base controller turns off IK and head look while
 * sitting or sleeping.
 */
package daldelin.dragons.client.mob;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

import daldelin.dragons.client.render.DragonFootIK;
import daldelin.dragons.client.render.DragonModelRegistry;
import daldelin.dragons.client.render.DragonRenderContext;
import daldelin.dragons.client.transform.TransformController;

/**
 * GeckoLib model for dragon mobs. Resources come from the model registered for the mob currently
 * being rendered; {@link #setCustomAnimations} adds gait tracking, foot IK, flight tilt, head
 * tracking and tail follow on top of the clips.
 */
@Environment(EnvType.CLIENT)
public final class DragonMobGeoModel extends GeoModel<DragonMobAnimatable> {

    private static final float DEG2RAD = (float) Math.PI / 180f;

    // Head look is spread over the neck and head bones by these shares.
    private static final String[] H_CHAIN = { "h_neck_1", "h_neck_2", "h_head_full", "h_head_face" };
    /**
     * Pitch shares add up to 1.0 (0.26+0.28+0.24+0.22), as do the yaw shares, so the clamped angle
     * is split across the four bones without being amplified.
     */
    private static final float[] H_PITCH_W = { 0.26f, 0.28f, 0.24f, 0.22f };
    private static final float[] H_YAW_W = { 0.30f, 0.32f, 0.20f, 0.18f };
    /**
     * Paired index by index with TAIL_W, whose entries run from 1/28 to 7/28 and add up to 1, so
     * tail_full turns least and tail6 takes a quarter.
     */
    private static final String[] TAIL = { "tail_full", "tail1", "tail2", "tail3", "tail4", "tail5", "tail6" };
    /** Tail follow weight per bone, growing towards the tip. */
    private static final float[] TAIL_W = {
        0.035714287f, 0.071428575f, 0.10714286f, 0.14285715f, 0.17857143f, 0.21428572f, 0.25f };
    private static final double PROC_RANGE = 40.0; // blocks, scaled by mob size: beyond it foot IK is skipped

    /**
     * Compares squared distances to avoid a square root, and reports near when there is no camera
     * yet. At scale 2 the range is 80 blocks, while scales below 1 still use 40 because of the max
     * with 1.
     */
    private static boolean isFar(class_310 mc, class_1297 mob) {
        class_4184 cam = mc.field_1773 == null ? null : mc.field_1773.method_19418();
        if (cam == null) return false;
        class_243 cp = cam.method_19326();
        double dx = mob.method_23317() - cp.field_1352, dy = mob.method_23318() - cp.field_1351, dz = mob.method_23321() - cp.field_1350;
        double r = PROC_RANGE * Math.max(1f, DragonMobState.scale(mob.method_5667()));
        return dx * dx + dy * dy + dz * dz > r * r;
    }

    /** The model of the mob currently being rendered. */
    private static DragonModelRegistry.Model current() {
        UUID id = DragonRenderContext.currentUuid();
        return DragonModelRegistry
                .byKey(id == null ? null : DragonMobState.modelKey(id));
    }

    @Override
    public class_2960 getModelResource(DragonMobAnimatable mob) {
        return current().geo();
    }

    @Override
    public class_2960 getTextureResource(DragonMobAnimatable mob) {
        return current().texture();
    }

    @Override
    public class_2960 getAnimationResource(DragonMobAnimatable mob) {
        return current().animation();
    }

    @Override
    public class_2960[] getAnimationResourceFallbacks(DragonMobAnimatable mob) {
        return current().animationFallbacks();
    }

    @Override
    public void setCustomAnimations(DragonMobAnimatable animatable, long instanceId,
                                    AnimationState<DragonMobAnimatable> state) {
        super.setCustomAnimations(animatable, instanceId, state);
        if (state == null) return;
        class_1297 mob = state.getData(DataTickets.ENTITY);
        if (mob == null) return;
        UUID id = mob.method_5667();
        class_310 mc = class_310.method_1551();
        // The partial tick is added to the age so that gait and footfall follow the interpolated
        // frame.
        float pt = mc.method_60646().method_60637(true);
        TransformController.updateGait(id, mob.field_6012 + pt, false,
                mob.method_23317(), mob.method_23318(), mob.method_23321(), mob.method_24828());
        boolean flightTag = DragonMobState.isFlying(id, mob);
        boolean locoActive = TransformController.isLocomotionActive(id);
        TransformController.updateFootfall(id, mob.field_6012 + pt, locoActive && !flightTag);
        // Frame time in seconds, clamped.
        float dt = class_3532.method_15363(mc.method_60646().method_60636() * 0.05f, 0.005f, 0.05f);
        boolean poseActive = DragonMobAnimatable.isPoseActive(id);
        // Flying: flight tilt. Near and not in a held pose: foot IK. Otherwise reset both.
        if (flightTag) {
            DragonFootIK.updateFlightTilt(this, mob, dt, true);
            DragonFootIK.resetStance(id);
        } else if (!poseActive && !isFar(mc, mob)) {
            DragonFootIK.apply(this, mob, pt, locoActive);
            DragonFootIK.resetFlightTilt(id);
        } else {
            DragonFootIK.resetStance(id);
            DragonFootIK.resetFlightTilt(id);
            // Only this branch also resets the body spring.
            TransformController.resetBodySpring(id);
        }
        // Sitting or sleeping skips both head look and tail follow.
        if (!TransformController.isHeadTrackEnabled() || poseActive) return;
        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
        if (data == null) return;
        // Head look: gain, yaw deadzone, clamp, then smoothing.
        float bound = (float) TransformController.getHeadClamp();
        float pitch = data.headPitch() * (float) TransformController.getHeadPitchGain();
        float yaw = class_3532.method_15393(data.netHeadYaw()) * (float) TransformController.getHeadYawGain();
        float deadzone = (float) TransformController.getHeadYawDeadzone();
        // The deadzone is subtracted rather than just masked: with a deadzone of 5, yaw 12 becomes
        // 7 and yaw -3 becomes 0, so turning starts from zero without a jump.
        yaw = Math.abs(yaw) <= deadzone ? 0f : yaw - Math.signum(yaw) * deadzone;
        pitch = class_3532.method_15363(pitch, -bound, bound);
        yaw = class_3532.method_15363(yaw, -bound, bound);
        float[] smoothed = TransformController.smoothHead(id, yaw, pitch);
        yaw = smoothed[0];
        pitch = smoothed[1];
        // When both smoothed angles are exactly zero, no bone is touched, and the tail is skipped
        // too.
        if (pitch == 0f && yaw == 0f) return;
        for (int i = 0; i < H_CHAIN.length; i++) {
            float wx = pitch * H_PITCH_W[i] * DEG2RAD;
            float wy = yaw * H_YAW_W[i] * DEG2RAD;
            // Angles are added to the current rotation, so they sit on top of the clip pose;
            // missing bones are skipped.
            getBone(H_CHAIN[i]).ifPresent(b -> {
                b.setRotX(b.getRotX() + wx);
                b.setRotY(b.getRotY() + wy);
            });
        }
        // The tail swings opposite to the head yaw.
        float tf = (float) TransformController.getTailFollow();
        if (tf != 0f && yaw != 0f) {
            for (int ti = 0; ti < TAIL.length; ti++) {
                // With yaw 10, follow 1 and tail6's 0.25 share, tail6 turns by -2.5 degrees,
                // converted to radians.
                float wt = -yaw * tf * TAIL_W[ti] * DEG2RAD;
                getBone(TAIL[ti]).ifPresent(b -> b.setRotY(b.getRotY() + wt));
            }
        }
    }
}
