/*
 * Drives the client-side human↔dragon transformation and holds the per-player animation state that
 * dragon rendering reads: gait phase, head smoothing, footfall bob, body spring and eye height,
 * plus many volatile tuning values with getters and setters. The client tick calls tick(), which
 * advances each running transformation through PREP, CAST and SETTLE, flips the dragon flag
 * partway through CAST, and removes the entry when SETTLE ends. Renderers call updateGait,
 * updateFootfall and the smoothing helpers with a player UUID, then read the results back per
 * frame, passing tickDelta to blend between the last two ticks. Per-player maps are emptied when
 * the client has no world, and evictEntity drops one id.
 */
package daldelin.dragons.client.transform;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_638;

import daldelin.dragons.client.render.DragonFootIK;
import daldelin.dragons.client.render.voxel.DragonVoxelTargets;
import daldelin.dragons.client.state.DragonClientState;
import daldelin.dragons.client.state.DragonVariantState;

/**
 * Client-side driver of the human/dragon transformation animation, plus the tuning
 * parameters and per-player state used for gait, head tracking, footfalls and camera.
 * <p>
 * A wave coordinate {@code t} in [0,1] runs 0→1 for a forward transformation and 1→0 for
 * a reverse one; the model swap and roar happen halfway through the CAST phase.
 */
@Environment(EnvType.CLIENT)
public final class TransformController {

    private TransformController() {}

    /**
     * Phases always run in the order PREP, CAST, SETTLE; advancePhase moves to the next one, and
     * the end of SETTLE ends the transformation.
     */
    @Environment(EnvType.CLIENT)
    public enum Phase { PREP, CAST, SETTLE }

    @Environment(EnvType.CLIENT)
    public enum Direction { FORWARD, REVERSE }

    /**
     * Progress of one running transformation, stored in ACTIVE under the player's UUID and
     * replaced, not mutated, when the direction flips.
     */
    @Environment(EnvType.CLIENT)
    private static final class State {
        final Direction dir;
        Phase phase = Phase.PREP;
        /**
         * Ticks since the current phase began; advancePhase resets it to 0, so together with
         * phaseLen it decides when to move on.
         */
        int phaseTick = 0;
        /**
         * Ticks since the transformation began, counted across all phases; recompute and waveTime
         * derive the lift and wave coordinate from this value, not from phaseTick.
         */
        int elapsed = 0;
        final int prepLen;
        final int castLen;
        final int settleLen;
        /**
         * Only used by reverseFrom as the upper clamp when it places a reversed run partway along.
         */
        final int total;
        /**
         * Guards the model swap so the dragon flag is set and the roar plays at most once per
         * State; reverseFrom presets it when the model already shows the target form.
         */
        boolean swapped = false;
        double prevLift;   // previous tick's lift, for per-frame interpolation
        double curLift;    // current tick's lift [0,1]

        State(Direction dir) {
            this.dir = dir;
            this.prepLen = scaled(TransformConfig.PREP_TICKS, dir);
            this.castLen = scaled(TransformConfig.CAST_TICKS, dir);
            this.settleLen = scaled(TransformConfig.SETTLE_TICKS, dir);
            this.total = prepLen + castLen + settleLen;
            // Forward starts at t=0, reverse always starts from t=1.
            double lift0 = dir == Direction.FORWARD ? 0.0 : 1.0;
            this.prevLift = this.curLift = lift0;
        }

        /**
         * Length of the phase the state is currently in; tick compares phaseTick against it to
         * decide whether to advance.
         */
        int phaseLen() {
            return switch (phase) {
                case PREP -> prepLen;
                case CAST -> castLen;
                case SETTLE -> settleLen;
            };
        }
    }

    /** Reverse transitions run shorter phases (60% of the base length, at least 6 ticks). */
    private static int scaled(int base, Direction dir) {
        // Forward lengths pass through unchanged; for reverse the rounded scaled length is floored
        // at the minimum, so a very short base cannot give a zero-length phase.
        if (dir == Direction.REVERSE)
            return Math.max(TransformConfig.MIN_PHASE_TICKS, Math.round(base * TransformConfig.REVERSE_SPEED));
        return base;
    }

    /**
     * A player has a transformation running exactly while an entry exists here; active(),
     * isDragonVisual and the amount methods all key off its presence.
     */
    private static final Map<UUID, State> ACTIVE = new ConcurrentHashMap<>();

    // Eye-height cache
    private static volatile double  eyeOffsetValue = TransformConfig.EYE_OFFSET; // fine-tune offset added to the eye height
    /**
     * Last accepted raw offsets from cacheEyeOffset; only the Y value feeds the smoothed eye
     * height, and the others are exposed for debugging.
     */
    private static volatile double  rawOffX = 0, rawOffY = 0, rawOffZ = 0;
    private static volatile boolean eyeValid = false;
    private static volatile double  baseY = 0, eyeY = 0; // slow base line + smoothed output
    private static volatile boolean smoothSeeded = false; // base line initialized
    private static volatile double  bobAmplitude = TransformConfig.BOB_AMPLITUDE;  // bob amplitude 0-1 (0=fixed eyes, 1=full bob)

    // ── Camera smoothing ──
    public static void setBobAmplitude(double v) { bobAmplitude = v; }
    public static double getBobAmplitude() { return bobAmplitude; }

    // ── Head tracking + pitch compensation ──
    private static volatile boolean headTrackEnabled = true;
    private static volatile double  pitchCompFactor = TransformConfig.PITCH_COMP_FACTOR;
    public static boolean isHeadTrackEnabled() { return headTrackEnabled; }
    public static void setHeadTrackEnabled(boolean b) { headTrackEnabled = b; }
    public static double getPitchComp() { return pitchCompFactor; }
    public static void setPitchComp(double v) { pitchCompFactor = v; }

    private static volatile double headRecenter = TransformConfig.HEAD_RECENTER_K; // bias recentre rate (0 = off)
    public static double getHeadRecenter() { return headRecenter; }
    public static void setHeadRecenter(double v) { headRecenter = v; }

    /**
     * High-pass on the head yaw: subtracts a slowly tracked bias so a held heading drifts back
     * to 0 while turning still produces deviation. With a recentre rate of 0 the raw yaw is returned.
     */
    public static float headHighpass(UUID id, float rawYaw) {
        // A recentre rate of 0 or below disables the filter and drops the stored bias, so
        // switching it back on reseeds from the next raw yaw.
        if (headRecenter <= 0) { HEAD_BIAS.remove(id); return rawYaw; }
        // A new bias starts equal to the raw yaw, so the first call for a player returns 0 rather
        // than a sudden jump.
        float[] s = HEAD_BIAS.computeIfAbsent(id, k -> new float[]{rawYaw});
        // The bias moves a fraction of the wrapped difference each call; with rate 0.1 and a held
        // 30° yaw against a bias of 0, the bias becomes 3° and the output 27°, then shrinks by a
        // tenth each further call.
        s[0] += class_3532.method_15393(rawYaw - s[0]) * (float) headRecenter; // slow yaw bias
        return class_3532.method_15393(rawYaw - s[0]);
    }
    /**
     * Per-player yaw bias in a one-element array, updated in place by headHighpass.
     */
    private static final Map<UUID, float[]> HEAD_BIAS = new ConcurrentHashMap<>();

    public static double getHeadPitchGain() { return headPitchGain; }
    public static void setHeadPitchGain(double v) { headPitchGain = v; }
    public static double getHeadYawGain() { return headYawGain; }
    public static void setHeadYawGain(double v) { headYawGain = v; }
    public static double getHeadClamp() { return headClamp; }
    public static void setHeadClamp(double v) { headClamp = v; }
    private static volatile double headPitchGain = TransformConfig.HEAD_PITCH_GAIN;
    private static volatile double headYawGain   = TransformConfig.HEAD_YAW_GAIN;
    private static volatile double headClamp     = TransformConfig.HEAD_CLAMP;
    /** Yaw deadzone in degrees. */
    public static double getHeadYawDeadzone() { return headYawDeadzone; }
    public static void setHeadYawDeadzone(double v) { headYawDeadzone = v; }
    public static double getHeadLpfK() { return headLpfK; }
    public static void setHeadLpfK(double v) { headLpfK = v; }
    private static volatile double headYawDeadzone = TransformConfig.HEAD_YAW_DEADZONE;  // degrees
    private static volatile double headLpfK        = TransformConfig.HEAD_LPF_K;  // head low-pass factor

