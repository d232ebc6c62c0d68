package daldelin.dragons.client.render;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.state.DragonModelState;
import daldelin.dragons.client.transform.FlightController;
import daldelin.dragons.client.transform.TransformController;

@Environment(EnvType.CLIENT)
public final class DragonGeoModel extends GeoModel<DragonFormAnimatable> {
    // Dragon rig camera-follow distribution over the neck/head chain (2 neck + 2 head
    // bones); both the pitch and the yaw shares sum to 1.
    private static final float DEG2RAD = 0.017453292F;
    /**
     * Indexed in step with PITCH_SHARE, YAW_SHARE and the aim clip's per-bone lean, so all four
     * arrays must keep this order and length.
     */
    private static final String[] CHAIN = {"h_neck_1", "h_neck_2", "h_head_full", "h_head_face"};
    private static final float[] PITCH_SHARE = {0.26F, 0.28F, 0.24F, 0.22F};
    private static final float[] YAW_SHARE = {0.30F, 0.32F, 0.20F, 0.18F};
    // Tail bones follow the yaw (high-passed), tip wagging more than the root; the weights
    // grow linearly from 1/28 at `tail_full` to 7/28 at the tip.
    private static final String[] TAIL = {"tail_full", "tail1", "tail2", "tail3", "tail4", "tail5", "tail6"};
    /**
     * The weights sum to 1 (1+2+...+7 = 28 twenty-eighths), so the whole tail turns by -yaw times
     * the tail-follow factor in total.
     */
    private static final float[] TAIL_W = {0.035714287F, 0.071428575F, 0.10714286F, 0.14285715F, 0.17857143F,
            0.21428572F, 0.25F};

    // Bones recorded for the bite pose; the order sets the snapshot layout (6 floats per bone).
    private static final String[] BITE_BONES = {"h_head_full", "h_neck_1", "h_neck_2", "h_head_face", "h_mouth_down"};

    @Override
    public class_2960 getModelResource(DragonFormAnimatable animatable) {
        return form().geo();
    }

    @Override
    public class_2960 getTextureResource(DragonFormAnimatable animatable) {
        return form().texture();
    }

    /** The form of the player being rendered; outside a render (no context) the ignis model. */
    private static DragonModelRegistry.Model form() {
        return DragonModelRegistry.byKey(DragonModelState.get(DragonRenderContext.currentUuid()));
    }

    @Override
    public class_2960 getAnimationResource(DragonFormAnimatable animatable) {
        return form().animation();
    }

    @Override
    public class_2960[] getAnimationResourceFallbacks(DragonFormAnimatable animatable) {
        return form().animationFallbacks();
    }

