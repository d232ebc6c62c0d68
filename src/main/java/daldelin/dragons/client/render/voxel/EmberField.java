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
 * Угольки, поднимающиеся вокруг дракона во второй половине ритуала.
 * Собственный VBO (28 байт на точку) + шейдер spark.vsh/.fsh, рисующий точки как спрайты.
 *
 * <p>Физика на CPU: каждый уголёк поднимается по кольцу, покачиваясь
 * на ходу. Появление по фазе ({@code embP} растёт после середины ritual), общая
 * непрозрачность до 0.7, гаснет к концу.
 */
@Environment(EnvType.CLIENT)
public final class EmberField {

    private static final int N = 80;

    // Параметры каждого уголька.
    private final float[] angle, radius, rise, sway, y0, flick, warm;
    /**
     * Seven floats per ember: xyz relative to the camera, then RGB and brightness. This matches
     * the 28-byte stride set in ensure.
     */
    private final float[] data = new float[N * 7];

    private ShaderProgram shader;
    private boolean failed = false;
    private int vao = 0, vbo = 0;
    private boolean initialized = false;

    public EmberField(long seed) {
        angle = new float[N]; radius = new float[N]; rise = new float[N];
        sway = new float[N]; y0 = new float[N]; flick = new float[N]; warm = new float[N];
        Random rnd = new Random(seed);
        float TAU = (float) (Math.PI * 2.0);
        for (int i = 0; i < N; i++) {
            angle[i]  = rnd.nextFloat() * TAU;
            radius[i] = rnd.nextFloat() * 3.4f;            // радиус кольца
            rise[i]   = 0.8f + rnd.nextFloat() * 1.8f;     // скорость подъёма
            sway[i]   = rnd.nextFloat() * 2f - 1f;         // покачивание
            y0[i]     = rnd.nextFloat() * 4f;               // сдвиг подъёма
            flick[i]  = rnd.nextFloat() * TAU;             // фаза мерцания
            warm[i]   = rnd.nextFloat();                   // доля смешивания цвета
        }
    }