    private static volatile boolean headDebug = false;
    public static boolean isHeadDebug() { return headDebug; }
    public static void setHeadDebug(boolean b) { headDebug = b; }

    /** Tail follow ratio. */
    public static double getTailFollow() { return tailFollow; }
    public static void setTailFollow(double v) { tailFollow = v; }
    private static volatile double tailFollow = TransformConfig.TAIL_FOLLOW;

    /** Per-player head low-pass filter; the first call snaps to the target. Returns {yaw, pitch}. */
    public static float[] smoothHead(UUID id, float targetYaw, float targetPitch) {
        // Element 2 is a seeded flag; a new entry has it at 0, so the first call goes through the
        // snap branch below.
        float[] s = HEAD_SMOOTH.computeIfAbsent(id, k -> new float[]{targetYaw, targetPitch, 0f}); // [yaw, pitch, initialized]
        if (s[2] == 0f) { s[0] = targetYaw; s[1] = targetPitch; s[2] = 1f; } // init to target
        else {
            float k = (float) headLpfK;
            s[0] += class_3532.method_15393(targetYaw - s[0]) * k; // yaw LPF with wrap
            s[1] += (targetPitch - s[1]) * k;
        }
        // A fresh two-element array is returned, so callers cannot alter the stored filter state.
        return new float[]{s[0], s[1]};
    }
    private static final Map<UUID, float[]> HEAD_SMOOTH = new ConcurrentHashMap<>();

    // ── Footfall bob (step impulse + decay) ──
    private static volatile double footBob = TransformConfig.FOOTFALL_BOB, footBobDecay = TransformConfig.FOOTFALL_BOB_DECAY,
            footVolume = TransformConfig.FOOTFALL_VOLUME;
    private static volatile boolean footEnabled = true;
    public static double getFootBob() { return footBob; }
    public static void setFootBob(double v) { footBob = v; }
    public static double getFootBobDecay() { return footBobDecay; }
    public static void setFootBobDecay(double v) { footBobDecay = v; }
    public static double getFootVolume() { return footVolume; }
    public static void setFootVolume(double v) { footVolume = v; }
    public static boolean isFootEnabled() { return footEnabled; }
    public static void setFootEnabled(boolean b) { footEnabled = b; }

    private static volatile boolean footIkEnabled = true; // per-foot IK
    private static volatile boolean footIkDebug = false;

    /**
     * After the last move evidence, walkLatched stays set for this many ticks, so short pauses
     * between steps do not stop the gait cycle.
     */
    private static final int MOVE_HOLD_TICKS = 12;
    /**
     * Ticks off the ground that still count as grounded for the airborne weight, so small hops and
     * step-ups do not fade leg animation.
     */
    private static final int AIRBORNE_GRACE = 3;

    // ── Gait phase (per-player cycle) ──
    public static boolean isGaitEnabled() { return gaitEnabled; }
    public static void setGaitEnabled(boolean b) { gaitEnabled = b; }
    private static volatile boolean gaitEnabled = true;
    private static volatile boolean footLockEnabled = true;
    public static boolean isFootLockEnabled() { return footLockEnabled; }
    public static void setFootLockEnabled(boolean b) { footLockEnabled = b; }
    /** Reference walk speed (blocks per tick) at which the animation runs at 1x. */
    public static double getWalkSpeedRef() { return walkSpeedRef; }
    public static void setWalkSpeedRef(double v) { walkSpeedRef = v; }
    /** Base phase advance per tick at 1x animation speed. */
    public static double getGaitRate() { return gaitRate; }
    public static void setGaitRate(double v) { gaitRate = v; }
    public static double getGaitDuty() { return gaitDuty; }
    public static void setGaitDuty(double v) { gaitDuty = v; }
    private static volatile double walkSpeedRef = 0.25;
    private static volatile double gaitRate = 0.04;
    private static volatile double gaitDuty = 0.7;

    /** Per-player phase φ∈[0,1), advanced by animMult × gaitRate per tick. */
    @Environment(EnvType.CLIENT)
    private static final class GaitState {
        /**
         * phi and prevPhi are the current and previous tick's gait phase; smSpeed is the smoothed
         * horizontal speed in blocks per tick that drives gw, the latch and animMult.
         */
        double phi, prevPhi, smSpeed, gw; // gw walking weight 0~1
        double airW;    // airborne weight: 0 mid-air ~ 1 grounded
        double prevX, prevZ, prevY, vy, dirX, dirZ; // vy smoothed vertical velocity; dir unit move direction
        boolean walkLatched; // locomotion latch: set on move evidence, cleared only after moveHold runs out
        int moveHold;        // remaining hold ticks after the last move evidence
        int airborne;        // ticks spent off the ground
        double animMult = 1;
        /**
         * Starts at Long.MIN_VALUE; the first updateGait call seeds positions and lastTick before
         * any difference is taken.
         */
        long lastTick = Long.MIN_VALUE;
        boolean posSeeded;
        double clipSyncOff = Double.NaN; // walk clip phase offset (NaN = not synced)
        double pendingClipPhase = Double.NaN; // clip phase submitted by the renderer
        int resyncTicks; // ticks since the last offset update
    }
    private static final Map<UUID, GaitState> GAIT = new ConcurrentHashMap<>();

