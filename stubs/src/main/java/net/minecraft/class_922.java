// Stand-in for Minecraft's LivingEntityRenderer (class_922); not served by any registry. Only what the mod
// calls (getModel), the mixin target getRenderLayer (method_24302) and what the player renderer needs.
// render poses the model as Minecraft does (turned by the body yaw, flipped, the renderer's scale, lifted by
// 1.501), picks the layer through getRenderLayer (the body shows unless the entity is invisible; the host
// has no translucent or outline view, so those layers are left out) and, when there is one, records the
// entity as drawn with its model on that layer in the dispatcher's frame record and renders the model into
// that layer's buffer (white, no overlay: the host has no hurt flash), then lets the base class draw the label,
// which a living entity has by its own rule (hasLabel).
package net.minecraft;

import org.joml.Quaternionf;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> {
    /** OverlayTexture.DEFAULT_UV: no white flash (u 0), no hurt tint (v 10). */
    private static final int DEFAULT_OVERLAY = 10 << 16;
    /** model */
    protected M field_4737;

    protected class_922(class_5617.class_5618 ctx, M model, float shadowRadius) {
        super(ctx);
        this.field_4737 = model;
        this.field_4673 = shadowRadius;
    }

    /** getModel */
    public M method_4038() {
        return field_4737;
    }

    @Override
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers,
                            int light) {
        matrices.method_22903();
        float bodyYaw = class_3532.method_17821(tickDelta, entity.field_6220, entity.field_6283);
        matrices.method_22907(new Quaternionf().rotationY((float) Math.toRadians(180.0F - bodyYaw)));
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        method_4042(entity, matrices, tickDelta);
        matrices.method_46416(0.0F, -1.501F, 0.0F);
        class_1921 layer = method_24302(entity, !entity.method_5767(), false, false);
        if (layer != null) {
            recordDraw(entity, describeModel() + " layer=" + layer.getName());
            field_4737.method_2828(matrices, vertexConsumers.method_23000(layer), light, DEFAULT_OVERLAY, -1);
        }
        matrices.method_22909();
        super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /** scale(entity, matrices, tickDelta): the renderer's own scale of the model; none by default. */
    protected void method_4042(T entity, class_4587 matrices, float tickDelta) {
    }

    /**
     * hasLabel: the HUD shown, not the camera entity, carrying no passengers (the host has no teams or invisible
     * entities, and only the camera entity sneaks; the label keeps its own 64-block rule).
     */
    @Override
    protected boolean method_3921(T entity) {
        class_310 mc = class_310.method_1551();
        return !mc.field_1690.field_1842 && entity != mc.method_1560() && entity.method_5685().isEmpty();
    }

    /** getRenderLayer(entity, showBody, translucent, showOutline): the model's layer for the entity's texture. */
    protected class_1921 method_24302(T entity, boolean showBody, boolean translucent, boolean showOutline) {
        return showBody ? field_4737.method_23500(method_3931(entity)) : null;
    }

    /** How the frame record names the model drawn. */
    protected String describeModel() {
        return field_4737 == null ? "no model" : field_4737.getClass().getSimpleName();
    }
}