    /**
     * Each later step adds to the bone values the earlier ones left. The order is base pass, gait
     * and IK, bite capture or release, then head tracking and tail follow.
     */
    @Override
    public void setCustomAnimations(DragonFormAnimatable animatable, long instanceId,
                                    AnimationState<DragonFormAnimatable> state) {
        // Procedural layers are applied on top of the base animation pass.
        super.setCustomAnimations(animatable, instanceId, state);
        if (state == null) {
            return;
        }
        // The entity may be null. Everything keyed by its id is then skipped, and head tracking
        // runs without high-pass or smoothing.
        class_1297 entity = state.getData(DataTickets.ENTITY);

        // Gait and footfall tracking, with an optional foot-IK debug trace every 10 ticks.
        if (entity != null) {
            // partial is added to field_6012 to give a fractional time between ticks for gait and
            // footfall.
            float partial = class_310.method_1551().method_60646().method_60637(true);
            TransformController.updateGait(entity.method_5667(), entity.field_6012 + partial, state.isMoving(),
                    entity.method_23317(), entity.method_23318(), entity.method_23321(),
                    entity.method_24828());
            boolean flyPhase = FlightController.isFlying(entity.method_5667());
            // Footfall only advances while grounded locomotion is active.
            boolean loco = state.isMoving() || TransformController.isLocomotionActive(entity.method_5667());
            TransformController.updateFootfall(entity.method_5667(), entity.field_6012 + partial, loco && !flyPhase);
            // dbgLastAge is static and shared with the head log below. With both debug flags on, a
            // multiple-of-10 tick prints this log and suppresses that one. The guard also stops
            // repeats on every frame of the same tick.
            if (TransformController.isFootIkDebug() && entity instanceof class_1309 le
                    && le.field_6012 != dbgLastAge && le.field_6012 % 10 == 0) {
                dbgLastAge = le.field_6012;
                DaldelinDragons.LOGGER.info("[GAIT] phi={} spd={} moving={}",
                        String.format(Locale.US, "%.3f",
                                TransformController.getGaitPhase(entity.method_5667(), partial)),
                        String.format(Locale.US, "%.4f",
                        TransformController.getGaitSpeed(entity.method_5667())), state.isMoving());
            }

            // Each branch clears whichever of stance and flight tilt it does not drive, so neither
            // keeps stale state across flying, posing and walking.
            if (flyPhase) {
                // In flight the ground IK is skipped in favour of the flight tilt; the frame
                // delta in ticks is converted to seconds.
                float ftDt = class_3532.method_15363(
                        class_310.method_1551().method_60646().method_60636() * 0.05F,
                        0.005F, 0.05F);
                DragonFootIK.updateFlightTilt(this, entity, ftDt);
                DragonFootIK.resetStance(entity.method_5667());
            } else if (DragonFormAnimatable.isPoseActive(entity.method_5667())) {
                // While a pose is active, stance and flight tilt are reset.
                DragonFootIK.resetStance(entity.method_5667());
                DragonFootIK.resetFlightTilt(entity.method_5667());
            } else {
                DragonFootIK.apply(this, entity, partial, loco);
                DragonFootIK.resetFlightTilt(entity.method_5667());
            }

            // Bite: while the head skill is active the animated pose of the bite bones is recorded;
            // afterwards the recorded pose is blended back in at the release weight.
            float bp = DragonFormAnimatable.getBiteProgress(entity.method_5667(), partial);
            float rw = DragonFormAnimatable.getBiteReleaseWeight(entity.method_5667(), partial);
            // Bones are recorded after the foot IK step and before head tracking, so no head-track
            // offset is captured. The release blend is itself overlaid by head tracking.
            if (DragonFormAnimatable.isHeadSkillActive(entity.method_5667())) {
                // Written at i*6..i*6+5 for five bones, so the buffer needs at least 30 floats.
                // Slots of an absent bone keep their previous values.
                float[] hp = DragonFormAnimatable.bitePoseBuffer(entity.method_5667());
                for (int i = 0; i < BITE_BONES.length; i++) {
                    final int o = i * 6;
                    getBone(BITE_BONES[i]).ifPresent(b -> {
                        hp[o] = b.getRotX();
                        hp[o + 1] = b.getRotY();
                        hp[o + 2] = b.getRotZ();
                        hp[o + 3] = b.getPosX();
                        hp[o + 4] = b.getPosY();
                        hp[o + 5] = b.getPosZ();
                    });
                }
            } else if (rw > 0.0F) {
                // Skill over: blend toward the captured pose by the release weight rw.
                float[] pose = DragonFormAnimatable.getBitePose(entity.method_5667());
                if (pose != null) {
                    final float w = rw;
                    for (int i = 0; i < BITE_BONES.length; i++) {
                        final int o = i * 6;
                        getBone(BITE_BONES[i]).ifPresent(b -> {
                            // Linear blend: rotX 0.2 toward a captured 0.6 at w 0.25 gives 0.3. At
                            // w 1 the captured pose is restored exactly.
                            b.setRotX(b.getRotX() + (pose[o] - b.getRotX()) * w);
                            b.setRotY(b.getRotY() + (pose[o + 1] - b.getRotY()) * w);
                            b.setRotZ(b.getRotZ() + (pose[o + 2] - b.getRotZ()) * w);
                            b.setPosX(b.getPosX() + (pose[o + 3] - b.getPosX()) * w);
                            b.setPosY(b.getPosY() + (pose[o + 4] - b.getPosY()) * w);
                            b.setPosZ(b.getPosZ() + (pose[o + 5] - b.getPosZ()) * w);
                        });
                    }
                }
            }
            // rx is reported in degrees, or 0 when h_head_full is absent.
            if (TransformController.isHeadDebug() && (rw > 0.0F || bp >= 0.6F)) {
                float rx = getBone("h_head_full").map(b -> b.getRotX() / DEG2RAD).orElse(0F);
                DaldelinDragons.LOGGER.info("[BITEDBG] age={} bp={} rw={} headFullX={}",
                        entity.field_6012, String.format(Locale.US, "%.2f", bp),
                        String.format(Locale.US, "%.2f", rw), String.format(Locale.US, "%.1f", rx));
            }
        }

        // These exits leave the gait, IK and bite results in place; only head tracking and tail
        // follow are skipped.
        if (!TransformController.isHeadTrackEnabled()) {
            return;
        }
        if (entity != null && DragonFormAnimatable.isPoseActive(entity.method_5667())) {
            return;
        }
        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
        if (data == null) {
            return;
        }

        float maxDeg = (float) TransformController.getHeadClamp();
        float pitch = data.headPitch() * (float) TransformController.getHeadPitchGain();
        // Wrapped head yaw, high-passed so a held offset settles back to center (head straight)
        // while a quick glance still moves the neck.
        float yaw = class_3532.method_15393(data.netHeadYaw()) * (float) TransformController.getHeadYawGain();
        if (entity != null) {
            yaw = TransformController.headHighpass(entity.method_5667(), yaw);
        }
        // Debug: log the yaw inputs every 5 ticks.
        if (TransformController.isHeadDebug() && entity instanceof class_1309 le
                && le.field_6012 != dbgLastAge && le.field_6012 % 5 == 0) {
            dbgLastAge = le.field_6012;
            DaldelinDragons.LOGGER.info("[DRAGONDBG] age={} look(getYaw)={} bodyYawField={} getBodyYaw()={} "
                            + "netHeadYaw(data)={} applHeadYaw={} moving={}",
                    le.field_6012,
                    String.format(Locale.US, "%.1f", le.method_36454()),
                    String.format(Locale.US, "%.1f", le.field_6283),
                    String.format(Locale.US, "%.1f", le.method_43078()),
                    String.format(Locale.US, "%.2f", data.netHeadYaw()),
                    String.format(Locale.US, "%.2f", yaw),
                    state.isMoving());
        }
        // Center-relax: ignore a small offset so the head settles straight when the look is near the
        // body forward, then track the remainder (no snap-return).
        float dz = (float) TransformController.getHeadYawDeadzone();
        // With a deadzone of 5, yaw 3 becomes 0, yaw 12 becomes 7 and yaw -12 becomes -7, so the
        // output is continuous at the edge.
        if (Math.abs(yaw) <= dz) {
            yaw = 0.0F;
        } else {
            yaw -= Math.signum(yaw) * dz;
        }
        // Clamped after the deadzone and before smoothing, so the smoother's targets stay within
        // plus or minus maxDeg.
        pitch = class_3532.method_15363(pitch, -maxDeg, maxDeg);
        yaw = class_3532.method_15363(yaw, -maxDeg, maxDeg);
        if (entity != null) {
            // smoothHead takes yaw then pitch and returns them in that order.
            float[] sm = TransformController.smoothHead(entity.method_5667(), yaw, pitch);
            yaw = sm[0];
            pitch = sm[1];
        }

        // Aim blend and the clip's starting head lean per chain bone, used while aiming.
        float aimPartial = class_310.method_1551().method_60646().method_60637(true);
        float aimBlend = entity != null
                ? DragonFormAnimatable.getAimBlend(entity.method_5667(), aimPartial) : 0.0F;
        // aimT0 is read per chain bone in degrees, so it needs at least CHAIN.length entries. It
        // is fetched only while aimBlend is positive.
        float[] aimT0 = (entity != null && aimBlend > 0.0F)
                ? DragonFormAnimatable.getAimClipT0(entity.method_5667()) : null;

        float fPitch = pitch;
        float fYaw = yaw;
        // aimBlend is part of the test because the lean offset t0 is subtracted even when pitch
        // and yaw are both zero.
        if (fPitch != 0.0F || fYaw != 0.0F || aimBlend != 0.0F) {
            for (int i = 0; i < CHAIN.length; i++) {
                // 40 degrees of pitch puts 10.4 degrees on h_neck_1 and 8.8 on h_head_face; summed
                // over the chain it is the full 40.
                final float p = fPitch * PITCH_SHARE[i] * DEG2RAD;
                final float y = fYaw * YAW_SHARE[i] * DEG2RAD;
                // Subtract the clip's starting head lean, scaled by the aim blend.
                float t0 = aimT0 != null ? aimT0[i] * DEG2RAD * aimBlend : 0.0F;
                getBone(CHAIN[i]).ifPresent(b -> {
                    b.setRotX(b.getRotX() + p - t0);
                    b.setRotY(b.getRotY() + y);
                });
            }
        }
        float tf = (float) TransformController.getTailFollow();
        if (tf != 0.0F && fYaw != 0.0F) {
            for (int i = 0; i < TAIL.length; i++) {
                // Opposite sign to the head. With yaw 20 and a follow of 1, tail_full turns about
                // -0.71 degrees and the tip -5, with -20 across the whole tail.
                final float ty = -fYaw * tf * TAIL_W[i] * DEG2RAD;
                getBone(TAIL[i]).ifPresent(b -> b.setRotY(b.getRotY() + ty));
            }
        }
    }

    /**
     * Starts at Integer.MIN_VALUE so the first qualifying field_6012 value always logs.
     */
    private static int dbgLastAge = Integer.MIN_VALUE;
}
