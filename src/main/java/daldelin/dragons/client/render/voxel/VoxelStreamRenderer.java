/*
 * Draws the voxel transformation effect for a list of players each frame. captureMatrices must run
 * first in a frame: it stores the projection, view and view-projection matrices and the camera
 * position, and advances the shared animation clock, and render does nothing until it has. render
 * saves the GL state, calls renderOne for each player and restores that state. renderOne fills one
 * shared off-heap instance buffer with that player's voxel stream and any debris, draws it, then
 * draws the variant's overlay effects. Per-player sampler and stream state lives in a UUID map
 * that is created lazily and pruned once a transformation ends. destroy frees all of it and resets
 * the flags, so the next render loads everything again.
 */
package daldelin.dragons.client.render.voxel;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.render.SnakeView;
import daldelin.dragons.client.render.shader.ShaderProgram;
import daldelin.dragons.client.state.DragonVariantState;
import daldelin.dragons.client.transform.EffectVariant;
import daldelin.dragons.client.transform.TransformConfig;
import daldelin.dragons.client.transform.TransformController;
import daldelin.dragons.client.transform.TransformLook;

@Environment(EnvType.CLIENT)
public final class VoxelStreamRenderer {
    private VoxelStreamRenderer() {}

    /**
     * Loaded on the first render call. shaderFailed latches after a load failure or an unsupported
     * mesh, so render stops trying until destroy clears it.
     */
    private static ShaderProgram shader;
    private static boolean shaderFailed = false;

    private static final VoxelInstanceMesh mesh = new VoxelInstanceMesh();
    /**
     * Created in ensureResources together with instanceBuf and set to null in destroy, so it
     * exists only while instanceBuf does.
     */
    private static DebrisField debris;

    /** Состояние эффекта одного игрока: сэмплер вокселей и поток, который их собирает. */
    @Environment(EnvType.CLIENT)
    private static final class Fx {
        VoxelSampler sampler;
        VoxelStream stream;
        class_2960 sampledSkinId;        // скин последней 3D-сборки (null — 3D-сборки не было)
        long lastResampleAttemptNanos;   // время последней попытки сэмпла
        /**
         * False until the first sampling attempt, so the first visible frame always samples once,
         * whatever the skin state.
         */
        boolean sampled;
    }
    /**
     * Entries come from fxOf, are removed after each render once TransformController.active
     * reports false for the id, and are all cleared in destroy.
     */
    private static final Map<UUID, Fx> FX = new HashMap<>();

    private static final RuneSealRenderer runeSeal = new RuneSealRenderer();
    private static final ShockRingRenderer shockRing = new ShockRingRenderer();
    private static final SparkBurstRenderer sparkBurst = new SparkBurstRenderer(367122L);
    /** Угли вокруг игрока в тёмном варианте (см. EmberField). */
    private static final EmberField embers = new EmberField(14786066L);
    /** Искры змея — point-спрайты в цветах образа (см. SnakeSparkField) */
    private static final SnakeSparkField snakeSparks = new SnakeSparkField(371278L);

    /**
     * Off-heap memory holding (MAX_VOXELS + EXTRA_INSTANCES) * FLOATS_PER_INSTANCE floats, freed
     * with memFree in destroy. Every player shares it: renderOne clears and refills it, so its
     * contents are valid only until the next player is processed.
     */
    private static FloatBuffer instanceBuf;

    /** Вокселей на игрока */
    private static final int MAX_VOXELS = TransformConfig.VOXEL_COUNT;

    /** Запас инстансов сверх вокселей игрока (обломки) */
    private static final int EXTRA_INSTANCES = 300;

    private static final Matrix4f projMatrix = new Matrix4f();
    private static final Matrix4f viewMatrix = new Matrix4f();
    /**
     * Equals projMatrix * viewMatrix. getVpMatrix hands out this same instance, so holders see it
     * change at the next capture.
     */
    private static final Matrix4f vpMatrix = new Matrix4f();

    /**
     * Kept in double so that callers subtract the camera from world positions in double before
     * narrowing to float.
     */
    private static double cameraX, cameraY, cameraZ;
    private static boolean matricesCaptured = false;

