// Stand-in for Minecraft's EntityRenderDispatcher (class_898); not served by any registry. Only what the
// mod calls plus the mixin targets render (method_3954) and the private static renderShadow
// (method_23166). Renderers: one per entity type, and the wide / slim player renderers chosen by the
// player's skin model. Nothing is rasterised here: what the renderers drew (draws), the name labels
// (labels) and the shadows cast (SHADOWS; static because renderShadow is) are kept for the host's frame
// summary, which clears them each frame with clearFrame(). shouldRender (method_3950), which the world
// renderer asks before it draws an entity, leaves the answer to the entity's renderer.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_898 {
    public record Draw(class_1297 entity, String model) {
    }

    public record Shadow(class_1297 entity, float radius) {
    }

    public record Label(class_1297 entity, class_2561 text) {
    }

    public static final List<Shadow> SHADOWS = new ArrayList<>();

    public final List<Draw> draws = new ArrayList<>();
    public final List<Label> labels = new ArrayList<>();
    public boolean renderShadows = true;

    private final class_759 heldItemRenderer;
    private final Map<class_1299<?>, class_897<?>> renderers = new LinkedHashMap<>();
    private class_897<? extends class_742> playerRenderer;
    private class_897<? extends class_742> slimPlayerRenderer;

    public class_898(class_759 heldItemRenderer) {
        this.heldItemRenderer = heldItemRenderer;
    }

    /** getHeldItemRenderer */
    public class_759 method_43336() {
        return heldItemRenderer;
    }

    /** getRenderer: players by skin model, other entities by type; null when none is registered. */
    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        if (entity instanceof class_742 player) {
            boolean slim = player.method_52814().comp_1629() == class_8685.class_7920.field_41122;
            return (class_897<? super T>) (slim && slimPlayerRenderer != null ? slimPlayerRenderer : playerRenderer);
        }
        return (class_897<? super T>) renderers.get(entity.method_5864());
    }

    /** shouldRender(entity, frustum, cameraX, cameraY, cameraZ): the entity's renderer decides. */
    public <E extends class_1297> boolean method_3950(E entity, class_4604 frustum, double x, double y, double z) {
        class_897<? super E> renderer = method_3953(entity);
        return renderer != null && renderer.method_3933(entity, frustum, x, y, z);
    }

    /**
     * render(entity, x, y, z, yaw, tickDelta, matrices, vertexConsumers, light): x, y, z relative to the
     * camera. Draws with the entity's renderer, then its shadow (fading out by 16 blocks).
     */
    public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float tickDelta,
                                                  class_4587 matrices, class_4597 vertexConsumers, int light) {
        class_897<? super E> renderer = method_3953(entity);
        if (renderer == null) return;
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        renderer.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
        if (renderShadows && renderer.field_4673 > 0.0F && !entity.method_5767()) {
            double distSq = x * x + y * y + z * z;
            float opacity = (float) ((1.0 - distSq / 256.0) * renderer.field_4672);
            if (opacity > 0.0F) {
                method_23166(matrices, vertexConsumers, entity, opacity, tickDelta, entity.method_37908(),
                        Math.min(renderer.field_4673, 32.0F));
            }
        }
        matrices.method_22909();
    }

    /** renderShadow(matrices, vertexConsumers, entity, opacity, tickDelta, world, radius) */
    private static void method_23166(class_4587 matrices, class_4597 vertexConsumers, class_1297 entity, float opacity,
                                     float tickDelta, class_4538 world, float radius) {
        synchronized (SHADOWS) {
            SHADOWS.add(new Shadow(entity, radius));
        }
    }

    // ---- host side ----

    public void registerRenderer(class_1299<?> type, class_897<?> renderer) {
        renderers.put(type, renderer);
    }

    public void setPlayerRenderers(class_897<? extends class_742> wide, class_897<? extends class_742> slim) {
        this.playerRenderer = wide;
        this.slimPlayerRenderer = slim;
    }

    public void clearFrame() {
        draws.clear();
        labels.clear();
        synchronized (SHADOWS) {
            SHADOWS.clear();
        }
    }
}
