package daldelin.dragons.client.render.fire;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.Arrays;
import java.util.SplittableRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2488;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_638;

/**
 * Client-side frost particle pool: stream emission along a fire axis, ground
 * mist, snowball trail, cold bursts and charge-up motes. Parallel arrays
 * stepped on the CPU and packed for rendering by {@link #fill}.
 */
@Environment(EnvType.CLIENT)
final class FrostFX {
    private FrostFX() {}

    // ── particle kinds ──
    static final byte MIST = 0, STREAK = 1, GLINT = 2, SHARD = 3, GMIST = 4, CORE = 5, NEEDLE = 6;

    /**
     * Fixed capacity shared by every emitter. Once this many particles are alive, further spawns
     * are dropped.
     */
    static final int MAXF = 3600;

    private static final double[] px = new double[MAXF], py = new double[MAXF], pz = new double[MAXF];
    private static final double[] vx = new double[MAXF], vy = new double[MAXF], vz = new double[MAXF];
    private static final float[] age = new float[MAXF], life = new float[MAXF];
    private static final float[] size0 = new float[MAXF], size1 = new float[MAXF];
    private static final float[] rot = new float[MAXF], rotSpd = new float[MAXF], seed = new float[MAXF];
    private static final float[] alphaK = new float[MAXF], aspect = new float[MAXF];
    private static final byte[] type = new byte[MAXF];
    private static final boolean[] alive = new boolean[MAXF];
    private static final boolean[] stuck = new boolean[MAXF];

    private static int aliveCount = 0;
    private static int cursor = 0;
    /**
     * One fixed-seed generator drives every emitter, so a run repeats only while the calls happen
     * in the same order.
     */
    private static final SplittableRandom RND = new SplittableRandom(7405L);

    static int aliveCount() { return aliveCount; }

    /**
     * Slots are only marked dead. The other arrays keep stale values, which spawn overwrites on
     * reuse.
     */
    static void clear() { Arrays.fill(alive, false); aliveCount = 0; }

    private static int spawn(byte t, double x, double y, double z, double ux, double uy, double uz,
                             float lifeSec, float s0, float s1, float rotSpeed, float aK, float asp) {
        // A full pool drops the new particle rather than evicting an old one; callers ignore the
        // -1.
        if (aliveCount >= MAXF) return -1;
        for (int n = 0; n < MAXF; n++) {
            // The round-robin scan resumes where the last spawn stopped, so slots are reused
            // evenly. The cursor moves past every probed slot and wraps at MAXF.
            int i = cursor;
            cursor = (cursor + 1 == MAXF) ? 0 : cursor + 1;
            if (alive[i]) continue;
            type[i] = t;
            px[i] = x; py[i] = y; pz[i] = z;
            vx[i] = ux; vy[i] = uy; vz[i] = uz;
            age[i] = 0;
            // Life has a floor of 0.05 s, so fill never divides by zero in age / life.
            life[i] = Math.max(0.05f, lifeSec);
            size0[i] = s0; size1[i] = s1;
            rot[i] = RND.nextFloat() * (float) (Math.PI * 2);
            rotSpd[i] = rotSpeed;
            seed[i] = RND.nextFloat();
            alphaK[i] = aK;
            aspect[i] = asp;
            stuck[i] = false;
            alive[i] = true;
            aliveCount++;
            return i;
        }
        return -1;
    }

    // ────────────────────────── Stream emission ──────────────────────────

    /** Fractional emission accumulators, one per particle layer. */
    @Environment(EnvType.CLIENT)
    static final class Acc {
        /**
         * Each field carries the fractional particle count left over from earlier frames, so low
         * rates still emit. For example, 40/s at dt 0.01 adds 0.4 per frame and yields one
         * particle every third frame.
         */
        float streak, mist, glint, shard, gmist, core, exhale, needle;
    }

    /**
     * Cumulative arc length at each of the 14 axis points. It is filled by emitStream before any
     * axisAt call, so axisAt is only valid inside emitStream.
     */
    private static final double[] cum = new double[SkyFireParams.SEGN];
    private static final double[] ap = new double[3]; // axis position scratch
    private static final double[] at = new double[3]; // axis tangent scratch
    private static final double[] off = new double[3]; // perpendicular scratch

    /** Sample the axis at normalized arc position s (0 = start, 1 = end of the axis). */
    private static void axisAt(FireAxis ax, double s) {
        // Finds the segment i in 0..12 that holds target. Targets past the end fall into the last
        // segment, with f clamped to 1.
        int n = SkyFireParams.SEGN;
        double target = s * cum[n - 1];
        int i = 0;
        while (i < n - 2 && cum[i + 1] < target) i++;
        double len = cum[i + 1] - cum[i];
        double f = len > 1.0e-6 ? Math.max(0.0, Math.min(1.0, (target - cum[i]) / len)) : 0.0;
        double x0 = ax.segX[i], y0 = ax.segY[i], z0 = ax.segZ[i];
        double ex = ax.segX[i + 1] - x0, ey = ax.segY[i + 1] - y0, ez = ax.segZ[i + 1] - z0;
        ap[0] = x0 + ex * f;
        ap[1] = y0 + ey * f;
        ap[2] = z0 + ez * f;
        double l = Math.sqrt(ex * ex + ey * ey + ez * ez);
        // A zero-length segment has no direction, so the axis's own direction stands in as the
        // tangent.
        if (l < 1.0e-6) {
            at[0] = ax.dirX();
            at[1] = ax.dirY();
            at[2] = ax.dirZ();
        } else {
            at[0] = ex / l;
            at[1] = ey / l;
            at[2] = ez / l;
        }
    }

