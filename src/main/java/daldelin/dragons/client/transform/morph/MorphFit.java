package daldelin.dragons.client.transform.morph;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;
import net.minecraft.class_4587;

/**
 * Resolves the per-morph uniform fit scale and hip offset for the dress. The fit is the ratio of the player's
 * hip-to-head length to the dragon's hip-to-head length, blended toward the full scale as the grow progresses;
 * the offset pulls the dragon hip onto the player hip and fades out with the grow.
 *
 * The landmarks are the dragon hip ("body") and head ("h_head_face") bones and the player's hip and head as
 * reported through notePlayer. Until all landmarks are known the caller's fallback scale is used.
 *
 * With a scale of 1 and no offset applyTo leaves the stack untouched.
 */
@Environment(EnvType.CLIENT)
public final class MorphFit {

	/**
	 * Per-id landmarks and cached fit. fitWave starts as NaN, so the first compute never matches
	 * the cache, because NaN compares unequal to every wave.
	 */
	@Environment(EnvType.CLIENT)
	private static final class State {
		float pHipX, pHipY, pHipZ, pHeadX, pHeadY, pHeadZ;
		boolean pOk;
		float dHipX, dHipY, dHipZ, dHeadX, dHeadY, dHeadZ; boolean dHipOk, dHeadOk;
		int fitFrame = -1; double fitWave = Double.NaN; float ds = 1f, offX, offY, offZ;
	}

	private static final Map<UUID, State> STATES = new HashMap<>();
	/**
	 * Set by begin and cleared by end. noteDragon and notePlayer drop their input when no state is
	 * current.
	 */
	private static State cur;

	private MorphFit() {}

	/** Selects the state for this id as the current one; when fresh, clears the landmarks and the cached fit. */
	public static void begin(UUID id, boolean fresh) {
		cur = STATES.computeIfAbsent(id, k -> new State());
		if (fresh) { cur.pOk = cur.dHipOk = cur.dHeadOk = false;
			cur.fitFrame = -1; cur.fitWave = Double.NaN; cur.ds = 1f; cur.offX = cur.offY = cur.offZ = 0f; }
	}

	/** Clears the current state; the per-id STATES entries are kept. */
	public static void end() { cur = null; }

	/** Resolve the uniform fit scale + offset for this morph/frame, cached per (frame, wave). Returns the scale.
	 *  fallbackScale: used until the landmarks are known. fullScale: the scale once fully grown. */
	public static float compute(UUID id, double wave, int frame, float fallbackScale, float fullScale) {
		State st = STATES.computeIfAbsent(id, k -> new State());
		// Recomputes at most once per (frame, wave) pair. Repeated calls within a frame return the
		// cached ds.
		if (st.fitFrame != frame || st.fitWave != wave) {
			st.fitFrame = frame; st.fitWave = wave;
			float gs = (float) MorphTiming.smooth(MorphTiming.win(wave, MorphTiming.GROW));
			float fit, ox, oy, oz;
			if (gs >= 0.999f) {
				// fully grown: exactly the full scale with no offset
				fit = fullScale; ox = oy = oz = 0f;
			} else if (st.pOk && st.dHipOk && st.dHeadOk) {
				float dLen = len(st.dHeadX - st.dHipX, st.dHeadY - st.dHipY, st.dHeadZ - st.dHipZ);
				float pLen = len(st.pHeadX - st.pHipX, st.pHeadY - st.pHipY, st.pHeadZ - st.pHipZ);
				// The ratio is clamped to [0.12, 1.6], and a near-zero dragon length falls back to
				// 1 rather than dividing by it. Example: pLen 1.2 and dLen 2 give 0.6.
				float raw = dLen > 1.0e-3f ? class_3532.method_15363(pLen / dLen, 0.12f, 1.6f) : 1f;
				fit = raw + (fullScale - raw) * gs; // blend the measured fit toward the full scale as it grows
				float k = 1f - gs; // hip alignment fades out with the grow
				// applyTo maps a raw point p to off + fit*p, so this offset lands the dragon hip
				// on the player hip. Example: gs 0, fit 0.5, dHipY 2 and pHipY 0.9 give oy -0.1,
				// and -0.1 + 0.5*2 = 0.9.
				ox = k * (st.pHipX - st.dHipX * fit); oy = k * (st.pHipY - st.dHipY * fit); oz = k * (st.pHipZ - st.dHipZ * fit);
			} else { fit = fallbackScale; ox = oy = oz = 0f; }
			st.ds = fit; st.offX = ox; st.offY = oy; st.offZ = oz;
		}
		return st.ds;
	}

	/** Appends the cached offset and uniform scale; each is skipped when it is the identity. */
	public static void applyTo(UUID id, class_4587 stack) {
		State st = STATES.get(id);
		if (st == null) return;
		// Translate first, then scale. noteDragon inverts exactly this order.
		if (st.offX != 0f || st.offY != 0f || st.offZ != 0f) stack.method_46416(st.offX, st.offY, st.offZ);
		if (st.ds != 1f) stack.method_22905(st.ds, st.ds, st.ds);
	}

	/** Records a dragon bone position ("body" and "h_head_face" only), undoing the cached offset/scale so the
	 *  fit solves in raw dragon space. */
	public static void noteDragon(String bone, float x, float y, float z) {
		// Reported bones already carry off + ds*raw. A ds near zero would blow up the division, so
		// the sample is dropped.
		State st = cur; if (st == null || st.ds <= 1.0e-4f) return;
		float ux = (x - st.offX) / st.ds, uy = (y - st.offY) / st.ds, uz = (z - st.offZ) / st.ds;
		if ("body".equals(bone)) { st.dHipX = ux; st.dHipY = uy; st.dHipZ = uz; st.dHipOk = true; }
		else if ("h_head_face".equals(bone)) { st.dHeadX = ux; st.dHeadY = uy; st.dHeadZ = uz; st.dHeadOk = true; }
	}

	/** Records the player's hip and head landmarks, the other side of the fit pair. */
	public static void notePlayer(float hipX, float hipY, float hipZ, float headX, float headY, float headZ) {
		State st = cur; if (st == null) return;
		st.pHipX = hipX; st.pHipY = hipY; st.pHipZ = hipZ;
		st.pHeadX = headX; st.pHeadY = headY; st.pHeadZ = headZ; st.pOk = true;
	}

	private static float len(float x, float y, float z) { return (float) Math.sqrt(x * x + y * y + z * z); }
}
