package daldelin.dragons.client.render.voxel;

import java.nio.FloatBuffer;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dragons.client.transform.EffectVariant;
import daldelin.dragons.client.transform.TransformConfig;
import daldelin.dragons.client.transform.TransformLook;

/**
 * Per-particle animation. Given a normalized time t and the live player
 * transform, writes one instance packet (14 floats) per visible particle into
 * the supplied FloatBuffer.
 *
 * Each particle starts at its voxel of the sampled model, travels along a
 * variant-specific path (DARK: orbit then grab, LIGHT: bezier arc, RIFT:
 * spherical burst then reassembly) to its target, and grows in / shrinks out
 * on its own jittered schedule.
 */
@Environment(EnvType.CLIENT)
public final class VoxelStream {

    /** Per-particle peak start delay (first emitter to the last). */
    private static final float DELAY_MAX = 0.45f;
    /** Chance that a particle is a sticker. */
    private static final float STICKER_FRAC = 0.62f;

    private final int count;
    private final VoxelSampler sampler;

    // ---- per-particle timing + turbulence state ----
    private final float[] delay;         // start delay within the flow
    private final float[] turbA;         // turbulence amplitude
    private final float[] f1;            // turbulence frequencies
    private final float[] f2;
    private final float[] f3;
    private final float[] seedA;         // turbulence phases
    private final float[] seed2A;
    // per-particle randomized timing so the cycle isn't one synchronized pop:
    // each particle spawns and dissolves on its own offset within its window.
    private final float[] spawnPhase;   // jitter on the fade-in start
    private final float[] dissPhase;    // jitter on the dissolve start
    // each particle's natural size (varied) and spin; it grows from 0 and
    // shrinks back to 0 around this base.
    private final float[] sizeBase;
    private final float[] spinA;
    // random hue / saturation / lightness offsets fed into the variant palette.
    private final float[] cH, cS, cL;

    // ---- DARK orbit state ----
    private final float[] orbR;
    private final float[] orbPh;
    private final float[] orbTh;
    private final float[] orbSpd;
    private final float[] orbY;

    // ---- DARK sticker state ----
    private final float[] grab;          // flow point where a sticker starts pulling to its target
    private final boolean[] sticker;     // whether the particle locks onto its target
    // ---- LIGHT bezier control offsets ----
    private final float[] midUp;         // how high the arc swells
    private final float[] midX, midZ;    // horizontal offset of the arc's control point

    // ---- RIFT burst state ----
    private final float[] bdx, bdy, bdz; // per-particle burst unit-sphere direction
    private final float[] burstR;        // per-particle burst radius (blocks)
    private final float[] burstAng;      // per-particle base yaw of the rotating burst

    private final double[] turbOut = new double[3]; // scratch reused by turbulence() to avoid per-particle alloc