    /** Fill {@link #off} with a random perpendicular offset of the given radius. */
    private static void perp(double r) {
        // Removing the component along at, which must be a unit vector, leaves a random direction
        // in the plane across the axis.
        double rx = jitter(1), ry = jitter(1), rz = jitter(1);
        double d = rx * at[0] + ry * at[1] + rz * at[2];
        rx -= at[0] * d;
        ry -= at[1] * d;
        rz -= at[2] * d;
        double l = Math.sqrt(rx * rx + ry * ry + rz * rz);
        // Scaling the radius by the square root of a uniform value spreads offsets over the disc
        // area instead of crowding the axis. A random vector almost parallel to at yields no
        // offset.
        double k = l > 1.0e-6 ? (r * Math.sqrt(RND.nextDouble())) / l : 0.0;
        off[0] = rx * k;
        off[1] = ry * k;
        off[2] = rz * k;
    }

    /**
     * One frame of stream emission along the axis. {@code pow} scales the
     * emission rates (capped at 1).
     */
    static void emitStream(FireAxis ax, float pow, Acc acc, float dt) {
        if (!ax.built) return;
        int n = SkyFireParams.SEGN;
        cum[0] = 0;
        for (int i = 1; i < n; i++) {
            double ex = ax.segX[i] - ax.segX[i - 1], ey = ax.segY[i] - ax.segY[i - 1], ez = ax.segZ[i] - ax.segZ[i - 1];
            cum[i] = cum[i - 1] + Math.sqrt(ex * ex + ey * ey + ez * ez);
        }
        double L = cum[n - 1];
        // Axes shorter than half a block emit nothing. The accumulators are not advanced, so no
        // backlog builds up.
        if (L < 0.5) return;
        // Values of pow above 1 are clamped, so rates never exceed the listed per-second values.
        float k = Math.min(1f, pow);
        // hitIdx indexes the axis points, so cum[hitIdx] / L is the impact's normalized arc
        // position. Example: L = 20 with the impact at arc 10 gives sHit = 0.5 and sMax = 0.5 +
        // 4/20 = 0.7.
        double sHit = ax.hitIdx >= 0 ? cum[ax.hitIdx] / L : 1.0;
        // with a hit, emission reaches up to 4 blocks past the impact point
        double sMax = ax.hitIdx >= 0 ? Math.min(1.0, sHit + 4.0 / L) : 1.0;

        // 0) condensation core — dense jet, widening toward the far end
        acc.core += 380f * k * dt;
        while (acc.core >= 1f) {
            acc.core -= 1f;
            // An exponent above 1 skews the sample toward 0, the root. The mist layer's 0.6 skews
            // it toward the far end instead.
            double s = Math.pow(RND.nextDouble(), 1.15) * sMax;
            axisAt(ax, s);
            // w grows from 1.15 at the root to 2.15 at sMax and drives both the spread radius and
            // the size.
            double w = 1.15 + 1.0 * s / sMax;
            perp(0.25 + 0.30 * w);              // tight spine, flares downstream
            double sp = 14 + RND.nextDouble() * 6;
            spawn(CORE, ap[0] + off[0], ap[1] + off[1], ap[2] + off[2],
                    at[0] * sp, at[1] * sp, at[2] * sp,
                    0.26f + RND.nextFloat() * 0.12f, (float)(w * 0.75), (float)(w * 1.35),
                    (float) jitter(1.0), 0.55f, 1f);
        }
        // 1) fast streak flecks, biased toward the start of the axis
        acc.streak += 220f * k * dt;
        while (acc.streak >= 1f) {
            acc.streak -= 1f;
            double s = Math.pow(RND.nextDouble(), 1.6) * sMax;
            axisAt(ax, s);
            double w = s / sMax;
            perp(0.35 + 0.50 * w);              // narrow near the start, wider downstream
            double sp = 16 + RND.nextDouble() * 8;
            spawn(STREAK, ap[0] + off[0], ap[1] + off[1], ap[2] + off[2],
                    at[0] * sp + jitter(1), at[1] * sp + jitter(1), at[2] * sp + jitter(1),
                    0.30f + RND.nextFloat() * 0.18f, (float) (0.6 + 0.3 * w + RND.nextDouble() * 0.2),
                    0f, 0f, 0.7f + RND.nextFloat() * 0.3f, 1f);
        }
        // 2) exhale column — growing mist puffs near the root, some with glints riding along
        acc.exhale += 180f * k * dt;
        while (acc.exhale >= 1f) {
            acc.exhale -= 1f;
            double s = RND.nextDouble() * 0.22 * sMax; // first 22% of the emission range
            axisAt(ax, s);
            perp(0.45);
            double sp = 9 + RND.nextDouble() * 7;
            spawn(MIST, ap[0] + off[0], ap[1] + off[1], ap[2] + off[2],
                    at[0] * sp + jitter(1), at[1] * sp + jitter(1), at[2] * sp + jitter(1),
                    0.5f + RND.nextFloat() * 0.3f, 0.5f, 1.5f + RND.nextFloat() * 0.6f,
                    (float) jitter(1), 0.9f, 1f);
            if (RND.nextFloat() < 0.6f) {
                spawn(GLINT, ap[0] + off[0], ap[1] + off[1], ap[2] + off[2],
                        at[0] * sp + jitter(2), at[1] * sp + jitter(2), at[2] * sp + jitter(2),
                        0.5f + RND.nextFloat() * 0.4f, 0.16f + RND.nextFloat() * 0.12f, 0f, 0f, 1f, 1f);
            }
        }
        // 2b) needle shards — fast, close to the root
        acc.needle += 140f * k * dt;
        while (acc.needle >= 1f) {
            acc.needle -= 1f;
            double s = Math.pow(RND.nextDouble(), 2.2) * 0.40 * sMax;   // hug the root
            axisAt(ax, s);
            perp(0.55 + 0.5 * s / sMax);
            double sp = 22 + RND.nextDouble() * 10;
            spawn(NEEDLE, ap[0] + off[0], ap[1] + off[1], ap[2] + off[2],
                    at[0] * sp + jitter(1.6), at[1] * sp + jitter(1.6), at[2] * sp + jitter(1.6),
                    0.35f + RND.nextFloat() * 0.25f, 0.22f + RND.nextFloat() * 0.18f, 0f, 0f, 1f, 1f);
        }
        // 3) surface mist — soft cold plumes, biased downstream
        acc.mist += 140f * k * dt;
        while (acc.mist >= 1f) {
            acc.mist -= 1f;
            double s = Math.pow(RND.nextDouble(), 0.6) * sMax;
            axisAt(ax, s);
            double w = s / sMax;
            perp(0.30 + 0.90 * w);              // wider downstream
            double sp = 4 + RND.nextDouble() * 6; // slow drift
            spawn(MIST, ap[0] + off[0], ap[1] + off[1], ap[2] + off[2],
                    at[0] * sp + jitter(0.6), at[1] * sp + jitter(0.4), at[2] * sp + jitter(0.6),
                    0.8f + RND.nextFloat() * 0.5f, (float)(0.4 + w * 0.9), (float)(1.5 + w * 1.8),
                    (float) jitter(0.6), 0.75f + RND.nextFloat() * 0.25f, 1f);
        }
        // 4) crystal glints — spread evenly along the stream
        acc.glint += 260f * k * dt;
        while (acc.glint >= 1f) {
            acc.glint -= 1f;
            double s = RND.nextDouble() * sMax;
            axisAt(ax, s);
            perp(0.30 + 1.00 * s / sMax);
            double sp = 5 + RND.nextDouble() * 9;
            spawn(GLINT, ap[0] + off[0], ap[1] + off[1], ap[2] + off[2],
                    at[0] * sp + jitter(1.5), at[1] * sp + jitter(1.5), at[2] * sp + jitter(1.5),
                    0.7f + RND.nextFloat() * 0.6f, 0.18f + RND.nextFloat() * 0.16f, 0f, 0f, 1f, 1f);
        }
        // 5) tumbling shards from the downstream part of the stream
        acc.shard += 40f * k * dt;
        while (acc.shard >= 1f) {
            acc.shard -= 1f;
            double s = (0.3 + 0.7 * RND.nextDouble()) * sMax;
            axisAt(ax, s);
            perp(0.2 + 0.6 * s / sMax);
            double sp = 7 + RND.nextDouble() * 7; // along the stream, with an upward kick
            spawn(SHARD, ap[0] + off[0], ap[1] + off[1], ap[2] + off[2],
                    at[0] * sp + jitter(1.5), at[1] * sp + 1.5, at[2] * sp + jitter(1.5),
                    1.3f + RND.nextFloat() * 0.7f, 0.24f + RND.nextFloat() * 0.16f, 0f,
                    (float) (jitter(1) * 9), 1f, 0.32f + RND.nextFloat() * 0.18f);
        }

        // 6) impact point: ground mist, glints thrown outward and occasional shards
        if (ax.hitIdx >= 0) {
            double hx = ax.segX[ax.hitIdx], hy = ax.segY[ax.hitIdx], hz = ax.segZ[ax.hitIdx];
            acc.gmist += 40f * k * dt;
            while (acc.gmist >= 1f) {
                acc.gmist -= 1f;
                groundMist(hx + jitter(1), hy + 0.10, hz + jitter(1), 1.3, 1f);
                double an = RND.nextDouble() * 6.2831853;
                double sp = 2 + RND.nextDouble() * 4;
                spawn(GLINT, hx + jitter(0.5), hy + 0.2, hz + jitter(0.5),
                        Math.cos(an) * sp, 1.5 + RND.nextDouble() * 2.5, Math.sin(an) * sp,
                        0.6f + RND.nextFloat() * 0.6f, 0.16f + RND.nextFloat() * 0.14f, 0f, 0f, 1f, 1f);
                if (RND.nextFloat() < 0.5f) { // shard thrown up and outward
                    spawn(SHARD, hx + jitter(0.4), hy + 0.2, hz + jitter(0.4),
                            Math.cos(an) * sp * 0.8, 3 + RND.nextDouble() * 3, Math.sin(an) * sp * 0.8,
                            1.2f + RND.nextFloat() * 0.6f, 0.22f + RND.nextFloat() * 0.14f, 0f,
                            (float) (jitter(1) * 12), 1f, 0.35f);
                }
            }
        }
    }

