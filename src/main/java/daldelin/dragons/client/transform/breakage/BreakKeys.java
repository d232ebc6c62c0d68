/*
 * Holds per-bone keyframe tables for the break pose and samples them. The static block fills
 * rotation, bend and position tracks for each bone, in a forward set and a reverse set. sample()
 * finds the two keys that bracket a beat, eases the fraction with the later key's ease code, and
 * interpolates x, y and z. track() picks a table by bone, channel and direction and returns null
 * where nothing is keyed; has() and sample() turn that null into false, so the caller keeps its
 * own value. boneOf() maps a part name to the index the other methods take.
 */
package daldelin.dragons.client.transform.breakage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Keyframe tracks for the break pose: per-bone position, rotation and bend keys on a 0…64 beat timeline.
 * The forward tracks play the breakdown; the {@code _R} tracks are played instead when the transform runs
 * in reverse.
 */
@Environment(EnvType.CLIENT)
public final class BreakKeys {

    /**
     * Bone indices into every per-bone array, with BONES as the array length; T is never assigned
     * a track, so has() and sample() report false for it on every channel.
     */
    public static final int H = 0, T = 1, B = 2, RA = 3, LA = 4, RL = 5, LL = 6, BONES = 7;

    // Ease codes stored in each key's fifth slot; a key's code shapes the segment leading into it.
    private static final int EASE_SMOOTH = 0, EASE_LINEAR = 1, EASE_SNAP = 2, EASE_HOLD = 3, EASE_IN = 4;
    /**
     * Every forward track starts at beat zero, so sample() clamps any earlier beat to the first
     * key's values.
     */
    private static final double T0 = 0.0;

    /**
     * Not instantiable; all state is the static tables filled once by the static block.
     */
    private BreakKeys() {}

    /**
     * Packs one key as floats in the order [beat, x, y, z, ease]; the small int ease code survives
     * the float round trip exactly, and sample() casts it back with (int).
     */
    private static float[] key(double bt, double a, double b, double c, int ease) {
        return new float[]{(float) bt, (float) a, (float) b, (float) c, ease};
    }

    // Authored seconds to beats; the reverse track runs on its own, faster scale.
    private static double sec(double s) { return s * BreakConfig.BT_PER_SEC; }
    /**
     * Reverse key times are scaled by BT_PER_SEC_R instead of BT_PER_SEC, while both sets still
     * end at SPAN_TICKS.
     */
    private static double secR(double s) { return s * BreakConfig.BT_PER_SEC_R; }
    /**
     * Forward key times in authored seconds, listed in ascending order; sample()'s scan expects
     * the beats in each track to rise key by key. These fields are initialised in declaration
     * order, before the static block that reads them.
     */
    private static final double TA = sec(0.22);
    private static final double TK = sec(0.42);
    private static final double TS = sec(0.50);
    private static final double TH = sec(0.72);
    private static final double T1 = sec(0.86);
    private static final double T2 = sec(1.10);
    private static final double T3 = sec(1.45);
    private static final double T4 = sec(1.85);
    private static final double T5 = sec(2.30);
    private static final double T6 = sec(2.75);
    /**
     * Every forward track's last key sits here; its ease code EASE_HOLD keeps the T6 value through
     * the final segment, and from END on sample() returns that key directly.
     */
    private static final double END = BreakConfig.SPAN_TICKS;
    /**
     * Reverse times also start at zero and finish at the same SPAN_TICKS as the forward set.
     */
    private static final double R0 = 0.0;
    private static final double R1 = secR(1.4);
    private static final double R2 = secR(1.7);
    private static final double R3 = secR(2.0);
    private static final double R4 = secR(2.3);
    private static final double R5 = secR(2.62);
    private static final double REND = BreakConfig.SPAN_TICKS;

    // ---- forward keys: [beat, x, y, z, ease] (rotation/bend in degrees; position in pixels)
    private static final float[][][] ROT = new float[BONES][][];   // per-bone rotation keys
    private static final float[][][] BEND = new float[BONES][][];  // per-bone bend keys
    /**
     * Slots stay null where a bone has no track: only B has position keys, H has no bend keys, and
     * T has none at all; track() hands those nulls back unchanged.
     */
    private static final float[][][] POS   = new float[BONES][][]; // per-bone offset keys
    // ---- reverse keys: played when the transform runs backwards; they return every bone to zero by the end
    private static final float[][][] ROT_R = new float[BONES][][];
    private static final float[][][] BEND_R = new float[BONES][][];
    private static final float[][][] POS_R = new float[BONES][][];

