/*
 * Adds a short, decaying twitch to a dragon model's bones during a birth animation. apply turns a
 * 0..1 progress value into seconds (4.6 s at full progress) and weights the twitch by envelope. It
 * gives each listed bone per-axis offsets from a deterministic noise seeded by the dragon's UUID
 * and the bone's index. The offsets are added to whatever rotations the bones already hold, so the
 * same dragon twitches the same way on every frame and replay.
 */
package daldelin.dragons.client.render;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

import software.bernie.geckolib.cache.object.GeoBone;

import daldelin.dragons.client.transform.morph.MorphTiming;

@Environment(EnvType.CLIENT)
public final class BirthTwitch {
    private BirthTwitch() {}

    /**
     * Degrees-to-radians factor: SPEC amplitudes are in degrees and bone rotations take radians.
     */
    private static final float DEG = (float) (Math.PI / 180.0);

    @Environment(EnvType.CLIENT)
    private record Spec(String bone, float ax, float ay, float az, float hz, boolean onlyOpen) {}

    /**
     * Rates differ slightly between bones and between left and right so the bones do not step in
     * unison; bones the model lacks are skipped in apply.
     */
    private static final Spec[] SPEC = {
            new Spec("body",            1.2f, 0f,   1.5f, 2.3f, false),
            new Spec("h_head_full",     3.5f, 5.0f, 2.0f, 2.6f, false),
            new Spec("h_neck_1",        5.0f, 6.0f, 2.5f, 3.0f, false),
            new Spec("h_neck_2",        5.0f, 6.0f, 2.5f, 3.4f, false),
            new Spec("h_head_face",     5.0f, 4.0f, 3.5f, 3.8f, false),
            new Spec("h_mouth_down",   11.0f, 0f,   0f,   2.1f, true),
            new Spec("left_wing_full",  4.5f, 5.5f, 4.0f, 2.9f, false),
            new Spec("right_wing_full", 4.5f, 5.5f, 4.0f, 3.1f, false),
            new Spec("left_wing_part",  3.5f, 6.0f, 3.0f, 3.5f, false),
            new Spec("right_wing_part", 3.5f, 6.0f, 3.0f, 3.6f, false),
            new Spec("tail_full",       1.5f, 3.0f, 1.5f, 2.4f, false),
            new Spec("tail1",           1.5f, 4.0f, 1.5f, 2.7f, false),
            new Spec("tail2",           2.0f, 5.0f, 2.0f, 3.0f, false),
            new Spec("tail3",           2.0f, 6.0f, 2.0f, 3.3f, false),
            new Spec("tail4",           2.5f, 7.0f, 2.5f, 3.6f, false),
            new Spec("tail5",           2.5f, 8.0f, 3.0f, 3.9f, false),
            new Spec("left_leg",        1.5f, 1.0f, 1.0f, 2.5f, false),
            new Spec("right_leg",       1.5f, 1.0f, 1.0f, 2.6f, false),
            new Spec("left_leg_down",   2.0f, 0f,   0.5f, 2.9f, false),
            new Spec("right_leg_down",  2.0f, 0f,   0.5f, 3.0f, false),
    };

    /**
     * The fade-in term is timed from SKIN_FROM scaled to seconds, the fade-out term from 4.0 s,
     * each over 0.6 s windows; at tSec = 4.3 the fade-out argument is 0.5, and the product in * (1
     * - out) is bounded to 0..1.
     */
    public static double envelope(double tSec) {
        double in  = MorphTiming.smooth((tSec - MorphTiming.SKIN_FROM * 4.6) / 0.6);
        double out = MorphTiming.smooth((tSec - 4.0) / 0.6);
        return class_3532.method_15350(in * (1.0 - out), 0.0, 1.0);
    }

    public static void apply(DragonGeoModel model, UUID id, double wave) {
        double tSec = wave * 4.6;
        double env = envelope(tSec);
        // Below this weight the offsets would be invisible, so the bones are left exactly as
        // posed.
        if (env <= 0.001) return;

        // Folds both UUID halves into one seed so each dragon gets its own twitch pattern.
        long base = id.getMostSignificantBits() ^ (id.getLeastSignificantBits() * 0x9E3779B97F4A7C15L);
        for (int i = 0; i < SPEC.length; i++) {
            Spec sp = SPEC[i];
            GeoBone bone = model.getBone(sp.bone()).orElse(null);
            if (bone == null) continue;

            // Per-bone seed from the index, so bones do not share noise.
            long seed = base ^ (i * 0xC2B2AE3D27D4EB4FL);
            // The i * 0.37 shift offsets each bone's step boundaries so bones don't change value
            // on the same frame.
            double phase = tSec * sp.hz() + i * 0.37;
            // Only X honours onlyOpen; Y and Z get their own seeds and skewed rates (1.13, 0.91)
            // so the three axes move independently.
            float dx = sp.ax() > 0 ? sp.ax() * held(seed ^ 1L, phase, sp.onlyOpen()) : 0f;
            float dy = sp.ay() > 0 ? sp.ay() * held(seed ^ 2L, phase * 1.13 + 0.5, false) : 0f;
            float dz = sp.az() > 0 ? sp.az() * held(seed ^ 3L, phase * 0.91 + 0.25, false) : 0f;

            // Envelope weight and degree conversion folded into one factor per bone.
            float k = (float) env * DEG;
            // Offsets are added to the current rotation, not set, so this must run after the
            // frame's pose is applied; X and Y are subtracted and Z added.
            if (dx != 0) bone.setRotX(bone.getRotX() - dx * k);
            if (dy != 0) bone.setRotY(bone.getRotY() - dy * k);
            if (dz != 0) bone.setRotZ(bone.getRotZ() + dz * k);
        }
    }

    // Holds each noise value for most of a step and eases into the next one over the last 30%.
    private static float held(long seed, double phase, boolean onlyOpen) {
        // Floor (not a cast) keeps the step index right for negative phases.
        int i = (int) Math.floor(phase);
        double f = phase - i;
        double a = noise(seed, i);
        double b = noise(seed, i + 1);
        // With onlyOpen both ends are made non-negative, so the X offset never turns the other
        // way.
        if (onlyOpen) {
            a = Math.abs(a);
            b = Math.abs(b);
        }
        // Example: phase 2.85 gives step 2, f = 0.85, blend argument 0.5; for f below 0.7 the
        // value is exactly noise(seed, 2).
        double s = f < 0.7 ? 0.0 : MorphTiming.smooth((f - 0.7) / 0.3);
        return (float) (a + (b - a) * s);
    }

    /**
     * Returns a value in [-1, 1) that depends only on seed and step.
     */
    private static double noise(long seed, int step) {
        long h = seed ^ (step * 656542357L);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits over 2^53 give a double in [0, 1), then mapped to [-1, 1).
        return ((h >>> 11) / (double) (1L << 53)) * 2.0 - 1.0;
    }
}