    /** Per-tick gait update: smoothed speed, vertical velocity, move direction and phase advance. */
    public static void updateGait(UUID uuid, double seekTime, boolean moving, double x, double y, double z, boolean onGround) {
        // The airborne weight, walking weight and latch below run on every call, including
        // repeated calls within one tick, and read smSpeed from the previous accepted update;
        // motion and phase change only once per new tick.
        GaitState g = GAIT.computeIfAbsent(uuid, k -> new GaitState());
        boolean grace = onGround || g.airborne <= AIRBORNE_GRACE;   // treat short airtime as grounded
        // With grounded input the weight closes 30% of the gap per call, 0.0 → 0.3 → 0.51, while
        // leaving the ground closes only 12% per call.
        g.airW += ((grace ? 1.0 : 0.0) - g.airW) * (grace ? 0.3 : 0.12); // landing settles faster than takeoff
        // Walking weight with hysteresis between 0.02 and 0.05 speed.
        double tgtGw = g.smSpeed > 0.05 ? 1.0 : (g.smSpeed < 0.02 ? 0.0 : (g.gw > 0.5 ? 1.0 : 0.0));
        // Between 0.02 and 0.05 the target stays where gw already leans, so a speed hovering near
        // one threshold does not flicker the walk on and off; gw then approaches the target by 12%
        // per call.
        g.gw += (tgtGw - g.gw) * 0.12;

        // Either the caller's moving flag or a smoothed speed above 0.03 counts as movement and
        // refills the hold timer.
        boolean moveEvidence = moving || g.smSpeed > 0.03;
        if (moveEvidence) g.moveHold = MOVE_HOLD_TICKS;
        // gw above 0.1 also keeps the latch set, so it releases only once the walk has mostly
        // faded and the hold has run out.
        if (moveEvidence || g.gw > 0.1) {
            g.walkLatched = true;
        } else if (g.moveHold <= 0) {
            g.walkLatched = false;
        }

        // seekTime may be fractional; floor makes all calls within one game tick map to the same
        // tick value.
        long tick = (long) Math.floor(seekTime);
        // The first call only records the position, since there is no earlier sample to difference
        // against.
        if (!g.posSeeded) { g.prevX = x; g.prevZ = z; g.prevY = y; g.lastTick = tick; g.posSeeded = true; return; }
        // Later calls within the same tick return here, so speed, direction and phase advance at
        // most once per tick.
        if (tick == g.lastTick) return;
        double dT = tick - g.lastTick; // elapsed ticks since the last update
        // Gaps of more than 4 ticks or backwards time skip the motion update, while the position
        // is still recorded below, so a teleport or time jump does not produce a huge speed spike.
        if (dT > 0 && dT <= 4.0) {
            double dx = x - g.prevX, dz = z - g.prevZ;
            double dist = Math.hypot(dx, dz);

            // Speed smoothing
            double spd = dist / dT;
            // Exponential smoothing with factor 0.3: going from 0 to a steady 0.2 blocks/tick
            // gives 0.06, then 0.102, then 0.131.
            g.smSpeed += (spd - g.smSpeed) * 0.3;

            // Smoothed vertical velocity
            double vyTick = (y - g.prevY) / dT;
            g.vy += (vyTick - g.vy) * 0.1;

            // Direction: only tracked while actually moving, low-passed and renormalized
            if (dist > 0.01) {
                // Unit direction of this tick's step, blended 40% into the stored direction and
                // renormalised so the result stays unit length; moves of 0.01 blocks or less leave
                // the direction unchanged.
                double nx = dx / dist, nz = dz / dist;
                g.dirX += (nx - g.dirX) * 0.4;
                g.dirZ += (nz - g.dirZ) * 0.4;
                double n = Math.hypot(g.dirX, g.dirZ);
                if (n > 1e-4) { g.dirX /= n; g.dirZ /= n; }
            }

            // prevPhi is copied before phi advances so getGaitPhase can interpolate between the
            // two ticks.
            g.prevPhi = g.phi;
            // Animation speed = clamp(v / ref), with a limited change per tick.
            double rawMult = class_3532.method_15350(g.smSpeed / Math.max(1e-4, walkSpeedRef), 0.4, 2.5);
            // The multiplier changes by at most 0.05 per update: with smSpeed 0.5 and the default
            // reference 0.25 the target is 2.0, and starting from 1.0 it needs 20 updates to reach
            // it.
            g.animMult += class_3532.method_15350(rawMult - g.animMult, -0.05, 0.05);

            // Phase only advances while locomotion is latched.
            if (g.walkLatched) g.phi = mod1(g.phi + g.animMult * gaitRate * dT);
            // Timers count down and up by whole elapsed ticks, so a 3-tick gap uses 3 ticks of
            // hold at once.
            if (g.moveHold > 0) g.moveHold -= (int) dT;
            // Any grounded update zeroes the counter, so the grace period in the airborne weight
            // is measured from the last grounded tick.
            if (onGround) g.airborne = 0; else g.airborne += (int) dT;
            // Clip phase sync: set the offset immediately when unsynced, then refresh every walkResync ticks.
            if (g.walkLatched && !Double.isNaN(g.pendingClipPhase)) {
                // The offset is only computed while walking and after the renderer has submitted a
                // clip phase at least once.
                g.resyncTicks += (int) dT;
                if (Double.isNaN(g.clipSyncOff) || g.resyncTicks >= walkResync) {
                    // The offset makes gait phase plus offset equal the submitted clip phase: clip
                    // 0.9 with phi 0.2 gives an offset of 0.7.
                    g.clipSyncOff = mod1(g.pendingClipPhase - g.phi);
                    g.resyncTicks = 0;
                }
            } else if (!g.walkLatched) {
                // When the latch releases the offset is dropped, so the next walk starts unsynced
                // and takes the renderer's clip phase at once.
                g.clipSyncOff = Double.NaN;
                g.resyncTicks = 0;
            }
        }

        // Position and tick are recorded even when the motion update above was skipped, which is
        // what lets the next small step be measured normally.
        g.prevX = x; g.prevZ = z; g.prevY = y; g.lastTick = tick;
    }
    /** Per-frame phase interpolated between the last two ticks (with wrap). */
    public static double getGaitPhase(UUID uuid, float tickDelta) {
        GaitState g = GAIT.get(uuid);
        if (g == null) return 0;
        double d = g.phi - g.prevPhi;
        // The difference is taken the short way around the cycle: prev 0.95 and phi 0.03 give d =
        // 0.08, so at tickDelta 0.5 the result is 0.99, not 0.49.
        if (d > 0.5) d -= 1; else if (d < -0.5) d += 1;
        return mod1(g.prevPhi + d * tickDelta);
    }
    public static double getGaitSpeed(UUID uuid) { GaitState g = GAIT.get(uuid); return g == null ? 0 : g.smSpeed; }
    /** Renderer submits the current walk clip phase; the offset is corrected on the next tick. */
    public static void submitClipPhase(UUID uuid, double phase) {
        // Only stores the value; updateGait applies it on its next accepted tick, and nothing is
        // stored for players that have no gait state yet.
        GaitState g = GAIT.get(uuid); if (g != null) g.pendingClipPhase = phase;
    }
    /** Clears the clip phase offset so it is resynced on the next tick. */
    public static void invalidateClipSync(UUID uuid) {
        GaitState g = GAIT.get(uuid); if (g != null) { g.clipSyncOff = Double.NaN; g.resyncTicks = 0; }
    }
    /** Walk clip phase (gait phase plus sync offset), or NaN when not synced. */
    public static double getClipPhase(UUID uuid, float tickDelta) {
        GaitState g = GAIT.get(uuid);
        // NaN tells the caller that no offset exists yet, so it can fall back to its own timing
        // instead of using an unsynced phase.
        if (g == null || Double.isNaN(g.clipSyncOff)) return Double.NaN;
        return mod1(getGaitPhase(uuid, tickDelta) + g.clipSyncOff);
    }
    /** Smoothed vertical velocity. */
    public static double getGaitVy(UUID uuid) {
        GaitState g = GAIT.get(uuid); return g == null ? 0 : g.vy;
    }
    /** Animation speed multiplier (v/ref, clamped). */
    public static double getGaitAnimSpeed(UUID uuid) { GaitState g = GAIT.get(uuid); return g == null ? 1 : g.animMult; }
    /** Unit move direction {dirX, dirZ}. */
    public static double[] getGaitDir(UUID uuid) {
        GaitState g = GAIT.get(uuid);
        return g == null ? new double[]{0, 0} : new double[]{g.dirX, g.dirZ};
    }
    /** Walking weight gw 0~1. */
    public static double getGaitWeight(UUID uuid) { GaitState g = GAIT.get(uuid); return g == null ? 0 : g.gw; }
    /** Locomotion latch state. */
    public static boolean isLocomotionActive(UUID uuid) { GaitState g = GAIT.get(uuid); return g != null && g.walkLatched; }
    /** Airborne weight: 0 mid-air ~ 1 grounded. */
    public static double getAirWeight(UUID uuid) { GaitState g = GAIT.get(uuid); return g == null ? 1 : g.airW; }

    private static volatile double foldGain = 0.5, foldMax = 0.9, footSlewUp = 5.0, footSlewDown = 5.0;
    public static double getFoldGain() { return foldGain; }
    public static void setFoldGain(double v) { foldGain = v; }
    public static double getFoldMax() { return foldMax; }
    public static void setFoldMax(double v) { foldMax = v; }
    public static double getFootSlewUp() { return footSlewUp; }
    public static void setFootSlewUp(double v) { footSlewUp = v; }
    public static double getFootSlewDown() { return footSlewDown; }
    public static void setFootSlewDown(double v) { footSlewDown = v; }

    private static volatile double footLegCap = 30.0, footIkWingCap = 28.0, footTiltPitch = 3.0, footTiltRoll = 1.3;
    public static double getFootLegCap() { return footLegCap; }
    public static void setFootLegCap(double v) { footLegCap = v; }
    public static double getFootIkWingCap() { return footIkWingCap; }
    public static void setFootIkWingCap(double v) { footIkWingCap = v; }
    public static double getFootTiltPitch() { return footTiltPitch; }
    public static void setFootTiltPitch(double v) { footTiltPitch = v; }
    public static double getFootTiltRoll() { return footTiltRoll; }
    public static void setFootTiltRoll(double v) { footTiltRoll = v; }