    private boolean ensure() {
        // After a failed shader load, nothing is retried until destroy clears the flag.
        if (failed) return false;
        if (initialized) return true;
        shader = ShaderProgram.load("assets/votivedragons/shaders/spark.vsh",
                "assets/votivedragons/shaders/spark.fsh", "in_pos", "in_color");
        if (shader == null) {
            DaldelinDragons.LOGGER.error("[Ember] Не удалось загрузить шейдер — угольки отключены");
            failed = true;
            return false;
        }
        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // The buffer is allocated once at full size, and render only replaces its contents with
        // glBufferSubData each frame.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) data.length * 4, GL15.GL_STREAM_DRAW);
        int stride = 7 * 4;
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);
        // Attribute 1 starts 12 bytes in, after the three position floats.
        GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, stride, 3L * 4);
        GL20.glEnableVertexAttribArray(1);
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        initialized = true;
        return true;
    }

    /**
     * Нарисовать угольки.
     *
     * @param t          фаза ритуала.
     * @param time       время для подъёма, покачивания и мерцания.
     * @param viewProj   матрица proj*view.
     * @param projScaleY множитель размера точки в пикселях.
     * @param cx         центр поля по X.
     * @param footY      высота, от которой поднимаются угольки.
     * @param cz         центр поля по Z.
     * @param camX       позиция камеры; координаты передаются относительно неё.
     */
    public void render(double t, double time, Matrix4f viewProj, float projScaleY,
                       double cx, double footY, double cz, TransformLook look,
                       double camX, double camY, double camZ) {
        if (!ensure()) return;

        // Появление и исчезание по фазе ритуала.
        double embP = smoother(lin(0.50, 1.00, t));
        // Opacity ramps to 0.7 over t in [0.50, 0.72] and fades out over [0.90, 1.00]. visibleAt
        // repeats these thresholds and must change with them.
        double opacity = 0.70 * smoother(lin(0.50, 0.72, t))
                * (1.0 - smoother(lin(0.90, 1.00, t)));
        if (embP <= 0.001 || opacity <= 0.001) return;

        // Цвет: от дуги образа к его ядру по warm.
        float ar = look.arcR, ag = look.arcG, ab = look.arcB;
        float cr = look.coreR, cg = look.coreG, cb = look.coreB;
        int o = 0;
        for (int i = 0; i < N; i++) {
            // life is the ember's place in a repeating rise cycle in [0, 1). When it wraps, the
            // ember restarts at footY.
            double life = (time * 0.12 * rise[i] + y0[i] / 6.0 + flick[i] * 0.1) % 1.0;
            // Java's % keeps the sign of the dividend, so without this a negative time would give
            // a negative life.
            if (life < 0) life += 1.0;
            double rad = radius[i] * (1.0 - life * 0.15); // кольцо сужается при подъёме
            double ang = angle[i] + sway[i] * 0.4 * Math.sin(time * 0.5 + flick[i]);
            double x = cx + Math.cos(ang) * rad + Math.sin(time * 0.6 + flick[i]) * 0.15;
            double y = footY + life * 6.0;       // подъём на 6 блоков за жизнь
            double z = cz + Math.sin(ang) * rad;
            double fl = 0.5 + 0.5 * Math.sin(time * 6.0 + flick[i]); // мерцание
            // sin(life * π) is 0 at the start and end of the cycle and 1 at life 0.5, so the wrap
            // back to footY is never visible as a pop.
            double fade = Math.sin(Math.min(1.0, life) * Math.PI);   // затухание в начале и конце жизни
            // warm is scaled to at most 0.6, so no ember reaches the light end color.
            float w = warm[i] * 0.6f;
            float rr = ar + (cr - ar) * w, gg = ag + (cg - ag) * w, bb = ab + (cb - ab) * w;
            float bright = (float) (fl * fade * embP * opacity);
            data[o++] = (float) (x - camX); data[o++] = (float) (y - camY); data[o++] = (float) (z - camZ);
            data[o++] = rr; data[o++] = gg; data[o++] = bb; data[o++] = bright;
        }

        // Аддитивное смешивание, без отсечения граней и записи глубины
        boolean prevPS = GL11.glIsEnabled(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);
        GL11.glEnable(GL11.GL_BLEND);
        // ONE/ONE adds the source to the framebuffer, so overlapping embers brighten rather than
        // cover each other.
        GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
        GL11.glDisable(GL11.GL_CULL_FACE);
        // With depth writes off, embers cannot hide one another through the depth test.
        GL11.glDepthMask(false);
        GL11.glEnable(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);

        shader.use();
        shader.setMatrix4("u_vp", viewProj);
        shader.setFloat("u_size_px", 0.12f * projScaleY);

        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, data);
        // All N points are drawn every frame with no culling. Dim embers are simply drawn with low
        // brightness.
        GL11.glDrawArrays(GL11.GL_POINTS, 0, N);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);

        // Only the point-size state is restored. Blend, culling and depth mask stay as set above.
        if (!prevPS) GL11.glDisable(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);
    }

    public void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (vbo != 0) { GL15.glDeleteBuffers(vbo); vbo = 0; }
        if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
        initialized = false;
        // Clearing failed lets the next render retry loading the shader.
        failed = false;
    }

    /** Видны ли угольки при фазе t. */
    public static boolean visibleAt(double t) {
        double embP = smoother(lin(0.50, 1.00, t));
        double op = 0.70 * smoother(lin(0.50, 0.72, t)) * (1.0 - smoother(lin(0.90, 1.00, t)));
        return embP > 0.001 && op > 0.001;
    }

    private static double lin(double from, double to, double x) {
        double v = (x - from) / (to - from);
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private static double smoother(double x) {
        x = x < 0 ? 0 : (x > 1 ? 1 : x);
        return x * x * x * (x * (x * 6.0 - 15.0) + 10.0);
    }
}