    /** Low cold mist spreading outward from a surface point. */
    static void groundMist(double x, double y, double z, double spread, float aK) {
        double an = RND.nextDouble() * 6.2831853;
        double sp = (1.2 + RND.nextDouble() * 2.2) * spread;
        spawn(GMIST, x, y, z, Math.cos(an) * sp, 0.05, Math.sin(an) * sp,
                2.0f + RND.nextFloat() * 1.4f, 0.8f, 2.6f + RND.nextFloat() * 1.4f,
                (float) jitter(0.3), aK, 1f);
    }

    /** Sparse cold glints just above the surface. */
    static void groundGlint(double x, double y, double z) {
        spawn(GLINT, x, y, z, jitter(0.3), 0.25 + RND.nextDouble() * 0.3, jitter(0.3),
                1.0f + RND.nextFloat() * 0.8f, 0.08f + RND.nextFloat() * 0.08f, 0f, 0f, 0.9f, 1f);
    }

    // ────────────────────────── Burst / snowball FX ──────────────────────────

    /** Spin phase of the glints orbiting the snowball. */
    private static double ballSpin = 0.0;

    /** Snowball trail tick. */
    static void ballTrail(double x, double y, double z, double ux, double uy, double uz, float charge) {
        double sp = Math.sqrt(ux * ux + uy * uy + uz * uz);
        // A zero velocity keeps the division finite. n then becomes zero and the basis below falls
        // back to the x axis.
        if (sp < 1.0e-6) sp = 1;
        double nx = ux / sp, ny = uy / sp, nz = uz / sp;
        // perp reads at, so the travel direction is stored there for the streak offsets below.
        at[0] = nx;
        at[1] = ny;
        at[2] = nz;
        // basis perpendicular to travel: b horizontal, c = n x b
        double bx = -nz, bz = nx, bl = Math.hypot(bx, bz);
        // Near-vertical travel has no horizontal perpendicular, so the x axis is used.
        if (bl < 1e-4) {
            bx = 1;
            bz = 0;
            bl = 1;
        }
        bx /= bl;
        bz /= bl;
        double cx2 = ny * bz, cy2 = nz * bx - nx * bz, cz2 = -ny * bx;
        // Charge 0..1 scales sizes by 0.7..1.2; charge is not clamped here.
        float ch = 0.7f + 0.5f * charge;
        // One sub-step per 0.35 blocks of a twentieth of the velocity, with at least three.
        // Example: speed 30 gives 30 / 20 / 0.35 ≈ 4.3, so 5 sub-steps.
        int subs = Math.max(3, (int) Math.ceil(sp / 20.0 / 0.35));
        for (int sub = 0; sub < subs; sub++) {
            // f runs from 0 to just under 1/20, so the samples fill the stretch behind the head
            // covered by a twentieth of the velocity.
            double f = sub / (20.0 * subs);
            double px0 = x - ux * f, py0 = y - uy * f, pz0 = z - uz * f;
            spawn(CORE, px0, py0, pz0, ux * 0.3, uy * 0.3, uz * 0.3, 0.09f, 1.3f * ch, 1.7f * ch, 0f, 0.9f, 1f); // bright core
            if (sub % 2 == 0) spawn(GLINT, px0, py0, pz0, ux * 0.3, uy * 0.3, uz * 0.3,
                    0.07f, 1.1f * ch, 0f, 0f, 1f, 1f);
            for (int k = 0; k < 2; k++) {
                perp(0.25 * ch); // perpendicular to travel (`at` = travel direction)
                spawn(STREAK, px0 + off[0], py0 + off[1], pz0 + off[2],
                        ux * 0.55, uy * 0.55, uz * 0.55,
                        0.16f + RND.nextFloat() * 0.08f, 0.1f, 0f, 0f, 0.8f, 1f);
            }
            // The phase advances per sub-step, so the orbit speed follows the number of sub-steps.
            ballSpin += 0.9;
            for (int h = 0; h < 2; h++) { // two glints orbiting the ball
                double an = ballSpin + h * Math.PI;
                double r = 0.55 * ch;
                double ox = (bx * Math.cos(an) + cx2 * Math.sin(an)) * r;
                double oy = cy2 * Math.sin(an) * r;           // basis b has no Y component
                double oz = (bz * Math.cos(an) + cz2 * Math.sin(an)) * r;
                spawn(GLINT, px0 + ox, py0 + oy, pz0 + oz, ox * 2 + jitter(0.4), oy * 2 + jitter(0.4) - 0.3, oz * 2 + jitter(0.4),
                        0.5f + RND.nextFloat() * 0.4f, 0.16f + RND.nextFloat() * 0.1f, 0f, 0f, 1f, 1f);
            }
            if (sub % 2 == 0) spawn(MIST, px0 + jitter(0.3), py0 + jitter(0.3), pz0 + jitter(0.3),
                    ux * 0.05 + jitter(0.6), uy * 0.05 + jitter(0.6), uz * 0.05 + jitter(0.6),
                    0.7f + RND.nextFloat() * 0.4f, 0.5f * ch, 1.6f * ch, (float) jitter(0.8), 0.7f, 1f);
            if (RND.nextFloat() < 0.18f) spawn(SHARD, px0, py0, pz0,
                    ux * 0.15 + jitter(2.5), uy * 0.15 + jitter(2.5), uz * 0.15 + jitter(2.5),
                    1.0f, 0.20f, 0f, (float) (jitter(1) * 12), 1f, 0.36f); // loose trailing shards
        }
    }