    private static volatile boolean walkIkEnabled = false, walkBodyEnabled = true;
    private static volatile double walkBias = 0.14, walkGap = 0.1, walkLiftMax = 0.9;
    private static volatile double walkAnchorSlew = 4.0, walkWaSlew = 5.0;
    private static volatile int walkResync = 60; // ticks between clip offset updates while walking
    private static volatile double walkBodySlew = 1.8;
    public static double getWalkBodySlew() { return walkBodySlew; }
    /**
     * This setter floors the value at 0.3; the anchor and wing slew setters below floor theirs at
     * 0.5, and the resync interval is truncated to an int with a floor of 10 ticks.
     */
    public static void setWalkBodySlew(double v) { walkBodySlew = Math.max(0.3, v); }
    public static boolean isWalkIkEnabled() { return walkIkEnabled; }
    public static void setWalkIkEnabled(boolean b) { walkIkEnabled = b; }
    public static boolean isWalkBodyEnabled() { return walkBodyEnabled; }
    public static void setWalkBodyEnabled(boolean b) { walkBodyEnabled = b; }
    public static double getWalkBias() { return walkBias; }
    public static void setWalkBias(double v) { walkBias = v; }
    public static double getWalkGap() { return walkGap; }
    public static void setWalkGap(double v) { walkGap = v; }
    public static double getWalkLiftMax() { return walkLiftMax; }
    public static void setWalkLiftMax(double v) { walkLiftMax = v; }
    public static double getWalkAnchorSlew() { return walkAnchorSlew; }
    public static void setWalkAnchorSlew(double v) { walkAnchorSlew = Math.max(0.5, v); }
    public static double getWalkWaSlew() { return walkWaSlew; }
    public static void setWalkWaSlew(double v) { walkWaSlew = Math.max(0.5, v); }
    public static double getWalkResync() { return walkResync; }
    public static void setWalkResync(double v) { walkResync = (int) Math.max(10, v); }

    private static volatile int procLegsMode = 0;                // clamped to 0..2
    private static volatile boolean procSwingEnabled = true;
    private static volatile double procSlew = 4.0;
    private static volatile double procLock = 0.78;
    private static volatile double procPeelDeg = 12.0;
    private static volatile double procClear = 0.34;
    private static volatile double procTan1 = 0.45;
    private static volatile double procTan2 = 0.10;
    private static volatile double procReach = 0.97;
    private static volatile double procCand = 0.30;
    private static volatile double procWall = 0.35;
    private static volatile double procEdge = 0.12;
    public static int getProcLegsMode() { return procLegsMode; }
    /**
     * The legs mode is clamped to 0..2; several of the following setters clamp to fixed ranges
     * while the others accept any value.
     */
    public static void setProcLegsMode(int m) { procLegsMode = Math.max(0, Math.min(2, m)); }
    public static boolean isProcSwingEnabled() { return procSwingEnabled; }
    public static void setProcSwingEnabled(boolean b) { procSwingEnabled = b; }
    public static double getProcSlew() { return procSlew; }
    public static void setProcSlew(double v) { procSlew = Math.max(0.5, v); }
    public static double getProcLock() { return procLock; }
    public static void setProcLock(double v) { procLock = Math.max(0.3, Math.min(0.98, v)); }
    public static double getProcPeelDeg() { return procPeelDeg; }
    public static void setProcPeelDeg(double v) { procPeelDeg = v; }
    public static double getProcClear() { return procClear; }
    public static void setProcClear(double v) { procClear = Math.max(0.05, v); }
    public static double getProcTan1() { return procTan1; }
    public static void setProcTan1(double v) { procTan1 = v; }
    public static double getProcTan2() { return procTan2; }
    public static void setProcTan2(double v) { procTan2 = v; }
    public static double getProcReach() { return procReach; }
    public static void setProcReach(double v) { procReach = Math.max(0.7, Math.min(0.995, v)); }
    public static double getProcCand() { return procCand; }
    public static void setProcCand(double v) { procCand = Math.max(0.05, v); }
    public static double getProcWall() { return procWall; }
    public static void setProcWall(double v) { procWall = v; }
    public static double getProcEdge() { return procEdge; }
    public static void setProcEdge(double v) { procEdge = Math.max(0.0, v); }
    public static double getStandBias() { return standBias; }
    public static void setStandBias(double v) { standBias = v; }
    public static double getStandTau() { return standTau; }
    public static void setStandTau(double v) { standTau = Math.max(0.02, v); }
    public static double getStandWUp() { return standWUp; }
    public static void setStandWUp(double v) { standWUp = v; }
    public static double getStandWDown() { return standWDown; }
    public static void setStandWDown(double v) { standWDown = v; }
    private static volatile double standBias = 0.0;
    private static volatile double standTau = 0.12, standWUp = 3.0, standWDown = 5.0;

    private static volatile double footSettleHip = 0.6, footSettleKnee = 0.4, footSettleLpf = 0.16;
    private static volatile double footPinLpf = 0.25, footReliefLpf = 0.25;
    public static double getFootReliefLpf() { return footReliefLpf; }
    public static void setFootReliefLpf(double v) { footReliefLpf = v; }

    private static volatile double slopeSmooth = 0.25;
    public static double getSlopeSmooth() { return slopeSmooth; }
    public static void setSlopeSmooth(double v) { slopeSmooth = v; }

    // Per-player critically damped body spring (position + velocity).
    @Environment(EnvType.CLIENT)
    private static final class BodySpring {
        /**
         * Per-player vertical spring state: pos and vel are in the caller's units, and seeded
         * records whether pos has been initialised yet.
         */
        double pos, vel; boolean seeded; }
    private static final Map<UUID, BodySpring> BODY_SPRING = new ConcurrentHashMap<>();
    private static volatile double bodySpringStiffness = 5.0;

    public static double getBodySpringStiffness() { return bodySpringStiffness; }
    public static void setBodySpringStiffness(double v) { bodySpringStiffness = v; }
    private static volatile double flightRollGain = 0.5, flightRollCap = 35.0;
    private static volatile double flightPitchGain = 0.3, flightPitchCap = 32.0;
    public static double getFlightRollGain() { return flightRollGain; }
    public static void setFlightRollGain(double v) { flightRollGain = v; }
    public static double getFlightRollCap() { return flightRollCap; }
    public static void setFlightRollCap(double v) { flightRollCap = v; }
    public static double getFlightPitchGain() { return flightPitchGain; }
    public static void setFlightPitchGain(double v) { flightPitchGain = v; }
    public static double getFlightPitchCap() { return flightPitchCap; }
    public static void setFlightPitchCap(double v) { flightPitchCap = v; }
    public static double getFlightLookPitchGain() { return flightLookPitchGain; }
    public static void setFlightLookPitchGain(double v) { flightLookPitchGain = v; }
    public static double getFlightTiltSlew() { return flightTiltSlew; }
    public static void setFlightTiltSlew(double v) { flightTiltSlew = v; }
    private static volatile double flightLookPitchGain = 0.6, flightTiltSlew = 1.3;

    private static volatile double camRollGain = 0.6, fovBoostMax = 0.35, camRecoilMax = 0.8;
    public static double getCamRollGain() { return camRollGain; }
    public static void setCamRollGain(double v) { camRollGain = class_3532.method_15350(v, 0.0, 1.0); }
    public static double getFovBoostMax() { return fovBoostMax; }
    public static void setFovBoostMax(double v) { fovBoostMax = class_3532.method_15350(v, 0.0, 1.0); }
    public static double getCamRecoilMax() { return camRecoilMax; }
    public static void setCamRecoilMax(double v) { camRecoilMax = Math.max(0.0, v); }

