package daldelin.dragons.client.render.voxel;

import java.nio.FloatBuffer;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dragons.client.transform.TransformLook;

/**
 * Поле осколков камня и кристалла, вращающихся по орбитам вокруг дракона во время ритуала.
 * <p>
 * Вся орбитальная физика считается на CPU: позиция, покачивание, рост и исчезание, яркость кромки.
 * Результат пакуется в буфер данных инстансинга.
 * <p>
 * Каждый осколок появляется в начале по своей задержке, кромка разгорается в фазе ritual
 * (t ∈ [0.42, 0.86]), затем осколки исчезают к t ≈ 1.
 */
@Environment(EnvType.CLIENT)
public final class DebrisField {

    /** Сколько осколков в орбитальном поле. */
    private static final int N = 46;

    // Параметры каждого осколка.
    private final float[] orbR, orbPh, orbSpd, orbY, bob, bobAmp, delay, vDelay;
    private final float[] sizeR, spinA, seedA;
    private final boolean[] crystal;
    private final float[] aspect;

    public DebrisField(long seed) {
        orbR = new float[N]; orbPh = new float[N]; orbSpd = new float[N];
        orbY = new float[N]; bob = new float[N]; bobAmp = new float[N];
        delay = new float[N]; vDelay = new float[N];
        sizeR = new float[N]; spinA = new float[N]; seedA = new float[N];
        crystal = new boolean[N]; aspect = new float[N];

        Random r = new Random(seed);
        float TAU = (float) (Math.PI * 2.0);
        for (int i = 0; i < N; i++) {
            // Orbit radius falls in [1.5, 4.0) blocks around the center.
            orbR[i]   = 1.5f + r.nextFloat() * 2.5f;
            orbPh[i]  = r.nextFloat() * TAU;
            // Speed magnitude is in [0.12, 0.42). The random sign lets shards orbit either way,
            // and fill halves the speed before use.
            orbSpd[i] = (0.12f + r.nextFloat() * 0.30f) * (r.nextBoolean() ? 1f : -1f);
            orbY[i]   = -0.8f + r.nextFloat() * 3.8f;
            bob[i]    = r.nextFloat() * TAU;
            bobAmp[i] = 0.10f + r.nextFloat() * 0.28f;
            delay[i]  = r.nextFloat() * 0.12f;
            vDelay[i] = r.nextFloat();
            sizeR[i]  = 0.12f + r.nextFloat() * 0.30f;
            spinA[i]  = (r.nextFloat() - 0.5f) * 2.0f;
            seedA[i]  = r.nextFloat() * TAU;
            crystal[i]= r.nextFloat() < 0.40f;                 // около 40% осколков — вытянутые кристаллы
            // Only crystals are elongated, and stones keep aspect 1. For example, aspect 2.9 gives
            // a Y half-extent of 2.9 * 0.62 ≈ 1.8 times the base half.
            aspect[i] = crystal[i] ? 1.5f + r.nextFloat() * 1.4f : 1f;
        }
    }

    /** Кол-во осколков в поле. Совпадает с {@link #N}. */
    public int count() { return N; }

    /**
     * Записать во {@code buf} по 14 float'ов на каждый видимый осколок, в порядке индексов.
     * Координаты относительны к камере (camX, camY, camZ), чтобы GPU работал в стабильных float'ах.
     *
     * @param t фаза ритуала.
     * @param time время для вращения орбит и покачивания.
     * @return количество фактически записанных осколков (скрытые и слишком мелкие пропускаются).
     */
    public int fill(FloatBuffer buf, double t, double time, double cx, double cy, double cz,
                             double camX, double camY, double camZ, TransformLook look) {
        double ritual  = smoother(lin(0.42, 0.86, t));
        // Combined below, ecl peaks at 1 at t = 0.86 and drops to 0.2 at t = 1, so the rim never
        // fully goes dark.
        double vanishG = smoother(lin(0.90, 1.00, t));
        // Сияние ритуала, к концу частично гаснет.
        double ecl     = ritual * (1.0 - vanishG * 0.80);

        int written = 0;
        // Each written shard takes exactly 14 floats: 3 position, 3 half-extents, 3 color, alpha,
        // edge, spin, seed and crystal flag. The buffer therefore needs room for up to N * 14 =
        // 644 floats.
        for (int i = 0; i < N; i++) {
            double growStart = delay[i] * 0.7;
            // delay is below 0.12, so growth starts by t = 0.084 and every shard is fully grown by
            // t = 0.244.
            double grow = smoother(lin(growStart, growStart + 0.16, t));      // появление
            double vs   = 0.88 + vDelay[i] * 0.07;                      // начало исчезания
            // vs lies in [0.88, 0.95), so the window [vs, vs + 0.05] ends by t = 1.0 and every
            // shard has vanished by then.
            double van  = smoother(lin(vs, vs + 0.05, t));
            double sc   = grow * (1.0 - van);
            // Skipped shards write nothing, so output stays in index order but the count can be
            // less than N.
            if (sc <= 0.01) continue;

            double ang = orbPh[i] + time * orbSpd[i] * 0.5;
            double ox  = cx + Math.cos(ang) * orbR[i];
            double oy  = cy + orbY[i] + Math.sin(time * 0.5 + bob[i]) * bobAmp[i];
            double oz  = cz + Math.sin(ang) * orbR[i];

            float half = (float) (sizeR[i] * sc * 0.5);
            if (half < 0.004f) continue;

            float glow = (float) (0.04 + ecl * 0.06);             // осветление при сиянии
            double edge = ecl * 0.22;
            if (crystal[i]) edge *= 1.4;                        // у кристаллов кромка ярче

            // позиция относительно камеры
            buf.put((float) (ox - camX));
            buf.put((float) (oy - camY));
            buf.put((float) (oz - camZ));
            // масштаб (полу-экстенты)
            if (crystal[i]) { buf.put(half * 0.55f); buf.put(half * aspect[i] * 0.62f); buf.put(half * 0.55f); }
            else            { buf.put(half);         buf.put(half);                   buf.put(half); }
            // цвет
            if (crystal[i]) { buf.put(look.crystalR + glow); buf.put(look.crystalG + glow * 0.60f); buf.put(look.crystalB + glow); }
            else            { buf.put(look.chunkR + glow); buf.put(look.chunkG + glow * 0.60f); buf.put(look.chunkB + glow); }
            // альфа и яркость кромки
            buf.put(1.0f);
            buf.put((float) edge);
            // вращение и сид
            buf.put(spinA[i]);
            buf.put(seedA[i]);
            // флаг кристалла
            buf.put(crystal[i] ? 1.0f : 0.0f);

            written++;
        }
        return written;
    }

    /** Линейная доля x между from и to, ограниченная [0,1]. */
    private static double lin(double from, double to, double x) {
        double v = (x - from) / (to - from);
        return v < 0.0 ? 0.0 : (v > 1.0 ? 1.0 : v);
    }

    /** «Кривая плавности» — медленный и плавный разгон / посадка. */
    private static double smoother(double x) {
        x = x < 0.0 ? 0.0 : (x > 1.0 ? 1.0 : x);
        // This is the quintic 6x^5 - 15x^4 + 10x^3. It gives 0 and 1 at the ends with zero slope
        // there, and smoother(0.5) = 0.5.
        return x * x * x * (x * (x * 6.0 - 15.0) + 10.0);
    }
}
