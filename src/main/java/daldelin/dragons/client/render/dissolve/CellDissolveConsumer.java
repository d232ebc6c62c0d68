/*
 * Wraps another class_4588 and cuts apart every quad that passes through it. Vertices arrive
 * either whole or through the per-attribute calls closed by method_22914, and they are grouped
 * four at a time into a quad. Each quad is either forwarded as is or split into a grid of up to
 * 4×4 cells. Each cell centre gets a score from a per-cell hash mixed with 3D value noise,
 * measured relative to the origin. The score decides whether the cell is drawn, and cells near the
 * threshold are tinted toward the glaze colour. Call begin and target before sending vertices,
 * because the dissolve settings, the target and the vertex counter are shared state.
 */
package daldelin.dragons.client.render.dissolve;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4588;

/**
 * Полигональный растворитель: каждый четырёхугольник режется сеткой ячеек,
 * и для каждой ячейки по её центру (хеш + шум) решается, рисовать её или нет.
 * Ячейки у границы растворения подкрашиваются цветом глазировки.
 */
@Environment(EnvType.CLIENT)
public final class CellDissolveConsumer implements class_4588 {

    /** Какую часть объёма рисуем. */
    @Environment(EnvType.CLIENT)
    public enum Mode {
        /** Оставляем ячейки не ниже порога. */
        KEEP_ABOVE,
        /** Оставляем ячейки не выше порога. */
        KEEP_BELOW
    }

    /** Размер ячейки по поверхности формы (блоки). Меньше — чаще резать — гуще мелочь. */
    private static final float CELL = 0.28F;
    /** Предел делений на сторону квада (защита от грузного разбиения крупных граней). */
    private static final int MAX_DIV = 4;
    /** Ширина полосы глазировки у границы растворения. */
    private static final float GLAZE_BAND = 0.14F;
    /** Полная яркость для сильно глазированных ячеек. */
    private static final int FULL_LIGHT = 0xF000F0;

    /**
     * Target for every emitted vertex; it must be set through target before the fourth vertex of a
     * quad arrives, because put uses it directly.
     */
    private class_4588 out;
    private Mode mode = Mode.KEEP_ABOVE;
    /** Уровень растворения 0..1. */
    private float threshold;
    /** {@code true} — больше веса у хеша ячейки, меньше у шума. */
    private boolean frost;
    /** Начало отсчёта координат для шума. */
    private float originX, originY, originZ;
    /** Цвет глазировки у границы растворения (0..255). */
    private int glazeR, glazeG, glazeB;

    /**
     * Counts quads finished since begin and feeds the per-cell hash, so matching cells in
     * different quads get different scores.
     */
    private int quadIndex;

    // ── накопление четырёх вершин текущего квада ──
    private final float[] vertX = new float[4];
    private final float[] vertY = new float[4];
    private final float[] vertZ = new float[4];
    private final float[] vertU = new float[4];
    private final float[] vertV = new float[4];
    /**
     * Cut cells use only entry 0 of the colour, overlay and light arrays; the other entries are
     * read only when a quad passes through whole.
     */
    private final int[] vertColor = new int[4];
    private final int[] vertOverlay = new int[4];
    private final int[] vertLight = new int[4];
    /**
     * Each pushed vertex overwrites the normal, so every vertex emitted for a quad carries the
     * fourth vertex's normal.
     */
    private float normX, normY, normZ;
    /**
     * Index of the next free vertex slot (0..3); begin resets it, which discards any partly
     * collected quad.
     */
    private int count;

    // ── текущая ещё-не-закрытая вершина (протокол immediate-режима) ──
    private float nextX, nextY, nextZ, nextU, nextV;
    /**
     * Starts as opaque white. The next* fields persist between vertices, so any attribute not set
     * again carries over from the previous vertex.
     */
    private int nextColor = 0xFFFFFFFF;
    private int nextOverlay, nextLight;

