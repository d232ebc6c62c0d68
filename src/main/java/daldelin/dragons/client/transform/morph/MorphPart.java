package daldelin.dragons.client.transform.morph;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The 6 morph parts. */
@Environment(EnvType.CLIENT)
public enum MorphPart {
	/**
	 * Order matches the 0..5 rows (head, armR, armL, torso, legR, legL) of MorphTiming's per-part
	 * tables.
	 */
	HEAD, RIGHT_ARM, LEFT_ARM, BODY, RIGHT_LEG, LEFT_LEG;

	public static final MorphPart[] ALL = values();

	/** The morph part of a dragon bone, by name; xRight picks the side for arms and legs. */
	public static MorphPart ofBone(String bone, boolean xRight) {
		// Checks run in order, so "h_" and "tail" prefixes win over any substring, and wing/claw
		// wins over finger: "wing_finger" is an arm.
		if      (bone.startsWith("h_"))                              return HEAD;
		else if (bone.startsWith("tail"))                            return BODY;
		else if (bone.contains("wing") || bone.contains("claw"))     return xRight ? RIGHT_ARM : LEFT_ARM;
		else if (bone.contains("leg") || bone.contains("foot")
			|| bone.contains("finger"))                              return xRight ? RIGHT_LEG : LEFT_LEG;
		else return BODY; // any other bone counts as torso
	}
}