    /** Cold burst at detonation; size scales with charge. */
    static void explode(double x, double y, double z, float charge) {
        // Charge is clamped, so bs lies in 1..2.6. At full charge that gives 182 shards, 286
        // glints, 78 mist puffs and 146 ring puffs with 73 glints: about 770 of the 3600 slots.
        float bs = 1f + 1.6f * Math.max(0f, Math.min(1f, charge));
        int nShard = Math.round(70 * bs), nGlint = Math.round(110 * bs), nMist = Math.round(30 * bs);
        // central flash
        spawn(CORE, x, y + 0.5, z, 0, 0, 0, 0.3f, 2.5f * bs, 6.0f * bs, 0, 1f, 1f);
        spawn(GLINT, x, y + 0.5, z, 0, 0, 0, 0.35f, 5.0f * bs, 0f, 0f, 1f, 1f);
        for (int i = 0; i < nShard; i++) { // upper hemisphere only, with an extra upward kick
            // acos(2u − 1) gives directions uniform over the sphere, and taking |cos| folds them
            // into the upper half.
            double th = RND.nextDouble() * 6.2831853, ph = Math.acos(2 * RND.nextDouble() - 1);
            // Speed grows with the square root of bs, so full charge throws about 1.6 times
            // faster, not 2.6.
            double sp = (6 + RND.nextDouble() * 10) * Math.sqrt(bs);
            double sx = Math.sin(ph) * Math.cos(th), sy = Math.abs(Math.cos(ph)), sz = Math.sin(ph) * Math.sin(th);
            spawn(SHARD, x, y + 0.3, z, sx * sp, sy * sp * 0.8 + 2, sz * sp,
                    1.6f + RND.nextFloat() * 1.0f, (0.22f + RND.nextFloat() * 0.18f) * (float) Math.sqrt(bs),
                    0f, (float) (jitter(1) * 12), 1f, 0.30f + RND.nextFloat() * 0.20f);
        }
        for (int i = 0; i < nGlint; i++) {
            double th = RND.nextDouble() * 6.2831853, ph = Math.acos(2 * RND.nextDouble() - 1);
            double sp = (3 + RND.nextDouble() * 13) * Math.sqrt(bs);
            spawn(GLINT, x, y + 0.3, z, Math.sin(ph) * Math.cos(th) * sp, Math.abs(Math.cos(ph)) * sp, Math.sin(ph) * Math.sin(th) * sp,
                    0.8f + RND.nextFloat() * 1.0f, 0.14f + RND.nextFloat() * 0.18f, 0f, 0f, 1f, 1f);
        }
        for (int i = 0; i < nMist; i++) {
            double th = RND.nextDouble() * 6.2831853, ph = Math.acos(2 * RND.nextDouble() - 1);
            double sp = (2 + RND.nextDouble() * 4) * bs;
            spawn(MIST, x + jitter(0.5), y + 0.4, z + jitter(0.5), Math.sin(ph) * Math.cos(th) * sp, Math.abs(Math.cos(ph)) * sp * 0.5, Math.sin(ph) * Math.sin(th) * sp,
                    1.2f + RND.nextFloat() * 0.8f, 0.8f * bs, (2.2f + RND.nextFloat() * 1.2f) * bs, (float) jitter(0.6), 0.9f, 1f);
        }
        // ring of ground mist racing outward, with glints on every other ray
        int nRing = Math.round(56 * bs);
        for (int i = 0; i < nRing; i++) {
            // Rays are evenly spaced with a small angular jitter, so the ring stays closed.
            double an = i * 6.2831853 / nRing + jitter(0.05), sp = (9 + RND.nextDouble() * 3) * Math.sqrt(bs);
            spawn(GMIST, x, y + 0.15, z, Math.cos(an) * sp, 0.02, Math.sin(an) * sp,
                    1.1f + RND.nextFloat() * 0.5f, 0.6f, 1.8f + RND.nextFloat() * 0.8f, (float) jitter(0.3), 1f, 1f);
            if (i % 2 == 0) spawn(GLINT, x, y + 0.2, z, Math.cos(an) * sp * 1.05, 0.3, Math.sin(an) * sp * 1.05,
                    0.9f + RND.nextFloat() * 0.4f, 0.20f, 0f, 0f, 1f, 1f);
        }
    }

