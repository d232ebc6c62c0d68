/*
 * Builds a combined texture for a pair of ids: the dragon hide, read as a resource stream, goes on
 * the left, and the player skin, copied back from its GPU texture, goes on the right. get looks
 * the pair up in a cache keyed by both ids, holds back rebuilds of failed pairs for a short time,
 * and calls build on a miss; tick passes atlases idle longer than the TTL to method_4615 and drops
 * them from the cache. build also computes a coarse mask of the hide blocks that differ from its
 * dominant fill colour, and Entry.paintedFraction samples that mask.
 */
package daldelin.dragons.client.transform.morph;

import com.mojang.blaze3d.platform.GlStateManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import org.lwjgl.opengl.GL11;

import daldelin.dragons.DaldelinDragons;

/**
 * Сшивает шкуру дракона и скин игрока в один атлас (шкура слева, скин справа)
 * и кэширует результат вместе с маской закрашенных блоков шкуры.
 */
@Environment(EnvType.CLIENT)
public final class MorphAtlas {

    private MorphAtlas() {
    }

    /** Запись кэша: id сшитой текстуры + UV-вырезы частей атласа. */
    @Environment(EnvType.CLIENT)
    public static final class Entry {
        /** Атлас в TextureManager; освобождается кэшем. */
        public final class_2960 id;
        /** Скин игрока в атласе: UV-вырез. */
        public final float su, sv, sw, sh;
        /** Доля атласа по ширине и высоте, занятая шкурой дракона. */
        public final float dw, dh;
        /**
         * Маска блоков шкуры дракона: 1 — блок закрашен (не основной заливкой),
         * 0 — нет. null — маски нет.
         */
        final byte[] painted;
        final int mw, mh;
        /** Момент последнего запроса — кэш вытесняет простаивающее. */
        long lastUse;

        Entry(class_2960 id, float su, float sv, float sw, float sh,
              float dw, float dh, byte[] painted, int mw, int mh) {
            this.id = id;
            this.su = su;
            this.sv = sv;
            this.sw = sw;
            this.sh = sh;
            this.dw = dw;
            this.dh = dh;
            this.painted = painted;
            this.mw = mw;
            this.mh = mh;
        }

        /**
         * Доля из сетки 4×4 точек UV-прямоугольника шкуры, попавших в
         * закрашенные блоки маски. 1.0 без маски.
         */
        public float paintedFraction(float u0, float v0, float u1, float v1) {
            // With no mask every region counts as fully painted.
            if (this.painted == null) return 1.0f;
            int hit = 0;
            int n = 0;
            for (int j = 0; j < 4; j++) {
                // Samples sit at the centres of a 4×4 grid over the rectangle, so n is always 16.
                // The u and v values are multiplied by the mask size directly, so they are
                // fractions of the hide sheet, not of the atlas. For example, u0=0, u1=0.5 and
                // mw=16 give u=0.0625 (tx=1) up to u=0.4375 (tx=7). Clamping maps out-of-range UVs
                // onto the edge blocks.
                float v = v0 + (v1 - v0) * (j + 0.5f) / 4.0f;
                int ty = Math.min(this.mh - 1, Math.max(0, (int) (v * this.mh)));
                for (int i = 0; i < 4; i++) {
                    float u = u0 + (u1 - u0) * (i + 0.5f) / 4.0f;
                    int tx = Math.min(this.mw - 1, Math.max(0, (int) (u * this.mw)));
                    n++;
                    if (this.painted[ty * this.mw + tx] != 0) hit++;
                }
            }
            return n == 0 ? 1.0f : (float) hit / n;
        }
    }

    /** Сторона блока маски в текселях. */
    private static final int MASK_STEP = 4;