    public VoxelStream(VoxelSampler sampler, long seed) {
        this.count = sampler.count();
        this.sampler = sampler;
        int n = count;
        this.delay = new float[n];
        this.turbA = new float[n];
        this.f1 = new float[n];
        this.f2 = new float[n];
        this.f3 = new float[n];
        this.seedA = new float[n];
        this.seed2A = new float[n];
        this.spawnPhase = new float[n];
        this.dissPhase = new float[n];
        this.sizeBase = new float[n];
        this.spinA = new float[n];
        this.cH = new float[n]; this.cS = new float[n]; this.cL = new float[n];
        this.orbR = new float[n];
        this.orbPh = new float[n];
        this.orbTh = new float[n];
        this.orbSpd = new float[n];
        this.orbY = new float[n];
        this.grab = new float[n];
        this.sticker = new boolean[n];
        this.midUp = new float[n];
        this.midX = new float[n]; this.midZ = new float[n];
        this.bdx = new float[n]; this.bdy = new float[n]; this.bdz = new float[n];
        this.burstR = new float[n];
        this.burstAng = new float[n];
        // The same seed gives every particle the same values. The draw order below is fixed, so
        // adding or reordering a draw shifts every value drawn after it.
        Random r = new Random(seed);
        float TAU = (float) (Math.PI * 2.0);
        for (int i = 0; i < n; i++) {
            // 0..DELAY_MAX: how long this particle waits before joining the flow.
            delay[i] = r.nextFloat() * DELAY_MAX;
            // varied turbulence amplitude, frequencies and desync phases
            turbA[i] = 0.45f + r.nextFloat() * 0.6f;
            f1[i] = 0.5f + r.nextFloat() * 0.8f;
            f2[i] = 0.4f + r.nextFloat() * 0.7f;
            f3[i] = 0.6f + r.nextFloat() * 0.9f;
            seedA[i] = r.nextFloat() * TAU;
            seed2A[i] = r.nextFloat() * TAU;
            spinA[i] = (r.nextFloat() - 0.5f) * 5.0f;
            // randomized spawn/dissolve windows, so fade in/out never syncs up into a pop.
            spawnPhase[i] = r.nextFloat();       // 0..1 fraction into spawn window
            dissPhase[i] = r.nextFloat();        // 0..1 jitter on dissolve start
            // Gives base sizes from 0.1024 to 0.192.
            sizeBase[i] = TransformConfig.VOXEL_SIZE * (0.80f + r.nextFloat() * 0.7f);
            cH[i] = r.nextFloat(); cS[i] = r.nextFloat(); cL[i] = r.nextFloat();
            // orbit around the body for DARK.
            orbR[i] = 3.9f + r.nextFloat() * 3.6f;
            orbPh[i] = r.nextFloat() * TAU;
            float orbLat = r.nextFloat() * 2.0f - 1.0f;
            // Taking acos of a value uniform in -1..1 spreads the polar angles evenly over the
            // sphere's surface instead of bunching them at the poles.
            orbTh[i] = (float) Math.acos(orbLat);
            // Gives a speed magnitude of 0.5 to 1.4, with a random direction of travel around the
            // orbit.
            orbSpd[i] = (0.5f + r.nextFloat() * 0.9f) * (r.nextBoolean() ? 1.0f : -1.0f);
            orbY[i] = (r.nextFloat() * 2.0f - 1.0f) * 2.4f;
            grab[i] = 0.34f + r.nextFloat() * 0.30f; // each sticker catches up at its own time
            sticker[i] = r.nextFloat() < STICKER_FRAC;
            // LIGHT arc: each particle gets its own randomized upward swell
            // and horizontal offset for its bezier control point.
            midUp[i] = 1.8f + r.nextFloat() * 3.6f;
            midX[i] = (r.nextFloat() - 0.5f) * 3.9f;
            midZ[i] = (r.nextFloat() - 0.5f) * 3.9f;
            // unit-sphere burst direction (deterministic from this rng so the
            // per-particle identity stays stable).
            float bph = r.nextFloat() * TAU;
            // Drawing cos(theta) uniformly in -1..1 with a uniform azimuth gives directions that
            // are uniform over the unit sphere. The max(0, ...) keeps rounding from feeding a
            // negative value into sqrt.
            float bct = r.nextFloat() * 2.0f - 1.0f;
            float bst = (float) Math.sqrt(Math.max(0.0f, 1.0f - bct * bct));
            bdx[i] = bst * (float) Math.cos(bph);
            bdy[i] = bct;
            bdz[i] = bst * (float) Math.sin(bph);
            // burst radius (blocks), varied so the burst reads as a spherical
            // scatter rather than a uniform shell.
            burstR[i] = 5.1f + r.nextFloat() * 3.9f;
            burstAng[i] = r.nextFloat() * TAU;
        }
    }

    public int count() {
        return count;
    }

