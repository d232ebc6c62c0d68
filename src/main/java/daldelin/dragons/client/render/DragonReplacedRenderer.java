/*
 * Renders a player as a GeckoLib dragon model in place of the normal entity render, and feeds data
 * from each drawn frame to other client systems. Around every render it sets the player's id in
 * DragonRenderContext, so the model can read that player's form, and clears it afterwards.
 * applyRotations smooths the body yaw into a shared per-id map, which captureTargetsOnly and
 * renderFinal also read through getRenderBodyYaw. While a transform is active, getRenderType and
 * getRenderColor choose the dissolve shader layer or a plain one. renderFinal reaches the entity
 * through lastEntity and passes bone positions to the mouth effects, seats, voxel targets and
 * eye-offset cache.
 */
package daldelin.dragons.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_742;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.util.Color;

import daldelin.dragons.client.render.voxel.DragonVoxelTargets;

@Environment(EnvType.CLIENT)
public final class DragonReplacedRenderer extends GeoReplacedEntityRenderer<class_742, DragonFormAnimatable> {

    /**
     * Set by method_3936 before the super render so that renderFinal, whose signature carries no
     * entity, can tell which entity the model was just drawn for.
     */
    private class_742 lastEntity;

    /**
     * A separate model instance that captureTargetsOnly bakes outside any render, apart from the
     * model passed to the super constructor.
     */
    private static final DragonGeoModel TARGET_MODEL = new DragonGeoModel();

    public DragonReplacedRenderer(class_5617.class_5618 ctx) {
        super(ctx, new DragonGeoModel(), DragonFormAnimatable.INSTANCE);
    }

    /**
     * Captures voxel targets for a player without drawing it, using the same smoothed body yaw as
     * the renderer. Any throwable is swallowed, and the finally block clears the render context on
     * every path, so a failure leaves no id behind for the next render.
     */
    public static void captureTargetsOnly(class_742 player, float partialTick) {
        if (player == null) return;
        try {
            class_243 pos = player.method_30950(partialTick);
            // Uses the yaw that applyRotations stored for this id; if none is stored yet, it uses
            // a value computed by method_16439 from field_6220 and method_43078 at partialTick.
            float bodyYaw = getRenderBodyYaw(player.method_5667(),
                    class_3532.method_16439(partialTick, player.field_6220, player.method_43078()));
            // A calibrated target set needs no baked model, so this path returns before any
            // context is set. The finally block still calls clear.
            if (DragonVoxelTargets.localCalibrated()) {
                DragonVoxelTargets.captureFromCalibrated(pos.field_1352, pos.field_1351, pos.field_1350, bodyYaw);
                return;
            }
            // The model reads the player's form through the render context, as in a render.
            DragonRenderContext.set(player.method_5667());
            BakedGeoModel baked = TARGET_MODEL.getBakedModel(TARGET_MODEL.getModelResource(DragonFormAnimatable.INSTANCE));
            // Without a baked model there is nothing to sample, so no targets are captured this
            // time.
            if (baked == null) return;
            float nativeScale = player.method_17825();
            DragonVoxelTargets.captureFromIdle(baked, pos.field_1352, pos.field_1351, pos.field_1350, bodyYaw, nativeScale);
        } catch (Throwable ignored) {
        } finally {
            DragonRenderContext.clear();
        }
    }

    /**
     * The finally block clears the context even if the super render throws, so a later render of
     * another entity cannot read this player's id.
     */
    @Override
    public void method_3936(class_742 entity, float yaw, float tickDelta, class_4587 matrices,
                            class_4597 vertexConsumers, int light) {
        lastEntity = entity;
        // The model reads the player's form through the render context.
        DragonRenderContext.set(entity.method_5667());
        try {
            super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
        } finally {
            DragonRenderContext.clear();
        }
    }

    /**
     * Smoothed body yaw per entity id. applyRotations writes it each frame and getRenderBodyYaw
     * reads it. The map is concurrent, so reads from outside a render see a complete value.
     */
    private static final java.util.Map<java.util.UUID, Float> SMOOTH_BODY_YAW = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * The age at which the debug line was last written, so at most one line is logged per age
     * value. It starts at Integer.MIN_VALUE so that the first age divisible by 5 logs.
     */
    private static int dbgYawAge = Integer.MIN_VALUE;

    public static float getRenderBodyYaw(java.util.UUID id, float fallback) {
        Float v = SMOOTH_BODY_YAW.get(id);
        return v != null ? v : fallback;
    }

