// Stand-in for Minecraft's LivingEntityRenderer (class_922); not served by any registry. Only what the mod
// calls (getModel) and what the player renderer needs. render records the entity as drawn with its model
// in the dispatcher's frame record (no rasterising), then lets the base class draw the label.
package net.minecraft;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> {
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
        recordDraw(entity, describeModel());
        super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /** How the frame record names the model drawn. */
    protected String describeModel() {
        return field_4737 == null ? "no model" : field_4737.getClass().getSimpleName();
    }
}
