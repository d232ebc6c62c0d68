/*
 * Draws a flat, additive ground ring that grows and fades during the 0.4–0.8 part of a 0..1
 * progress value. On the first render call, ensure loads the ring shader and uploads one fixed
 * 576-vertex ring mesh into a VAO/VBO. Each later frame only sets uniforms (matrix, look colours,
 * camera-relative centre, scale, alpha) and draws that mesh. destroy frees the GL objects and
 * clears both flags, so the next render call loads everything again. visibleAt repeats the same
 * time test without touching GL.
 */
package daldelin.dragons.client.render.voxel;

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
import daldelin.dragons.client.transform.TransformConfig;
import daldelin.dragons.client.transform.TransformLook;

/**
 * Ударная волна — 96-угольное кольцо с радиальным градиентом
 * (shaders/shockring.{vsh,fsh}), аддитивный blend. Плоская геометрия XZ —
 * единичная сетка r∈[0.92,1], масштабируется u_scale, центрируется u_center.
 */
@Environment(EnvType.CLIENT)
public final class ShockRingRenderer {

    /**
     * The segment count sets the mesh size: 96 segments × 2 triangles × 3 vertices = 576 vertices,
     * or 2880 floats.
     */
    private static final int SEGMENTS = 96;
    /**
     * In unit space the band runs from radius 0.92 to 1.0, so it is 0.08 wide before u_scale is
     * applied.
     */
    private static final float R_IN = 0.92f;
    private static final float R_OUT = 1.00f;

    private ShaderProgram shader;
    /**
     * Once set, failed makes every ensure call return false without retrying the load; only
     * destroy clears it.
     */
    private boolean failed = false;
    private int vao = 0;
    private int vbo = 0;
    private int vertexCount = 0;
    private boolean initialized = false;

    /**
     * Lazy setup that issues GL calls, so it must run where a GL context is current, as render
     * does. A shader load failure is logged once and then latched through failed.
     */
    private boolean ensure() {
        if (failed) return false;
        if (initialized) return true;

        shader = ShaderProgram.load(
                "assets/votivedragons/shaders/shockring.vsh",
                "assets/votivedragons/shaders/shockring.fsh",
                "in_pos", "in_uv"
        );
        if (shader == null) {
            DaldelinDragons.LOGGER.error(
                    "[ShockRing] Не удалось загрузить шейдер кольца — кольцо отключено");
            failed = true;
            return false;
        }

        // Сегмент-список: 2 треугольника × 3 вершины × SEGMENTS = 96·6 = 576 вершин
        float[] verts = buildRing();
        // Each vertex is 3 position floats plus 2 UV floats, so 2880 / 5 = 576.
        vertexCount = verts.length / 5;   // pos(3) + uv(2) = stride 5

        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, verts, GL15.GL_STATIC_DRAW);

        int stride = 5 * Float.BYTES;
        // Attribute 0 reads 3 floats at byte offset 0, and attribute 1 reads 2 floats at byte
        // offset 12, within a 20-byte stride.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
        GL20.glEnableVertexAttribArray(1);

