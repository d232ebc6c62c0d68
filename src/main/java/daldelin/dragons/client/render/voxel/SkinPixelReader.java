package daldelin.dragons.client.render.voxel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.lwjgl.opengl.GL11;

/**
 * Чтение пикселей скин-текстуры игрока из GPU в CPU-буфер для сэмплирования по UV.
 *
 * <p>GPU→CPU-ридбэк выполняется один раз при первом обращении к текстуре;
 * дальше — O(1) lookup и сэмплирование по UV.
 */
@Environment(EnvType.CLIENT)
public final class SkinPixelReader {

    /** Кэш чтений — ключ по id текстуры скина. */
    private static final Map<class_2960, SkinPixelReader> CACHE = new ConcurrentHashMap<>();

    /**
     * This is the only reader kept per texture id. `slim` comes from whichever call built it; a
     * call asking for the other flag gets a reader over the same pixels with its own flag.
     */
    private final class_2960 id;
    /** true — slim-модель скина. */
    private final boolean slim;
    private final int width;
    private final int height;
    /** Пиксели в формате ABGR8888 little-endian: {@code bytes[0]=R, [1]=G, [2]=B, [3]=A}. */
    private final int[] pixels;

    private SkinPixelReader(class_2960 id, boolean slim, int width, int height, int[] pixels) {
        this.id = id;
        this.slim = slim;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /**
     * Получить (или прочитать впервые) ридер скина конкретного игрока.
     * Возвращает {@code null}, если текстура ещё не загружена / пустая / не валидировалась GL.
     */
    public static SkinPixelReader get(class_742 player) {
        class_8685 skin = player.method_52814();
        class_2960 texId = skin.comp_1626();
        if (texId == null) return null;
        boolean slim = skin.comp_1629() == class_8685.class_7920.field_41122;
        return getByTexture(texId, slim);
    }

    /** Прочитать скин, минуя конкретного игрока — по ID текстуры. */
    public static SkinPixelReader getByTexture(class_2960 texId) {
        // This overload always passes slim = false. A later get(player) for the same texture still
        // gets its player's flag.
        return getByTexture(texId, false);
    }

    private static SkinPixelReader getByTexture(class_2960 texId, boolean slim) {
        if (texId == null) return null;
        // The get and the put are not one atomic step. Two threads can both read the texture, and
        // the later put replaces the earlier one.
        SkinPixelReader cached = CACHE.get(texId);
        if (cached != null) return cached.slim == slim ? cached
                : new SkinPixelReader(texId, slim, cached.width, cached.height, cached.pixels);

        SkinPixelReader built = read(texId, slim);
        // Null results are not cached, so a texture that is not loaded yet is read again on the
        // next call.
        if (built != null) CACHE.put(texId, built);
        return built;
    }

    private static SkinPixelReader read(class_2960 texId, boolean slim) {
        class_310 mc = class_310.method_1551();
        class_1044 tex = mc.method_1531().method_4619(texId);
        if (tex == null) return null;
        int glId = tex.method_4624();
        if (glId <= 0) return null;

        // Привязываем текстуру и читаем её мип 0 в свою NativeImage.
        tex.method_23207();
        // The width and height queries apply to the texture currently bound, so the bind above
        // must come first.
        int texW = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int texH = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        // A size of zero or below, or one above 4096, falls back to 64×64.
        if (texW <= 0 || texH <= 0 || texW > 4096 || texH > 4096) {
            texW = 64; texH = 64;
        }

        class_1011 img = new class_1011(texW, texH, false);
        try {
            // This reads level 0 of the bound texture into the image.
            img.method_4327(0, false);
            int w = img.method_4307();
            int h = img.method_4323();
            if (w <= 0 || h <= 0) return null;
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    px[y * w + x] = img.method_4315(x, y);
                }
            }
            return new SkinPixelReader(texId, slim, w, h, px);
        } catch (Throwable ignored) {
            return null; // если чтение упало — ридера нет
        } finally {
            img.close();
        }
    }

    /**
     * Сэмплировать пиксель по UV. UV заворачиваются (repeat).
     * @return {@code true} если пиксель непрозрачный (alpha ≥ 128);
     *         {@code false} — прозрачный, тогда {@code outRgb} не пишется.
     */
    public boolean sampleUV(float u, float v, float[] outRgb) {
        int c = colorAt(u, v);
        // Stored layout: R is in the low byte and A in the high byte.
        int a = (c >>> 24) & 0xFF;
        if (a < 128) return false;
        int r = c & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = (c >> 16) & 0xFF;
        outRgb[0] = r / 255f;
        outRgb[1] = g / 255f;
        outRgb[2] = b / 255f;
        return true;
    }

    /** То же что {@link #sampleUV}, но возвращает пиксель ARGB-формата, упакованный в int. */
    public int sampleUVPacked(float u, float v) {
        int c = colorAt(u, v);
        // Прозрачные пиксели (alpha < 128) = 0.
        int a = (c >>> 24) & 0xFF;
        if (a < 128) return 0;
        int r = c & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = (c >> 16) & 0xFF;
        // Repacks the value to ARGB. Example: stored 0xFF0000FF (A = FF, R = FF) becomes
        // 0xFFFF0000.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private int colorAt(float u, float v) {
        // Wraps the coordinate into [0,1). For example, u = 1.25 becomes 0.25 and u = -0.25
        // becomes 0.75.
        float fu = u - (float) Math.floor(u);
        float fv = v - (float) Math.floor(v);
        int x = (int) Math.floor(fu * width);
        int y = (int) Math.floor(fv * height);
        // The clamp is needed because float rounding can make fu equal 1.0 for tiny negative u,
        // which would give x = width.
        if (x < 0) x = 0; else if (x >= width) x = width - 1;
        if (y < 0) y = 0; else if (y >= height) y = height - 1;
        return pixels[y * width + x];
    }

    public boolean isSlim() { return slim; }
    public class_2960 id() { return id; }

    /** Сброс кэша. */
    public static void invalidate() { CACHE.clear(); }
    public static void invalidate(class_2960 id) { CACHE.remove(id); }
}
