package daldelin.dragons.client.render.shader;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.render.DragonReplacedRenderer;
import daldelin.dragons.client.render.voxel.DragonVoxelTargets;
import daldelin.dragons.client.render.voxel.SceneEmberRenderer;
import daldelin.dragons.client.render.voxel.VoxelStreamRenderer;
import daldelin.dragons.client.state.DragonClientState;
import daldelin.dragons.client.transform.TransformController;

/**
 * Единая точка рендера воксельного потока превращающихся игроков и искр сцены.
 *
 * <p>Без шейдеров Iris кадр рисуется сразу в {@link #render}. Если шейдеры Iris
 * активны, depth сцены снимается, а отрисовка откладывается в {@link #renderPostIris}.
 *
 * <p>Превращающихся игроков может быть несколько, но в поток попадают не больше
 * {@link #MAX_STREAMS} ближайших (свой игрок — всегда первым).
 */
@Environment(EnvType.CLIENT)
public final class DragonTransformPipeline {

    /**
     * Every entry point is static, and the shared state below assumes calls only from the render
     * thread.
     */
    private DragonTransformPipeline() {}

    // --- отложенный под-Iris-рендер и снимок depth (всё — на рендер-потоке) ---
    private static boolean deferredToPostIris;
    /** Был ли в отложенном кадре хоть один превращающийся игрок. */
    private static boolean deferredTransform;
    /** Были ли в отложенном кадре искры сцены. */
    private static boolean deferredScene;
    /** Единожды за прогон — отметка в логе, что рендер идёт под Iris. */
    private static boolean loggedFirstFrame;
    private static final SceneDepth sceneDepth = new SceneDepth();

    public static void render(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        // Искры сцены не зависят от превращения: оба прохода решаются независимо.
        boolean scene = SceneEmberRenderer.hasFields();
        // The list is cleared first, so with no world or no local player it stays empty and the
        // transform pass is skipped.
        collectTransforming(mc);
        boolean transform = !TRANSFORMING.isEmpty();
        if (!transform && !scene) {
            deferredToPostIris = false;
            return;
        }
        // Stored before the Iris branch because renderPostIris reads these flags later instead of
        // recomputing them.
        deferredTransform = transform;
        deferredScene = scene;
        if (transform) {
            // Для не-драконов без локальной калибровки — только захват целей.
            float partial = mc.method_60646().method_60637(true);
            for (class_742 p : TRANSFORMING) {
                if (DragonClientState.isDragon(p)) continue;
                // Players that are dragons or already have local calibration skip target capture.
                if (DragonVoxelTargets.of(p.method_5667()).localCalibrated()) continue;
                DragonReplacedRenderer.captureTargetsOnly(p, partial);
            }
        }
        // Любой сбой проверки Iris трактуем как «шейдеры выключены».
        boolean irisActive = false;
        try { irisActive = IrisCompat.areShadersActive(); } catch (Throwable ignored) {}
        if (irisActive) {
            deferredToPostIris = true;
            // Drawing is deferred, so depth is snapshotted now; renderPostIris either restores
            // this snapshot or samples it as a texture.
            sceneDepth.capture();
            if (!loggedFirstFrame) {
                DaldelinDragons.LOGGER.info("[Dragon] Iris active — depth snapshotted, transform deferred to post-Iris phase (GameRendererPostMixin).");
                loggedFirstFrame = true;
            }
            return;
        }
        deferredToPostIris = false;
        // Texture 0 with manual depth off means the hardware depth test of the bound target is
        // used.
        if (transform) VoxelStreamRenderer.render(0, false, TRANSFORMING);
        if (scene)     SceneEmberRenderer.render(0, false);
    }

