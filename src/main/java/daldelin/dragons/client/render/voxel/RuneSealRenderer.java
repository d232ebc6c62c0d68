/*
 * Draws a flat, spinning rune seal on the ground under an effect centre, faded in and out along a
 * 0..1 progress value t. On the first render, ensure loads the shader, bakes a 512×512 seal
 * texture on the CPU, uploads it and sets up a six-vertex buffer. Any failure stops later renders
 * until destroy clears the flag. The bake draws rings, ticks, glyphs and a hexagram through
 * putMax, which stores an intensity and an order value per pixel. Each render rebuilds one
 * camera-relative quad, advances the spin from elapsed time and draws additively.
 */
package daldelin.dragons.client.render.voxel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

import org.joml.Matrix4f;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.render.shader.ShaderProgram;
import daldelin.dragons.client.transform.TransformConfig;
import daldelin.dragons.client.transform.TransformLook;

@Environment(EnvType.CLIENT)
public final class RuneSealRenderer {

    private static final int TEX = 512;
    private ShaderProgram shader;
    /**
     * Stays set after a failed setup so loading is not retried every frame; only destroy resets
     * it.
     */
    private boolean failed = false;

    private int texId = 0;
    private int vao = 0, vbo = 0;
    private boolean initialized = false;
    private double spinAngle = 0.0;
    private double prevTime  = Double.NaN;

    private final float[] quad = new float[6 * 5];

