package daldelin.dragons.client.transform.breakage;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import daldelin.dragons.client.transform.TransformController;
import daldelin.dragons.client.transform.morph.MorphTiming;

/**
 * Break pose overlay: blends one player's bones toward the {@link BreakKeys} tracks, weighted by the
 * transform's break weight. Keys are in degrees; the pose is written in radians.
 */
@Environment(EnvType.CLIENT)
public final class BreakPose implements PlayerAnimLink.PoseSource {

    private final UUID owner;
    private double bt;
    private boolean reverse;
    private double wave;
    private float w;
    /**
     * Scratch buffer that each sample overwrites.
     */
    private final float[] tmp = new float[3];

    public BreakPose(UUID owner) { this.owner = owner; }

    /**
     * Uses the same threshold as transform, so an inactive pose never touches io.
     */
    @Override public boolean active() { return w > 0.001f; }

    @Override
    public void frame(float pt) {
        float td = class_310.method_1551().method_60646().method_60637(true);
        reverse = TransformController.isReverse(owner);

        double clock = TransformController.breakClock(owner, td);
        // In reverse the clock is mirrored, so clock 0.25 samples beat 48.
        bt = (reverse ? 1.0 - clock : clock) * BreakConfig.SPAN_TICKS;
        wave = TransformController.waveOf(owner, td);   // feeds the per-part morph scale
        // Body-pose weight: break weight times AMP, zeroed when the pose is disabled.
        w = (float) (TransformController.breakWeight(owner, td) * BreakConfig.AMP * (BreakConfig.ENABLED ? 1.0 : 0.0));
    }

    @Override
    public boolean transform(String part, int channel, float[] io) {
        // Below the threshold the caller keeps its own pose.
        if (w <= 0.001f) return false;
        int bone = BreakKeys.boneOf(part);
        if (bone < 0) return false;

        switch (channel) {
            case PlayerAnimLink.CH_POSITION -> {   // the body's vertical offset, keyed in pixels
                if (bone != BreakKeys.B) return false;   // only the body sags
                if (!BreakKeys.sample(bone, channel, bt, tmp, reverse)) return false;
                // Converts pixels to blocks and negates, so a key of 4 gives dy = -0.25. With w =
                // 1 the value is replaced; with w = 0.5 it moves halfway.
                float dy = -tmp[1] / 16f;
                io[1] += (dy - io[1]) * w;
                return true;
            }
            case PlayerAnimLink.CH_ROTATION -> {
                if (!BreakKeys.sample(bone, channel, bt, tmp, reverse)) return false;
                float rx, ry, rz;
                if (bone == BreakKeys.B) {
                    // The body's pitch and yaw keys are mirrored.
                    rx = (float) Math.toRadians(-tmp[0]);
                    ry = (float) Math.toRadians(-tmp[1]);
                    rz = (float) Math.toRadians(tmp[2]);
                } else {
                    // Other bones get the tremor added to pitch and roll.
                    rx = (float) Math.toRadians(tmp[0] + tremor(bone, 0));
                    ry = (float) Math.toRadians(tmp[1]);
                    rz = (float) Math.toRadians(tmp[2] + tremor(bone, 1));
                }
                // Each axis moves toward the target by w, so w = 1 lands exactly on the keyed
                // rotation.
                io[0] += (rx - io[0]) * w;
                io[1] += (ry - io[1]) * w;
                io[2] += (rz - io[2]) * w;
                return true;
            }
            case PlayerAnimLink.CH_BEND -> {
                if (bone == BreakKeys.H) return false;   // the head has no bend
                if (!BreakKeys.sample(bone, channel, bt, tmp, reverse)) return false;
                // Overwrites the bend: direction as keyed, amount scaled by weight and BEND_GAIN.
                float gain = (float) BreakConfig.BEND_GAIN;
                // Only the amount is weighted; the direction applies at full value whenever the
                // pose is active.
                io[0] = (float) Math.toRadians(tmp[0]);
                io[1] = (float) Math.toRadians(tmp[1]) * w * gain;
                io[2] = 0f;
                return true;
            }
            case PlayerAnimLink.CH_SCALE -> {
                if (bone == BreakKeys.B) return false;   // the body keeps its own scale
                // Per-part morph scale, blended in by the weight.
                int mp = morphPart(bone);
                if (mp < 0) return false;
                float g = (float) (w * BreakConfig.SCALE_GAIN);
                for (int a = 0; a < 3; a++)
                    io[a] *= 1f + (MorphTiming.scaleAxis(wave, mp, a) - 1f) * g;
                return true;
            }
        }
        return false;
    }

    /** BreakKeys bone → MorphTiming part index. */
    private static int morphPart(int bone) {
        return switch (bone) {
            case BreakKeys.H -> 0;    // HEAD
            // The torso has no keyframes but still receives the morph scale.
            case BreakKeys.T -> 3;
            case BreakKeys.RA -> 1;
            case BreakKeys.LA -> 2;
            case BreakKeys.RL -> 4;
            case BreakKeys.LL -> 5;
            default -> -1;
        };
    }

    /** Tremor — deterministic smooth noise per (owner, bone, axis). Zero in reverse. */
    private float tremor(int bone, int axis) {
        if (reverse) return 0f;
        double amp = BreakConfig.tremorDeg(bt) * BreakConfig.TREMOR;
        if (amp <= 1.0e-4) return 0f;
        // Noise phase advances 0.45 per beat.
        double phase = bt * BreakConfig.TREMOR_HZ / 20.0;
        // Multiplying bone and axis by large constants gives each pair its own seed. For bone H,
        // axis 0, the seed is just the owner bits.
        long seed = owner.getMostSignificantBits() ^ (bone * 0x9E3779B97F4A7C15L) ^ (axis * 0xC2B2AE3D27D4EB4FL);
        int i0 = (int) Math.floor(phase);
        double f = phase - i0;
        double a = noise(seed, i0), b = noise(seed, i0 + 1);
        // Smoothstep between neighbouring lattice values keeps the tremor continuous across steps,
        // within ±amp degrees.
        double s = f * f * (3 - 2 * f);
        return (float) ((a + (b - a) * s) * amp);
    }

    private static double noise(long seed, int step) {
        // step is cast before multiplying, so the product is computed in long.
        long h = seed ^ ((long) step * 656542357L);
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33; h *= 0xC4CEB9FE1A85EC53L; h ^= h >>> 33;
        // The top 53 bits are divided by 2^53, giving [0, 1) before the map to [-1, 1).
        return ((h >>> 11) / 9007199254740992.0) * 2.0 - 1.0;     // [-1, 1)
    }
}
