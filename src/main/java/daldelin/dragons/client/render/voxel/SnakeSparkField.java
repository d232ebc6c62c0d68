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
 * Искры электрического змея — точки в цветах образа ({@code TransformLook} arc/core
 * или почти белые). Стартуют у тела, летят по баллистическим дугам и гаснут.
 * Появляются и исчезают вместе с формой ({@link #envelope}).
 *
 * У каждой искры свой цикл: своя частота, стартовая фаза, точка источника,
 * направление, подъём и мерцание, поэтому общий ритм не виден.
 *
 * Рисуются аддитивно как point-спрайты, размер точки задаётся в пикселях.
 */
@Environment(EnvType.CLIENT)
public final class SnakeSparkField {
    private static final int N = 640;
    private static final float TAU = 6.2831855f;

    // Параметры искр задаются один раз из seed, положение — функция времени
    private final float[] ox, oy, oz;      // источник: точка на единичном диске, высота 0..1
    private final float[] dirX, dirZ;      // направление вылета (плоскость XZ)
    private final float[] lift;            // начальная скорость подъёма
    private final float[] speed;
    private final float[] seed;
    private final float[] rate;            // частота цикла искры
    private final byte[] tone;             // 0 — дуга / 1 — сердцевина / 2 — белый

    /**
     * Seven floats per spark: camera-relative position (x, y, z), then colour (r, g, b) and
     * brightness. This matches the stride and attribute offsets set up in ensure.
     */
    private final float[] data = new float[N * 7];
    private ShaderProgram shader;
    private boolean failed = false;
    private int vao = 0, vbo = 0;
    private boolean initialized = false;

    public SnakeSparkField(long seed) {
        ox = new float[N]; oy = new float[N]; oz = new float[N];
        dirX = new float[N]; dirZ = new float[N]; lift = new float[N];
        speed = new float[N]; this.seed = new float[N]; rate = new float[N];
        tone = new byte[N];
        Random r = new Random(seed);

        for (int i = 0; i < N; i++) {
            // источник — равномерно по единичному диску, высота 0..1
            float a = r.nextFloat() * TAU;
            // The square root spreads sources evenly over the disk's area; a plain uniform radius
            // would crowd them toward the centre.
            float rr = (float) Math.sqrt(r.nextFloat());
            ox[i] = (float) Math.cos(a) * rr;
            oz[i] = (float) Math.sin(a) * rr;
            oy[i] = r.nextFloat();
            float h = r.nextFloat() * TAU;
            dirX[i] = (float) Math.cos(h);
            dirZ[i] = (float) Math.sin(h);
            lift[i] = 0.6f + r.nextFloat() * 1.8f;
            speed[i] = 0.5f + r.nextFloat() * 1.6f;
            this.seed[i] = r.nextFloat() * TAU;
            rate[i] = 0.9f + r.nextFloat() * 0.9f;
            float roll = r.nextFloat();
            // About 55% take the arc colour, 35% the core colour and 10% near-white.
            tone[i] = roll < 0.55f ? (byte) 0 : roll < 0.9f ? (byte) 1 : (byte) 2;
        }
    }

    /**
     * Creates the shader and buffers on first use. A failed shader load stays latched until
     * destroy, so later frames return at once without retrying.
     */
    private boolean ensure() {
        if (failed) return false;
        if (initialized) return true;
        shader = ShaderProgram.load(
            "assets/votivedragons/shaders/spark.vsh", "assets/votivedragons/shaders/spark.fsh",
            "in_pos", "in_color");
        if (shader == null) {
            DaldelinDragons.LOGGER.error("[SnakeSparks] Не удалось загрузить шейдер — искры змеи отключены");
            failed = true;
            return false;
        }
        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // Storage is sized once for all N sparks. render overwrites it in place with
        // glBufferSubData, so data must never grow past this size.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) data.length * 4, GL15.GL_STREAM_DRAW);
        int stride = 7 * 4;
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, stride, 12L);
        GL20.glEnableVertexAttribArray(1);
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        initialized = true;
        return true;
    }

    /**
     * @param t   прогресс формы; поле видно лишь внутри {@link #envelope}
     * @param time время анимации, в секундах
     * @param vp  view-projection камеры (позиции передаются относительно камеры)
     * @param projScaleY {@code H*0.5} — перевод размера точки в пиксели
     * @param px,py,pz позиция игрока, {@code py} — уровень ног
     * @param voxelHeight размер змея
     * @param look цвета образа: сердцевина и дуга
     * @param camX,camY,camZ камера (вычитается в double, чтобы не терять точность
     *            на больших мировых координатах)
     */
    public void render(double t, double time, Matrix4f vp, float projScaleY,
                       double px, double py, double pz, double voxelHeight,
                       TransformLook look, double camX, double camY, double camZ) {
        if (!ensure()) return;
        double e = envelope(t);
        if (e <= 0.01) return;                        // поле погашено
        // к середине трансформации источник опускается и расширяется по размеру змея
        double grow = smoother(lin(0.45, 0.7, t));
        // For example, with voxelHeight 2 the source height goes from 1.75 to 0.6 and the radius
        // on the next line from 0.35 to 1.8 as grow reaches 1.
        double srcY = lerp(1.75, 0.3 * voxelHeight, grow);   // высота источника
        double launch = lerp(0.35, 0.9 * voxelHeight, grow); // радиус источника
        double gravity = 5.5;
        int o = 0;
        for (int i = 0; i < N; i++) {
            // фаза цикла искры (0..1) и время с её старта
            double local = (time * rate[i] + seed[i] / TAU) % 1.0;
            // Seconds since launch. One cycle lasts 1/rate, about 0.56 to 1.11 s.
            double p = local / rate[i];
            // старт на диске источника, дальше — баллистическая дуга
            double X = px + ox[i] * launch, Z = pz + oz[i] * launch;
            double Y = py + 0.05 + oy[i] * srcY;
            X += dirX[i] * speed[i] * p;
            Z += dirZ[i] * speed[i] * p;
            // Ballistic height: lift 1.8 and p 0.5 give 0.9 − 0.5·5.5·0.25 ≈ 0.21 above the start.
            Y += lift[i] * p - gravity * 0.5 * p * p;
            if (Y < py + 0.02) Y = py + 0.02;             // не ниже земли
            // Flicker between 0.25 and 1.0; the negative half of the sine is held at the 0.25
            // floor.
            double sparkle = 0.25 + 0.75 * Math.max(0, Math.sin(time * (19.0 + seed[i] * 3.0) + seed[i] * 11.0));
            // Zero at launch, full after 1/12 of the cycle, then back to zero at its end. At local
            // 0.5 it is about 0.38.
            double intensity = Math.pow(1 - local, 1.4) * Math.min(1, local * 12.0);
            float bright = (float) (e * sparkle * intensity);
            float cr, cg, cb;
            switch (tone[i]) {
                default -> { cr = 1f; cg = 1f; cb = 0.88f; }  // почти белый
                case 0 -> { cr = look.arcR; cg = look.arcG; cb = look.arcB; }
                case 1 -> { cr = look.coreR; cg = look.coreG; cb = look.coreB; }
            }
            data[o++] = (float) (X - camX); data[o++] = (float) (Y - camY); data[o++] = (float) (Z - camZ);
            data[o++] = cr; data[o++] = cg; data[o++] = cb; data[o++] = bright;
        }

        // Only the point-size flag is put back here. Blend, cull and depth mask stay as set below,
        // so the caller has to save and restore them.
        boolean psPrev = GL11.glIsEnabled(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE); // purely additive
        GL11.glDisable(GL11.GL_CULL_FACE);
        // Additive points write no depth, so they never hide each other or anything drawn after
        // them.
        GL11.glDepthMask(false);
        GL11.glEnable(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);
        shader.use();
        shader.setMatrix4("u_vp", vp);
        // размер точки в пикселях
        shader.setFloat("u_size_px", 0.1f * projScaleY);
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, data);
        GL11.glDrawArrays(GL11.GL_POINTS, 0, N);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        if (!psPrev) GL11.glDisable(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);
    }

    public void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (vbo != 0) { GL15.glDeleteBuffers(vbo); vbo = 0; }
        if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
        initialized = false;
        // Clearing failed lets the next render try the shader load again.
        failed = false;
    }

    /** Видны ли искры при прогрессе формы {@code t}. */
    public static boolean visibleAt(double t) {
        return envelope(t) > 0.01;
    }

    /** Появление на 0.1..0.25 и угасание на 0.86..1.0 прогресса формы. */
    private static double envelope(double t) {
        return smoother(lin(0.1, 0.25, t))
             * (1.0 - smoother(lin(0.86, 1.0, t)));
    }

    private static double lerp(double a, double b, double k) { return a + (b - a) * k; }

    private static double lin(double a, double b, double x) {
        double v = (x - a) / (b - a);
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private static double smoother(double x) {
        x = x < 0 ? 0 : (x > 1 ? 1 : x);
        // Smootherstep 6x⁵ − 15x⁴ + 10x³. Slope and curvature are zero at 0 and 1, so fades start
        // and stop without a kink.
        return x * x * x * (x * (x * 6 - 15) + 10);
    }
}