    /**
     * Shared animation clock in seconds. It is passed as the time argument to the stream, the
     * debris, the effects and the u_time uniform.
     */
    private static float timeAccum = 0f;
    private static long lastFrameNanos = 0L;

    /** Фиксированный seed сэмплера вокселей */
    private static final long SAMPLE_SEED = 226123889L;

    /**
     * Normalised once. (0.4, 1, 0.5) has length sqrt(1.41) ≈ 1.187, which gives about (0.337,
     * 0.842, 0.421).
     */
    private static final float[] LIGHT_DIR = normalize(0.4f, 1.0f, 0.5f);

    public static Matrix4f getVpMatrix() {
        return vpMatrix;
    }

    /**
     * False before the first successful capture and again after destroy.
     */
    public static boolean matricesReady() {
        return matricesCaptured;
    }

    public static double getCameraX() {
        return cameraX;
    }

    public static double getCameraY() {
        return cameraY;
    }

    public static double getCameraZ() {
        return cameraZ;
    }

    public static void captureMatrices(WorldRenderContext ctx) {
        class_310 client = class_310.method_1551();
        // With no local player the method returns before touching anything, so the matrices stay
        // as they were and the clock does not advance.
        if (client.field_1724 == null) return;

        projMatrix.set(ctx.projectionMatrix());

        // The position matrix is preferred, and the top of the matrix stack is the fallback. If
        // both are missing, the method returns after projMatrix was already overwritten, leaving
        // vpMatrix and the camera from the previous capture.
        Matrix4f posMat = ctx.positionMatrix();
        if (posMat != null) {
            viewMatrix.set(posMat);
        } else {
            class_4587 stack = ctx.matrixStack();
            if (stack == null) return;
            viewMatrix.set(stack.method_23760().method_23761());
        }

        // JOML writes proj * view into the destination vpMatrix and leaves projMatrix unchanged.
        projMatrix.mul(viewMatrix, vpMatrix);

        class_243 cam = ctx.camera().method_19326();
        cameraX = cam.field_1352;
        cameraY = cam.field_1351;
        cameraZ = cam.field_1350;

        matricesCaptured = true;

        // Общее время анимации: шаг кадра рендера, не больше 0.1 с
        long now = System.nanoTime();
        // The first capture only records the timestamp. After that, each step is capped: a 16.7 ms
        // frame adds 0.0167 s, while a 2 s stall adds only 0.1 s, so animations do not jump after
        // a pause.
        if (lastFrameNanos > 0) {
            float dt = (now - lastFrameNanos) / 1_000_000_000f;
            timeAccum += Math.min(dt, 0.1f);
        }
        lastFrameNanos = now;
        // Resets the clock to zero after 100000 s, which keeps the float small enough for fine
        // per-frame steps.
        if (timeAccum > 100_000f) timeAccum = 0f;
    }

    /**
     * instanceBuf acts as the sentinel, so the debris field and DragonVoxelTargets.init run once
     * per allocation and again after destroy.
     */
    private static void ensureResources() {
        if (instanceBuf == null) {
            debris = new DebrisField(233533776L);
            // 14 float на инстанс
            instanceBuf = MemoryUtil.memAllocFloat((MAX_VOXELS + EXTRA_INSTANCES) * VoxelInstanceMesh.FLOATS_PER_INSTANCE);
            // One target per stream voxel, so the stream forms the dragon's body.
            DragonVoxelTargets.init(MAX_VOXELS, 4081336L);
        }
        // Checked separately because the mesh tracks its own initialisation and is torn down by
        // destroy.
        if (!mesh.isInitialized()) {
            mesh.init(MAX_VOXELS + EXTRA_INSTANCES);
        }
    }

    private static Fx fxOf(UUID id) {
        // Each UUID gets its sampler and stream once. Both use fixed seeds, so a player's voxel
        // layout is the same on every run.
        return FX.computeIfAbsent(id, u -> {
            Fx f = new Fx();
            f.sampler = new VoxelSampler(MAX_VOXELS, SAMPLE_SEED);
            f.stream = new VoxelStream(f.sampler, 1592594996L);
            return f;
        });
    }

