// Stand-in for Minecraft's WorldRenderer (class_761); not served by any registry. The mixin targets render
// (method_22710) and renderEntity (method_22977) with the calls the mod's injections wrap
// (Camera.isThirdPerson and EntityRenderDispatcher.render). render draws every entity of the client's
// world through the dispatcher, skipping the camera's own entity in first person, at full-bright light;
// there is no terrain. The host's hooks run just before the entities (Fabric's BEFORE_ENTITIES) and after
// the entity batches are drawn (AFTER_TRANSLUCENT), each with the frame's matrix stack. An entity is drawn
// only when the dispatcher's shouldRender lets it.
package net.minecraft;

import java.util.function.Consumer;

import org.joml.Matrix4f;

public class class_761 {
    private final class_310 client;
    private final class_898 entityRenderDispatcher;
    private final class_4604 frustum = new class_4604();
    /** Where entities are drawn; drawn out (draw()) after the entities of each frame. */
    public class_4597.class_4598 entityVertexConsumers = new class_4597.class_4598();
    public Consumer<class_4587> beforeEntitiesHook;
    public Consumer<class_4587> afterTranslucentHook;

    public class_761(class_310 client, class_898 entityRenderDispatcher) {
        this.client = client;
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    /** render(tickCounter, renderBlockOutline, camera, gameRenderer, lightmap, positionMatrix, projectionMatrix) */
    public void method_22710(class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
                             class_757 gameRenderer, class_765 lightmapTextureManager, Matrix4f positionMatrix,
                             Matrix4f projectionMatrix) {
        class_638 world = client.field_1687;
        if (world == null) return;
        float tickDelta = tickCounter.method_60637(false);
        class_243 cam = camera.method_19326();
        class_4587 matrices = new class_4587();
        class_4597.class_4598 immediate = entityVertexConsumers;
        if (beforeEntitiesHook != null) beforeEntitiesHook.accept(matrices);
        class_1297 focused = camera.getFocusedEntity();
        for (class_1297 entity : world.method_18112()) {
            if (!entityRenderDispatcher.method_3950(entity, frustum, cam.field_1352, cam.field_1351, cam.field_1350)) continue;
            if (entity == focused && !camera.method_19333()) continue;
            if (entity instanceof class_746 && entity != focused) continue;
            method_22977(entity, cam.field_1352, cam.field_1351, cam.field_1350, tickDelta, matrices, immediate);
        }
        immediate.method_22993();
        if (afterTranslucentHook != null) afterTranslucentHook.accept(matrices);
    }

    /** renderEntity(entity, cameraX, cameraY, cameraZ, tickDelta, matrices, vertexConsumers) */
    private void method_22977(class_1297 entity, double cameraX, double cameraY, double cameraZ, float tickDelta,
                              class_4587 matrices, class_4597 vertexConsumers) {
        double x = class_3532.method_16436(tickDelta, entity.field_6038, entity.method_23317());
        double y = class_3532.method_16436(tickDelta, entity.field_5971, entity.method_23318());
        double z = class_3532.method_16436(tickDelta, entity.field_5989, entity.method_23321());
        entityRenderDispatcher.method_3954(entity, x - cameraX, y - cameraY, z - cameraZ, entity.method_36454(),
                tickDelta, matrices, vertexConsumers, class_765.field_32767);
    }
}