    static {
        // ---- BODY -----------------------
        ROT[B] = new float[][]{
                key(T0,   0, 0, 0,0),
                key(TA,   4, 0, 0,0), key(TK,  10, 0, 0,4), key(TS,  12, 0, 0,0),
                key(TH,  52, 0, 0,4), key(T1,  70, 0, 0,0), key(T2,  79, 0, 0,0),
                key(T3,  65, -6,  4, 0),
                key(T4,  69,  8, -8, 0),
                key(T5,  72, -8,  7, 0),
                key(T6,  76, 0, 0, 0),
                key(END, 76, 0, 0, 3)        // held at the T6 pose
        };
        // Only the y column moves here: the body's offset climbs to 6 pixels at TK and eases back
        // to 2 from T6 on.
        POS[B] = new float[][]{
                key(T0,  0,0,0,0),
                key(TA,  0,2,0,0), key(TK,  0,6,0,4), key(TS,  0,5.4f,0,0),
                key(TH,  0,5,0,4), key(T1,  0,4,0,0), key(T2,  0,4,0,0),
                key(T3,  0,3,0,0), key(T4,  0,3,0,0), key(T5,  0,3,0,0), key(T6,  0,2,0,0), key(END, 0,2,0,3)
        };
        // Bend keys carry direction in x and amount in y, which is how BreakPose reads them; at T4
        // the body bends with direction -14 and amount 46.
        BEND[B] = new float[][]{
                key(T0,  0,0,0,0), key(TA,  0, 2,0,0), key(TK,  0, 6,0,4),
                key(TS,  0, 8,0,0), key(TH, 0,  4,0,4), key(T1, 0,  0,0,0), key(T2, 0, -34,0,0),
                key(T3,  8,  26,0,0),
                key(T4, -14,  46,0,0),
                key(T5, 10,  18,0,0),
                key(T6,  0,  12,0,0),
                key(END, 0,  12,0,3)
        };

        // ---- HEAD -----------
        ROT[H] = new float[][]{
                key(T0,  0, 0, 0, 0),
                key(TA,  6, 0, 0, 0), key(TK,  14, 0, 0, 4),
                key(TS,  12, 0, 0, 0), key(TH,  9, 0, 0, 4),
                key(T1,  7, 0, 0, 0),
                key(T2,  25, 0, 0, 0),
                key(T3, -40,  16,  12, 0),
                key(T4,  4, -22,  16, 0),
                key(T5,  26,  18, -14, 0),
                key(T6,  30, 0, 0, 0),
                key(END, 30, 0, 0, 3)
        };

        // ---- RIGHT LEG ----------------------------------------
        ROT[RL] = new float[][]{
                key(T0,   0, 0, 0,0),
                key(TA,  -4, 2, 0,0), key(TK, -10, 2, 0,4), key(TS, -10, 2, 0,0),
                key(TH, -30, 3, 0,4), key(T1, -38, 4, 0,0), key(T2, -43, 6,  2,0),
                key(T3, -64,  8, 4,0),
                key(T4, -60, 10, 8,0),
                key(T5, -46, 10, 12,0),
                key(T6, -44,  6,  2,0),
                key(END, -44,  6,  2,3)
        };
        // Leg bends key only the amount, peaking at 98 at T4 and settling at 72, the value
        // BEND_R[RL] opens with.
        BEND[RL] = new float[][]{
                key(T0,  0,0,0,0), key(TA,  0, 40,0,0), key(TK,  0, 86,0,4), key(TS,  0, 86,0,0),
                key(TH,  0,  66,0,4), key(T1, 0,  58,0,0), key(T2, 0,  54,0,0),
                key(T3,  0,  94,0,0),
                key(T4,  0,  98,0,0),
                key(T5,  0,  74,0,0),
                key(T6,  0,  72,0,0),
                key(END, 0,  72,0,3)
        };

        // ---- RIGHT ARM ----------------------------------------
        ROT[RA] = new float[][]{
                key(T0, 0, 0, 0,0),
                key(TA, -12, -2, 2,0), key(TK, -28, -4, 3,4), key(TS, -34, -4, 3,0),
                key(TH, -62, -6, 4,4), key(T1, -55, -6, 4,0),
                key(T2, -46, -3,  5,0),
                key(T3, -112, -4, -65,0),
                key(T4, -148, 20, -51,0),
                key(T5, -104, 30,  -1,0),
                key(T6, -104, 30, 11,0),
                key(END, -104, 30, 11,3)
        };
        // Direction is interpolated numerically with no wrapping, so the smoothstep from -3 at T2
        // to 180 at T3 sweeps through every value between; halfway it reads -3 + 183 × 0.5 = 88.5.
        BEND[RA] = new float[][]{
                key(T0,  0,  0, 0, 0),
                key(TA,  0,  0, 0, 0), key(TK,  0,  0, 0, 4), key(TS,  0,  0, 0, 0),
                key(TH,  0,  0, 0, 4), key(T1,  0, -1, 0, 0),
                key(T2, -3, -5, 0,0),
                key(T3, 180, -14, 0,0),
                key(T4, 180, -6, 0,0),
                key(T5, 6, 28, 0,0),
                key(T6, 18, 46, 0,0),
                key(END, 18, 46, 0,3)
        };

        // ---- LEFT ARM ------------------------
        ROT[LA] = new float[][]{
                key(T0, 0, 0, 0,0),
                key(TA, -12, 2, -2,0), key(TK, -28, 4, -3,4), key(TS, -34, 4, -3,0),
                key(TH, -62, 6, -4,4), key(T1, -55, 6, -4,0), key(T2, -46, 3, -5,0),
                key(T3, -99, -8, -13,0),
                key(T4, -126, -26, -3,0),
                key(T5, -104, -33, -22,0),
                key(T6, -104, -30, -11,0),
                key(END, -104, -30, -11,3)
        };
        // The left arm's bend direction stays 0 until T1 and reaches 180 only at T4, one key later
        // than the right arm's.
        BEND[LA] = new float[][]{
                key(T0,  0, 0, 0,0),
                key(TA,  0, 0, 0,0), key(TK,  0, 0, 0,4), key(TS,  0, 0, 0,0), key(TH,  0, 0, 0,4),
                key(T1,  0, -1, 0,0),
                key(T2, 3, -5, 0,0),
                key(T3, 0, 10, 0,0),
                key(T4, 180, -18, 0,0),
                key(T5, -12, 49, 0,0),
                key(T6, -18, 46, 0,0),
                key(END, -18, 46, 0,3)
        };
        // ---- LEFT LEG ------------------------
        ROT[LL] = new float[][]{
                key(T0, 0, 0, 0,0),
                key(TA,  -4, -2, 0,0), key(TK, -10, -2, 0,4), key(TS, -10, -2, 0,0),
                key(TH, -30, -3, 0,4), key(T1, -38, -4, 0,0), key(T2, -43, -6, -2,0),
                key(T3, -68, -6, -2,0),
                key(T4, -62, -10, -8,0),
                key(T5, -36, -8, -14,0),
                key(T6, -44, -6, -2,0),
                key(END, -44, -6, -2,3)
        };
        // Matches the right leg's bend keys up to T2, then takes its own values and ends at the
        // same 72.
        BEND[LL] = new float[][]{
                key(T0, 0, 0, 0, 0), key(TA, 0, 40, 0,0), key(TK, 0, 86, 0,4), key(TS, 0, 86, 0,0), key(TH, 0,  66, 0,4),
                key(T1, 0, 58, 0,0), key(T2, 0, 54, 0,0),
                key(T3, 0, 90, 0,0),
                key(T4, 0, 96, 0,0),
                key(T5, 0, 64, 0,0),
                key(T6, 0, 72, 0,0),
                key(END, 0, 72, 0,3)
        };
        // Each reverse track's R0 key repeats the forward track's END values (76 pitch here), and
        // its REND key is all zeros; every reverse key uses ease code 0, smoothstep.
        ROT_R[B] = new float[][]{
                // r0, rx, ry, rz
                key(R0,  76,  0,  0,0), key(R1,  74,  0, 0,0), key(R2,  70,  0, 0,0),
                key(R3,  42, 0, 0,0), key(R4,  18,  0, 0,0),
                key(R5,   6,  0, 0,0),
                key(REND, 0,  0,  0,0)
        };
        // The reverse body offset rises from 2 to 5 pixels at R3, then falls to 0 at REND.
        POS_R[B] = new float[][]{key(R0, 0, 2, 0,0), key(R1, 0, 3, 0,0), key(R2, 0, 4, 0,0), key(R3, 0, 5, 0,0), key(R4, 0, 4, 0,0), key(R5, 0, 1.5f, 0,0), key(REND, 0, 0, 0,0)};
        // Starts from the forward end amount 12, dips to -6 at R3 and returns to 0.
        BEND_R[B] = new float[][]{key(R0, 0, 12, 0,0), key(R1, 0, 8, 0,0), key(R2, 0, 0, 0,0), key(R3, 0, -6, 0,0), key(R4, 0, -4, 0,0), key(R5, 0, -2, 0,0), key(REND, 0, 0, 0,0)};
        // Head pitch eases from 30 down past zero to -6 at R4 before settling at 0.
        ROT_R[H] = new float[][]{key(R0, 30,  0, 0,0), key(R1, 20, 0, 0,0), key(R2,  7, 0, 0,0), key(R3, -4, 0, 0,0), key(R4, -6,  0, 0,0), key(R5, -2,  0,0,0), key(REND,  0,   0, 0,0)};
        // Opens on the forward right-arm end pose (-104, 30, 11) and eases every axis to zero.
        ROT_R[RA] = new float[][]{
                // r0, rx, ry, rz
                key(R0, -104, 30,  11,0), key(R1, -80,  16,  8,0),
                key(R2, -55, -6, 4,0), key(R3, -30,  -6, 4,0),
                key(R4, -10,  -4,  3,0),
                key(R5,   -4, -2, 2,0), key(REND, 0,  0, 0,0)
        };
        // The right arm's reverse bend is near zero by R2 and flat zero from R3 on.
        BEND_R[RA] = new float[][]{
                key(R0,   18, 46, 0,0),
                key(R1, 10,  24, 0,0),
                key(R2,   0,  -1, 0,0),
                key(R3,   0,   0, 0,0), key(R4, 0,  0, 0,0), key(R5,  0,  0, 0,0), key(REND, 0,   0, 0,0)
        };
        // The right arm's reverse rotation with y and z negated, key for key.
        ROT_R[LA] = new float[][]{
                key(R0, -104, -30,  -11,0), key(R1, -80,  -16,  -8,0),
                key(R2, -55, 6, -4,0), key(R3, -30,  6, -4,0),
                key(R4, -10,  4,  -3,0),
                key(R5,   -4, 2, -2,0), key(REND, 0,  0, 0,0)
        };
        // Mirrors the right arm's reverse bend by negating direction; the amounts match key for
        // key.
        BEND_R[LA] = new float[][]{
                key(R0,   -18, 46, 0,0),
                key(R1, -10,  24, 0,0),
                key(R2,   0,  -1, 0,0),
                key(R3,   0,   0, 0,0), key(R4, 0,  0, 0,0), key(R5,  0,  0, 0,0), key(REND, 0,   0, 0,0)
        };

        // RIGHT LEG
        ROT_R[RL] = new float[][]{
                key(R0, -44, 6, 2,0),
                key(R1, -42, 5, 1,0), key(R2, -38, 4, 0,0),
                key(R3, -22, 3, 0,0),
                key(R4, -72, 2, 0,0),
                key(R5, -24, 1, 0,0),
                key(REND, 0,  0, 0,0)
        };
        // Under smoothstep, halfway from R3 (78) to R4 (10) the amount is 78 - 68 × 0.5 = 44.
        BEND_R[RL] = new float[][]{
                key(R0,  0, 72, 0,0), key(R1,  0, 66, 0,0), key(R2,  0, 58, 0,0),
                key(R3,  0, 78, 0,0), key(R4,  0, 10, 0,0), key(R5, 0, 16,0,0), key(REND, 0, 0, 0,0)
        };
        // LEFT LEG
        ROT_R[LL] = new float[][]{
                key(R0, -44, -6, -2,0),
                key(R1, -42, -5, -1,0), key(R2, -38, -4, 0,0),
                key(R3, -22, -3, 0,0),
                key(R4, -8,  -2, 0,0),
                key(R5, 6,  -1, 0,0),
                key(REND, 0,   0, 0,0)
        };
        BEND_R[LL] = new float[][]{
                key(R0,  0, 72, 0,0), key(R1,  0, 66, 0,0), key(R2,  0, 58, 0,0),
                key(R3,  0, 78, 0,0), key(R4,  0, 84, 0,0), key(R5, 0, 28,0,0), key(REND, 0, 0, 0,0)
        };
    }