    /** Cold puff in a cone around the launch direction. */
    static void launchPuff(double[] m, double lx, double ly, double lz) {
        // m supplies the origin in its first three entries. Even iterations emit mist and odd ones
        // glints, eight each.
        for (int i = 0; i < 16; i++) {
            // The cone is unit length only when (lx, ly, lz) is, so the length of the launch
            // vector scales the puff speed.
            coneDir(lx, ly, lz, 0.5);
            double sp = 4 + RND.nextDouble() * 6;
            spawn(i % 2 == 0 ? MIST : GLINT, m[0], m[1], m[2], cone[0] * sp, cone[1] * sp, cone[2] * sp,
                    i % 2 == 0 ? 0.6f : 0.7f, i % 2 == 0 ? 0.30f : 0.14f, i % 2 == 0 ? 1.2f : 0f,
                    (float) jitter(1), 1f, 1f);
        }
    }

    /** Charge-up: frost motes converging on a point, more and closer as charge grows. */
    static void charge(double x, double y, double z, float charge) {
        // Charge 0..1 gives 1..5 motes per call and a start radius shrinking from 1.65 to 0.25.
        int n = 1 + (int) (charge * 4);
        double r0 = 1.4 * (1 - charge) + 0.25;
        for (int i = 0; i < n; i++) {
            double ox = jitter(1), oy = jitter(1), oz = jitter(1);
            double ol = Math.sqrt(ox * ox + oy * oy + oz * oz);
            if (ol < 1e-4) { ox = 1; ol = 1; }
            ox = ox / ol * r0;
            oy = oy / ol * r0;
            oz = oz / ol * r0; // full sphere: motes come from all sides
            // Velocity points back at the centre at 3.5 times the offset.
            spawn(GLINT, x + ox, y + oy, z + oz, -ox * 3.5, -oy * 3.5, -oz * 3.5,
                    0.28f, 0.10f + 0.12f * charge, 0f, 0f, 1f, 1f);
        }
        // The chance of a mist puff rises from 50% at no charge to 100% at full charge.
        if (RND.nextFloat() < 0.5f + charge * 0.5f) spawn(MIST, x + jitter(0.2), y + jitter(0.2), z + jitter(0.2),
                jitter(0.3), jitter(0.3), jitter(0.3), 0.35f, 0.25f, 0.6f + charge * 0.6f, (float) jitter(1), 0.7f, 1f);
    }

