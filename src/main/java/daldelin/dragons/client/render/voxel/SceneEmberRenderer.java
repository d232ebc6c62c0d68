package daldelin.dragons.client.render.voxel;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_286;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.render.shader.ShaderProgram;

/**
 * Статические искры «огня в сцене» — тёплый мерцающий столб над заданной точкой.
 * Отдельный маленький рендер точек: свой GL-проход с аддитивным блендингом,
 * матрицы и позиция камеры берутся из {@link VoxelStreamRenderer}.
 *
 * <p>Поля задаются в полных мировых координатах; интенсивность определяет число точек
 * и размах мерцания.
 */
@Environment(EnvType.CLIENT)
public final class SceneEmberRenderer {

    private SceneEmberRenderer() {}

    // ------------------------------------------------------------------
    // Геометрия. RADIUS/HEIGHT/POINT — в блоках, масштабируются размером поля (size).
    // ------------------------------------------------------------------

    private static final int   N_MAX      = 120;   // точек при максимальной интенсивности
    private static final float RADIUS     = 1.20f; // радиус столба
    private static final float HEIGHT     = 3.00f; // высота подъёма
    private static final float POINT      = 0.10f; // размер зерна
    private static final float MAX_PX     = 1024f; // потолок размера точки в px; уточняется из GL_POINT_SIZE_RANGE

    // ------------------------------------------------------------------
    // Регистр полей.
    // ------------------------------------------------------------------

    /** Поле искр: центр, размер, интенсивность, цвет и заранее сгенерированные параметры точек. */
    @Environment(EnvType.CLIENT)
    private record Field(double x, double y, double z,
                         float size, float power,
                         float r, float g, float b,
                         int count,
                         // параметры каждой точки:
                         float[] angle, float[] rad, float[] rise, float[] sway,
                         float[] yOffset, float[] flick, float[] warm) {}

    private static final Map<Long, Field> FIELDS = new LinkedHashMap<>();
    private static double time;

    // ------------------------------------------------------------------
    // Управление.
    // ------------------------------------------------------------------

    /**
     * Зарегистрировать/заменить поле по ключу.
     *
     * @param x        центр основания столба по X (мировые координаты)
     * @param y        центр основания столба по Y
     * @param z        центр основания столба по Z
     * @param sizePct  масштаб столба в процентах (30..250)
     * @param powerPct интенсивность в процентах (10..100) — определяет число точек и мерцание
     * @param rgb      базовый цвет пламени
     * @param seed     seed генерации точек (один seed и та же интенсивность — тот же рой)
     */
    public static void put(long key, double x, double y, double z, int sizePct, int powerPct, int rgb, long seed) {
        // Clamped before use: sizePct 500 becomes 2.5, 10 becomes 0.3; powerPct ends up between
        // 0.1 and 1.0.
        float size  = Math.max(30, Math.min(250, sizePct)) / 100f;
        float power = Math.max(10, Math.min(100, powerPct)) / 100f;
        // n ranges from 12 at power 0.1 to 120 at power 1.0, so it never exceeds N_MAX and always
        // fits the data buffer.
        int n = Math.max(4, Math.round(N_MAX * power));
        // Радиус — sqrt от равномерного числа: точки равномерно по площади основания.
        float TAU = (float) (Math.PI * 2.0);
        float[] ang = new float[n];
        float[] rad  = new float[n];
        float[] rise  = new float[n];
        float[] sway = new float[n];
        float[] off  = new float[n];
        float[] phs  = new float[n];
        float[] warm  = new float[n];
        // Each point draws seven floats in a fixed order. The same seed therefore yields identical
        // leading points even when power changes n.
        Random rnd = new Random(seed);
        for (int i = 0; i < n; i++) {
            ang[i]  = rnd.nextFloat() * TAU;
            rad[i]  = (float) Math.sqrt(rnd.nextFloat());
            // rise from 0.8 to 2.6 sets how fast a point climbs. At rise 1 one cycle lasts about
            // 4.5 s (1 / 0.22).
            rise[i]  = 0.8f + rnd.nextFloat() * 1.8f;
            sway[i] = rnd.nextFloat() * 2f - 1f;
            off[i]  = rnd.nextFloat() * 4f;
            phs[i]  = rnd.nextFloat() * TAU;
            warm[i]  = rnd.nextFloat();
        }
        // On an existing key, LinkedHashMap keeps the original insertion position, so draw and
        // describe order is unchanged. Example: 0xFF8000 unpacks to r 1.0, g about 0.502, b 0.
        FIELDS.put(key, new Field(x, y, z, size, power,
                ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, n,
                ang, rad, rise, sway, off, phs, warm));
    }

    /** Убрать поле. */
    public static void remove(long key) { FIELDS.remove(key); }

    /** Сбросить все поля. */
    public static void clear() { FIELDS.clear(); }