    /**
     * The target yaw depends on the state. When flying it is the entity's method_36454. When the
     * gait speed is 0.03 or less and a previous value exists, it stays at the previous yaw, so a
     * standing dragon does not turn. Otherwise it is the incoming rotationYaw. The first frame for
     * an id snaps to the target.
     */
    @Override
    protected void applyRotations(DragonFormAnimatable animatable, class_4587 poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        class_742 e = (class_742) getCurrentEntity();
        float smoothed = rotationYaw;
        if (e != null) {
            java.util.UUID id = e.method_5667();
            Float prev = SMOOTH_BODY_YAW.get(id);
            boolean reallyMoving = daldelin.dragons.client.transform.TransformController.getGaitSpeed(id) > 0.03;
            boolean flying = daldelin.dragons.client.transform.FlightController.isFlying(id);
            float target = flying ? e.method_36454()
                    : (!reallyMoving && prev != null ? prev : rotationYaw);
            if (prev == null) {
                smoothed = target;
            } else {
                float d = class_3532.method_15393(target - prev);
                if (flying) {
                    // frame-rate independent exponential approach towards the head yaw
                    float dtSec = class_3532.method_15363(
                            class_310.method_1551().method_60646().method_60636() * 0.05f, 0.005f, 0.05f);
                    float k = 1f - (float) Math.exp(-dtSec / 0.12f);
                    smoothed = prev + d * k;
                } else {
                    // On the ground, method_15363 with -6 and 6 limits each frame's step. With a
                    // gap d of 20, the yaw moves 6 degrees per frame and reaches the target on the
                    // fourth frame.
                    smoothed = prev + class_3532.method_15363(d, -6f, 6f);
                }
            }
            // Stored before the super call, so anything that reads getRenderBodyYaw later in this
            // frame sees the same yaw the model is drawn with.
            SMOOTH_BODY_YAW.put(id, smoothed);
            double realY = e.method_30950(partialTick).field_1351;
            double springY = daldelin.dragons.client.transform.TransformController.getBodySpringY(id);
            // A NaN spring height means no spring value, so no offset is applied. Example: realY
            // 64.0 and springY 64.3 raise the pose by 0.3.
            double offY = Double.isNaN(springY) ? 0.0 : (springY - realY);
            // The offset is skipped while flying, so the body spring only shifts the model on the
            // ground.
            if (offY != 0.0 && !daldelin.dragons.client.transform.FlightController.isFlying(id)) {
                poseStack.method_22904(0.0, offY, 0.0);
            }
            if (daldelin.dragons.client.transform.TransformController.isFootIkDebug()
                    && e.field_6012 != dbgYawAge && e.field_6012 % 5 == 0) {
                dbgYawAge = e.field_6012;
                daldelin.dragons.DaldelinDragons.LOGGER.info(
                        "[BODYSPRING] realY={} springY={} offY={}",
                        String.format(java.util.Locale.US, "%.2f", realY),
                        String.format(java.util.Locale.US, "%.2f", springY),
                        String.format(java.util.Locale.US, "%.3f", offY));
            }
        }
        // The super call receives the smoothed yaw in place of rotationYaw. With no current
        // entity, smoothed still equals rotationYaw.
        super.applyRotations(animatable, poseStack, ageInTicks, smoothed, partialTick, nativeScale);
    }

    /**
     * This only takes effect while a transform is active for the entity. The dissolve uniforms are
     * set just before the reveal layer is returned. With Iris shaders active, or the dissolve
     * shaders not ready, the texture goes to method_23580 instead.
     */
    @Override
    public class_1921 getRenderType(DragonFormAnimatable animatable, class_2960 texture,
                                    class_4597 bufferSource, float partialTick) {
        class_742 e = (class_742) getCurrentEntity();
        if (e != null && daldelin.dragons.client.transform.TransformController.active(e.method_5667())) {
            if (!irisActive() && daldelin.dragons.client.render.dissolve.DissolveShaders.revealReady()) {
                java.util.UUID id = e.method_5667();
                if (daldelin.dragons.client.transform.TransformController.isReverse(id)) {
                    // In reverse the reveal is held at 1, and the dragon's dissolve and tint drive
                    // the effect. The charge is zeroed.
                    daldelin.dragons.client.render.dissolve.DissolveShaders.setReveal(1f);
                    daldelin.dragons.client.render.dissolve.DissolveShaders.setDragonReverse(
                            (float) daldelin.dragons.client.transform.TransformController.dragonDissolveAmount(id, partialTick),
                            (float) daldelin.dragons.client.transform.TransformController.dragonTintAmount(id, partialTick));
                    daldelin.dragons.client.render.dissolve.DissolveShaders.setCharge(0f, 0f);
                } else {
                    daldelin.dragons.client.render.dissolve.DissolveShaders.setReveal(
                            (float) daldelin.dragons.client.transform.TransformController.revealAmount(id, partialTick));
                    daldelin.dragons.client.render.dissolve.DissolveShaders.setDragonReverse(0f, 0f);
                    daldelin.dragons.client.render.dissolve.DissolveShaders.setFinalSweep(
                            (float) daldelin.dragons.client.transform.TransformController.finalSweepAmount(id, partialTick),
                            (float) daldelin.dragons.client.transform.TransformController.igniteAmount(id, partialTick));
                    // The second argument is time in seconds from the entity's age in ticks. For
                    // example, age 100 and partialTick 0.5 give 5.025.
                    daldelin.dragons.client.render.dissolve.DissolveShaders.setCharge(
                            (float) daldelin.dragons.client.transform.TransformController.chargeAmount(id, partialTick),
                            (e.field_6012 + partialTick) / 20f);
                }
                return daldelin.dragons.client.render.dissolve.DissolveRenderLayers.reveal(texture);
            }
            return class_1921.method_23580(texture);
        }
        return super.getRenderType(animatable, texture, bufferSource, partialTick);
    }

