/*
 * Client-side front end for FireEngine that forwards breath-stream, launch and charge-glow events,
 * tracks fireballs reported by the server, and wraps the engine's tick and render.
 * serverBallUpdate stores balls in SBALLS by id: the first update offsets a ball to its owner's
 * mouth, and later updates shrink that offset. tick passes each ball's trail to FireEngine and
 * drops balls not updated for more than 10 ticks. A throwable in tick or render, or a failed
 * ensureGL, sets shaderFailed; after that, every entry point except isFailed, reset and destroy
 * returns at once.
 */
package daldelin.dragons.client.render;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.render.fire.FireEngine;
import daldelin.dragons.client.render.voxel.VoxelStreamRenderer;

/**
 * GL-обёртка над FireEngine: поток огня, огненные шары с сервера, заряд и
 * рендер. Вся подсистема обёрнута в Throwable; при сбое выставляется
 * `shaderFailed`, и дальнейшие вызовы ничего не делают.
 */
@Environment(EnvType.CLIENT)
public final class FireBreathGL {

    private FireBreathGL() {}

    private static boolean shaderFailed = false;
    /**
     * Advanced only by tick, and shared as the time base for feedStream and renderAll.
     */
    private static long nowTick = 0;

    public static boolean isFailed() { return shaderFailed; }

    @Environment(EnvType.CLIENT)
    private static final class SBall {
        /**
         * x, y, z is the displayed position (server position plus offset); vx, vy, vz is its
         * change between the last two updates.
         */
        double x, y, z, vx, vy, vz;
        /** Смещение от серверной позиции к пасти владельца; затухает с каждым апдейтом. */
        double ox, oy, oz;
        float charge = 0.5f;
        /** The owner's fire style (FireEngine.styleOf): 0 fire, 1 arcane, 3 frost. */
        byte style;
        /**
         * Ticks since the last server update; reset to 0 by serverBallUpdate.
         */
        int stale;
    }

    /**
     * The concurrent map's iterator allows tick to remove entries during its loop.
     */
    private static final Map<Long, SBall> SBALLS = new ConcurrentHashMap<>();

    /** Множитель затухания смещения за один серверный апдейт. */
    private static final double SBALL_OFFSET_DECAY = 0.72;

    public static void feedStream(UUID id, double[] mouth, class_243 look) {
        if (shaderFailed) return;
        FireEngine.feedStream(id, mouth, look, nowTick);
    }

    public static void emitBallLaunch(UUID caster, double[] mouth, class_243 look) {
        if (shaderFailed) return;
        FireEngine.emitBallLaunch(mouth, look, FireEngine.styleOf(caster));
    }

    /**
     * Without a caster, the plain style 0 is used.
     */
    public static void emitBallLaunch(double[] mouth, class_243 look) {
        if (shaderFailed) return;
        FireEngine.emitBallLaunch(mouth, look, (byte) 0);
    }

    public static void serverBallUpdate(UUID owner, long id, double x, double y, double z, float charge) {
        if (shaderFailed) return;
        // Offset decay example: a 1.0-block offset becomes 0.72, then 0.518, then 0.373 over the
        // next three updates.
        SBall b = SBALLS.get(id);
        if (b == null) {
            b = new SBall();
            // With no owner or no known mouth, the offset stays zero and the ball appears at the
            // server position.
            double[] mouth = owner == null ? null : DragonMouthVfx.getMouth(owner);
            if (mouth != null) {
                b.ox = mouth[0] - x;
                b.oy = mouth[1] - y;
                b.oz = mouth[2] - z;
            }
            // A new ball keeps zero velocity until its second update.
            b.x = x + b.ox;
            b.y = y + b.oy;
            b.z = z + b.oz;
            FireEngine.resetBallTrail(); // новый шар — сбрасываем след
            SBALLS.put(id, b);
        } else {
            double px = b.x, py = b.y, pz = b.z;
            b.ox *= SBALL_OFFSET_DECAY;
            b.oy *= SBALL_OFFSET_DECAY;
            b.oz *= SBALL_OFFSET_DECAY;
            b.x = x + b.ox;
            b.y = y + b.oy;
            b.z = z + b.oz;
            // Velocity uses displayed positions, so it includes the shrinking offset as well as
            // the server motion.
            b.vx = b.x - px;
            b.vy = b.y - py;
            b.vz = b.z - pz;
        }
        // Style is read again on every update, so it follows the owner's current style.
        b.style = owner == null ? 0 : FireEngine.styleOf(owner);
        b.charge = charge;
        b.stale = 0;
    }