    /**
     * @param manualDepth глубина сцены проверяется в шейдере по {@code sceneDepthTex}
     *        вместо обычного depth-теста
     */
    public static void render(int sceneDepthTex, boolean manualDepth, List<? extends class_1657> players) {
        // Cheap checks come first, so nothing is queried or loaded when there is nothing to draw.
        if (!matricesCaptured || shaderFailed || players.isEmpty()) return;

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.method_1522() == null) return;

        if (shader == null) {
            shader = ShaderProgram.load(
                "assets/votivedragons/shaders/voxel.vsh", "assets/votivedragons/shaders/voxel.fsh",
                "in_pos", "in_normal", "in_offset", "in_halfscale", "in_color", "in_edge", "in_spin",
                "in_seed", "in_shape");
            if (shader == null) {
                DaldelinDragons.LOGGER.error("[VoxelStream] Failed to load voxel shader!");
                shaderFailed = true;
                return;
            }
        }

        ensureResources();

        // An unsupported mesh is latched through the same shaderFailed flag, so this frame and all
        // later ones return here until destroy.
        if (!mesh.isSupported()) {
            shaderFailed = true;
            return;
        }

        float partialTick = client.method_60646().method_60637(true);

        // Сохраняем состояние GL, чтобы вернуть его после отрисовки
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        boolean prevDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean prevBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean prevCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean prevDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int prevSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int prevDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int prevSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int prevDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int prevActiveTex = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);

        // Manual depth needs both the flag and a non-zero texture. With manualDepth but texture 0,
        // renderOne still switches the hardware depth test off.
        boolean useManual = manualDepth && sceneDepthTex != 0;

        // The finally block restores the GL state even if one player's rendering throws.
        try {
            for (class_1657 player : players) {
                renderOne(client, player, partialTick, sceneDepthTex, manualDepth, useManual);
            }
        } finally {
            GL20.glUseProgram(prevProgram);
            if (prevDepthTest) GL11.glEnable(GL11.GL_DEPTH_TEST); else GL11.glDisable(GL11.GL_DEPTH_TEST);
            if (prevBlend) GL11.glEnable(GL11.GL_BLEND); else GL11.glDisable(GL11.GL_BLEND);
            if (prevCull) GL11.glEnable(GL11.GL_CULL_FACE); else GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDepthMask(prevDepthMask);
            GL14.glBlendFuncSeparate(prevSrcRgb, prevDstRgb, prevSrcAlpha, prevDstAlpha);
            // Only renderOne binds a texture, and only when useManual is set, on unit 0. That unit
            // is cleared before the previously active unit is selected again.
            if (useManual) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            }
            GL13.glActiveTexture(prevActiveTex);
        }

        // убираем состояние игроков, у которых трансформация закончилась
        FX.keySet().removeIf(id -> !TransformController.active(id));
    }

    private static void renderOne(class_310 client, class_1657 player,
                                    float partialTick, int sceneDepthTex,
                                    boolean manualDepth, boolean useManual) {
        UUID uuid = player.method_5667();
        // Inactive players are skipped here, and their Fx entries are dropped after the loop.
        if (!TransformController.active(uuid)) return;

        double t = TransformController.formProgress(uuid, partialTick);

        Fx fx = fxOf(uuid);
        // Only players of type class_742 can resample from a model. Others keep whatever their
        // sampler already holds.
        if (player instanceof class_742 acp) {
            maybeResampleFromModel(client, acp, fx);
        }

        VoxelStream stream = fx.stream;

        // Interpolated by partialTick, like the yaw below, so the effect follows the player
        // smoothly between ticks.
        class_243 pos = player.method_30950(partialTick);

        EffectVariant variant = DragonVariantState.get(uuid);
        TransformLook look = TransformLook.of(uuid);

        // Stays 1.0 unless the look is a snake. The value scales the snake targets and is passed
        // to the sparks as voxelHeight.
        double headSize = 1.0;
        if (look.snake) {
            headSize = SnakeView.size(uuid);
        }

        float bodyYaw = class_3532.method_16439(partialTick, player.field_6220, player.method_43078());
        DragonVoxelTargets dragonTargets = DragonVoxelTargets.of(uuid);

        // Resets the position to zero so this player's instances start at the front of the shared
        // buffer.
        instanceBuf.clear();

        // Змей собирается в свою форму, остальные — в форму дракона
        int main;
        // The snake path passes the target array that SnakeVoxelTargets overwrites on each call,
        // and marks it valid with true.
        if (look.snake) {
            main = stream.fill(instanceBuf, variant, t, timeAccum,
                pos.field_1352, pos.field_1351, pos.field_1350, bodyYaw,
                SnakeVoxelTargets.fill(stream.count(),
                    pos.field_1352, pos.field_1351, pos.field_1350, bodyYaw, headSize),
                true, cameraX, cameraY, cameraZ, look);
        } else {
            main = stream.fill(instanceBuf, variant, t, timeAccum,
                pos.field_1352, pos.field_1351, pos.field_1350, bodyYaw,
                dragonTargets.targets(), dragonTargets.valid(),
                cameraX, cameraY, cameraZ, look);
        }

        // Debris instances go after the stream's instances, and main becomes their combined count.
        // The EXTRA_INSTANCES headroom of 300 is set aside for them.
        if (variant == EffectVariant.DARK && look.debris) {
            main += debris.fill(instanceBuf, t, timeAccum, pos.field_1352, pos.field_1351 + TransformConfig.EFFECT_CENTER_Y, pos.field_1350,
                cameraX, cameraY, cameraZ, look);
        }

        // Sets the limit to the number of floats written, so the mesh reads only this player's
        // instances.
        instanceBuf.flip();

        boolean drawSeal = variant == EffectVariant.RIFT && RuneSealRenderer.visibleAt(t);
        boolean drawRing = variant == EffectVariant.RIFT && ShockRingRenderer.visibleAt(t);
        boolean drawSpark = variant == EffectVariant.RIFT && SparkBurstRenderer.visibleAt(t);
        boolean drawEmber = variant == EffectVariant.DARK && EmberField.visibleAt(t);
        boolean drawCrackle = look.snake && variant.vfx && SnakeSparkField.visibleAt(t);
        // Returns before any GL state changes when neither voxels nor an effect will be drawn.
        if (main <= 0 && !drawSeal && !drawRing && !drawSpark && !drawEmber && !drawCrackle) return;

        // Set again for each player because effects called below change it. SnakeSparkField, for
        // example, leaves blending additive, depth writes off and culling off.
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glEnable(GL11.GL_CULL_FACE);
        if (manualDepth) {
            // глубину проверяет шейдер, аппаратный depth-тест и запись выключены
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
        } else {
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(true);
        }

        shader.use();
        shader.setMatrix4("u_vp", vpMatrix);
        shader.setFloat("u_time", timeAccum);
        shader.setVec3("u_core", look.coreR, look.coreG, look.coreB);
        shader.setVec3("u_arc", look.arcR, look.arcG, look.arcB);
        shader.setFloat("u_frost", look.crystal ? 1f : 0f);
        shader.setVec3("u_light_dir", LIGHT_DIR[0], LIGHT_DIR[1], LIGHT_DIR[2]);
        // The DARK variant gets a weaker edge gain than the other variants.
        shader.setFloat("u_edge_gain", variant == EffectVariant.DARK ? 0.60f : 0.70f);
        shader.setFloat("u_manual_depth", useManual ? 1f : 0f);

        // Unit 0 carries the scene depth texture for the shader test. The two framebuffer
        // dimensions go in as u_resolution.
        if (useManual) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, sceneDepthTex);
            shader.setInt("u_scene_depth", 0);
            shader.setVec2("u_resolution", client.method_1522().field_1482,
                                           client.method_1522().field_1481);
        }

        if (main > 0) {
            mesh.draw(instanceBuf, main);
        }

        // Эффекты рисуются после вокселей
        if (drawSeal) runeSeal.render(t, timeAccum, vpMatrix, pos.field_1352, pos.field_1351 + TransformConfig.EFFECT_CENTER_Y, pos.field_1350, cameraX, cameraY, cameraZ, look);
        if (drawRing) shockRing.render(t, vpMatrix, pos.field_1352, pos.field_1351 + TransformConfig.EFFECT_CENTER_Y, pos.field_1350, cameraX, cameraY, cameraZ, look);
        // Half the framebuffer height is computed once for all point effects. At 1080 that gives
        // 540, so SnakeSparkField points are 0.1 * 540 = 54 px.
        if (drawSpark || drawEmber || drawCrackle) {
            // половина высоты кадра — перевод размера точек в пиксели
            float projScaleY = client.method_1522().field_1481 * 0.5f;
            if (drawSpark) {
                sparkBurst.render(t, timeAccum, vpMatrix, projScaleY, pos.field_1352, pos.field_1351 + TransformConfig.EFFECT_CENTER_Y, pos.field_1350, cameraX, cameraY, cameraZ, look);
            }
            if (drawEmber) {
                // Embers and snake sparks get the feet-level y. The seal, the ring and the spark
                // burst are raised by EFFECT_CENTER_Y.
                embers.render(t, timeAccum, vpMatrix, projScaleY, pos.field_1352, pos.field_1351, pos.field_1350,
                    look, cameraX, cameraY, cameraZ);
            }
            if (drawCrackle) {
                snakeSparks.render(t, timeAccum, vpMatrix, projScaleY, pos.field_1352, pos.field_1351, pos.field_1350, headSize, look,
                    cameraX, cameraY, cameraZ);
            }
        }
    }

    private static void maybeResampleFromModel(class_310 client,
                                                  class_742 player, Fx fx) {
        SkinPixelReader skin = SkinPixelReader.get(player);
        class_2960 curSkinId = skin != null ? skin.id() : null;

        // После запасного (не 3D) сэмпла новая попытка — не чаще раза в 300 мс
        boolean fallbackRetryDue = System.nanoTime() - fx.lastResampleAttemptNanos > 300_000_000L;
        // Resamples on the first visit, on a due retry after a fallback sample, or when a known
        // skin id differs from the one last used for a model build.
        boolean needResample = !fx.sampled
            || (!fx.sampler.isFromModel() && fallbackRetryDue)
            || (curSkinId != null && !curSkinId.equals(fx.sampledSkinId));
        if (!needResample) return;

        // The model may be null, and it is still passed to sampleFromModel.
        class_591<?> avatarModel = playerModel(client, player);
        fx.sampler.sampleFromModel(avatarModel, skin, player, SAMPLE_SEED);
        fx.lastResampleAttemptNanos = System.nanoTime();
        fx.sampled = true;
        // id скина запоминаем только после 3D-сборки по модели
        fx.sampledSkinId = fx.sampler.isFromModel() ? fx.sampler.builtSkinId() : null;
    }

    /** Модель игрока из его рендерера; null, если её не удалось получить. */
    private static class_591<?> playerModel(class_310 client,
                                     class_742 player) {
        // Any Throwable from the lookup yields null rather than ending the frame.
        try {
            class_897<?> renderer = client.method_1561().method_3953(player);
            if (!(renderer instanceof class_922<?, ?> living)) {
                return null;
            }
            class_583<?> model = living.method_4038();
            if (!(model instanceof class_591<?> playerEntityModel)) {
                return null;
            }
            return playerEntityModel;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Frees every GL resource and resets the flags so the next render reloads the shader and
     * reallocates. timeAccum and lastFrameNanos are left as they are, so the clock continues.
     */
    public static void destroy() {
        if (shader != null) {
            shader.destroy();
            shader = null;
        }
        runeSeal.destroy();
        shockRing.destroy();
        sparkBurst.destroy();
        embers.destroy();
        snakeSparks.destroy();
        mesh.destroy();
        if (instanceBuf != null) {
            MemoryUtil.memFree(instanceBuf);
            instanceBuf = null;
        }
        FX.clear();
        debris = null;
        shaderFailed = false;
        matricesCaptured = false;
    }

    /**
     * Divides each component by the Euclidean length, giving a unit vector with the same
     * direction.
     */
    private static float[] normalize(float x, float y, float z) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[] { x / len, y / len, z / len };
    }
}