    /** Отложенный под Iris кадр: рисует в основной render target и восстанавливает GL-стейт.
     *  Если снимок depth не удалось вернуть в привязанный буфер, depth-тест делается
     *  вручную по текстуре снимка. */
    public static void renderPostIris() {
        if (!deferredToPostIris) return;
        deferredToPostIris = false; // чистим сразу — чтобы повторный вход не задвоил
        class_310 mc = class_310.method_1551();
        // The flag is already cleared, so a null target drops this deferred frame rather than
        // retrying it next call.
        if (mc.method_1522() == null) return;
        // Bindings, viewport, scissor and depth func are read before the target is rebound, so the
        // finally block can restore them even if a draw throws.
        int prevDraw    = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int prevRead    = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        // VIEWPORT is a shared static buffer, so this method must not be re-entered while the draw
        // is in progress.
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, VIEWPORT);
        boolean prevScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        int prevDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        try {
            mc.method_1522().method_1235(true);
            // Scissor stays off while drawing and is re-enabled only if it was on before.
            if (prevScissor) GL11.glDisable(GL11.GL_SCISSOR_TEST);
            // true — depth восстановлен в привязанный буфер (аппаратный тест),
            // иначе — ручное сравнение с текстурой снимка.
            boolean hwDepth = sceneDepth.restoreToBound();
            int depthTex = hwDepth ? 0 : sceneDepth.texId();
            if (deferredTransform) VoxelStreamRenderer.render(depthTex, !hwDepth, TRANSFORMING);
            if (deferredScene)     SceneEmberRenderer.render(depthTex, !hwDepth);
        } finally {
            GL11.glDepthFunc(prevDepthFunc);
            // The color mask is always reset to all channels, whatever it was before.
            GL11.glColorMask(true, true, true, true);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDraw);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead);
            RenderSystem.viewport(VIEWPORT[0], VIEWPORT[1], VIEWPORT[2], VIEWPORT[3]);
            if (prevScissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        }
    }

    /** Переиспользуемый буфер под glGetIntegerv(VIEWPORT). */
    private static final int[] VIEWPORT = new int[4];

    /** Переиспользуемый список превращающихся — очищается и перезаполняется каждый кадр. */
    private static final ArrayList<class_742> TRANSFORMING = new ArrayList<>();

    /** Потолок числа одновременно рисуемых потоков. */
    private static final int MAX_STREAMS = 4;

    /** Дальность для чужих игроков (128 блоков, в квадрате); свой игрок — всегда в списке. */
    private static final double MAX_DIST_SQ = 128.0 * 128.0;

    /** Кандидаты в поток — только {@code vfx}-формы: свой игрок всегда, чужие —
     *  видимые и не дальше {@link #MAX_DIST_SQ} от камеры. */
    private static void collectTransforming(class_310 mc) {
        TRANSFORMING.clear();
        // Both the world and the local player are required; the player is also the reference for
        // the sort below.
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        class_243 cam = mc.field_1773.method_19418().method_19326();
        for (class_742 p : mc.field_1687.method_18456()) {
            UUID uuid = p.method_5667();
            if (!TransformController.active(uuid) || !TransformController.variantOf(uuid).vfx) continue;
            if (p != mc.field_1724) {
                // Other players for which method_5767 is true are skipped; the local player never
                // is.
                if (p.method_5767()) continue;
                // Squared distance avoids a sqrt: 128 blocks squared is 16384.
                if (p.method_5707(cam) > MAX_DIST_SQ) continue;
            }
            TRANSFORMING.add(p);
        }
        // Свой игрок — первым, остальные по дистанции; лишние отбрасываются.
        if (TRANSFORMING.size() > 1) {
            var from = mc.field_1724;
            // The local player's key -1.0 is below every squared distance, which is at least 0, so
            // it always sorts first. With the local player and five others, the local player and
            // the three nearest are kept.
            TRANSFORMING.sort(Comparator.comparingDouble(
                    o -> o == from ? -1.0 : o.method_5707(cam)));
            while (TRANSFORMING.size() > MAX_STREAMS) TRANSFORMING.remove(TRANSFORMING.size() - 1);
        }
    }

    /**
     * Освободить GL-ресурсы снимка depth, воксельного потока и искр сцены.
     * Поля искр сцены при этом не чистятся.
     */
    public static void destroy() {
        sceneDepth.destroy();
        VoxelStreamRenderer.destroy();
        SceneEmberRenderer.destroy();
    }
}