    private static volatile double camCompSmoothK = 0.5;
    public static double getCamCompSmoothK() { return camCompSmoothK; }
    public static void setCamCompSmoothK(double v) { camCompSmoothK = class_3532.method_15350(v, 0.05, 1.0); }

    /** Steps the body spring toward targetY; snaps when unseeded or when snapRefY is more than 1.6 away. */
    public static void updateBodySpring(UUID id, double targetY, double dtSec, double snapRefY) {
        // Expected to be called once per frame or tick with the elapsed seconds; the first call
        // for an id always snaps.
        BodySpring s = BODY_SPRING.computeIfAbsent(id, k -> new BodySpring());
        // The spring is stepped only when seeded and snapRefY is within 1.6 of the spring
        // position; a NaN snapRefY makes the comparison false, so it also steps.
        if (s.seeded && !(Math.abs(snapRefY - s.pos) > 1.6)) {
            double k = Math.max(0.1, bodySpringStiffness);
            // Damping 2√k is critical damping for a unit mass, so the spring settles without
            // overshoot: at stiffness 5 the damping coefficient is about 4.47; stiffness is
            // floored at 0.1.
            double accel = k * (targetY - s.pos) - 2.0 * Math.sqrt(k) * s.vel; // critical damping
            // Velocity is updated before position, so the new velocity moves the position within
            // the same step.
            s.vel += accel * dtSec;
            s.pos += s.vel * dtSec;
            return;
        }
        // A snap places the spring exactly on the target at rest, so a large jump such as a
        // teleport is not animated.
        s.pos = targetY;
        s.vel = 0.0;
        s.seeded = true;
    }
    /**
     * NaN signals that no spring exists for this id, which callers can tell apart from a real
     * height of 0.
     */
    public static double getBodySpringY(UUID id) { BodySpring s = BODY_SPRING.get(id); return s == null ? Double.NaN : s.pos; }
    public static void resetBodySpring(UUID id) { BODY_SPRING.remove(id); }

    public static double getFootSettleHip() { return footSettleHip; }
    public static void setFootSettleHip(double v) { footSettleHip = v; }
    public static double getFootSettleKnee() { return footSettleKnee; }
    public static void setFootSettleKnee(double v) { footSettleKnee = v; }
    public static double getFootSettleLpf() { return footSettleLpf; }
    public static void setFootSettleLpf(double v) { footSettleLpf = v; }
    public static double getFootPinLpf() { return footPinLpf; }
    public static void setFootPinLpf(double v) { footPinLpf = v; }

    private static volatile double bodyTiltSlew = 0.9, bodyRollCap = 22.0, bodyWalkPitch = 0.0, neckClimbGain = 1.5;
    public static double getNeckClimbGain() { return neckClimbGain; }
    public static void setNeckClimbGain(double v) { neckClimbGain = v; }
    public static double getBodyTiltSlew() { return bodyTiltSlew; }
    public static void setBodyTiltSlew(double v) { bodyTiltSlew = v; }
    public static double getBodyRollCap() { return bodyRollCap; }
    public static void setBodyRollCap(double v) { bodyRollCap = v; }
    public static double getBodyWalkPitch() { return bodyWalkPitch; }
    public static void setBodyWalkPitch(double v) { bodyWalkPitch = v; }

    private static volatile boolean footWingEnabled = true;
    private static volatile double footWingCap = 1.0;
    public static boolean isFootWingEnabled() { return footWingEnabled; }
    public static void setFootWingEnabled(boolean b) {
        footWingEnabled = b;
        // The shared foot IK state is cleared only when both wing IK and foot IK are off, because
        // foot IK still uses it otherwise.
        if (!b && !footIkEnabled) DragonFootIK.clear();
    }
    public static double getFootWingCap() { return footWingCap; }
    public static void setFootWingCap(double v) { footWingCap = v; }
    public static boolean isFootIkEnabled() { return footIkEnabled; }
    public static void setFootIkEnabled(boolean b) {
        footIkEnabled = b;
        // Disabling foot IK always clears the shared IK state, whatever the wing setting is.
        if (!b) DragonFootIK.clear();
    }
    public static boolean isFootIkDebug() { return footIkDebug; }
    public static void setFootIkDebug(boolean b) { footIkDebug = b; }

    @Environment(EnvType.CLIENT)
    private static final class FootState {
        /**
         * Per-player footfall state: phase is the fraction of the step loop, lastSeek the time of
         * the previous update, lastHit the time of the last step, and bob/bobPrev the decaying
         * camera impulse for this and the previous tick.
         */
        double phase, lastSeek, lastHit;
        boolean walking;
        double bob, bobPrev;
    }
    private static final Map<UUID, FootState> FEET = new ConcurrentHashMap<>();

    /** Footfall tracking: two steps per 25-tick cycle, each step plays a sound and kicks the camera bob. */
    public static void updateFootfall(UUID uuid, double seekTime, boolean moving) {
        // With footfalls disabled no state is created or updated, so existing bob values only keep
        // decaying in decayFeet.
        if (!footEnabled) return;
        FootState f = FEET.computeIfAbsent(uuid, k -> new FootState());
        // Stopping resets the loop phase, so the next start counts from the beginning of the
        // cycle.
        if (!moving) { f.walking = false; f.phase = 0.0; f.lastSeek = seekTime; return; }
        if (!f.walking) {
            f.walking = true; f.phase = 0.0; f.lastSeek = seekTime;
            // Starting to walk plays a step at once instead of waiting for the first phase
            // crossing, subject to the minimum gap in footHit.
            footHit(uuid, f, seekTime);
            return;
        }
        // The loop length is floored at 1 tick, so the division below never divides by zero.
        double loop = Math.max(1.0, TransformConfig.FOOTFALL_LOOP_TICKS);
        // Elapsed time as a fraction of the loop; with a 25-tick loop, 5 ticks give d = 0.2.
        double d = (seekTime - f.lastSeek) / loop;
        f.lastSeek = seekTime;
        // d must be in (0, 1]; a stalled or backwards clock or a gap longer than one loop plays no
        // step and leaves the phase where it was.
        if (!(d <= 0.0) && !(d > 1.0)) {
            double np = f.phase + d;
            // The second step sounds when the phase crosses the configured mid-loop point in this
            // update, for example going from 0.45 to 0.65 with the point at 0.5.
            if (f.phase < TransformConfig.FOOTFALL_PHASE_LEFT && np >= TransformConfig.FOOTFALL_PHASE_LEFT)
                footHit(uuid, f, seekTime);
            // Reaching or passing 1.0 completes the loop and plays the first step of the next one.
            if (np >= 1.0) footHit(uuid, f, seekTime);
            f.phase = mod1(np);
            return;
        }
        f.phase = mod1(f.phase);
    }

    private static double mod1(double x) {
        // Java's % keeps the sign of the dividend, so negative inputs are shifted up: -0.25 % 1 is
        // -0.25, returned as 0.75.
        x %= 1.0;
        return x < 0.0 ? x + 1.0 : x;
    }

    private static void footHit(UUID uuid, FootState f, double seekTime) {
        // Checked against the last accepted hit, so two crossings close together in time produce
        // only one sound and one bob.
        if (seekTime - f.lastHit < TransformConfig.FOOTFALL_MIN_GAP) return; // at most one hit per 5 ticks
        f.lastHit = seekTime;
        // The impulse is set to the full amplitude, not added, so rapid steps never stack beyond
        // footBob.
        f.bob = footBob;
        playFootfall(uuid);
    }

    private static void decayFeet() {
        for (FootState f : FEET.values()) {
            f.bobPrev = f.bob;
            // Runs once per client tick from tick(); with bob 0.1 and decay 0.8 the impulse goes
            // 0.08, 0.064, 0.0512, and values under 0.0001 snap to 0.
            f.bob *= footBobDecay;
            if (f.bob < 0.0001) f.bob = 0.0;
        }
    }

