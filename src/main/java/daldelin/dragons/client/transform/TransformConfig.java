package daldelin.dragons.client.transform;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Tuning for the transform spell + possession. */
@Environment(EnvType.CLIENT)
public final class TransformConfig {
	private TransformConfig() {}

	// --- transform timings (ticks) ---------------------------------------
	/** Prep (arms swinging) duration. */
	public static final int PREP_TICKS = 27;
	/** Cast (beam + halo + sigils + burst). */
	public static final int CAST_TICKS = 41;
	/**
	 * Forward total is 27 + 41 + 20 = 88 ticks.
	 */
	public static final int SETTLE_TICKS = 20;
	/** Reverse/undo runs faster than the forward transform. */
	public static final float REVERSE_SPEED = 0.6f;
	public static final int MIN_PHASE_TICKS = 6;
	/** Model swap at this fraction of the cast. */
	public static final float SWAP_AT = 0.5f;
	// Possession: player first-person is anchored at the dragon's eye bone;
	// EYE_OFFSET is vertical, + = HIGHER than the bone.
	public static final String EYE_BONE = "h_mount";
	/**
	 * 0 puts the first-person eye exactly on the bone.
	 */
	public static final double EYE_OFFSET = 0.0;
	public static final double NECK_LENGTH = 8.0;
	public static final double NECK_SMOOTH = 0.15;
	/** Natural eye height for the chase eye during the settle. */
	public static final double FALLBACK_EYE_HEIGHT = 3.9;
	/** Smooth the *target* eye Y so a flap altitude-spike isn't transferred 1:1 to the camera. */
	public static final double EYE_Y_BASE_SMOOTH = 0.004;
	/** Vertical eye bob as the flight cycle strides. */
	public static final double BOB_AMPLITUDE = 0.35;
	/** Pitch-compensate the bob by the camera body pitch (0 = none, 1 = full). */
	public static final double PITCH_COMP_FACTOR = 0.045;
	// HEAD_PITCH_GAIN/HEAD_YAW_GAIN: degrees of (cursor - body residual) per mouse pixel.
	public static final double HEAD_PITCH_GAIN = 1.5;
	/**
	 * At 1.5 degrees per pixel, 60 pixels of residual reach the 90-degree HEAD_CLAMP.
	 */
	public static final double HEAD_YAW_GAIN = 1.5;
	// HEAD_CLAMP: degrees before the mouse stops accumulating into head offset. HEAD_YAW_DEADZONE: smaller residuals ignored.
	public static final double HEAD_CLAMP = 90.0;
	public static final double HEAD_YAW_DEADZONE = 3.0;
	// HEAD_LPF_K: in-flight per-tick exponential smoothing (0 off, higher = softer). HEAD_RECENTER_K: settle/toggle-off recentre rate.
	public static final double HEAD_LPF_K = 0.9;
	public static final double HEAD_RECENTER_K = 0.0;
	// How closely the tail bone follows the head.
	public static final double TAIL_FOLLOW = 0.4;
	// Footfall sync to the stride.
	public static final double FOOTFALL_LOOP_TICKS = 25.0;
	/**
	 * Half of the 25-tick loop, so the left footfall lands 12.5 ticks into each stride.
	 */
	public static final double FOOTFALL_PHASE_LEFT = 0.5;
	/**
	 * With FOOTFALL_BOB_DECAY 0.62 per tick, 0.12 falls to about 0.029 after three ticks.
	 */
	public static final double FOOTFALL_BOB = 0.12;
	/** Per-tick retention of the active foot's bob after its contact. */
	public static final double FOOTFALL_BOB_DECAY = 0.62;
	public static final double FOOTFALL_VOLUME = 0.55;
	// Footfall tone: base pitch (lower = deeper) + per-footfall random jitter.
	public static final double FOOTFALL_PITCH = 0.85;
	public static final double FOOTFALL_PITCH_JITTER = 0.10;
	// Minimum spacing between successive footfalls.
	public static final double FOOTFALL_MIN_GAP = 5.0;
	/** Vertical lift over actor top during teleport. */
	public static final double TP_LIFT_UP = 3.2;
	// ORBIT_DISTANCE: max camera back-off distance. NEAR_PULL: extra headroom in enclosed spaces.
	public static final double ORBIT_DISTANCE = 11.0;
	public static final double NEAR_PULL = 1.5;
	/** Extra back-off during teleport flight. */
	public static final double TP_EXTRA_OUT = 0.0;

	// ---------------------------------------------------------------------
	// Possession effect — voxel swarm rendered on the player's model.
	//  * EFFECT_CENTER_Y: model-space anchor height.
	//  * VOXEL_COUNT: how many cubes per player.
	//  * VOXEL_SIZE: edge length of each cube.
	// ---------------------------------------------------------------------
	public static final int VOXEL_COUNT = 2000;
	/**
	 * The default 2000 cubes at this edge length set the swarm's bulk.
	 */
	public static final float VOXEL_SIZE = 0.128f;                              // visible 3D thickness, no flat silhouette.
	
	// --- Color transition (arcane → core) ---
	public static final float CORE_R = 0.902f, CORE_G = 0.831f, CORE_B = 1.0f;  // #E6D4FF core white-violet
	/**
	 * Each channel is its hex byte over 255, e.g. 0xE6 = 230 / 255 ≈ 0.902.
	 */
	public static final float ARCANE_R = 0.541f, ARCANE_G = 0.169f, ARCANE_B = 0.839f; // #8A2BD6 arcane violet
	public static final float OBSIDIAN_R = 0.0314f, OBSIDIAN_G = 0.0275f, OBSIDIAN_B = 0.0431f; // #08070B near-black
	
	/** Possession voxel-FX centre height in model-space (blocks above feet). */
	public static final double EFFECT_CENTER_Y = 2.0;
	/** When true, voxels sample equipped elytra / armour for body mass distribution. */
	public static final boolean SAMPLE_ELYTRA = true;
	/**
	 * With the default 2000 voxels, ARMOR_MASS_FRACTION 0.35 puts 700 of them on elytra or armour
	 * sites.
	 */
	public static final boolean SAMPLE_ARMOR = true;
	/** Within player's voxels, fraction allocated to elytra sites if available (else armour). */
	public static final float ARMOR_MASS_FRACTION = 0.35f;

	/** Currently active spell-effect variant. */
	public static volatile EffectVariant EFFECT_VARIANT = EffectVariant.DARK;
}
