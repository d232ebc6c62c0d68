/*
 * Simulates up to 96 wind-streak particles in fixed parallel arrays and draws them as one
 * instanced shader batch. Each tick moves and ages the live particles. While FlightController
 * reports the local entity as flying above a speed threshold, tick also spawns new streaks ahead
 * of it that travel back past it. render packs the live particles into the shared gpu buffer and
 * draws them, saving GL state first and restoring it afterwards; ensureGL builds the shader and
 * renderer lazily on the first render. A thrown error or failed setup sets shaderFailed, after
 * which tick delegates to DragonWindStreaks and render does nothing.
 */
package daldelin.dragons.client.render;

import java.util.SplittableRandom;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.render.particle.InstancedParticleRenderer;
import daldelin.dragons.client.render.shader.ShaderProgram;
import daldelin.dragons.client.render.voxel.VoxelStreamRenderer;
import daldelin.dragons.client.transform.FlightController;

/**
 * Полосы встречного ветра при полёте, отрисованные OpenGL-шейдером, на 96 частиц.
 * Рендер — через {@link InstancedParticleRenderer}: каждая частица — один
 * ориентированный к камере quad с позицией/длиной/альфой/направлением
 * (инстансовые атрибуты, см. wind_streak.vsh).
 *
 * Фолбэк — {@link DragonWindStreaks}, если шейдер/инстансинг не собрался
 * или тик/рендер бросил исключение.
 */
@Environment(EnvType.CLIENT)
public final class DragonWindStreaksGL {

    private DragonWindStreaksGL() {}

    private static final int MAX = 96;
    /**
     * Age grows by this much per tick, so the 0.6 to 1.0 life range spans about 12 to 20 ticks.
     */
    private static final float SIM_DT = 1f / 20f;
    /**
     * Compared against hypot(speed, dash), so speed 0.1 with dash 0.1 gives about 0.141 and spawns
     * nothing.
     */
    private static final double SPEED_THRESHOLD = 0.15;
    // posX,posY,posZ, ageNorm, length, alpha, dirX,dirZ
    private static final int INSTANCE_FLOATS = 8;

    // состояние частиц (SoA)
    private static final double[] px = new double[MAX], py = new double[MAX], pz = new double[MAX];
    /**
     * Per-tick displacement, added whole each tick without scaling by SIM_DT.
     */
    private static final double[] svx = new double[MAX], svy = new double[MAX], svz = new double[MAX];
    private static final float[] age = new float[MAX], life = new float[MAX];
    private static final float[] len = new float[MAX], alpha = new float[MAX];
    /**
     * Unit horizontal direction of each streak's motion, uploaded so the shader can orient the
     * quad along it.
     */
    private static final float[] dx = new float[MAX], dz = new float[MAX];
    private static final boolean[] alive = new boolean[MAX];
    /**
     * Streak speed per tick is WIND_FLOW times total, so total 0.5 gives 1.0 per tick.
     */
    private static final double WIND_FLOW = 2.0;

    // переиспользуемый буфер на кадр — живых частиц не больше MAX
    private static final float[] gpu = new float[MAX * INSTANCE_FLOATS];
    /**
     * A fixed seed makes the spawn pattern repeat the same sequence on every run.
     */
    private static final SplittableRandom RAND = new SplittableRandom(5761554L);

    private static ShaderProgram shader;
    private static InstancedParticleRenderer renderer;
    private static boolean inited = false;
    /**
     * Only ever set to true, never cleared, not even by destroy, so the fallback is permanent for
     * the session.
     */
    private static boolean shaderFailed = false;