    /**
     * Маска закрашенных блоков шкуры дракона. Заливкой считается самый частый
     * непрозрачный цвет, если он занимает не меньше 15 % непрозрачных пикселей.
     * Блок закрашен, если не меньше четверти его пикселей непрозрачны и
     * отличаются от заливки больше чем на допуск.
     */
    private static byte[] paintedMask(class_1011 sheet, int step) {
        int w = sheet.method_4307();
        int h = sheet.method_4323();
        HashMap<Integer, Integer> hist = new HashMap<>();
        int opaque = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels whose method_4311 low byte is under 10 count as transparent and stay out
                // of the histogram.
                if ((sheet.method_4311(x, y) & 0xFF) < 10) continue;
                opaque++;
                // Packs the three colour bytes into one 24-bit key, so exact colours are counted.
                int key = ((sheet.method_35623(x, y) & 0xFF) << 16)
                        | ((sheet.method_35625(x, y) & 0xFF) << 8)
                        | (sheet.method_35626(x, y) & 0xFF);
                hist.merge(key, 1, Integer::sum);
            }
        }
        // заливка — самый частый цвет, если он занимает заметную долю
        int top = -1;
        int topN = 0;
        for (var e : hist.entrySet()) {
            if (e.getValue() > topN) {
                topN = e.getValue();
                top = e.getKey();
            }
        }
        // For example, with 1000 opaque pixels the top colour needs at least 150 of them to count
        // as fill. With an empty histogram, top stays -1 and hasFiller is false, so fr, fg and fb
        // are never compared.
        final boolean hasFiller = opaque > 0 && topN >= opaque * 0.15;
        final int fr = (top >> 16) & 0xFF;
        final int fg = (top >> 8) & 0xFF;
        final int fb = top & 0xFF;
        // The match is per channel: with fill (100,50,20), a pixel (104,50,18) still counts as
        // fill.
        final int tol = 5; // по компоненте
        // Block counts round down, so trailing pixels past a whole block are not covered: a
        // 66-wide sheet gives 16 blocks over 64 columns. A sheet narrower than the step still gets
        // one block.
        int mw = Math.max(1, w / step);
        int mh = Math.max(1, h / step);
        byte[] mask = new byte[mw * mh];
        int paintedBlocks = 0;
        for (int by = 0; by < mh; by++) {
            for (int bx = 0; bx < mw; bx++) {
                int cnt = 0;
                int tot = 0;
                for (int y = by * step; y < Math.min(h, (by + 1) * step); y++) {
                    for (int x = bx * step; x < Math.min(w, (bx + 1) * step); x++) {
                        tot++;
                        // Transparent pixels are still counted in tot, so they weaken a block's
                        // claim to being painted.
                        if ((sheet.method_4311(x, y) & 0xFF) < 10) continue;
                        if (hasFiller) {
                            int r = sheet.method_35623(x, y) & 0xFF;
                            int g = sheet.method_35625(x, y) & 0xFF;
                            int b = sheet.method_35626(x, y) & 0xFF;
                            if (Math.abs(r - fr) <= tol
                                    && Math.abs(g - fg) <= tol
                                    && Math.abs(b - fb) <= tol) continue;
                        }
                        cnt++;
                    }
                }
                // A full 4×4 block is marked when at least 4 of its 16 pixels are opaque and not
                // fill.
                if (tot > 0 && cnt * 4 >= tot) {
                    mask[by * mw + bx] = 1;
                    paintedBlocks++;
                }
            }
        }
        DaldelinDragons.LOGGER.info(
                "[DaldelinDragons/morph] маска краски зверя: заливка {} ({} % непрозрачных), закрашено {} % блоков",
                hasFiller
                        ? String.format("#%02x%02x%02x", fr, fg, fb) : "нет",
                opaque > 0 ? 100 * topN / opaque : 0,
                100 * paintedBlocks / Math.max(1, mask.length));
        return mask;
    }

    /** Собранные атласы по ключу "скин|шкура". */
    private static final Map<String, Entry> CACHE = new HashMap<>();
    /** Неудачные ключи с моментом попытки: не пересобирать на каждом кадре. */
    private static final Map<String, Long> FAILED = new HashMap<>();
    /**
     * An atlas not requested for this long is released by tick.
     */
    private static final long TTL_MS = 10_000L;
    private static final long RETRY_MS = 1_000L;
    /**
     * Upper bound on either side of the skin read back from the GPU.
     */
    private static final int MAX_SIDE = 2048;

    /**
     * Атлас для пары (скин игрока, шкура дракона). {@code null} — атлас не
     * собран. Неудачная пара повторяется не чаще раза в {@link #RETRY_MS}.
     */
    public static Entry get(class_2960 skin, class_2960 hide) {
        if (skin == null || hide == null) return null;
        String key = skin + "|" + hide;
        long now = System.currentTimeMillis();
        Entry entry = CACHE.get(key);
        if (entry != null) {
            // Each hit refreshes the timestamp that tick compares against TTL_MS.
            entry.lastUse = now;
            return entry;
        }
        Long failedAt = FAILED.get(key);
        // For example, a pair that failed at time t returns null without a rebuild until t+1000
        // ms.
        if (failedAt != null && now - failedAt < RETRY_MS) return null;
        entry = build(skin, hide);
        if (entry == null) {
            FAILED.put(key, now);
            return null;
        }
        // A successful build clears the failure mark, so a later failure is timed afresh.
        FAILED.remove(key);
        entry.lastUse = now;
        CACHE.put(key, entry);
        DaldelinDragons.LOGGER.info(
                "[DaldelinDragons/morph] атлас скин+шкура собран: {} ({} + {})",
                entry.id, skin, hide);
        return entry;
    }

    /** Освобождает атласы, не запрошенные дольше {@link #TTL_MS}. */
    public static void tick(class_310 client) {
        if (CACHE.isEmpty()) return;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Entry>> it =
                CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Entry entry = it.next().getValue();
            // Removal goes through the iterator because the map is being walked.
            if (now - entry.lastUse > TTL_MS) {
                client.method_1531().method_4615(entry.id);
                it.remove();
            }
        }
    }

    private static Entry build(class_2960 skin, class_2960 hide) {
        class_310 mc = class_310.method_1551();
        class_1011 dragon = null;
        class_1011 player = null;
        class_1011 atlas = null;
        try {
            Optional<class_3298> res = mc.method_1478().method_14486(hide);
            if (res.isEmpty()) return null;
            try (InputStream in = res.get().method_14482()) {
                dragon = class_1011.method_4309(in);
            }
            // скин игрока читается с GPU, без менеджера ресурсов
            player = readFromGpu(mc.method_1531(), skin);
            if (player == null) return null;
            int dw = dragon.method_4307();
            int dh = dragon.method_4323();
            int sw = player.method_4307();
            int sh = player.method_4323();
            // Caps the combined width. Height is not checked here, but the skin height is already
            // limited by MAX_SIDE.
            if (dw + sw > 4096) return null;
            int w = dw + sw;
            // When the two images differ in height, the shorter one leaves the rows below it
            // uncopied.
            int h = Math.max(dh, sh);
            // The mask is computed before the finally block closes the hide image.
            byte[] mask = paintedMask(dragon, MASK_STEP);
            atlas = new class_1011(class_1011.class_1012.field_4997, w, h, true);
            dragon.method_47594(atlas, 0, 0, 0, 0, dw, dh, false, false);
            // The skin is placed at x=dw, directly right of the hide, and both copies start at row
            // 0.
            player.method_47594(atlas, 0, 0, dw, 0, sw, sh, false, false);
            class_1043 tex = new class_1043(atlas);
            class_2960 id = mc.method_1531().method_4617("votivedragons_morph", tex);
            // владение atlas ушло в tex
            atlas = null;
            // Example: a 256×256 hide and a 64×64 skin give w=320 and h=256. That yields su=0.8,
            // sw=0.2, sh=0.25, dw=0.8 and dh=1.0. The mask size is 64×64.
            return new Entry(id,
                    (float) dw / w, 0f, (float) sw / w, (float) sh / h,
                    (float) dw / w, (float) dh / h,
                    mask, Math.max(1, dw / MASK_STEP),
                    Math.max(1, dh / MASK_STEP));
        } catch (Throwable t) {
            DaldelinDragons.LOGGER.warn(
                    "[DaldelinDragons/morph] атлас скин+шкура не собрался ({} + {}): {}",
                    skin, hide, t.toString());
            // Only an atlas that has not yet been handed to the texture is closed here.
            if (atlas != null) atlas.close();
            return null;
        } finally {
            // The source images are closed on every path; the atlas keeps its own copy of their
            // pixels.
            if (dragon != null) dragon.close();
            if (player != null) player.close();
        }
    }

    /**
     * Копия текстуры скина с GPU. null — текстуры нет или её сторона вне
     * 1..{@link #MAX_SIDE}.
     */
    private static class_1011 readFromGpu(class_1060 tm, class_2960 skin) {
        class_1044 t = tm.method_4619(skin);
        if (t == null) return null;
        // Saves the current 2D binding so the finally block can restore it even when the size
        // check returns early.
        int prev = GlStateManager._getInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(t.method_4624());
        try {
            int w = GlStateManager._getTexLevelParameter(
                    GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int h = GlStateManager._getTexLevelParameter(
                    GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // Rejects empty textures and those over MAX_SIDE before allocating an image of that
            // size.
            if (w <= 0 || h <= 0 || w > MAX_SIDE || h > MAX_SIDE) return null;
            class_1011 img = new class_1011(
                    class_1011.class_1012.field_4997, w, h, false);
            try {
                // Reads level 0, the same level whose size was queried above, into img.
                img.method_4327(0, false);
                return img;
            } catch (Throwable e) {
                // Closes the image before rethrowing; build's catch then logs the error and
                // returns null.
                img.close();
                throw e;
            }
        } finally {
            GlStateManager._bindTexture(prev);
        }
    }
}