    // ----------------------------------------------------------------------------------------------------

    public static boolean has(int bone, int channel) {
        // True if either direction has a track; false for an out-of-range bone, for T, and for any
        // channel track() does not map, such as scale.
        return track(bone, channel, false) != null || track(bone, channel, true) != null;
    }

    /**
     * Forward-only shortcut for the five-argument sample().
     */
    public static boolean sample(int bone, int channel, double bt, float[] out) {
        return sample(bone, channel, bt, out, false);
    }

    /** Sample the rig at beat {@code bt}; writes the interpolated value into {@code out[0..2]}. Returns
     *  false if no keys exist for this bone+channel (caller keeps its own pose). */
    public static boolean sample(int bone, int channel, double bt, float[] out, boolean reverse) {
        // A null or empty track leaves out untouched and returns false.
        float[][] k = track(bone, channel, reverse);
        if (k == null || k.length == 0) return false;
        // At or before the first key, its values are copied with no easing.
        if (bt <= k[0][0]) { out[0] = k[0][1]; out[1] = k[0][2]; out[2] = k[0][3]; return true; }
        float[] last = k[k.length - 1];
        // At or past the last key, its values are returned, so beats beyond SPAN_TICKS rest on the
        // END or REND pose.
        if (bt >= last[0]) { out[0] = last[1]; out[1] = last[2]; out[2] = last[3]; return true; }
        // A linear scan finds the last key at or before bt; every track here has 7 or 12 keys. The
        // clamps above leave bt strictly before the last key, so a following key b always exists.
        int i = 0;
        while (i < k.length - 1 && k[i + 1][0] <= bt) i++;
        float[] a = k[i], b = k[i + 1];
        double span = b[0] - a[0];
        double lin = span <= 1e-4 ? 1.0 : (bt - a[0]) / span;        // coincident keys jump straight to the next value
        // The ease code is read from the later key b, so a key's code shapes the approach into it;
        // halfway from TA (4) to TK (10) in ROT[B], TK's EASE_IN gives f ≈ 0.218 and x ≈ 5.31.
        double f = ease(lin, (int) b[4]);
        // Each axis is a plain lerp from a to b by the eased factor.
        out[0] = (float) (a[1] + (b[1] - a[1]) * f);
        out[1] = (float) (a[2] + (b[2] - a[2]) * f);
        out[2] = (float) (a[3] + (b[3] - a[3]) * f);
        return true;
    }