    public static void tick(class_310 mc) {
        if (shaderFailed) { DragonWindStreaks.tick(mc); return; }
        try {
            // двигаем и старим все живые частицы
            for (int i = 0; i < MAX; i++) {
                if (!alive[i]) continue;
                px[i] += svx[i]; py[i] += svy[i]; pz[i] += svz[i];
                age[i] += SIM_DT;
                // Movement and expiry run before spawning, so a slot freed here can be reused in
                // the same tick.
                if (age[i] >= life[i]) alive[i] = false;
            }
            // Aging has already run, so existing streaks still expire while field_1724 or
            // field_1687 is null.
            if (mc.field_1724 == null || mc.field_1687 == null) return;
            UUID self = mc.field_1724.method_5667();
            // не в полёте — новые частицы не рождаем; прежние дотикивают до life
            if (!FlightController.isFlying(self)) return;
            double speed = FlightController.getSpeed(self);
            double dash = FlightController.getDashMag(self);
            double total = Math.hypot(speed, dash);
            if (total < SPEED_THRESHOLD) return;

            class_746 p = mc.field_1724;
            class_243 v = p.method_18798();
            double vh = Math.hypot(v.field_1352, v.field_1350);
            float ndx, ndz;
            // If horizontal velocity is near zero, the direction falls back to (-sin, cos) of the
            // method_36454 angle in degrees.
            if (vh > 1e-3) { ndx = (float) (v.field_1352 / vh); ndz = (float) (v.field_1350 / vh); }
            else { ndx = -(float) Math.sin(Math.toRadians(p.method_36454())); ndz = (float) Math.cos(Math.toRadians(p.method_36454())); }
            // With getWindGain returning 1, total 0.5 and dash 0.2 give 0.5*8+2 = 6 streaks; the
            // cast truncates and the result is capped at 8.
            int spawn = (int) Math.min(8.0, total * 8.0 * FlightController.getWindGain()
                    + (dash > 0.1 ? 2 : 0));
            // Total 0.5 gives length 4.0 and alpha 0.65; length reaches its cap of 7 at total 1.1.
            float streakLen = (float) Math.min(7.0, 1.5 + total * 5.0);
            float streakAlpha = (float) Math.min(1.0, 0.35 + total * 0.6);
            float flow = (float) (WIND_FLOW * total);
            for (int s = 0; s < spawn; s++) spawnStreak(p, ndx, ndz, streakLen, streakAlpha, flow);
        } catch (Throwable t) {
            DaldelinDragons.LOGGER.debug("[windGL] tick fail → fallback", t);
            shaderFailed = true;
        }
    }

    private static void spawnStreak(class_746 p, float ndx, float ndz,
                                    float streakLen, float streakAlpha, float flow) {
        int slot = -1;
        // First-free linear scan; when all 96 slots are live the spawn is dropped silently.
        for (int i = 0; i < MAX; i++) if (!alive[i]) { slot = i; break; }
        if (slot < 0) return;
        // Spawn point lies on a ring of radius 4 to 13 around a centre 9 units ahead along (ndx,
        // ndz), within ±3.5 in height.
        double ang = RAND.nextDouble() * 6.2831853;
        double r = 4 + RAND.nextDouble() * 9;
        px[slot] = p.method_23317() + ndx * 9 + Math.cos(ang) * r;
        py[slot] = p.method_23320() + (RAND.nextDouble() - 0.5) * 7;
        pz[slot] = p.method_23321() + ndz * 9 + Math.sin(ang) * r;
        // Velocity runs opposite the flight direction at flow, with horizontal jitter of ±0.05 and
        // vertical jitter of ±0.025.
        svx[slot] = -ndx * flow + (RAND.nextDouble() - 0.5) * 0.1;
        svy[slot] = (RAND.nextDouble() - 0.5) * 0.05;
        svz[slot] = -ndz * flow + (RAND.nextDouble() - 0.5) * 0.1;
        double vh = Math.hypot(svx[slot], svz[slot]);
        // Direction comes from the jittered velocity; when flow is near zero it falls back to the
        // reversed flight direction.
        dx[slot] = vh > 1e-4 ? (float) (svx[slot] / vh) : -ndx;
        dz[slot] = vh > 1e-4 ? (float) (svz[slot] / vh) : -ndz;
        len[slot] = streakLen; alpha[slot] = streakAlpha;
        age[slot] = 0f; life[slot] = 0.6f + RAND.nextFloat() * 0.4f;
        alive[slot] = true;
    }

