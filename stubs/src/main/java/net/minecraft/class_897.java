// Stand-in for Minecraft's EntityRenderer (class_897); not served by any registry. Only what the mod and
// its renderers (GeckoLib's replaced-entity renderer extends it) call. render draws the name label when
// hasLabel says so: a custom name set to be shown. Model draws (recordDraw) and labels (within 64 blocks of
// the camera) are kept in the dispatcher's lists for the host's frame summary; the vertices renderers write go
// to the host's counting buffers, not rasterised.
// shouldRender keeps Minecraft's distance rule and leaves out its frustum test (the host has no frustum).
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    /** dispatcher */
    protected final class_898 field_4676;
    /** shadowRadius */
    protected float field_4673;
    /** shadowOpacity */
    protected float field_4672 = 1.0F;

    protected class_897(class_5617.class_5618 ctx) {
        this.field_4676 = ctx.getRenderDispatcher();
    }

    /** shouldRender(entity, frustum, cameraX, cameraY, cameraZ) */
    public boolean method_3933(T entity, class_4604 frustum, double x, double y, double z) {
        return entity.method_5727(x, y, z);
    }

    /** render(entity, yaw, tickDelta, matrices, vertexConsumers, light) */
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers,
                            int light) {
        if (method_3921(entity)) {
            method_3926(entity, entity.method_5476(), matrices, vertexConsumers, light, tickDelta);
        }
    }

    /** hasLabel: the custom name is set to be shown (the host targets no entity under the crosshair). */
    protected boolean method_3921(T entity) {
        return entity.method_5733() && entity.method_16914();
    }

    /** renderLabelIfPresent(entity, text, matrices, vertexConsumers, light, tickDelta): none beyond 64 blocks. */
    protected void method_3926(T entity, class_2561 text, class_4587 matrices, class_4597 vertexConsumers, int light,
                               float tickDelta) {
        if (entity.method_5707(class_310.method_1551().field_1773.method_19418().method_19326()) > 4096.0) return;
        field_4676.labels.add(new class_898.Label(entity, text));
    }

    /** getTexture(entity) */
    public abstract class_2960 method_3931(T entity);

    /** Notes in the dispatcher's frame record that this entity was drawn as the described model. */
    protected void recordDraw(T entity, String model) {
        field_4676.draws.add(new class_898.Draw(entity, model));
    }
}