    /** Camera Y offset from the current footfall impulse (downwards). */
    public static double cameraBobY(UUID uuid, float tickDelta) {
        FootState f = FEET.get(uuid);
        if (f == null) return 0.0;
        // Blends the previous and current tick's impulse linearly by tickDelta so the camera dip
        // does not step once per tick.
        double imp = f.bobPrev + (f.bob - f.bobPrev) * tickDelta;
        return -imp;
    }

    private static void playFootfall(UUID uuid) {
        // Math.random() is in [0,1), so the pitch is spread uniformly over the base pitch plus or
        // minus the jitter.
        float pitch = (float) (TransformConfig.FOOTFALL_PITCH
                + (Math.random() - 0.5) * 2.0 * TransformConfig.FOOTFALL_PITCH_JITTER);
        playAt(uuid, class_3417.field_14929, (float) footVolume, pitch);
    }

    public static void cacheEyeOffset(double offX, double offY, double offZ) {
        // Ignore implausible values.
        if (Math.abs(offY) > 20.0) return;
        // Values whose Y exceeds 20 in magnitude are ignored entirely, so the cache and smoothing
        // keep their previous state.
        rawOffX = offX; rawOffY = offY; rawOffZ = offZ; eyeValid = true;
        // Slow base line plus a scaled bob around it.
        if (!smoothSeeded) { baseY = offY; smoothSeeded = true; }
        else baseY += (offY - baseY) * TransformConfig.EYE_Y_BASE_SMOOTH;
        // The bob is the part of the raw offset above the slow base line; scaling it by
        // bobAmplitude gives eyes fixed to the base line at 0 and the raw offset at 1. For
        // example, base 3.1 and raw 3.2 at amplitude 0.5 give 3.15.
        double bob = offY - baseY;
        eyeY = baseY + bob * bobAmplitude;
    }

    /** True when the eye-offset cache holds valid data. */
    public static boolean eyeValid() { return eyeValid; }

    /** Eye offset Y (smoothed once seeded, raw otherwise). */
    public static double eyeOffY() { return smoothSeeded ? eyeY : rawOffY; }
    /** Clears the eye offset cache. */
    public static void resetEyeCache() { eyeValid = false; smoothSeeded = false; }
    /** Raw cached offsets for debugging. */
    public static double dbgOffX() { return rawOffX; }
    public static double dbgOffY() { return rawOffY; }
    public static double dbgOffZ() { return rawOffZ; }

    /** Eye height (cached offset, or 3.9 when invalid) plus the fine-tune offset. */
    public static double eyeHeight() { return (eyeValid ? eyeOffY() : TransformConfig.FALLBACK_EYE_HEIGHT) + eyeOffsetValue; }

    /**
     * Added on top of whichever eye height eyeHeight picks, both the cached one and the fallback.
     */
    public static void setEyeOffset(double v) { eyeOffsetValue = v; }

    public static double getEyeOffset() { return eyeOffsetValue; }

    /** A player looks like a dragon when the client state says so or a transformation is running. */
    public static boolean isDragonVisual(class_1657 player) {
        // A player counts as a dragon for visuals during either direction of a transformation as
        // well as once it has finished.
        return player != null && (DragonClientState.isDragon(player) || active(player.method_5667()));
    }

    /** True when the camera entity is the local player. */
    public static boolean cameraOnSelf() {
        class_310 mc = class_310.method_1551();
        // False while there is no local player, and whenever the camera is attached to any other
        // entity.
        return mc.field_1724 != null && mc.method_1560() == mc.field_1724;
    }

    /** True when the local player is a dragon viewed in first person. */
    public static boolean isFirstPersonSelfDragon() {
        class_310 mc = class_310.method_1551();
        // All three conditions must hold; a null local player returns false before the option
        // lookup.
        return mc.field_1724 != null && mc.field_1690.method_31044().method_31034()
                && DragonClientState.isDragon(mc.field_1724);
    }

    public static void setNeckSmooth(double v) { neckSmooth = v; }
    public static double getNeckSmooth() { return neckSmooth; }
    public static double getTpLiftUp() { return tpLiftUp; }

    public static void setTpLiftUp(double v) { tpLiftUp = v; }

    public static double getTpExtraOut() { return tpExtraOut; }

    public static void setTpExtraOut(double v) { tpExtraOut = v; }

    /** Orbit camera height (shares the third-person lift value). */
    public static double getOrbitHeight() { return tpLiftUp; }

    public static void setOrbitHeight(double v) { tpLiftUp = v; }

    public static double getOrbitDistance() { return orbitDistance; }

    public static void setOrbitDistance(double v) { orbitDistance = v; }
    private static volatile double tpLiftUp = TransformConfig.TP_LIFT_UP, tpExtraOut = TransformConfig.TP_EXTRA_OUT,
            orbitDistance = TransformConfig.ORBIT_DISTANCE;

    public static void setNeckLength(double v) { neckLength = v; }
    public static double getNeckLength() { return neckLength; }

    /** Low-passes the neck offset; the first call snaps to the target. */
    public static double[] smoothNeckOffset(double targetDx, double targetDz) {
        // The neck filter state is shared by all callers rather than kept per player; the first
        // call snaps to the target and later calls move by the neckSmooth fraction.
        if (!neckSeeded) { smoothNeckX = targetDx; smoothNeckZ = targetDz; neckSeeded = true; }
        else { smoothNeckX += (targetDx - smoothNeckX) * neckSmooth; smoothNeckZ += (targetDz - smoothNeckZ) * neckSmooth; }
        return new double[]{smoothNeckX, smoothNeckZ};
    }

    /**
     * smoothNeckX and smoothNeckZ hold the last filtered output of smoothNeckOffset and are
     * overwritten on every call.
     */
    private static volatile double neckLength = TransformConfig.NECK_LENGTH, neckSmooth = TransformConfig.NECK_SMOOTH,
            smoothNeckX = 0, smoothNeckZ = 0;
    private static volatile boolean neckSeeded = false;

    /**
     * Starts a transformation for a player or turns a running one around; a request in the
     * direction already running is ignored.
     */
    public static void begin(UUID uuid, Direction dir) {
        State existing = ACTIVE.get(uuid);
        if (existing != null) {
            if (existing.dir == dir) return;
            // An opposite request does not restart from scratch; reverseFrom continues from the
            // current lift so the visuals do not jump.
            reverseFrom(uuid, existing, dir);
            return;
        }
        // A fresh State starts in PREP at elapsed 0, with lift 0 for forward and 1 for reverse.
        ACTIVE.put(uuid, new State(dir));
        if (dir == Direction.FORWARD) {
            // Only a fresh forward start clears the eye cache and the voxel targets, so the dragon
            // eye height and targets are rebuilt from new data.
            resetEyeCache();
            DragonVoxelTargets.reset();
        }
        playPhaseSound(uuid, Phase.PREP);
    }