    // ────────────────────────── Simulation step ──────────────────────────

    /**
     * Integrate all particles: ageing, per-kind drag and gravity, and block
     * collisions (floors, ceilings, walls and still water surfaces).
     */
    static void step(float dt, class_638 world, SkyFirePool pool, BurnMap burn) {
        if (aliveCount == 0) return;
        for (int i = 0; i < MAXF; i++) {
            if (!alive[i]) continue;
            age[i] += dt;
            // Dead slots are freed here and reused by spawn. The decrement keeps aliveCount equal
            // to the number of true entries in alive.
            if (age[i] >= life[i]) { alive[i] = false; aliveCount--; continue; }
            rot[i] += rotSpd[i] * dt;
            // Stuck particles still age and rotate (their rotSpd is zero), so they still expire on
            // time.
            if (stuck[i]) continue; // grounded shard: static until it dies
            double drag, gy;
            switch (type[i]) {
                case MIST -> { drag = 1.35; gy = age[i] > 0.25f ? -0.9 : 0; }   // billow, then sink as it ages
                case GMIST -> { drag = 0.85; gy = -0.05; }
                case STREAK -> { drag = 0.8; gy = 0; }
                case GLINT -> { drag = 1.7; gy = -0.45; }                       // drift apart, light fall
                case SHARD -> { drag = 0.35; gy = -14; }                        // ballistic
                case NEEDLE -> { drag = 0.5; gy = -7; }
                case CORE -> { drag = 0.8; gy = 0; }
                default -> { drag = 0.85; gy = -0.05; }
            }
            // Exponential damping does not depend on frame length. Drag 1.35 over dt 0.05 keeps
            // exp(-0.0675) ≈ 0.935 of the speed, the same as two steps of 0.025.
            double kdr = Math.exp(-drag * dt);
            vx[i] *= kdr;
            // Gravity is added after damping, so speed gained this step is not damped in the same
            // step.
            vy[i] = vy[i] * kdr + gy * dt;
            vz[i] *= kdr;
            if (type[i] == MIST || type[i] == GMIST) { // horizontal swirl
                float ag = age[i];
                // The per-particle seed shifts the swirl phase so neighbouring puffs do not sway
                // in lockstep.
                float sd = seed[i] * 40;
                vx[i] += Math.sin(ag * 3.1 + sd) * 0.9 * dt;
                vz[i] += Math.cos(ag * 2.7 + sd * 1.3) * 0.9 * dt;
            }

            double nx = px[i] + vx[i] * dt, ny = py[i] + vy[i] * dt, nz = pz[i] + vz[i] * dt;
            int bx = (int) Math.floor(nx), by = (int) Math.floor(ny), bz = (int) Math.floor(nz);
            // Only the destination cell is tested. With no world, every particle moves freely, and
            // the second solidAt call below is reached only when world is non-null.
            boolean hitSolid = world != null && pool.solidAt(world, bx, by, bz);
            boolean hitWater = !hitSolid && world != null && vy[i] < 0
                    && stillWater(world, bx, by, bz) && ny < by + 0.9; // only while falling onto the surface
            if (hitSolid || hitWater) {
                // A hit whose column is still free at the old height means the move entered the
                // solid cell vertically, so it is a floor or a ceiling. If the old height is
                // blocked too, the particle ran into a wall. A water hit always counts as
                // vertical.
                boolean sameColumnFree = hitWater || !pool.solidAt(world, bx, (int) Math.floor(py[i]), bz);
                boolean floor = sameColumnFree && vy[i] <= 0; // ground hit
                // Skipping the position update leaves the particle at its old spot with a downward
                // velocity, so it never sits inside the ceiling block.
                if (sameColumnFree && vy[i] > 0) { // ceiling hit: bounce back down
                    vy[i] = -Math.abs(vy[i]) * 0.3;
                    continue;
                }
                // mist, shard and needle hits occasionally mark the hit cell;
                // face code: 0 floor, 1..4 side chosen by the dominant horizontal velocity
                if (burn != null && type[i] != STREAK && type[i] != CORE && type[i] != GLINT && type[i] != GMIST
                        && RND.nextFloat() < 0.18f) {
                    byte face = floor ? BurnMap.FACE_UP
                            : (Math.abs(vx[i]) > Math.abs(vz[i])
                                ? (vx[i] > 0 ? BurnMap.FACE_W : BurnMap.FACE_E)
                                : (vz[i] > 0 ? BurnMap.FACE_N : BurnMap.FACE_S));
                    burn.ignite(world, (int) Math.floor(nx), (int) Math.floor(ny), (int) Math.floor(nz),
                            face, 1.2f + RND.nextFloat(), (byte) 3);
                }
                if (type[i] == NEEDLE) { // needle: dies almost at once
                    life[i] = Math.min(life[i], age[i] + 0.03f);
                    for (int q = 0; q < 2; q++) // faint brittle snap
                        spawn(GLINT, px[i], py[i], pz[i], jitter(2), 1.0 + RND.nextDouble() * 2, jitter(2),
                                0.4f, 0.14f, 0f, 0f, 1f, 1f);
                    // Continuing here leaves the needle at its last position outside the block for
                    // its remaining few hundredths of a second.
                    continue;
                } else if (type[i] == STREAK || type[i] == CORE) { // projectile kinds: expend on hit
                    life[i] = Math.min(life[i], age[i] + 0.06f);
                    vx[i] *= 0.3;
                    vy[i] *= 0.3;
                    vz[i] *= 0.3;
                    continue;
                } else if (floor) {
                    double surf;
                    if (hitWater) {
                        surf = by + 0.89; // rest on the water surface
                    } else {
                        surf = topOf(world, bx, by, bz);
                    }
                    // Only y is clamped to the surface; x and z keep the move computed this step.
                    ny = surf + (type[i] == SHARD ? 0.03 : 0.12); // rest on the surface
                    if (type[i] == SHARD) {
                        stuck[i] = true; // shard sticks where it landed
                        rotSpd[i] = 0;
                        vx[i] = vy[i] = vz[i] = 0;
                        // A stuck shard lingers 1.1 to 1.7 s, but never past its original life.
                        life[i] = Math.min(life[i], age[i] + 1.1f + RND.nextFloat() * 0.6f);
                    } else {
                        vy[i] = 0;
                        double boost = type[i] == MIST ? 1.35 : 0.6; // mist creeps along the surface
                        vx[i] *= boost; vz[i] *= boost;
                    }
                } else { // wall hit: reflect and damp horizontal velocity, stay in place
                    vx[i] *= -0.15; vz[i] *= -0.15;
                    // Restoring x and z keeps the particle out of the wall while y still advances,
                    // so it can slide along the wall face.
                    nx = px[i]; nz = pz[i];
                }
            }
            px[i] = nx; py[i] = ny; pz[i] = nz;
        }
    }

