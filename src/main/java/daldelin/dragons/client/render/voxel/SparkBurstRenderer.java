/*
 * Animates a 1400-point additive spark burst for the 0.6–1.0 part of a progress value. The
 * constructor uses the given seed to fix, for every spark, its start point in an ellipsoid, a unit
 * direction, speed, swirl, pulse phase and colour choice. Each render call runs those constants
 * through an eased burst curve, gravity and a swirl about Y. It writes camera-relative positions
 * and colours into a reused array, streams that into a dynamic VBO, and draws GL_POINTS. The GL
 * objects are created lazily by ensure and released by destroy.
 */
package daldelin.dragons.client.render.voxel;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.render.shader.ShaderProgram;
import daldelin.dragons.client.transform.TransformLook;

/**
 * Искры взрыва — 1400 точек (GL_POINTS, shaders/spark.{vsh,fsh}), аддитивные.
 * Искры разлетаются из эллипсоида, закручиваются и оседают под гравитацией.
 */
@Environment(EnvType.CLIENT)
public final class SparkBurstRenderer {

    /**
     * Each spark takes 7 floats in data: camera-relative xyz, rgb and alpha.
     */
    private static final int N = 1400;
    /**
     * SPACE_K scales both travel speed and gravity. SIZE_K scales the point size.
     */
    private static final float SPACE_K = 1.4f;
    private static final float SIZE_K = 1.3f;
    /** Полуоси эллипсоида начальных позиций искр. */
    private static final float ELL_X = 2.6f, ELL_Y = 2.2f, ELL_Z = 3.2f;

    private final float[] ox = new float[N], oy = new float[N], oz = new float[N];
    private final float[] dirX = new float[N], dirY = new float[N], dirZ = new float[N];
    private final float[] speed = new float[N];
    private final float[] swirl = new float[N];
    private final float[] seed = new float[N];
    private final boolean[] core = new boolean[N];
    /**
     * This array is reused every frame, so rendering does not allocate.
     */
    private final float[] data = new float[N * 7];

    private ShaderProgram shader;
    private boolean failed = false;
    private int vao = 0;
    private int vbo = 0;
    private boolean initialized = false;

    /**
     * The same seed always gives the same spark layout, because every random value comes from this
     * one Random in a fixed order.
     */
    public SparkBurstRenderer(long randomSeed) {
        Random r = new Random(randomSeed);
        float TAU = (float)(Math.PI * 2);
        for (int i = 0; i < N; i++) {
            // Rejection-sampling в единичный шар.
            float ux, uy, uz, l2;
            // Draws from the cube until a point lands inside the unit ball. Points within radius
            // 0.01 of the centre are also rejected.
            do {
                ux = r.nextFloat() * 2 - 1;
                uy = r.nextFloat() * 2 - 1;
                uz = r.nextFloat() * 2 - 1;
                l2 = ux * ux + uy * uy + uz * uz;
            } while (l2 > 1f || l2 < 1e-4f);
            // Stretching the ball by the half-axes 2.6, 2.2 and 3.2 gives start points inside the
            // ellipsoid.
            ox[i] = ux * ELL_X; oy[i] = uy * ELL_Y; oz[i] = uz * ELL_Z;
            // Равномерно на сфере (по cos(theta), phi).
            float ph = r.nextFloat() * TAU;
            // A uniform cos(theta) in [-1, 1] together with a uniform phi spreads directions
            // evenly over the sphere.
            float ct = r.nextFloat() * 2 - 1;
            float st = (float) Math.sqrt(Math.max(0f, 1f - ct * ct));
            dirX[i] = st * (float) Math.cos(ph);
            dirY[i] = ct;
            dirZ[i] = st * (float) Math.sin(ph);
            speed[i] = 2.5f + r.nextFloat() * 5.0f;        // 2.5–7.5
            // Swirl spans about ±2 radians of total turn about Y. seed is a per-spark phase for
            // the vertical wobble.
            swirl[i] = (r.nextFloat() - 0.5f) * 4.0f;
            seed[i] = r.nextFloat() * TAU;
            core[i] = r.nextBoolean();
        }
    }

    private boolean ensure() {
        if (failed) return false;
        if (initialized) return true;

        shader = ShaderProgram.load(
                "assets/votivedragons/shaders/spark.vsh",
                "assets/votivedragons/shaders/spark.fsh",
                "in_pos", "in_color"
        );
        if (shader == null) {
            DaldelinDragons.LOGGER.error(
                    "[SparkBurst] Не удалось загрузить шейдер искр — взрыв отключён");
            failed = true;
            return false;
        }

        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // This only allocates storage, with no data; render overwrites the whole buffer every
        // frame.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) data.length * Float.BYTES, GL15.GL_DYNAMIC_DRAW);

        int stride = 7 * Float.BYTES;
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
        GL20.glEnableVertexAttribArray(1);

        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        initialized = true;
        return true;
    }