    /** Fill buf (capacity >= count * stride) for the given state; returns the number of instances written. */
    public int fill(FloatBuffer buf, EffectVariant variant, double t, double time,
                    double px, double py, double pz,
                    float bodyYaw,
                    // per-particle targets, interleaved as [x,y,z, x,y,z, ...];
                    // used only when non-null AND targetsValid, otherwise the
                    // head centre is the target.
                    double[] targets, boolean targetsValid,
                    double camX, double camY, double camZ, TransformLook look) {
        // t is the 0..1 cycle position that drives the phases, while time drives the continuous
        // oscillations.

        // head centre: the player position lifted by 2.0.
        double cx = px, cy = py + TransformConfig.EFFECT_CENTER_Y, cz = pz;
        // -yaw precomputed for the per-particle body-frame rotation:
        double yawRad = -Math.toRadians(bodyYaw);
        double cosY = Math.cos(yawRad), sinY = Math.sin(yawRad);
        // horizontal unit vector of the body's forward: (-sin yaw, cos yaw) in XZ.
        double bodyRad = Math.toRadians(bodyYaw);
        double fwdX = -Math.sin(bodyRad), fwdZ = Math.cos(bodyRad);
        // LIGHT wave front travelling along the body, and its final fade-out.
        double lightFront = lin(0.68, 0.99, t) * 1.08;
        // Stays at 1 until t = 0.92, then eases to 0 at t = 1.0, which is also LIGHT's voxHi.
        double lightFade = 1.0 - smoother(lin(0.92, 1.0, t));
        float[] local = sampler.local();

        double voxLo, voxHi, voxFlow, flowA, flowB;
        // Any variant other than DARK or LIGHT takes the RIFT timings.
        switch (variant) {
            case DARK: {
                flowA = 0.18; flowB = 0.92; voxLo = 0.10; voxHi = 0.97;
                break;
            }
            case LIGHT: {
                flowA = 0.26; flowB = 0.90; voxLo = 0.27; voxHi = 1.00;
                break;
            }
            default: { // RIFT
                flowA = 0.22; flowB = 0.88; voxLo = 0.27; voxHi = 0.93;
                break;
            }
        }
        // nothing is drawn outside the variant's voxel window.
        if (t <= voxLo || t >= voxHi) {
            return 0;
        }
        // Example for DARK: t = 0.55 gives (0.55 - 0.18) / 0.74 = 0.5.
        voxFlow = lin(flowA, flowB, t);

        // rift flash beat: a smooth bell-curve pulse that the per-particle
        // size and burst radius use to swell and relax.
        double flashPulse = 0.0;
        if (variant == EffectVariant.RIFT) {
            double fc = 0.52, fw = 0.07; // pulse centre and width
            // Gaussian bump peaking at 1 when t = 0.52. At t = 0.59 it is e^-1, about 0.37.
            flashPulse = Math.exp(-sq((t - fc) / fw));
        }

        int written = 0;
        // One allocation per fill call, reused by every particle.
        float[] rgb = new float[3]; // hslToRgb output scratch (avoid per-particle alloc)
        for (int i = 0; i < count; i++) {
            // The local array holds x, y, z per particle and must have count * 3 entries.
            float lx = local[i * 3];
            float ly = local[i * 3 + 1];
            float lz = local[i * 3 + 2];
            // body-frame voxel offset rotated into world by the body yaw, so
            // the source mesh turns with the player.
            double sx = px + lx * cosY - lz * sinY;
            double sy = py + ly;
            double sz = pz + lx * sinY + lz * cosY;

            // this particle's target: the supplied one when valid, else the head centre.
            double tx, ty, tz;
            // Targets must hold at least count * 3 doubles, in the same particle order as the
            // sampler's local array.
            if (targetsValid && targets != null) {
                tx = targets[i * 3];
                ty = targets[i * 3 + 1];
                tz = targets[i * 3 + 2];
            } else {
                tx = cx; ty = cy; tz = cz;
            }

            double dX, dY, dZ;       // particle world position
            double born, mg, lightWave, aW, dW;
            born = 1.0; mg = 0.0; lightWave = 0.0;

            if (variant == EffectVariant.DARK) {
                // spawn into an orbit around the head, then stickers are pulled
                // onto their targets while the rest drift weakly inward.
                double kb = clamp01((voxFlow - delay[i]) / (1.0 - delay[i]));
                double ang = orbPh[i] + time * orbSpd[i];
                double th = orbTh[i] + Math.sin(time * 0.4 + seedA[i]) * 0.25;
                double rr = orbR[i] * (1.0 + 0.12 * Math.sin(time * 0.8 + seed2A[i]));
                double ox = cx + rr * Math.sin(th) * Math.cos(ang);
                double oy = cy + rr * Math.cos(th) + orbY[i] * 0.6;
                double oz = cz + rr * Math.sin(th) * Math.sin(ang);
                // Travel from the voxel out to the orbit completes once kb reaches 0.30.
                born = smoother(Math.min(1.0, kb / 0.30));
                dX = lerp(sx, ox, born);
                dY = lerp(sy, oy, born);
                dZ = lerp(sz, oz, born);
                // Grab lasts 0.34 of kb. Since grab is 0.34..0.64, every sticker locks on between
                // kb 0.68 and 0.98.
                mg = smoother(lin(grab[i], grab[i] + 0.34, kb));
                if (sticker[i]) {
                    dX = lerp(dX, tx, mg); dY = lerp(dY, ty, mg); dZ = lerp(dZ, tz, mg);
                } else {
                    // Each frame moves at most 18% of the remaining distance toward the head
                    // centre.
                    double pull = mg * 0.18;    // weak pull toward the head centre
                    dX += (cx - dX) * pull; dY += (cy - dY) * pull; dZ += (cz - dZ) * pull;
                }
                // stickers calm down as they lock on; the others keep churning.
                double turb = turbA[i] * (sticker[i] ? 1.0 - mg : 0.7 + 0.3 * Math.sin(time + seedA[i])) * (0.4 + 0.6 * born);
                double[] tv = turbOut;
                turbulence(i, time, turb, tv);
                dX += tv[0]; dY += tv[1]; dZ += tv[2];
                // spawn/dissolve, phase-jittered per particle
                double aStart = spawnPhase[i] * 0.14;
                aW = clamp01((kb - aStart) / 0.16);    // fade-in
                // non-stickers dissolve earlier than stickers.
                double dStart = sticker[i] ? 0.80 + dissPhase[i] * 0.14
                                            : 0.52 + dissPhase[i] * 0.22;
                dW = clamp01((kb - dStart) / 0.16);    // dissolve
            } else if (variant == EffectVariant.LIGHT) {
                double k = clamp01((voxFlow - delay[i]) / (1.0 - delay[i]));
                double ke = smoother(k);
                // quadratic bezier from source to target through a raised,
                // offset midpoint.
                double mx = (sx + tx) * 0.5 + midX[i];
                double my = (sy + ty) * 0.5 + midUp[i];
                double mz = (sz + tz) * 0.5 + midZ[i];
                dX = bezier(sx, mx, tx, ke);
                dY = bezier(sy, my, ty, ke);
                dZ = bezier(sz, mz, tz, ke);
                double turb = Math.sin(Math.PI * ke) * turbA[i];
                double[] tv = turbOut;
                turbulence(i, time, turb, tv);
                dX += tv[0]; dY += tv[1]; dZ += tv[2];
                double aStart = spawnPhase[i] * 0.16;
                aW = clamp01((k - aStart) / 0.15);
                // The dissolve starts between 0.66 and 0.82 and takes 0.15, so it is complete by k
                // 0.97 at the latest.
                double dStart = 0.66 + dissPhase[i] * 0.16;
                dW = clamp01((k - dStart) / 0.15);
                // a thin glowing band sweeps along the body's forward axis.
                double alongBody = (tx - cx) * fwdX + (tz - cz) * fwdZ;
                // Maps about ±3.5 blocks along the forward axis onto 0..1, with 0.5 at the head
                // centre. Targets 3.5 blocks ahead sit at 0 and are reached first by the front.
                // Those 3.5 blocks behind sit at 1. Values beyond that range are clamped.
                double headFrac = clamp01(0.5 - alongBody / 7.0);
                // Peaks at 1.2 when the front sits exactly on this particle's headFrac, and is 0
                // once they are 0.07 or more apart.
                lightWave = (1.0 - smoothstep(0.0, 0.07, Math.abs(headFrac - lightFront))) * 1.20;
            } else {
                // RIFT: first half bursts out onto a rotating sphere around the
                // head, second half reassembles from there onto the targets.
                double k = clamp01((voxFlow - delay[i]) / (1.0 - delay[i]));
                double ke = smoother(k);
                // The two halves meet at the burst point. At ke = 0.5 the outward lerp has reached
                // bp (a = 1) and the inward lerp starts from bp (aAssemble = 0), so the path has
                // no jump.
                boolean assembling = ke >= 0.5;

                // At the flash peak the radius swells up to 1.7 times, plus a 12% wobble phased by
                // the particle index.
                double br = burstR[i] * (1.0 + 0.12 * Math.sin(time * 2.0 + i) + flashPulse * 0.7);
                double ba = burstAng[i] + time * 0.5;  // the whole sphere turns
                double cba = Math.cos(ba), sba = Math.sin(ba); // about the up-axis
                double bx0 = bdx[i] * br, bz0 = bdz[i] * br;
                double bpx = cx + bx0 * cba - bz0 * sba;
                double bpy = cy + bdy[i] * br;
                double bpz = cz + bx0 * sba + bz0 * cba;
                double aAssemble = smoother(clamp01((ke - 0.5) / 0.5));
                if (!assembling) {
                    double a = smoother(clamp01(ke / 0.5));
                    dX = lerp(sx, bpx, a); dY = lerp(sy, bpy, a); dZ = lerp(sz, bpz, a);
                } else {
                    dX = lerp(bpx, tx, aAssemble); dY = lerp(bpy, ty, aAssemble); dZ = lerp(bpz, tz, aAssemble);
                }
                // turbulence peaks mid-flight and vanishes at both ends.
                double turbR = Math.sin(Math.PI * ke) * turbA[i] * 1.5;
                dX = dX + Math.sin(time * f1[i] + seedA[i]) * turbR;
                dY = dY + Math.cos(time * f2[i] + seedA[i] * 1.3) * turbR * 0.7;
                dZ = dZ + Math.sin(time * f3[i] + seed2A[i]) * turbR;
                double aStart = spawnPhase[i] * 0.16;
                aW = clamp01((k - aStart) / 0.15);
                double dStart = 0.66 + dissPhase[i] * 0.16;
                dW = clamp01((k - dStart) / 0.15);
            }

            // per-particle size: 0 at spawn, grows, holds, then shrinks back
            // to 0 at dissolve — so particles visibly grow out and shrink in
            // instead of popping. wobbles slightly over time.
            double sizeF = smoother(aW) * (1.0 - smoother(dW));
            // Nearly invisible particles are skipped and not counted, so the return value can be
            // less than count.
            if (sizeF <= 0.02) continue;

            double size = sizeBase[i] * (0.70 + 0.30 * Math.sin(time * 2.5 + seedA[i])) * sizeF;
            if (variant == EffectVariant.RIFT) size *= 1.0 + flashPulse * 0.25; // smooth surge, no pop
            float half = (float) (size * 0.5);

            if (half < 0.002f) continue;

            // brief glow while a DARK sticker is being grabbed.
            double grabFlash = (variant == EffectVariant.DARK && sticker[i])
                ? Math.sin(Math.PI * Math.min(1.0, mg)) * 0.5 : 0.0;
            double edge = Math.max(Math.max(1.0 - aW, dW * 1.3), grabFlash);
            edge = Math.max(edge, lightWave);

            palette(variant, look, cH[i], cS[i], cL[i], rgb);

            // per-particle alpha follows the grow/shrink so it fades in and out
            // instead of popping at full opacity.
            double alpha = clamp01(sizeF * 3.0);
            if (variant == EffectVariant.LIGHT) {
                alpha *= lightFade;
            }

            // Each instance is 14 floats in this fixed order: camera-relative position (3),
            // half-extent repeated on three axes (3), rgb (3), alpha, edge, spin, seed and a
            // trailing 0. The caller's buffer needs room for count * 14 floats. Positions are made
            // camera-relative in double before the float cast, so large world coordinates keep
            // their precision.
            buf.put((float) (dX - camX)).put((float) (dY - camY)).put((float) (dZ - camZ));
            buf.put(half).put(half).put(half);
            buf.put(rgb[0]).put(rgb[1]).put(rgb[2]);
            buf.put((float) alpha);
            buf.put((float) edge);
            buf.put(spinA[i]).put(seedA[i]).put(0f);
            written++;
        }
        return written;
    }