    /** Turns a running transformation around, continuing from its current lift. */
    private static void reverseFrom(UUID uuid, State old, Direction newDir) {
        // The current lift is clamped to [0,1] before use, so the new state starts exactly where
        // the old one visually stood.
        double lift = class_3532.method_15350(old.curLift, 0.0, 1.0);
        State ns = new State(newDir);
        // For a forward run the lift equals smoothstep of the progress; for reverse it equals 1
        // minus that, so the wanted smoothstep value is taken from the matching side.
        double targetSmooth = newDir == Direction.FORWARD ? lift : 1.0 - lift;
        // Inverting smoothstep gives the progress fraction that reproduces this lift in the new
        // run, e.g. lift 0.5 gives frac 0.5.
        double frac = invSmoothstep(targetSmooth);
        int entryLen = ns.prepLen + ns.castLen;
        // The fraction maps onto PREP+CAST; with an entry length of 40, frac 0.5 gives elapsed 20.
        // Since frac is at most 1 the result never passes the entry length.
        int e0 = class_3532.method_15340((int) Math.round(frac * entryLen), 0, ns.total);
        ns.elapsed = e0;
        // The phase and phaseTick are rebuilt from elapsed: with PREP 16 and elapsed 20 the run is
        // in CAST at phaseTick 4. SETTLE is reached only when elapsed equals the full entry
        // length.
        if (e0 < ns.prepLen) {
            ns.phase = Phase.PREP;
            ns.phaseTick = e0;
        } else if (e0 < ns.prepLen + ns.castLen) {
            ns.phase = Phase.CAST;
            ns.phaseTick = e0 - ns.prepLen;
        } else {
            ns.phase = Phase.SETTLE;
            ns.phaseTick = e0 - ns.prepLen - ns.castLen;
        }
        boolean modelIsDragon = DragonClientState.isDragon(uuid);
        // If the model already shows the form this direction ends in, the swap counts as done and
        // will not repeat; otherwise it still fires in CAST.
        ns.swapped = newDir == Direction.FORWARD ? modelIsDragon : !modelIsDragon;
        ns.curLift = lift;
        ns.prevLift = lift;
        ACTIVE.put(uuid, ns);
        // Recomputing from the placed elapsed value keeps curLift consistent with how the new run
        // will progress.
        recompute(ns);
        // The CAST sound plays on every reversal, whichever phase the new state was placed in.
        playPhaseSound(uuid, Phase.CAST);
    }

    /** Inverse of smoothstep on [0,1]. */
    private static double invSmoothstep(double y) {
        y = class_3532.method_15350(y, 0.0, 1.0);
        // This closed form solves 3p² − 2p³ = y for p in [0,1]: y = 0.5 gives asin(0) = 0 and p =
        // 0.5, while y = 0 gives asin(1)/3 = π/6, sin = 0.5 and p = 0.
        return 0.5 - Math.sin(Math.asin(1.0 - 2.0 * y) / 3.0);
    }