    public void render(double t, double time, Matrix4f vp, float projScaleY,
                       double cx, double cy, double cz,
                       double camX, double camY, double camZ, TransformLook look) {
        if (!ensure()) return;

        // t ≤ 0.6 clamps burst to 0, and t ≥ 1 clamps it to 1. At both ends sin(burst·π) is about
        // 0, so nothing is drawn.
        double burst = clamp01((t - 0.6) / 0.4);
        double vis = Math.sin(burst * Math.PI);
        if (vis <= 0.02) return;            // вне окна взрыва ничего не рисуем

        // Example: t = 0.8 gives burst = 0.5, vis = 1, bp = 0.5 and sizeWorld = (0.10 + 0.06) ×
        // 1.3 = 0.208.
        double bp = easeInOut(burst);                                       // 0→1
        double sizeWorld = (0.10 + 0.12 * (1 - burst)) * SIZE_K;

        // «ядро» и «корона» — цвета образа (у ARCANE перламутр и пурпур).
        float cr = look.coreR, cg = look.coreG, cb = look.coreB;
        float ar = look.arcR, ag = look.arcG, ab = look.arcB;
        float alpha = (float) vis;

        // Гравитация тянет искры вниз пропорционально bp².
        final double GRAVITY = 1.2 * SPACE_K;

        int o = 0;
        for (int i = 0; i < N; i++) {
            double sx = cx + ox[i], sy = cy + oy[i], sz = cz + oz[i];
            double sp = speed[i] * SPACE_K * bp;
            double dx = dirX[i] * sp;
            // Example: a spark with dirY = 1 and speed 5 at bp = 1 rises 7, less 1.68 of gravity,
            // for 5.32.
            double dy = dirY[i] * sp - GRAVITY * bp * bp;                   // подъём, потом провал
            double dz = dirZ[i] * sp;
            // The horizontal offset is rotated about the Y axis by swirl × bp. The start offset is
            // not rotated.
            double ang = swirl[i] * bp;
            double ca = Math.cos(ang), sa = Math.sin(ang);
            double x = sx + dx * ca - dz * sa;
            // The wobble amplitude grows with bp, so it is zero at the start of the burst.
            double y = sy + dy + Math.sin(time * 3.0 + seed[i]) * 0.15 * bp;// лёгкая пульсация
            double z = sz + dx * sa + dz * ca;

            data[o++] = (float) (x - camX);
            data[o++] = (float) (y - camY);
            data[o++] = (float) (z - camZ);
            if (core[i]) { data[o++] = cr; data[o++] = cg; data[o++] = cb; }
            else         { data[o++] = ar; data[o++] = ag; data[o++] = ab; }
            data[o++] = alpha;
        }

        // Запоминаем состояние GL_PROGRAM_POINT_SIZE и восстанавливаем его в конце.
        boolean prevPointSize = GL11.glIsEnabled(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDepthMask(false);
        GL11.glEnable(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);

        shader.use();
        shader.setMatrix4("u_vp", vp);
        shader.setFloat("u_size_px", (float) (sizeWorld * projScaleY));

        GL30.glBindVertexArray(vao);
        // glBufferSubData acts on the bound GL_ARRAY_BUFFER, and binding the VAO does not bind it,
        // so this explicit bind is required.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, data);
        GL11.glDrawArrays(GL11.GL_POINTS, 0, N);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);

        if (!prevPointSize) GL11.glDisable(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);
    }

    /**
     * Clearing failed lets a later render retry the shader load.
     */
    public void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (vbo != 0) { GL15.glDeleteBuffers(vbo); vbo = 0; }
        if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
        initialized = false;
        failed = false;
    }

    /**
     * Uses the same burst test as render, minus the GL setup. It is true only while burst lies
     * roughly between 0.006 and 0.994.
     */
    public static boolean visibleAt(double t) {
        double burst = clamp01((t - 0.6) / 0.4);
        return Math.sin(burst * Math.PI) > 0.02;
    }

    // -------------------- easing --------------------

    private static double clamp01(double x) { return x < 0 ? 0 : (x > 1 ? 1 : x); }
    /**
     * Quadratic ease-in-out: 2x² up to the midpoint, and symmetric after it. For example x = 0.25
     * gives 0.125, x = 0.5 gives 0.5 and x = 0.75 gives 0.875.
     */
    private static double easeInOut(double x) {
        x = clamp01(x);
        return x < 0.5 ? 2 * x * x : 1 - Math.pow(-2 * x + 2, 2) / 2;
    }
}