    /**
     * Returns opaque white in exactly the case where getRenderType skips the dissolve layer
     * because Iris shaders are active during a transform.
     */
    @Override
    public Color getRenderColor(DragonFormAnimatable animatable, float partialTick, int packedLight) {
        class_742 e = (class_742) getCurrentEntity();
        if (e != null && daldelin.dragons.client.transform.TransformController.active(e.method_5667()) && irisActive()) {
            return Color.ofRGBA(1f, 1f, 1f, 1f);
        }
        return super.getRenderColor(animatable, partialTick, packedLight);
    }

    /**
     * Any throwable from the compatibility check counts as shaders being inactive.
     */
    private static boolean irisActive() {
        try { return daldelin.dragons.client.render.shader.IrisCompat.areShadersActive(); }
        catch (Throwable t) { return false; }
    }

    @Override
    public void renderFinal(class_4587 poseStack, DragonFormAnimatable animatable,
                            BakedGeoModel model, class_4597 bufferSource,
                            class_4588 buffer, float partialTick, int packedLight,
                            int packedOverlay, int colour) {
        super.renderFinal(poseStack, animatable, model, bufferSource, buffer, partialTick,
                packedLight, packedOverlay, colour);
        // Mouth bones are captured while fire is active for this entity. For the local player they
        // are also captured while charging or holding the flame.
        if (lastEntity != null && (DragonMouthVfx.isFireActive(lastEntity.method_5667())
                || (lastEntity == class_310.method_1551().field_1724
                    && (daldelin.dragons.client.skill.ChargeClient.isCharging()
                        || daldelin.dragons.client.skill.ChargeClient.isFlameHeld())))) {
            DragonMouthVfx.captureMouth(lastEntity.method_5667(), model);
        }
        // Seat and claw offsets are captured only while the entity has something in method_5685.
        if (lastEntity != null && !lastEntity.method_5685().isEmpty()) {
            DragonSeats.capture(lastEntity.method_5667(), model, lastEntity.method_19538());
        }
        if (lastEntity != null && lastEntity == class_310.method_1551().field_1724) {
            if (daldelin.dragons.client.transform.TransformController.active(lastEntity.method_5667())) {
                // Calibration from the world position runs each frame until localCalibrated
                // reports true. After that, only capture runs.
                if (!DragonVoxelTargets.localCalibrated()) {
                    class_243 fp = lastEntity.method_19538();
                    float bYaw = getRenderBodyYaw(lastEntity.method_5667(),
                            class_3532.method_16439(partialTick, lastEntity.field_6220, lastEntity.method_43078()));
                    DragonVoxelTargets.calibrateLocalFromWorld(model,
                            fp.field_1352, fp.field_1351, fp.field_1350, bYaw);
                }
                DragonVoxelTargets.capture(model);
            }
            // first frame only enables matrix tracking; the world position is valid from the next frame
            model.getBone("h_mount").ifPresent(bone -> {
                if (!bone.isTrackingMatrices()) { bone.setTrackingMatrices(true); return; }
                org.joml.Vector3d wp = bone.getWorldPosition();
                // An all-zero world position is taken as not yet computed and is ignored, which
                // leaves the cached eye offset as it was.
                if (wp.x == 0 && wp.y == 0 && wp.z == 0) return;
                double feetY = lastEntity.method_19538().field_1351;
                // The offset is relative to the entity's method_19538 position, and the y value is
                // measured from the feet.
                daldelin.dragons.client.transform.TransformController.cacheEyeOffset(
                        wp.x - lastEntity.method_19538().field_1352, wp.y - feetY,
                        wp.z - lastEntity.method_19538().field_1350);
            });
        }
    }
}