        // The VAO is unbound before the buffer, so the attribute setup it captured stays intact
        // for draw time.
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        initialized = true;
        return true;
    }

    /**
     * @param t      0..1 прогресс комбо
     * @param vp     матрица view-projection
     * @param cx,cy,cz   центр кольца
     * @param camX,camY,camZ камера
     */
    public void render(double t, Matrix4f vp,
                       double cx, double cy, double cz,
                       double camX, double camY, double camZ, TransformLook look) {
        if (!ensure()) return;

        // Кольцо видно только в окне 0.4–0.8, прозрачность плавно спадает к концу.
        if (!(t > 0.4 && t < 0.8)) return;
        // Worked example: t = 0.6 gives pr = 0.5 and smoothstep eased = 0.5, so scale = 0.4 + 4.5
        // = 4.9 and opacity = 0.75 × 0.9 = 0.675.
        double pr = (t - 0.4) / 0.4;          // 0..1 к концу
        double eased = pr * pr * (3.0 - 2.0 * pr);
        double scale = 0.4 + eased * 9.0;
        double opacity = (1.0 - pr * pr) * 0.9;
        // Inside the window pr < 1, so opacity stays positive; this guard only drops the last
        // frames where pr is above about 0.9994.
        if (opacity <= 0.001) return;          // плавно до нуля, без обрыва

        // y = cy - 2 + 0.06 — кольцо у земли, чуть над плоскостью, не в ней
        double ringY = cy - TransformConfig.EFFECT_CENTER_Y + 0.06;

        // Центр передаётся в шейдер относительно камеры.
        float ux = (float) (cx - camX);
        // The subtraction is done in double before the cast, so the floats hold small
        // camera-relative offsets instead of large world coordinates.
        float uy = (float) (ringY - camY);
        float uz = (float) (cz - camZ);

        GL11.glEnable(GL11.GL_BLEND);
        // ONE/ONE blending on both colour and alpha makes the ring purely additive. Culling is off
        // so the ring shows from both sides, and depth writes are off so it does not hide later
        // geometry.
        GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDepthMask(false);

        shader.use();
        shader.setMatrix4("u_vp", vp);
        shader.setVec3("u_arcane", look.arcR, look.arcG, look.arcB);
        shader.setVec3("u_core", look.coreR, look.coreG, look.coreB);
        shader.setVec3("u_center", ux, uy, uz);
        shader.setFloat("u_scale", (float) scale);
        shader.setFloat("u_alpha", (float) opacity);

        GL30.glBindVertexArray(vao);
        // All 576 vertices are drawn as independent triangles.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexCount);
        GL30.glBindVertexArray(0);
    }

    /**
     * Resetting initialized and failed lets a later render rebuild the shader and buffers, even
     * after an earlier load failure.
     */
    public void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (vbo != 0) { GL15.glDeleteBuffers(vbo); vbo = 0; }
        if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
        initialized = false;
        failed = false;
    }

    /** true, когда в кадре t кольцо что-то отрисует. */
    public static boolean visibleAt(double t) {
        // Условие совпадает с render().
        if (!(t > 0.4 && t < 0.8)) return false;
        double pr = (t - 0.4) / 0.4;
        double opacity = (1.0 - pr * pr) * 0.9;
        return opacity > 0.001;
    }

    // -------------------- geometry --------------------

    private static float[] buildRing() {
        // The array size is SEGMENTS × 6 vertices × 5 floats, which matches the writes done by
        // put.
        float[] out = new float[SEGMENTS * 6 * 5];
        int o = 0;
        double TAU = 2 * Math.PI;
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = TAU * i / SEGMENTS;
            double a1 = TAU * (i + 1) / SEGMENTS;
            // The second UV component runs 0→1 around the circle. The first is 0 on the inner edge
            // and 1 on the outer edge, which gives the radial gradient coordinate.
            float v0 = (float) i / SEGMENTS;
            float v1 = (float)(i + 1) / SEGMENTS;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // 2 треугольника на сегмент: (in0, out0, out1), (in0, out1, in1)
            // in = r 0.92, out = r 1.0
            o = put(out, o, R_IN  * c0, R_IN  * s0, 0f, v0);
            o = put(out, o, R_OUT * c0, R_OUT * s0, 1f, v0);
            o = put(out, o, R_OUT * c1, R_OUT * s1, 1f, v1);
            o = put(out, o, R_IN  * c0, R_IN  * s0, 0f, v0);
            o = put(out, o, R_OUT * c1, R_OUT * s1, 1f, v1);
            o = put(out, o, R_IN  * c1, R_IN  * s1, 0f, v1);
        }
        return out;
    }

    /**
     * Writes one vertex at offset o and returns o + 5 for the next write.
     */
    private static int put(float[] out, int o, float x, float z, float uvx, float uvy) {
        out[o    ] = x;
        out[o + 1] = 0f;     // y=0 — единичная геометрия в плоскости XZ
        out[o + 2] = z;
        out[o + 3] = uvx;
        out[o + 4] = uvy;
        return o + 5;
    }
}