    public static void tick(class_310 client) {
        class_638 world = client.field_1687;
        // Without a world, all transformations and per-player maps are dropped along with the
        // shared foot IK state; the eye cache and neck filter are left as they are.
        if (world == null) {
            ACTIVE.clear();
            HEAD_SMOOTH.clear();
            HEAD_BIAS.clear();
            FEET.clear();
            GAIT.clear();
            BODY_SPRING.clear();
            DragonFootIK.clear();
            return;
        }
        // Footfall impulses decay once per tick for every tracked player, whether or not a
        // transformation is running.
        decayFeet();
        Iterator<Map.Entry<UUID, State>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, State> e = it.next();
            UUID uuid = e.getKey();
            State st = e.getValue();
            // The previous lift is saved before advancing, so formProgress can interpolate between
            // the last two ticks.
            st.prevLift = st.curLift;
            // phaseTick advances before the swap and end-of-phase checks, so a phase of length N
            // ends on the Nth tick spent in it.
            st.phaseTick++;
            st.elapsed++;
            // Model swap + roar halfway through CAST.
            if (st.phase == Phase.CAST && !st.swapped && st.phaseTick >= st.castLen * TransformConfig.SWAP_AT) {
                st.swapped = true;
                DragonClientState.set(uuid, st.dir == Direction.FORWARD);
                playRoar(uuid);
            }
            // When the current phase has run its length, advancePhase moves to the next one; it
            // returns false only at the end of SETTLE.
            if (st.phaseTick >= st.phaseLen() && !advancePhase(st, uuid)) {
                // The final dragon flag is set here as well, so the end state holds even if the
                // swap in CAST never fired.
                applyFinalForm(uuid, st);
                it.remove();
                continue;
            }
            // The lift is recomputed from the new elapsed count only for entries still running.
            recompute(st);
        }
    }

    /** Drops one entity's per-entity state, as tick does for every id once the world is gone. */
    public static void evictEntity(UUID id) {
        // Unlike the no-world path in tick, this leaves the shared foot IK state untouched.
        ACTIVE.remove(id);
        HEAD_SMOOTH.remove(id);
        HEAD_BIAS.remove(id);
        FEET.remove(id);
        GAIT.remove(id);
        BODY_SPRING.remove(id);
    }

    /**
     * Moves PREP to CAST or CAST to SETTLE, resetting phaseTick and playing the new phase's sound;
     * returns false from SETTLE so tick ends the run.
     */
    private static boolean advancePhase(State st, UUID uuid) {
        switch (st.phase) {
            case PREP:
                st.phase = Phase.CAST;
                st.phaseTick = 0;
                playPhaseSound(uuid, Phase.CAST);
                return true;
            case CAST:
                st.phase = Phase.SETTLE;
                st.phaseTick = 0;
                playPhaseSound(uuid, Phase.SETTLE);
                return true;
            default:
                return false;
        }
    }

    private static void applyFinalForm(UUID uuid, State st) {
        // Forward leaves the player marked a dragon, reverse leaves them human.
        DragonClientState.set(uuid, st.dir == Direction.FORWARD);
    }

    private static void recompute(State st) {
        int entryLen = st.prepLen + st.castLen;
        // The lift completes over PREP+CAST only; during SETTLE elapsed exceeds the entry length,
        // the fraction clamps to 1, and the lift stays at its end value.
        double entryFrac = class_3532.method_15350((double) st.elapsed / entryLen, 0.0, 1.0);
        double s = smoothstep(entryFrac);
        st.curLift = st.dir == Direction.FORWARD ? s : 1.0 - s;
    }

    private static double smoothstep(double p) {
        p = class_3532.method_15350(p, 0.0, 1.0);
        // Cubic ease 3p² − 2p³ with zero slope at both ends: p = 0.25 gives 0.15625 and p = 0.5
        // gives 0.5.
        return p * p * (3.0 - 2.0 * p);
    }

    private static double smoother(double x) {
        x = class_3532.method_15350(x, 0.0, 1.0);
        // Quintic ease 6x⁵ − 15x⁴ + 10x³, which has zero slope and zero curvature at both ends, so
        // the effects that use it start and stop without a visible kink.
        return x * x * x * (x * (x * 6.0 - 15.0) + 10.0);
    }

    /**
     * True for the whole run, including SETTLE, until tick removes the entry.
     */
    public static boolean active(UUID uuid) { return ACTIVE.containsKey(uuid); }

    /** The player's effect variant; DARK when none is set. */
    public static EffectVariant variantOf(UUID uuid) { return DragonVariantState.get(uuid); }

    public static double formProgress(UUID uuid, float tickDelta) {
        State st = ACTIVE.get(uuid);
        // While running, the lift is interpolated by tickDelta between the last two ticks;
        // otherwise the value is 1 or 0 from the settled dragon state.
        if (st != null) return class_3532.method_16436(tickDelta, st.prevLift, st.curLift);
        return DragonClientState.isDragon(uuid) ? 1.0 : 0.0;
    }

    /** Forward lift value at the moment of the model swap. */
    public static double swapProgress() {
        // These are the forward base lengths the State constructor uses, so they change along with
        // them. (27 + 20.5) / 68 ≈ 0.699, and smoothstep of that is about 0.782. The real swap
        // lands on the first whole tick past half-CAST (elapsed 48, frac ≈ 0.706), so this value
        // sits slightly below the lift at which it happens.
        double prep = TransformConfig.PREP_TICKS;
        double cast = TransformConfig.CAST_TICKS;
        double frac = (prep + TransformConfig.SWAP_AT * cast) / (prep + cast);
        return smoothstep(frac);
    }

    /** Linear ramp from 0 at a to 1 at b, clamped. */
    private static double lin(double a, double b, double t) {
        // A zero or inverted window acts as a step at b instead of dividing by zero or a negative
        // width.
        if (b <= a) return t >= b ? 1.0 : 0.0;
        return class_3532.method_15350((t - a) / (b - a), 0.0, 1.0);
    }

    /**
     * Used for the dissolve and reveal ramps; it is a plain smoothstep.
     */
    private static double easeInOut(double x) { return smoothstep(x); }

    /** Interpolated wave coordinate t (0→1 forward, 1→0 reverse). */
    private static double waveTime(State st, float tickDelta) {
        int entryLen = st.prepLen + st.castLen;
        // The previous and current fractions use elapsed−1 and elapsed, so the coordinate is
        // linear in time, unlike the smoothstepped lift, and is clamped to 1 throughout SETTLE.
        double prevFrac = class_3532.method_15350((double) (st.elapsed - 1) / entryLen, 0.0, 1.0);
        double curFrac = class_3532.method_15350((double) st.elapsed / entryLen, 0.0, 1.0);
        double frac = class_3532.method_16436(tickDelta, prevFrac, curFrac);
        return st.dir == Direction.FORWARD ? frac : 1.0 - frac;
    }

    public static double dissolveAmount(UUID uuid, float tickDelta) {
        // Without a running transformation the dissolve is fully on for a dragon and off for a
        // human.
        State st = ACTIVE.get(uuid);
        if (st == null) return DragonClientState.isDragon(uuid) ? 1.0 : 0.0;
        double t = waveTime(st, tickDelta);
        double[] d = dissolveWindow(uuid);
        // The window is per variant; for DARK (0.16 to 0.6) a wave coordinate of 0.38 sits halfway
        // and gives 0.5.
        return easeInOut(lin(d[0], d[1], t));
    }

    public static double revealAmount(UUID uuid, float tickDelta) {
        State st = ACTIVE.get(uuid);
        if (st == null) return DragonClientState.isDragon(uuid) ? 1.0 : 0.0;
        double t = waveTime(st, tickDelta);
        double[] r = revealWindow(uuid);
        return easeInOut(lin(r[0], r[1], t));
    }

    public static double dragonDissolveAmount(UUID uuid, float td) {
        State st = ACTIVE.get(uuid);
        // Only reverse runs dissolve the dragon model; forward runs and inactive players return 0.
        if (st == null) return 0.0;
        if (st.dir == Direction.FORWARD) return 0.0;
        double t = waveTime(st, td);
        // As t falls from 1 during a reverse run, this starts at t = 0.52 and reaches full at t =
        // 0.33 (0.52 − 0.19).
        return easeInOut(class_3532.method_15350((0.52 - t) / 0.19, 0.0, 1.0));
    }

    public static double dragonTintAmount(UUID uuid, float td) {
        State st = ACTIVE.get(uuid);
        if (st == null) return 0.0;
        if (st.dir == Direction.FORWARD) return 0.0;
        double t = waveTime(st, td);
        // Zero while t is at or above 0.95 and full at or below 0.55, so in a reverse run the tint
        // builds as t falls through that band.
        return class_3532.method_15350(1.0 - lin(0.55, 0.95, t), 0.0, 1.0);
    }

    public static boolean isReverse(UUID uuid) {
        State st = ACTIVE.get(uuid);
        return st != null && st.dir == Direction.REVERSE;
    }

    public static double finalSweepAmount(UUID uuid, float td) {
        State st = ACTIVE.get(uuid);
        // Only forward runs of the LIGHT variant produce a sweep; every other case returns 0.
        if (st != null && st.dir == Direction.FORWARD) {
            if (DragonVariantState.get(uuid) != EffectVariant.LIGHT) return 0.0;
            double t = waveTime(st, td);
            return smoother(lin(0.7, 0.95, t)) * settleFade(st, td);
        }
        return 0.0;
    }

    public static double igniteAmount(UUID uuid, float td) {
        State st = ACTIVE.get(uuid);
        if (st != null && st.dir == Direction.FORWARD) {
            if (DragonVariantState.get(uuid) != EffectVariant.LIGHT) return 0.0;
            double t = waveTime(st, td);
            // Rises between t = 0.6 and 0.82 and falls to 0 between 0.9 and 1.0; since t is held
            // at 1 throughout SETTLE, the glow is already 0 there.
            return smoother(lin(0.6, 0.82, t)) * (1.0 - smoother(lin(0.9, 1.0, t))) * settleFade(st, td);
        }
        return 0.0;
    }

    /** Fades effects out over the SETTLE phase; 1 before it. */
    private static double settleFade(State st, float td) {
        // The fade follows phaseTick plus tickDelta over the SETTLE length, so halfway through
        // SETTLE it is 0.5; a zero-length SETTLE keeps it at 1.
        if (st.phase == Phase.SETTLE && st.settleLen > 0) {
            double p = class_3532.method_15350(((double) st.phaseTick + td) / st.settleLen, 0.0, 1.0);
            return 1.0 - smoother(p);
        }
        return 1.0;
    }

    public static double chargeAmount(UUID uuid, float td) {
        State st = ACTIVE.get(uuid);
        if (st != null && st.dir == Direction.FORWARD) {
            EffectVariant v = DragonVariantState.get(uuid);
            // Only forward runs of the DARK and RIFT variants charge; LIGHT uses the sweep and
            // ignite effects instead.
            if (v != EffectVariant.DARK && v != EffectVariant.RIFT) return 0.0;
            double t = waveTime(st, td);
            double ritual = smoother(lin(0.42, 0.86, t));
            double vanishG = smoother(lin(0.9, 1.0, t));
            // The ritual ramp builds between t = 0.42 and 0.86, and the last tenth of the wave
            // halves it, so the charge stays at 0.5 for all of SETTLE because no settle fade
            // applies here.
            return ritual * (1.0 - vanishG * 0.5);
        }
        return 0.0;
    }

    public static double scaleAmount(UUID uuid, float tickDelta) {
        State st = ACTIVE.get(uuid);
        if (st == null) return 0.0;
        double t = waveTime(st, tickDelta);
        // Ramps linearly over the first 30% of the wave coordinate; in a reverse run t starts at
        // 1, so it stays at 1 until t drops below 0.3.
        return lin(0.0, 0.3, t);
    }

    private static double[] dissolveWindow(UUID uuid) {
        // The switch covers the three variants; the dissolve always starts and finishes earlier
        // than the matching reveal window.
        return switch (DragonVariantState.get(uuid)) {
            case LIGHT -> new double[]{0.22, 0.78};
            case DARK -> new double[]{0.16, 0.6};
            case RIFT -> new double[]{0.18, 0.62};
        };
    }

    private static double[] revealWindow(UUID uuid) {
        // Reveal windows overlap the dissolve windows, so the two forms blend together for part of
        // the run.
        return switch (DragonVariantState.get(uuid)) {
            case LIGHT -> new double[]{0.42, 0.98};
            case DARK -> new double[]{0.3, 1.0};
            case RIFT -> new double[]{0.32, 1.0};
        };
    }

    /**
     * Each phase has its own sound and pitch; begin plays the PREP sound, advancePhase plays CAST
     * and SETTLE, and reverseFrom plays CAST.
     */
    private static void playPhaseSound(UUID uuid, Phase phase) {
        class_3414 ev;
        float pitch;
        switch (phase) {
            case PREP:
                ev = class_3417.field_15119;
                pitch = 0.7f;
                break;
            case CAST:
                ev = class_3417.field_14858;
                pitch = 0.6f;
                break;
            case SETTLE:
                ev = class_3417.field_14550;
                pitch = 1.0f;
                break;
            default:
                return;
        }
        playAt(uuid, ev, 1.0f, pitch);
    }

    private static void playRoar(UUID uuid) {
        // Played once per State, when the swap fires in CAST, louder than the phase sounds.
        playAt(uuid, class_3417.field_14671, 1.2f, 0.9f);
    }

    /** Plays a sound locally at the given player's position. */
    private static void playAt(UUID uuid, class_3414 ev, float vol, float pitch) {
        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        // Plays nothing when there is no world or the player is not loaded in it, so calls for
        // players out of range are silently dropped.
        if (world == null) return;
        class_1657 pl = world.method_18470(uuid);
        if (pl == null) return;
        world.method_8486(pl.method_23317(), pl.method_23318(), pl.method_23321(), ev, class_3419.field_15248, vol,
                pitch, false);
    }
}