    /** Настроить режим и порог; сбрасывает счётчики квадов и вершин. */
    public CellDissolveConsumer begin(Mode mode, float threshold, boolean frost,
                                      double originX, double originY, double originZ,
                                      float glazeR, float glazeG, float glazeB) {
        this.mode = mode;
        this.threshold = threshold;
        this.frost = frost;
        this.originX = (float) originX;
        this.originY = (float) originY;
        this.originZ = (float) originZ;
        // Glaze inputs are 0..1 fractions scaled to bytes; for example 0.5 becomes 127.5 and is
        // truncated to 127, and 1.2 is clamped to 255.
        this.glazeR = clamp255(glazeR * 255.0F);
        this.glazeG = clamp255(glazeG * 255.0F);
        this.glazeB = clamp255(glazeB * 255.0F);
        this.quadIndex = 0;
        this.count = 0;
        return this;
    }

    public CellDissolveConsumer target(class_4588 out) {
        this.out = out;
        return this;
    }

    /** Растворение пусто — рисуем как есть без разбиения. */
    private boolean untouched() {
        // A threshold near 0 in KEEP_ABOVE, or near 1 in KEEP_BELOW, counts as no dissolve, so
        // emitQuad forwards the four vertices uncut.
        return mode == Mode.KEEP_ABOVE ? threshold <= 0.001F : threshold >= 0.999F;
    }

    /** Принимает вершину целиком. */
    @Override
    public void method_23919(float x, float y, float z, int color, float u, float v,
                             int overlay, int light, float nx, float ny, float nz) {
        push(x, y, z, color, u, v, overlay, light, nx, ny, nz);
    }

    @Override public class_4588 method_22912(float x, float y, float z) { nextX = x; nextY = y; nextZ = z; return this; }
    @Override public class_4588 method_1336(int r, int g, int b, int a) {
        // Packs the colour as ARGB with alpha in the top byte; for example (255, 128, 0, 255)
        // gives 0xFFFF8000.
        nextColor = (a << 24) | (r << 16) | (g << 8) | b; return this;
    }
    @Override public class_4588 method_22913(float u, float v) { nextU = u; nextV = v; return this; }
    /**
     * Puts u in the low 16 bits and v in the high 16 bits; for example light (240, 240) gives
     * 0xF000F0, which equals FULL_LIGHT.
     */
    @Override public class_4588 method_60796(int u, int v) { nextOverlay = u | (v << 16); return this; }
    @Override public class_4588 method_22921(int u, int v) { nextLight = u | (v << 16); return this; }

    @Override
    public class_4588 method_22914(float nx, float ny, float nz) {
        // The normal call closes the pending vertex, so position, colour, uv, overlay and light
        // must be set before it.
        push(nextX, nextY, nextZ, nextColor, nextU, nextV, nextOverlay, nextLight, nx, ny, nz);
        return this;
    }

    /** Копим вершину; на четвёртой квад готов — пора резать четырёхугольник. */
    private void push(float x, float y, float z, int color, float u, float v,
                      int overlay, int light, float nx, float ny, float nz) {
        vertX[count] = x; vertY[count] = y; vertZ[count] = z;
        vertU[count] = u; vertV[count] = v;
        vertColor[count] = color; vertOverlay[count] = overlay; vertLight[count] = light;
        normX = nx; normY = ny; normZ = nz;
        if (++count == 4) {
            // The counter is reset before emitQuad and quadIndex is advanced after it, so the
            // first quad hashes with index 0.
            count = 0;
            emitQuad();
            quadIndex++;
        }
    }