    /**
     * Writes into the shared turbOut scratch and overwrites it on every call, so fill must not run
     * on one instance from two threads at once.
     */
    private void turbulence(int i, double time, double turb, double[] out) {
        out[0] = turb * (Math.sin(time * f1[i] + seedA[i]) + 0.6 * Math.sin(time * f3[i] * 1.7 + seed2A[i]));
        out[1] = turb * (Math.cos(time * f2[i] + seedA[i] * 1.3) + 0.5 * Math.sin(time * f1[i] * 1.3 + seed2A[i])) * 0.8;
        out[2] = turb * (Math.sin(time * f3[i] + seed2A[i]) + 0.6 * Math.cos(time * f2[i] * 1.5 + seedA[i]));
    }

    private static void palette(EffectVariant v, TransformLook look, float h0, float s0, float l0, float[] out) {
        float h, s, l;
        // DARK takes the look's darken ramp. Every other variant shares the brighter lighten ramp.
        if (v == EffectVariant.DARK) {
            h = look.darkHue + (h0 - 0.5f) * 0.05f;
            s = look.darkSat + s0 * look.darkSatK;
            l = look.darkLit + l0 * look.darkLitK;
        } else {
            h = look.lightHue + (h0 - 0.5f) * 0.07f;
            s = look.lightSat + s0 * look.lightSatK;
            l = look.lightLit + l0 * look.lightLitK;
        }
        hslToRgb(h, s, l, out);
    }

