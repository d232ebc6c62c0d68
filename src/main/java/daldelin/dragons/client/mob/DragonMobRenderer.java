package daldelin.dragons.client.mob;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5617;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;

import daldelin.dragons.client.render.DragonFootIK;
import daldelin.dragons.client.render.DragonRenderContext;
import daldelin.dragons.client.transform.TransformController;

/**
 * GeckoLib replaced-entity renderer for unbound (mob) dragons.
 *
 * <p>Scales the model by the snapshot scale, casts the snapshot's shadow radius, lifts grounded
 * dragons to the body spring height, and renders the name tag from {@code renderFinal}. A
 * force-visible dragon is drawn beyond the vanilla render distance.</p>
 */
@Environment(EnvType.CLIENT)
public final class DragonMobRenderer extends GeoReplacedEntityRenderer<class_1297, DragonMobAnimatable> {

    public DragonMobRenderer(class_5617.class_5618 ctx) {
        super(ctx, new DragonMobGeoModel(), DragonMobAnimatable.INSTANCE);
    }

    @Override
    public void method_3936(class_1297 entity, float yaw, float tickDelta, class_4587 matrices,
                            class_4597 vertexConsumers, int light) {
        // Apply the snapshot scale for this render only and bind the entity to the render context.
        float prevW = this.scaleWidth;
        // The renderer is one shared instance, so the scale fields are restored in finally.
        // Otherwise one dragon's scale would carry over to the next entity drawn.
        float prevH = this.scaleHeight;
        float s = DragonMobState.scale(entity.method_5667());
        // Binding before rendering lets purgeRuntime later find this entity's id.
        DragonMobState.bindEntity(entity.method_5667(), entity);
        DragonRenderContext.set(entity.method_5667());
        this.scaleWidth = s;
        this.scaleHeight = s;
        // Left set after the render: the dispatcher reads it for the shadow once render returns.
        this.field_4673 = DragonMobState.shadowRadius(entity);
        try {
            super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
        } finally {
            // The context is also cleared in doPostRenderCleanup. Clearing here covers the path
            // where super throws.
            DragonRenderContext.clear();
            this.scaleWidth = prevW;
            this.scaleHeight = prevH;
        }
    }

    @Override
    public boolean method_3933(class_1297 entity, class_4604 frustum, double x, double y, double z) {
        return DragonMobState.isForceVisible(entity, x, y, z) || super.method_3933(entity, frustum, x, y, z);
    }

    /**
     * Lifts a non-flying dragon so the drawn model follows the smoothed body spring height
     * plus the foot IK ground lift, before the parent rotations are applied.
     */
    @Override
    protected void applyRotations(DragonMobAnimatable animatable, class_4587 poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick,
                                  float nativeScale) {
        class_1297 e = getCurrentEntity();
        if (e != null) {
            UUID id = e.method_5667();
            if (!DragonMobState.isFlying(id, e)) {
                // NaN means no spring value is available; no offset is applied then.
                double springY = TransformController.getBodySpringY(id);
                if (!Double.isNaN(springY)) {
                    // Example: springY 65.3, an entity Y term of 65.0 and a ground lift of 0.1
                    // give offY 0.4.
                    double offY = springY - e.method_30950(partialTick).field_1351 + DragonFootIK.getGroundLift(id);
                    if (offY != 0.0) {
                        // Translating before the parent rotations keeps the lift along the
                        // unrotated vertical axis.
                        poseStack.method_22904(0.0, offY, 0.0);
                    }
                }
            }
        }
        super.applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick, nativeScale);
    }

    @Override
    public void renderFinal(class_4587 poseStack, DragonMobAnimatable animatable,
                            BakedGeoModel model,
                            class_4597 bufferSource, class_4588 buffer,
                            float partialTick, int packedLight, int packedOverlay, int colour) {
        class_1297 e = getCurrentEntity();
        if (e != null) {
            // Capture the support bones for foot IK each frame.
            DragonFootIK.captureSupportBones(e.method_5667(), model);
            if (method_3921(e)) {
                method_3926(e, e.method_5476(), poseStack, bufferSource, packedLight, partialTick);
            }
        }
    }

    /**
     * Overridden without calling super, so no parent post-render step runs.
     */
    @Override
    public void postRender(class_4587 poseStack, DragonMobAnimatable animatable,
                           BakedGeoModel model,
                           class_4597 bufferSource, class_4588 buffer,
                           boolean isReRender, float partialTick, int packedLight,
                           int packedOverlay, int colour) {
        // Intentionally empty.
    }

    @Override
    public void doPostRenderCleanup() {
        // Clearing before super drops the context even if the parent cleanup throws.
        DragonRenderContext.clear();
        super.doPostRenderCleanup();
    }
}