    public static void render(WorldRenderContext ctx) {
        if (shaderFailed) return;
        // The view-projection matrix and camera position come from VoxelStreamRenderer, so drawing
        // waits until they are available.
        if (!VoxelStreamRenderer.matricesReady()) return;
        try {
            if (!ensureGL()) return;

            int count = 0;
            for (int i = 0; i < MAX; i++) {
                if (!alive[i]) continue;
                int o = count * INSTANCE_FLOATS;
                gpu[o] = (float)px[i];
                gpu[o+1] = (float)py[i];
                gpu[o+2] = (float)pz[i];
                // The max guard avoids division by zero and the result is kept in [0, 1].
                gpu[o+3] = clamp01(age[i] / Math.max(1e-3f, life[i]));
                gpu[o+4] = len[i];
                gpu[o+5] = alpha[i];
                gpu[o+6] = dx[i];
                gpu[o+7] = dz[i];
                count++;
            }
            // Returns before any GL state is read or changed when no streak is alive.
            if (count == 0) return;

            // up-вектор камеры для ориентации билбордов
            Vector3f up = new Vector3f(0, 1, 0).rotate(ctx.camera().method_23767());

            // State is saved here and restored in finally, even if the draw throws, so later
            // rendering sees its original settings.
            boolean prevBlend = GL11.glIsEnabled(GL11.GL_BLEND);
            boolean prevCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            boolean prevDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            boolean prevDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            int prevSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
            int prevDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
            int prevSrcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
            int prevDstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
            try {
                GL11.glEnable(GL11.GL_BLEND);
                // straight-alpha для цвета, альфа накапливается
                GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                        GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
                GL11.glDisable(GL11.GL_CULL_FACE);
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                // Depth testing hides streaks behind geometry, while the depth mask stays off so
                // translucent quads don't occlude each other.
                GL11.glDepthMask(false);

                shader.use();
                shader.setMatrix4("u_mvp", VoxelStreamRenderer.getVpMatrix());
                shader.setVec3("u_camera_pos", (float)VoxelStreamRenderer.getCameraX(),
                        (float)VoxelStreamRenderer.getCameraY(), (float)VoxelStreamRenderer.getCameraZ());
                shader.setVec3("u_camera_up", up.x, up.y, up.z);
                shader.setFloat("u_sky_brightness", 0.95f);

                // Only the first count instances are uploaded; the tail of gpu left from earlier
                // frames is ignored.
                renderer.upload(gpu, count);
                renderer.draw();
            } finally {
                if (prevBlend) GL11.glEnable(GL11.GL_BLEND);
                else GL11.glDisable(GL11.GL_BLEND);
                if (prevCull) GL11.glEnable(GL11.GL_CULL_FACE);
                else GL11.glDisable(GL11.GL_CULL_FACE);
                if (prevDepthTest) GL11.glEnable(GL11.GL_DEPTH_TEST);
                else GL11.glDisable(GL11.GL_DEPTH_TEST);
                GL11.glDepthMask(prevDepthMask);
                GL14.glBlendFuncSeparate(prevSrcRgb, prevDstRgb, prevSrcA, prevDstA);
                GL20.glUseProgram(0);
                class_286.method_43436();
            }
        } catch (Throwable t) {
            DaldelinDragons.LOGGER.debug("[windGL] render fail → fallback", t);
            shaderFailed = true;
        }
    }

    private static boolean ensureGL() {
        // инициализация выполняется один раз, дальше — только проверка результата
        if (inited) return shader != null && renderer != null;
        inited = true;
        shader = ShaderProgram.load(
                "assets/votivedragons/shaders/wind_streak.vsh",
                "assets/votivedragons/shaders/wind_streak.fsh",
                "in_vertex", "in_pos", "in_ageNorm", "in_length", "in_alpha", "in_dirX", "in_dirZ");
        if (shader == null) {
            shaderFailed = true;
            DaldelinDragons.LOGGER.warn("[windGL] шейдер не собрался → fallback на частицы");
            return false;
        }
        renderer = new InstancedParticleRenderer(INSTANCE_FLOATS);
        // размеры инстансовых атрибутов: pos(3), ageNorm, length, alpha, dirX, dirZ
        renderer.initGL(3, 1, 1, 1, 1, 1);
        if (!renderer.isReady()) {
            shaderFailed = true;
            DaldelinDragons.LOGGER.warn("[windGL] instancing не готов → fallback");
            return false;
        }
        return true;
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * Clearing inited makes the next render rebuild the shader and renderer; a set shaderFailed
     * stays set.
     */
    public static void destroy() {
        if (renderer != null) { try { renderer.destroy(); } catch (Throwable ignored) {} renderer = null; }
        if (shader != null) { try { shader.destroy(); } catch (Throwable ignored) {} shader = null; }
        inited = false;
    }
}