    // Per-tick memo of still-water probes: 0 unknown, 1 still water, 2 not.
    private static final Long2ByteOpenHashMap WATER = new Long2ByteOpenHashMap(256);
    /**
     * This is one shared mutable position. stillWater and topOf set it before each lookup, and
     * method_26220 reads it right after, so these calls must stay on one thread.
     */
    private static final class_2338.class_2339 WPOS = new class_2338.class_2339();

    /** Clear the water memo — call once per tick. */
    static void newTick() { WATER.clear(); }

    /** Water source block with air directly above it. */
    private static boolean stillWater(class_638 world, int x, int y, int z) {
        long k = class_2338.method_10064(x, y, z);
        byte v = WATER.get(k);
        // Unprobed keys return the map's default of 0, which is why 0 means unknown.
        if (v == 0) {
            class_2680 st = world.method_8320(WPOS.method_10103(x, y, z));
            boolean w = st.method_27852(class_2246.field_10382) && st.method_26227().method_15771()
                    && world.method_8320(WPOS.method_10103(x, y + 1, z)).method_26215();
            v = (byte) (w ? 1 : 2);
            WATER.put(k, v);
        }
        return v == 1;
    }

    /**
     * Top surface height of the block: snow by layer count, otherwise the top
     * of its collision shape, or a full block when the shape is empty.
     */
    private static double topOf(class_638 world, int x, int y, int z) {
        class_2680 st = world.method_8320(WPOS.method_10103(x, y, z));
        // Snow height follows its layer count at 0.125 per layer: three layers give a surface at y
        // + 0.375.
        if (st.method_27852(class_2246.field_10477)) return y + st.method_11654(class_2488.field_11518) * 0.125;
        class_265 sh = st.method_26220(world, WPOS);
        return y + (sh.method_1110() ? 1.0 : sh.method_1105(class_2350.class_2351.field_11052));
    }