    /** Режем четырёхугольник сеткой ячеек и выводим оставшиеся. */
    private void emitQuad() {
        if (untouched()) {                   // разрез выкл — проходим насквозь
            for (int i = 0; i < 4; i++) {
                put(vertX[i], vertY[i], vertZ[i], vertColor[i], vertU[i], vertV[i], vertOverlay[i], vertLight[i]);
            }
            return;
        }
        // Assumes the corners go around the quad in order, so side 0→1 runs along the s parameter
        // of bil and side 1→2 along t.
        float du = dist(0, 1);               // 0,1 — одна сторона (u вдоль)
        float dv = dist(1, 2);               // 1,2 — соседняя сторона (v поперёк)
        // ceil(side / 0.28) is clamped to 1..4; a side of 0.6 gives 3, a side of 2.0 gives 8 and
        // is capped at 4, and a zero-length side gives 0, which is raised to 1.
        int nu = Math.max(1, Math.min(MAX_DIV, (int) Math.ceil(du / CELL)));
        int nv = Math.max(1, Math.min(MAX_DIV, (int) Math.ceil(dv / CELL)));

        for (int j = 0; j < nv; j++) {
            float v0 = (float) j / nv, v1 = (float) (j + 1) / nv;
            for (int i = 0; i < nu; i++) {
                float u0 = (float) i / nu, u1 = (float) (i + 1) / nu;
                // The cell centre in quad parameters is mapped to a world position and then
                // shifted by the origin before the noise is sampled.
                float cu = (u0 + u1) * 0.5F, cv = (v0 + v1) * 0.5F;
                float lx = bil(vertX, cu, cv) - originX;
                float ly = bil(vertY, cu, cv) - originY;
                float lz = bil(vertZ, cu, cv) - originZ;

                // i and j are both below 4, so each quad owns 16 hash slots; for example quad 2
                // with j=1 and i=3 hashes 39.
                float hash = hash01(quadIndex * 16 + j * 4 + i);
                // Two noise octaves at scales 1.3 and 2.6, offset apart and weighted 0.6 and 0.4,
                // so the sum stays within 0..1.
                float n3 = vnoise(lx * 1.3F - 3, ly * 1.3F - 3, lz * 1.3F - 3) * 0.6F
                        + vnoise(lx * 2.6F + 5, ly * 2.6F + 5, lz * 2.6F + 5) * 0.4F;
                // Frost gives the hash more weight, so neighbouring cells differ more, and adds
                // 0.01; otherwise the noise dominates and the pattern forms smoother patches.
                float cell = frost ? hash * 0.62F + n3 * 0.38F + 0.01F
                                   : hash * 0.38F + n3 * 0.62F;

                float glaze;
                if (mode == Mode.KEEP_ABOVE) {
                    if (cell < threshold) continue;                 // ячейка отброшена
                    // Glaze is 1 when the cell score equals the threshold and fades to 0 at
                    // threshold + 0.14; for example threshold 0.5 and score 0.57 give t = 0.5,
                    // smooth = 0.5 and glaze 0.5.
                    glaze = threshold > 0.001F               // у самой границы — полная глазировка
                            ? 1.0F - smooth(threshold, threshold + GLAZE_BAND, cell) : 0.0F;
                } else {
                    if (cell > threshold) continue;
                    // Mirror of the KEEP_ABOVE case: glaze is 0 at threshold − 0.14 and rises to 1
                    // at the threshold itself.
                    glaze = threshold < 0.999F
                            ? smooth(threshold - GLAZE_BAND, threshold, cell) : 0.0F;
                }
                // A kept cell becomes a new four-corner quad and a dropped cell emits nothing, so
                // the output always comes in groups of four vertices.
                cell(u0, v0, u1, v1, glaze);
            }
        }
    }

    /** Одна ячейка → один четырёхугольник по четырём углам. */
    private void cell(float u0, float v0, float u1, float v1, float glaze) {
        // The corner order (u0,v0), (u1,v0), (u1,v1), (u0,v1) matches the input corners 0, 1, 2, 3
        // under bil, which keeps the winding.
        corner(u0, v0, glaze);
        corner(u1, v0, glaze);
        corner(u1, v1, glaze);
        corner(u0, v1, glaze);
    }

    /** Один угол: позиция/uv билинейно по кваду, цвет/оверлей/свет — от первой вершины, глазировка, вывод. */
    private void corner(float cu, float cv, float glaze) {
        float x = bil(vertX, cu, cv), y = bil(vertY, cu, cv), z = bil(vertZ, cu, cv);
        float u = bil(vertU, cu, cv), v = bil(vertV, cu, cv);

        int color = vertColor[0];
        int overlay = vertOverlay[0];
        int light = vertLight[0];

        if (glaze > 0.01F) {
            // Blends up to 85% toward the glaze colour; for example glaze 1 takes a channel of 100
            // toward 255 as 100 + 155 × 0.85 = 231.75, stored as 231.
            float gw = glaze * 0.85F;
            int cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
            int nr = clamp255(cr + (glazeR - cr) * gw);
            int ng = clamp255(cg + (glazeG - cg) * gw);
            int nb = clamp255(cb + (glazeB - cb) * gw);
            // Alpha is kept from vertex 0; only the RGB channels are blended.
            color = (color & 0xFF000000) | (nr << 16) | (ng << 8) | nb;
            if (glaze > 0.3F) light = FULL_LIGHT;     // сильно глазированные светятся полностью
        }
        put(x, y, z, color, u, v, overlay, light);
    }

