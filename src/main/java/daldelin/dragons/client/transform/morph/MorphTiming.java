package daldelin.dragons.client.transform.morph;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

/**
 * Morph timing windows and easing curves. Windows are written in seconds and normalized by ENTRY_SEC into
 * wave units.
 */
@Environment(EnvType.CLIENT)
public final class MorphTiming {
	private MorphTiming() {}

	/** Length of the morph in seconds; every window below is a fraction of it. */
	public static final double ENTRY_SEC = 4.6;
	/**
	 * Seconds to wave units. Example: s(2.30) = 0.5.
	 */
	private static double s(double sec) { return sec / ENTRY_SEC; }

	// ── SCALE  0=head 1=armR 2=armL 3=torso 4=legR 5=legL  (x, y, z) ──
	public static final double[][] SCALE_WIN = {
		{s(0.70), s(3.10)}, {s(0.80), s(3.25)}, {s(0.90), s(3.35)},
		{s(1.00), s(3.50)}, {s(1.15), s(3.65)}, {s(1.25), s(3.75)},
	};
	public static final float[][] SCALE_TO = {
		{1.15f, 1.20f, 2.3f}, {1.2f, 1.85f, 1.2f}, {1.2f, 1.85f, 1.2f},
		{1.3f, 1.75f, 1.4f},  {1.4f, 1.50f, 1.4f}, {1.4f, 1.50f, 1.4f},
	};

	// ── SKIN ──
	// Per-part reveal windows, each eased with its own exponent.
	public static final double[][] SKIN_WIN = {
		{s(2.30), s(3.70)}, {s(2.60), s(3.95)}, {s(2.65), s(4.00)},
		{s(2.05), s(3.55)}, {s(2.00), s(3.55)}, {s(2.05), s(3.60)},
	};
	/**
	 * Applied to the window position before smoothing. Exponents above 1 hold the reveal back
	 * early in the window.
	 */
	public static final double[] SKIN_POW = {1.2, 1.7, 1.7, 1.2, 1.2, 1.2};
	/** Start of the skin phase. */
	public static final double SKIN_FROM = s(2.00);
	/** Handover window. */
	public static final double[] HANDOVER = {s(4.00), s(4.45)};
	public static final double SPREAD = 0.6;
	/** Smooth ramp over 0.4 starting at start. */
	public static double staggered(double e, double start) { return smooth((e - start) / 0.4); }

	// ── handover, linear ──
	public static double handoverLin(double wave) { return win(wave, HANDOVER); }

	// ── grow window ──
	public static final double[] GROW = {s(2.45), s(4.55)};

	// ── FOLD_TAIL -- tail fold envelope with a 0.05 floor ──
	public static final double[] FOLD_TAIL = {s(3.05), s(4.45)};
	/**
	 * Floor of foldTail: the envelope runs from 0.05 to 1 and never reaches 0.
	 */
	public static final float FOLD_TAIL_FROM = 0.05f;

	public static final int TESS = 2;

	/** Jolt tunables. */
	public static volatile boolean JOLT_ON = true;
	public static final int JOLTS = 5;          // number of beats
	public static final double SNAP = 0.38;     // fraction of a beat spent snapping
	public static final double JITTER = 0.45;   // per-region phase offset, in beats
	public static final double OVERSHOOT = 1.5; // easeOutBack strength for the snap
	public static final float BULGE = 0.02f;
	public static volatile boolean LATTICE_ON = true;
	public static final float LATTICE = 16f;

	/** Quantizes progress e into JOLTS beats, each snapping in over SNAP of the beat with an easeOutBack
	 *  overshoot and then holding; seed01 shifts the beats by up to JITTER. The last beat's overshoot is capped
	 *  at 1 and the result is clamped to [0, 1.06]. Identity when JOLT_ON is off. */
	public static float jolt(float e, float seed01) {
		if (!JOLT_ON) return e;
		// Position in beats. seed01 delays every beat by up to JITTER beats. Example: e 0.5 and
		// seed 1 give 2.5 - 0.45 = 2.05.
		double x = e * JOLTS - seed01 * JITTER;
		if (x <= 0.0) return 0f;
		int i = (int) Math.floor(x);
		double fr = x - i;
		// The snap finishes in the first SNAP of the beat, and frs then stays at 1, where
		// easeOutBack returns exactly 1 and the beat holds.
		double frs = Math.min(1.0, fr / SNAP);
		// the last beat uses a softer, capped overshoot
		double contrib = (i >= JOLTS - 1) ? Math.min(1.0, easeOutBack(frs, 1.2)) : easeOutBack(frs, OVERSHOOT);
		// Example: i 2 with contrib 1 gives 0.6.
		double dep = (i + contrib) / JOLTS;
		// The upper bound 1.06 still lets mid-morph overshoot show, but keeps it bounded.
		return (float) Math.max(0.0, Math.min(1.06, dep));
	}
	/** easeOutBack: 0 -> overshoots 1 -> settles at 1 for x in [0,1]; k=0 has no overshoot. */
	private static double easeOutBack(double x, double k) {
		// At x 0 this gives 1 - (k+1) + k = 0; at x 1 it gives 1.
		double c3 = k + 1.0, t = x - 1.0;
		return 1.0 + c3 * t*t*t + k * t*t;
	}

	// ── envelope primitives ──
	/** Linear position of `wave` inside window w, clamped to [0,1]. */
	public static double win(double wave, double[] w) { return class_3532.method_15350((wave - w[0]) / (w[1] - w[0]), 0, 1); }
	/** Smoothstep. */
	public static double smooth(double x) { x = class_3532.method_15350(x, 0, 1); return x * x * (3 - 2 * x); }
	/** Smootherstep (Ken Perlin) -- zero 1st and 2nd derivative at the window edges. */
	public static double smoother(double x) { x = class_3532.method_15350(x, 0, 1); return x * x * x * (x * (x * 6 - 15) + 10); }
	/** Scale factor of one axis of a part at this wave, easing from 1 to SCALE_TO. */
	public static float scaleAxis(double wave, int part, int axis) {
		double e = smooth(win(wave, SCALE_WIN[part]));
		// Example: head z at e 0.5 gives 1 + (2.3 - 1)*0.5 = 1.65.
		return (float) (1.0 + (SCALE_TO[part][axis] - 1.0) * e);
	}
	/** Per-part skin reveal progress. */
	public static double skinProgress(double wave, int part) { return smooth(Math.pow(win(wave, SKIN_WIN[part]), SKIN_POW[part])); }

	// ── handover ──
	/** Smoothed handover progress. */
	public static double handover(double wave) { return smooth(win(wave, HANDOVER)); }
	/** Skin phase: from SKIN_FROM until the handover is complete. */
	public static boolean skinPhase(double wave) { return wave >= SKIN_FROM && handover(wave) < 0.999; }

	/** The tail-fold envelope: [FOLD_TAIL] smooth -> [0.05, 1.0]. */
	public static float foldTail(double wave) { return (float) (FOLD_TAIL_FROM + (1.0 - FOLD_TAIL_FROM) * smooth(win(wave, FOLD_TAIL))); }

	/** Grow envelope from a start depth f0 to 1 over GROW. */
	public static double grow(double wave, double f0) { return f0 + (1 - f0) * smoother(win(wave, GROW)); }
}