    // ────────────────────────── GPU fill / helpers ──────────────────────────

    /**
     * Pack live particles of one blend pass into {@code out}, 13 floats each:
     * {@code [x,y,z, vx,vy,vz (zero when stuck), age01, size, rot, type, seed,
     * alphaK, aspect]}. Returns the number written; stops when {@code out} is full.
     */
    static int fill(boolean additive, float[] out) {
        int n = 0;
        // Only whole 13-float records are written; a partial trailing slot in out is left
        // untouched.
        int cap = out.length / 13;
        for (int i = 0; i < MAXF && n < cap; i++) {
            if (!alive[i]) continue;
            byte t = type[i];
            // STREAK, GLINT and CORE go to the additive pass and every other kind to the other
            // pass. Calling once with each flag therefore packs every live particle exactly once.
            boolean add = (t == STREAK || t == GLINT || t == CORE);
            if (add != additive) continue;
            // Every live slot has age below life, so this value lies in [0, 1).
            float an = age[i] / life[i];
            // Mist and core grow along the ease-out curve 1 − (1 − an)². Halfway through life, the
            // size is already 75% of the way from size0 to size1.
            float sz = (t == MIST || t == GMIST || t == CORE)
                    ? size0[i] + (size1[i] - size0[i]) * (1f - (1f - an) * (1f - an))
                    : size0[i];
            int o = n * 13;
            out[o] = (float) px[i]; out[o + 1] = (float) py[i]; out[o + 2] = (float) pz[i];
            out[o + 3] = stuck[i] ? 0f : (float) vx[i];
            out[o + 4] = stuck[i] ? 0f : (float) vy[i];
            out[o + 5] = stuck[i] ? 0f : (float) vz[i];
            out[o + 6] = an;
            out[o + 7] = sz;
            out[o + 8] = rot[i];
            out[o + 9] = type[i];
            out[o + 10] = seed[i];
            out[o + 11] = alphaK[i];
            out[o + 12] = aspect[i];
            n++;
        }
        return n;
    }

    /**
     * Uniform in [-v, v).
     */
    private static double jitter(double v) { return (RND.nextDouble() * 2 - 1) * v; }

    private static final double[] cone = new double[3];

    /** Random direction within {@code spread} radians of (dx,dy,dz), written to {@link #cone}. */
    private static void coneDir(double dx, double dy, double dz, double spread) {
        // t1 is horizontal and perpendicular to d, and t2 = d × t1. With a unit d they form an
        // orthonormal frame, so the result is unit length. A vertical d falls back to the x axis
        // for t1.
        double tilt = RND.nextDouble() * spread, az = RND.nextDouble() * 6.2831853;
        double t1x = -dz, t1z = dx, l = Math.hypot(t1x, t1z);
        if (l < 1e-4) { t1x = 1; t1z = 0; l = 1; }
        t1x /= l; t1z /= l;
        double t2x = dy * t1z, t2y = dz * t1x - dx * t1z, t2z = -dy * t1x;
        double sa = Math.sin(tilt), ca = Math.cos(tilt), caz = Math.cos(az), saz = Math.sin(az);
        cone[0] = dx * ca + (t1x * caz + t2x * saz) * sa;
        cone[1] = dy * ca + t2y * saz * sa;
        cone[2] = dz * ca + (t1z * caz + t2z * saz) * sa;
    }
}