    private void put(float x, float y, float z, int color, float u, float v, int overlay, int light) {
        out.method_23919(x, y, z, color, u, v, overlay, light, normX, normY, normZ);
    }

    /** Билинейная интерполяция по четырём угловым значениям (0=00,1=10,2=11,3=01). */
    private static float bil(float[] q, float s, float t) {
        // Interpolates along s on edges 0→1 and 3→2, then along t between them; s = t = 0 gives
        // q[0] and s = t = 1 gives q[2].
        float a = q[0] + (q[1] - q[0]) * s;
        float b = q[3] + (q[2] - q[3]) * s;
        return a + (b - a) * t;
    }

    private float dist(int a, int b) {
        float dx = vertX[a] - vertX[b], dy = vertY[a] - vertY[b], dz = vertZ[a] - vertZ[b];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static float smooth(float edge0, float edge1, float x) {
        // Clamps to 0..1 and applies 3t² − 2t³; the edges must differ, and every caller passes
        // edges 0.14 apart.
        float t = Math.max(0.0F, Math.min(1.0F, (x - edge0) / (edge1 - edge0)));
        return t * t * (3.0F - 2.0F * t);
    }

    private static int clamp255(float v) {
        return v < 0 ? 0 : (v > 255 ? 255 : (int) v);
    }

    // ── хеш и 3D-шум значений ──

    private static float hash01(int n) {
        int x = n;
        // Integer multiplies wrap around in 32 bits; the final top 24 bits times 2⁻²⁴ give a value
        // in [0, 1).
        x *= 0x9E3779B9;
        x ^= x >>> 16;
        x *= 0x85EBCA6B;
        x ^= x >>> 13;
        x *= 0xC2B2AE35;
        x ^= x >>> 16;
        return (x >>> 8) * (1.0F / (1 << 24));
    }

    private static float hash3(int ix, int iy, int iz) {
        return hash01(ix * 73856093 ^ iy * 19349663 ^ iz * 83492791);
    }

    private static float vnoise(float x, float y, float z) {
        // Math.floor rather than a cast, so negative inputs fall to the lower lattice point; for
        // example −0.3 gives cell −1 with fraction 0.7.
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
        float fx = x - ix, fy = y - iy, fz = z - iz;
        // Applies the same smoothstep fade to each fraction, so the noise has no visible creases
        // at lattice boundaries.
        fx = fx * fx * (3.0F - 2.0F * fx);
        fy = fy * fy * (3.0F - 2.0F * fy);
        fz = fz * fz * (3.0F - 2.0F * fz);
        float n000 = hash3(ix, iy, iz), n100 = hash3(ix + 1, iy, iz);
        float n010 = hash3(ix, iy + 1, iz), n110 = hash3(ix + 1, iy + 1, iz);
        float n001 = hash3(ix, iy, iz + 1), n101 = hash3(ix + 1, iy, iz + 1);
        float n011 = hash3(ix, iy + 1, iz + 1), n111 = hash3(ix + 1, iy + 1, iz + 1);
        // Trilinear blend of the eight lattice hashes, along x first, then y, then z.
        float x1 = n000 + (n100 - n000) * fx, x2 = n010 + (n110 - n010) * fx;
        float x3 = n001 + (n101 - n001) * fx, x4 = n011 + (n111 - n011) * fx;
        float y1 = x1 + (x2 - x1) * fy, y2 = x3 + (x4 - x3) * fy;
        return y1 + (y2 - y1) * fz;                 // 0..1
    }
}