    /**
     * Builds the GL objects once. If the bake fails, the shader that was already loaded is
     * destroyed, so a failed setup keeps no shader.
     */
    private boolean ensure() {
        if (failed) return false;
        if (initialized) return true;

        shader = ShaderProgram.load(
                "assets/votivedragons/shaders/runeseal.vsh",
                "assets/votivedragons/shaders/runeseal.fsh",
                "in_pos", "in_uv");
        if (shader == null) {
            DaldelinDragons.LOGGER.error("[RuneSeal] Не удалось загрузить шейдер печати — печать отключена");
            failed = true; return false;
        }
        texId = bakeSeal();
        if (texId == 0) {
            DaldelinDragons.LOGGER.error("[RuneSeal] Не удалось запечь текстуру печати — печать отключена");
            shader.destroy(); shader = null; failed = true; return false;
        }
        vao = org.lwjgl.opengl.GL30.glGenVertexArrays();
        org.lwjgl.opengl.GL30.glBindVertexArray(vao);
        vbo = org.lwjgl.opengl.GL15.glGenBuffers();
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, vbo);
        // Only storage of quad.length * 4 = 120 bytes is allocated here; render fills it each
        // frame with glBufferSubData.
        org.lwjgl.opengl.GL15.glBufferData(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER,
                (long) quad.length * 4L, org.lwjgl.opengl.GL15.GL_STREAM_DRAW);
        // Attribute 0 reads three position floats at byte 0 and attribute 1 reads two uv floats at
        // byte 12, with a 20-byte stride that matches the layout set writes.
        int stride = 5 * 4;
        org.lwjgl.opengl.GL20.glVertexAttribPointer(0, 3, org.lwjgl.opengl.GL11.GL_FLOAT,
                false, stride, 0L);
        org.lwjgl.opengl.GL20.glEnableVertexAttribArray(0);
        org.lwjgl.opengl.GL20.glVertexAttribPointer(1, 2, org.lwjgl.opengl.GL11.GL_FLOAT,
                false, stride, 3L * 4L);
        org.lwjgl.opengl.GL20.glEnableVertexAttribArray(1);
        org.lwjgl.opengl.GL30.glBindVertexArray(0);
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, 0);
        initialized = true;
        return true;
    }

    public void render(double t, double time, Matrix4f vp,
                       double cx, double cy, double cz,
                       double camX, double camY, double camZ, TransformLook look) {
        if (!ensure()) return;

        // Ramps linearly from 0 at t = 0.05 to 1 at t = 0.40, and is passed on as u_draw.
        double drawP = lin(0.05, 0.40, t);
        double seenP = seenP(t);
        // Returning here also skips the spin update, so the angle only advances while the seal is
        // seen. When the seal reappears, the time gap counts as at most 0.1.
        if (seenP <= 0.001) return;

        // Spin speed falls linearly from 0.90 at t = 0.12 to 0 at t = 0.85.
        final double spinRate = 0.90 * (1.0 - lin(0.12, 0.85, t));
        if (Double.isNaN(prevTime)) prevTime = time;
        // Elapsed time is clamped to [0, 0.1]. Time running backwards adds no spin, and a long
        // stall adds at most 0.1 * spinRate.
        double dt = time - prevTime; if (dt < 0) dt = 0; if (dt > 0.1) dt = 0.1;
        prevTime = time;
        spinAngle += spinRate * dt;

        // The quad lies 0.02 above cy minus EFFECT_CENTER_Y and spans 2 * 3.4 = 6.8 on x and z
        // around cx, cz. Its corners are made relative to the camera, as in RingField.
        final double ringY = cy - TransformConfig.EFFECT_CENTER_Y + 0.02;
        final double HALF  = 3.4;
        double x0 = cx - HALF - camX, x1 = cx + HALF - camX;
        double z0 = cz - HALF - camZ, z1 = cz + HALF - camZ;
        float y = (float) (ringY - camY);
        set(0, (float) x0, y, (float) z0, 0f, 0f);
        set(1, (float) x1, y, (float) z0, 1f, 0f);
        set(2, (float) x1, y, (float) z1, 1f, 1f);
        set(3, (float) x0, y, (float) z0, 0f, 0f);
        set(4, (float) x1, y, (float) z1, 1f, 1f);
        set(5, (float) x0, y, (float) z1, 0f, 1f);

        // Colour and alpha are both added to what is already there. Culling is off so the quad
        // shows from either side, and depth writes are off so it does not hide later draws.
        org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_BLEND);
        org.lwjgl.opengl.GL14.glBlendFuncSeparate(
                org.lwjgl.opengl.GL11.GL_ONE, org.lwjgl.opengl.GL11.GL_ONE,
                org.lwjgl.opengl.GL11.GL_ONE, org.lwjgl.opengl.GL11.GL_ONE);
        org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_CULL_FACE);
        org.lwjgl.opengl.GL11.glDepthMask(false);

        shader.use();
        shader.setMatrix4("u_vp", vp);
        shader.setVec3("u_arcane", look.arcR, look.arcG, look.arcB);
        shader.setVec3("u_core",   look.coreR, look.coreG, look.coreB);
        shader.setFloat("u_draw",  (float) drawP);
        shader.setFloat("u_seen",  (float) seenP);
        shader.setFloat("u_spin",  (float) spinAngle);
        // The texture goes on unit 0, the unit u_seal is set to.
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, texId);
        shader.setInt("u_seal", 0);

        org.lwjgl.opengl.GL30.glBindVertexArray(vao);
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, vbo);
        org.lwjgl.opengl.GL15.glBufferSubData(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, 0L, quad);
        org.lwjgl.opengl.GL11.glDrawArrays(org.lwjgl.opengl.GL11.GL_TRIANGLES, 0, 6);
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, 0);
        org.lwjgl.opengl.GL30.glBindVertexArray(0);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0);
    }

    private void set(int i, float x, float y, float z, float u, float v) {
        int o = i * 5; quad[o] = x; quad[o+1] = y; quad[o+2] = z; quad[o+3] = u; quad[o+4] = v;
    }

    /**
     * Frees each GL object that exists and resets failed and the spin timing, so the next render
     * runs the whole setup again.
     */
    public void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (texId != 0) { org.lwjgl.opengl.GL11.glDeleteTextures(texId); texId = 0; }
        if (vbo != 0) { org.lwjgl.opengl.GL15.glDeleteBuffers(vbo); vbo = 0; }
        if (vao != 0) { org.lwjgl.opengl.GL30.glDeleteVertexArrays(vao); vao = 0; }
        initialized = false; failed = false;
        spinAngle = 0.0; prevTime = Double.NaN;
    }

    /**
     * Returns the texture id, or 0 on any Throwable, which ensure treats as failure; the image is
     * closed on both paths. Because putMax keeps the brighter value, stroke order only matters on
     * equal intensity, where the earlier stroke wins.
     */
    private int bakeSeal() {
        class_1011 img = new class_1011(class_1011.class_1012.field_4997, TEX, TEX, false);
        try {

            for (int y = 0; y < TEX; y++)
                for (int x = 0; x < TEX; x++) img.method_4305(x, y, 0x00000000);

            final float C = TEX / 2f;
            ringStroke(img, C, 240, 3.5f, 0.00f);
            ringStroke(img, C, 224, 2.5f, 0.16f);
            ticks(img, C, 48, 196, 0.28f, 0.56f);
            ringStroke(img, C, 150, 3.0f, 0.50f);
            ringStroke(img, C, 120, 2.5f, 0.58f);

            glyphs(img, C, 12, 174, 0.62f, 0.86f);

            triangles(img, C, 138, 3.0f, 0.80f);

            return uploadTexture(img);
        } catch (Throwable th) {
            DaldelinDragons.LOGGER.error("[RuneSeal] Ошибка запекания печати", th);
            return 0;
        } finally {

            img.close();
        }
    }

    /**
     * Marks pixels within lw/2 + 1 of the circle of radius r. Intensity is full within lw/2 of the
     * circle and fades over one more pixel. For r = 240 and lw = 3.5, a pixel 2.25 off the circle
     * gets 1 - smooth01(0.5) = 0.5.
     */
    private void ringStroke(class_1011 img, float c, float r, float lw, float order) {
        float half = lw * 0.5f + 1f;
        int rOut = (int) Math.ceil(r + half);
        for (int dy = -rOut; dy <= rOut; dy++)
            for (int dx = -rOut; dx <= rOut; dx++) {
                float dist = (float) Math.sqrt(dx*dx + dy*dy);
                float d = Math.abs(dist - r);
                if (d > half) continue;
                float a = 1f - smooth01((d - lw * 0.5f) / 1.0f);
                putMax(img, (int)(c + dx), (int)(c + dy), a, order);
            }
    }

    /**
     * Draws n radial ticks from radius r outward, starting at angle 0. Every fourth tick is 4 wide
     * and reaches 222; the rest are 2 wide and reach 214. With 48 ticks, the order rises from 0.28
     * to about 0.554.
     */
    private void ticks(class_1011 img, float c, int n, float r, float orderA, float orderB) {
        final float TAU = (float)(Math.PI * 2);
        for (int i = 0; i < n; i++) {
            float a = (float) i / n * TAU;
            boolean major = (i % 4 == 0);
            float rOut = major ? 222f : 214f;
            float lw   = major ? 4.0f : 2.0f;
            float ord  = orderA + (orderB - orderA) * ((float) i / n);
            float x0 = c + (float) Math.cos(a) * r,   y0 = c + (float) Math.sin(a) * r;
            float x1 = c + (float) Math.cos(a) * rOut,y1 = c + (float) Math.sin(a) * rOut;
            line(img, x0, y0, x1, y1, lw, ord);
        }
    }

    /**
     * Places n glyphs on radius r, the first at angle -π/2. Each is a diamond with corners 9
     * pixels out along the radial and tangent directions. A stroke runs from its inner corner a
     * further 7 pixels toward the centre. Even-indexed glyphs also get a thinner bar across the
     * tangent corners.
     */
    private void glyphs(class_1011 img, float c, int n, float r, float orderA, float orderB) {
        final float TAU = (float)(Math.PI * 2);
        for (int i = 0; i < n; i++) {
            float a = (float) i / n * TAU - (float)(Math.PI / 2);
            float ord = orderA + (orderB - orderA) * ((float) i / n);
            float gx = c + (float) Math.cos(a) * r, gy = c + (float) Math.sin(a) * r;
            float ux = (float) Math.cos(a), uy = (float) Math.sin(a);
            float tx = -uy, ty = ux;
            float s = 9f;
            float ax = gx + ux*s,  ay = gy + uy*s;
            float bx = gx + tx*s,  by = gy + ty*s;
            float ex = gx - ux*s,  ey = gy - uy*s;
            float fx = gx - tx*s,  fy = gy - ty*s;

            line(img, ax, ay, bx, by, 2.0f, ord);
            line(img, bx, by, ex, ey, 2.0f, ord);
            line(img, ex, ey, fx, fy, 2.0f, ord);
            line(img, fx, fy, ax, ay, 2.0f, ord);

            line(img, ex, ey, gx - ux*(s+7f), gy - uy*(s+7f), 2.0f, ord);

            if ((i & 1) == 0) line(img, bx, by, fx, fy, 1.5f, ord);
        }
    }

    /**
     * Two triangles on radius r, the second turned by π, together form a six-pointed star. Edge k
     * = 0..5 gets order + (1 - order) * k/6 * 0.6, which runs from 0.80 to 0.90 when order is
     * 0.80.
     */
    private void triangles(class_1011 img, float c, float r, float lw, float order) {
        final float TAU = (float)(Math.PI * 2), TOP = -(float)(Math.PI / 2);
        for (int tt = 0; tt < 2; tt++) {
            float base = tt * (float) Math.PI;
            float[][] p = new float[3][2];
            for (int k = 0; k < 3; k++) {
                float a = base + k / 3f * TAU + TOP;
                p[k][0] = c + (float) Math.cos(a) * r;
                p[k][1] = c + (float) Math.sin(a) * r;
            }
            for (int e = 0; e < 3; e++) {

                float ord = order + (1f - order) * ((tt*3 + e) / 6f) * 0.6f;
                line(img, p[e][0], p[e][1], p[(e+1)%3][0], p[(e+1)%3][1], lw, ord);
            }
        }
    }

    /**
     * Each pixel in the padded bounding box is measured to the nearest point of the segment by
     * clamping its projection to [0, len], which gives the stroke rounded ends. The fade matches
     * ringStroke, and segments shorter than 0.001 draw nothing.
     */
    private void line(class_1011 img, float x0, float y0, float x1, float y1, float lw, float order) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx*dx + dy*dy);
        if (len < 0.001f) return;
        float nx = dx / len, ny = dy / len;
        float half = lw * 0.5f + 1f;
        int minX = (int) Math.floor(Math.min(x0, x1) - half);
        int maxX = (int) Math.ceil (Math.max(x0, x1) + half);
        int minY = (int) Math.floor(Math.min(y0, y1) - half);
        int maxY = (int) Math.ceil (Math.max(y0, y1) + half);
        for (int py = minY; py <= maxY; py++)
            for (int px = minX; px <= maxX; px++) {
                float vx = px - x0, vy = py - y0;
                float proj = vx*nx + vy*ny;
                if (proj < 0) proj = 0; if (proj > len) proj = len;
                float cxp = x0 + nx*proj, cyp = y0 + ny*proj;
                float d = (float) Math.sqrt((px-cxp)*(px-cxp) + (py-cyp)*(py-cyp));
                if (d > half) continue;
                float a = 1f - smooth01((d - lw * 0.5f) / 1.0f);
                putMax(img, px, py, a, order);
            }
    }

    /**
     * The low byte holds intensity and the next byte holds order, both scaled to 0..255, with the
     * top byte fixed at 255. Nothing is written for a pixel off the image, for zero intensity, or
     * for intensity not strictly above the stored one.
     */
    private void putMax(class_1011 img, int x, int y, float intensity, float order) {
        if (x < 0 || y < 0 || x >= TEX || y >= TEX || intensity <= 0f) return;
        int prev = img.method_4315(x, y);
        int pr = prev & 0xFF;

        int ni = clamp255(intensity);
        if (ni <= pr) return;
        int no = clamp255(order);

        int packed = (0xFF << 24) | (no << 8) | ni;
        img.method_4305(x, y, packed);
    }

    /**
     * Allocates empty RGBA8 storage for the bound texture before method_4301 is called on img. It
     * then sets linear filtering and edge clamping and unbinds the texture.
     */
    private int uploadTexture(class_1011 img) {
        int id = org.lwjgl.opengl.GL11.glGenTextures();
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, id);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT, 1);

        org.lwjgl.opengl.GL11.glTexImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0,
                org.lwjgl.opengl.GL11.GL_RGBA8, TEX, TEX, 0,
                org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE,
                (java.nio.ByteBuffer) null);

        img.method_4301(0, 0, 0, false);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S,
                org.lwjgl.opengl.GL13.GL_CLAMP_TO_EDGE);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T,
                org.lwjgl.opengl.GL13.GL_CLAMP_TO_EDGE);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0);
        return id;
    }

    private static float smooth01(float x) {
        if (x <= 0) return 0; if (x >= 1) return 1;
        return x * x * (3 - 2 * x);
    }
    /**
     * Rounds to 0..255, so 0.5 becomes 128, and clamps values outside that range.
     */
    private static int clamp255(float v) {
        int i = Math.round(v * 255f);
        return i < 0 ? 0 : (i > 255 ? 255 : i);
    }

    private static double lin(double a, double b, double x) {
        double v = (x - a) / (b - a);
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * Fades in by smoothstep over t from 0.05 to 0.12 and fades out over 0.85 to 1.00. At t =
     * 0.925 the fade-out term is 0.5, so the result is 0.5.
     */
    public static double seenP(double t) {

        double in = lin(0.05, 0.12, t); in = in * in * (3 - 2 * in);

        double out = lin(0.85, 1.00, t); out = out * out * (3 - 2 * out);
        return in * (1 - out);
    }

    /**
     * Uses the same 0.001 threshold below which render draws nothing.
     */
    public static boolean visibleAt(double t) { return seenP(t) > 0.001; }
}