    public static void serverBallBoom(long id, double x, double y, double z, float charge) {
        if (shaderFailed) return;
        // An unknown or already-expired id still explodes, just in the plain fire style.
        SBall b = SBALLS.remove(id);
        byte style = b != null ? b.style : 0;
        FireEngine.explodeAt(class_310.method_1551().field_1687, x, y, z, charge, style);
    }

    public static void chargeGlow(UUID caster, double x, double y, double z, class_243 look, float charge) {
        if (shaderFailed) return;
        FireEngine.chargeGlow(x, y, z, look, charge, FireEngine.styleOf(caster));
    }

    public static void chargeGlow(double x, double y, double z, class_243 look, float charge) {
        if (shaderFailed) return;
        FireEngine.chargeGlow(x, y, z, look, charge, (byte) 0);
    }

    public static void tick() {
        if (shaderFailed) return;
        try {
            nowTick++;
            class_310 mc = class_310.method_1551();
            class_638 world = mc.field_1687;
            Iterator<SBall> it = SBALLS.values().iterator();
            while (it.hasNext()) {
                SBall b = it.next();
                // stale is incremented before the test, so a ball is dropped on the 11th tick
                // without an update.
                if (++b.stale > 10) { it.remove(); continue; } // нет апдейта больше 10 тиков — шар убираем
                // vx/vy/vz — смещение за серверный апдейт, ×20 переводит в блоки в секунду
                FireEngine.ballTrail(b.x, b.y, b.z, b.vx * 20, b.vy * 20, b.vz * 20, b.charge, b.style);
            }
            FireEngine.tick(nowTick, world);
        } catch (Throwable t) {
            DaldelinDragons.LOGGER.debug("[fireGL] tick fail → fallback", t);
            shaderFailed = true;
        }
    }

    public static void render(WorldRenderContext ctx) {
        if (shaderFailed) return;
        if (!VoxelStreamRenderer.matricesReady()) return;
        try {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        // A failed ensureGL disables the whole subsystem permanently.
        if (!FireEngine.ensureGL()) { shaderFailed = true; return; }
        // нечего рисовать — GL-состояние не трогаем
        if (!FireEngine.anyWork()) return;

        Vector3f up = new Vector3f(0, 1, 0).rotate(ctx.camera().method_23767());
        Vector3f right = new Vector3f(1, 0, 0).rotate(ctx.camera().method_23767());

        boolean prevBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean prevCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean prevDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean prevDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int prevSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int prevDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int prevSrcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int prevDstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        // The active texture unit is saved because unbindTextureUnits runs before it is restored.
        int prevActiveTex = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        try {
            FireEngine.renderAll(mc, nowTick, right, up);
        } finally {
            // восстанавливаем GL-состояние, изменённое при рендере огня
            if (prevBlend) GL11.glEnable(GL11.GL_BLEND); else GL11.glDisable(GL11.GL_BLEND);
            if (prevCull) GL11.glEnable(GL11.GL_CULL_FACE); else GL11.glDisable(GL11.GL_CULL_FACE);
            if (prevDepthTest) GL11.glEnable(GL11.GL_DEPTH_TEST); else GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(prevDepthMask);
            GL14.glBlendFuncSeparate(prevSrcRgb, prevDstRgb, prevSrcA, prevDstA);
            FireEngine.unbindTextureUnits();
            GlStateManager._activeTexture(prevActiveTex);
            GL30.glBindVertexArray(0);
            GL20.glUseProgram(0);
            class_286.method_43436();
        }
        } catch (Throwable t) {
            DaldelinDragons.LOGGER.debug("[fireGL] render fail → fallback", t);
            shaderFailed = true;
        }
    }

    /**
     * shaderFailed and nowTick are left unchanged.
     */
    public static void reset() {
        SBALLS.clear();
        FireEngine.reset();
    }

    /**
     * SBALLS is not cleared here; reset does that.
     */
    public static void destroy() {
        FireEngine.destroy();
    }
}