    /**
     * Returns null for a bone outside 0..BONES-1, for a slot left unassigned, or for any channel
     * other than position, rotation or bend.
     */
    private static float[][] track(int bone, int channel, boolean reverse) {
        if (bone < 0 || bone >= BONES) return null;
        return switch (channel) {
            case PlayerAnimLink.CH_POSITION -> reverse ? POS_R[bone] : POS[bone];
            case PlayerAnimLink.CH_ROTATION -> reverse ? ROT_R[bone] : ROT[bone];
            case PlayerAnimLink.CH_BEND -> reverse ? BEND_R[bone] : BEND[bone];
            default -> null;
        };
    }

    private static double ease(double x, int type) {
        // Clamping first means each curve maps 0 to 0 and 1 to 1, except EASE_HOLD, which stays 0.
        x = x < 0 ? 0 : (x > 1 ? 1 : x);
        return switch (type) {
            case EASE_LINEAR -> x;
            case EASE_SNAP -> {                              // quartic ease-out: fast off the key, settling to rest
                // At x = 0.5 this yields 1 - 0.0625 = 0.9375.
                double inv = 1.0 - x;
                yield 1.0 - inv * inv * inv * inv;
            }
            case EASE_HOLD -> 0.0;                                                     // step: hold start value until the next key
            case EASE_IN -> Math.pow(x, 2.2);               // power ease-in
            // Smoothstep gives 0.15625 at x = 0.25 and 0.5 at x = 0.5; code 0 and any unknown code
            // land here.
            default -> x * x * (3 - 2 * x);                 // SMOOTH (smoothstep)
        };
    }

    /** Part name → bone index; -1 for unknown parts. */
    public static int boneOf(String part) {
        // Names must match exactly, case included. A null part throws NullPointerException,
        // because a string switch dereferences its argument; any other name yields -1, which
        // track() rejects.
        return switch (part) {
            case "head" -> H;
            case "torso" -> T;
            case "body" -> B;
            case "rightArm" -> RA;
            case "leftArm" -> LA;
            case "rightLeg" -> RL;
            case "leftLeg" -> LL;
            default -> -1;
        };
    }
}