    /** Время анимации искр в секундах; NaN и бесконечность игнорируются. */
    public static void setTime(double t) {
        // Rejecting NaN and infinity keeps phases and sines in fill finite.
        if (Double.isNaN(t) || Double.isInfinite(t)) return;
        time = t;
    }

    public static boolean hasFields() { return !FIELDS.isEmpty(); }

    // ------------------------------------------------------------------
    // Диагностика: строка на поле плюс итог по числу точек.
    // ------------------------------------------------------------------

    public static String describe() {
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT,
                "fields=%d time=%.3f", FIELDS.size(), time));
        int points = 0;
        for (Map.Entry<Long, Field> e : FIELDS.entrySet()) {
            Field f = e.getValue();
            points += f.count();
            sb.append(String.format(Locale.ROOT,
                    " [%d s%.0f p%.0f #%02X%02X%02X n%d]",
                    e.getKey(), f.size() * 100f, f.power() * 100f,
                    Math.round(f.r() * 255), Math.round(f.g() * 255), Math.round(f.b() * 255),
                    f.count()));
        }
        return sb.append(" points=").append(points).toString();
    }

    // ------------------------------------------------------------------
    // Поле → вершинные данные: позиция относительно камеры, цвет, альфа.
    // ------------------------------------------------------------------

    /**
     * Заполнить {@code out} точками поля на текущее время (7 float на точку)
     * и вернуть число точек.
     */
    private static int fill(Field f, float[] out, double camX, double camY, double camZ) {
        float size = f.size();
        double t = time;
        // Flicker depth runs from 0.46 at power 0.1 to 1.0 at power 1.0, where alpha can dip to 0.
        float flickerDepth = 0.4f + 0.6f * f.power();       // размах мерцания
        int o = 0;
        for (int i = 0; i < f.count(); i++) {
            // фаза жизни точки 0..1: подъём от основания до вершины
            double ph     = (t * 0.22 * f.rise()[i] + f.yOffset()[i] / 6.0 + f.flick()[i] * 0.1) % 1.0;
            if (ph < 0) ph += 1.0;
            // The column narrows upward: at the top, ph 1, the radius is 70% of the base.
            double rr     = f.rad()[i] * RADIUS * size * (1.0 - ph * 0.3);
            double swayRad = f.angle()[i] + f.sway()[i] * 0.4 * Math.sin(t * 0.5 + f.flick()[i]);
            double wx = f.x() + Math.cos(swayRad) * rr + Math.sin(t * 0.6 + f.flick()[i]) * 0.12 * size;
            double wy = f.y() + ph * HEIGHT * size;
            double wz = f.z() + Math.sin(swayRad) * rr;
            // flx swings between 1 - flickerDepth and 1.
            double flx  = 1.0 - flickerDepth * (0.5 - 0.5 * Math.sin(t * 6.0 + f.flick()[i]));
            // fade is 0 at the base and the top and 1 at mid-height, so points appear and vanish
            // without popping.
            double fade = Math.sin(Math.min(1.0, ph) * Math.PI);
            // сдвиг цвета к тёплому белому
            float w = f.warm()[i] * 0.35f;
            float rr_ = f.r() + (1f - f.r()) * w;
            float gg_ = f.g() + (0.92f - f.g()) * w * 0.6f;
            float bb_ = f.b() + (0.75f - f.b()) * w * 0.3f;
            out[o++] = (float) (wx - camX);
            out[o++] = (float) (wy - camY);
            out[o++] = (float) (wz - camZ);
            out[o++] = rr_; out[o++] = gg_; out[o++] = bb_;
            // Peak alpha is 0.8, at mid-height with no flicker dip.
            out[o++] = (float) (flx * fade * 0.8);
        }
        return f.count();
    }

    // ------------------------------------------------------------------
    // GPU.
    // ------------------------------------------------------------------

    private static ShaderProgram shader;
    private static boolean failed;
    private static int vao, vbo;
    private static float maxPx = 64f; // запасное значение, если GL не сообщил диапазон размеров точек
    private static final float[] data = new float[N_MAX * 7]; // позиция + RGBA на точку

    /** Ленивая загрузка шейдера и буферов; после ошибки попыток больше нет до {@link #destroy}. */
    private static boolean ensure() {
        // Once failed is set, nothing retries until destroy clears it.
        if (failed) return false;
        if (shader != null) return true;
        shader = ShaderProgram.load(
                "assets/votivedragons/shaders/spark.vsh",
                "assets/votivedragons/shaders/spark.fsh",
                "in_pos", "in_color");
        if (shader == null) {
            DaldelinDragons.LOGGER.error("[SceneEmbers] Не удалось загрузить шейдер — искры сцены отключены");
            failed = true; return false;
        }
        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // The buffer is sized for N_MAX points: 120 × 7 × 4 = 3360 bytes. The stride is 28 bytes,
        // and color starts at byte 12.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) data.length * 4L, GL15.GL_STREAM_DRAW);
        int stride = 7 * 4;
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);      // in_pos
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, stride, 3 * 4L);  // in_color
        GL20.glEnableVertexAttribArray(1);
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

        // Потолок размера точки — из лимита GPU, но не больше MAX_PX.
        float[] ps = new float[2];
        GL11.glGetFloatv(GL11.GL_POINT_SIZE_RANGE, ps);
        // A reported maximum of 1 or less falls back to 64 px; otherwise the GPU limit is used,
        // capped at 1024.
        maxPx = (ps[1] > 1f) ? Math.min(MAX_PX, ps[1]) : 64f;
        return true;
    }

    /**
     * Отрисовать все поля. При {@code manualDepth=true} аппаратный depth-тест выключен,
     * а если {@code sceneDepthTex != 0}, шейдер сравнивает глубину с этой текстурой через
     * {@code u_scene_depth}. При {@code manualDepth=false} используется штатный depth-тест,
     * и {@code sceneDepthTex} не сэмплится.
     */
    public static void render(int sceneDepthTex, boolean manualDepth) {
        if (FIELDS.isEmpty()) return;
        if (!VoxelStreamRenderer.matricesReady()) return;
        if (!ensure()) return;
        class_310 mc = class_310.method_1551();
        if (mc.method_1522() == null) return;

        // --- снимок стейта ---
        int prevProg   = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        boolean depthT = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend  = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull   = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean dMask  = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean psOn    = GL11.glIsEnabled(GL32.GL_PROGRAM_POINT_SIZE);
        int sBlendRgb  = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dBlendRgb  = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sBlendA    = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dBlendA    = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int actTex    = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Manual depth without a texture turns off both depth tests: the hardware test is off and
        // the shader gets u_manual_depth 0.
        boolean useManual = manualDepth && sceneDepthTex != 0;

        try {
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE); // аддитивный блендинг
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDepthMask(false);

            if (manualDepth) GL11.glDisable(GL11.GL_DEPTH_TEST);
            else          GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL32.GL_PROGRAM_POINT_SIZE);

            shader.use();
            shader.setMatrix4("u_vp", VoxelStreamRenderer.getVpMatrix());
            shader.setFloat("u_max_px", maxPx);
            shader.setFloat("u_manual_depth", useManual ? 1f : 0f);
            if (useManual) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, sceneDepthTex);
                shader.setInt("u_scene_depth", 0);
                shader.setVec2("u_resolution", mc.method_1522().field_1482, mc.method_1522().field_1481);
            }

            // масштаб перевода размера зерна в пиксели — половина высоты цели
            float projScaleY = mc.method_1522().field_1481 * 0.5f;
            double camX = VoxelStreamRenderer.getCameraX(), camY = VoxelStreamRenderer.getCameraY(), camZ = VoxelStreamRenderer.getCameraZ();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            for (Field f : FIELDS.values()) {
                int n = fill(f, data, camX, camY, camZ);
                shader.setFloat("u_size_px", POINT * f.size() * projScaleY);
                // The whole data array is uploaded, but only the first n points are drawn, so
                // stale tail values are ignored.
                GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, data);
                GL11.glDrawArrays(GL11.GL_POINTS, 0, n);
            }
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            GL30.glBindVertexArray(0);
        } finally {
            GL20.glUseProgram(prevProg);
            if (depthT) GL11.glEnable(GL11.GL_DEPTH_TEST); else GL11.glDisable(GL11.GL_DEPTH_TEST);
            if (blend) GL11.glEnable(GL11.GL_BLEND); else GL11.glDisable(GL11.GL_BLEND);
            if (cull) GL11.glEnable(GL11.GL_CULL_FACE); else GL11.glDisable(GL11.GL_CULL_FACE);
            // Program point size is turned off only if it was off before.
            if (!psOn) GL11.glDisable(GL32.GL_PROGRAM_POINT_SIZE);
            GL11.glDepthMask(dMask);
            GL14.glBlendFuncSeparate(sBlendRgb, dBlendRgb, sBlendA, dBlendA);
            // The depth texture is unbound only when it was bound, and the caller's active texture
            // unit is restored afterwards.
            if (useManual) { GL13.glActiveTexture(GL13.GL_TEXTURE0); GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0); }
            GL13.glActiveTexture(actTex);
            class_286.method_43436();
        }
    }

    /** Освободить GL-ресурсы (поля остаются). */
    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (vbo != 0) { GL15.glDeleteBuffers(vbo); vbo = 0; }
        if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
        // Clearing failed lets the next ensure reload the shader and recreate the buffers.
        failed = false;
    }
}