    private static double lin(double a, double b, double x) { return clamp01((x - a) / (b - a)); }
    private static double clamp01(double x) { return x < 0 ? 0 : (x > 1 ? 1 : x); }
    // smootherstep (quintic) easing on a clamped 0..1 input.
    private static double smoother(double x) { x = clamp01(x); return x * x * x * (x * (x * 6 - 15) + 10); }
    private static double smoothstep(double a, double b, double x) {
        double t = clamp01((x - a) / (b - a));
        return t * t * (3 - 2 * t);
    }
    private static double lerp(double a, double b, double k) { return a + (b - a) * k; }
    private static double sq(double x) { return x * x; }
    private static double bezier(double s, double c, double t, double k) {
        double u = 1 - k;
        return u * u * s + 2 * u * k * c + k * k * t;
    }

    private static void hslToRgb(float h, float s, float l, float[] out) {
        // Wraps the hue into 0..1, so offsets around the base hue can go past either end.
        h -= (float) Math.floor(h);
        float r, g, b;
        if (s <= 0.0f) {
            r = g = b = l;
        } else {
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = hue2rgb(p, q, h + 1.0f / 3.0f);
            g = hue2rgb(p, q, h);
            b = hue2rgb(p, q, h - 1.0f / 3.0f);
        }
        out[0] = r; out[1] = g; out[2] = b;
    }

    private static float hue2rgb(float p, float q, float t) {
        // A single wrap is enough, since the hue arguments here lie between -1/3 and 4/3.
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (t < 1.0f / 6.0f) return p + (q - p) * 6 * t;
        if (t < 1.0f / 2.0f) return q;
        if (t < 2.0f / 3.0f) return p + (q - p) * (2.0f / 3.0f - t) * 6;
        return p;
    }
}
