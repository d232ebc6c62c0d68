/*
 * Procedurally poses the left and right three-bone legs (leg, leg_down, foot_down) of a dragon
 * model while it walks, blending solved rotations over the animated pose. The entry point, apply,
 * runs each frame for each entity. It gates the effect on gait, air, climb, turn-rate and teleport
 * signals, and moves each leg through an off/lock/peel/swing cycle keyed to the walk clip phase.
 * It plans swing landings against world blocks, then turns the foot contact point into bone angles
 * with an analytic solver that is checked by forward kinematics. Per-entity state lives in a
 * concurrent map keyed by UUID, and a shadow mode only measures the solver against the animation.
 */
package daldelin.dragons.client.render;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_638;

import software.bernie.geckolib.cache.object.GeoBone;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.transform.TransformController;

@Environment(EnvType.CLIENT)
final class DragonProcLegs {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private DragonProcLegs() {
    }


    /**
     * Fixed rig data for one leg. l1 and l2 are the hip-knee and knee-ankle lengths used by the
     * two-bone solve, and l3 is the ankle-to-contact length. The th* fields are bind angles in
     * degrees. p1, p2 and p3 are the hip, knee and ankle pivots in model units, as fkAnkle
     * composes them.
     */
    @Environment(EnvType.CLIENT)
    private static final class Side {
        final double l1, l2, l3;
        final double th1bDeg, kneeIntBDeg, th3bDeg;
        final double hipYawDeg;
        final double[] p1, p2, p3;

        Side(double l1, double l2, double l3, double th1b, double kneeIntB, double th3b,
                double hipYawDeg, double[] p1, double[] p2, double[] p3) {
            this.l1 = l1; this.l2 = l2; this.l3 = l3;
            this.th1bDeg = th1b; this.kneeIntBDeg = kneeIntB; this.th3bDeg = th3b;
            this.hipYawDeg = hipYawDeg;
            this.p1 = p1; this.p2 = p2; this.p3 = p3;
        }
    }

    /**
     * The two sides mirror their pivot x values but differ in lengths, bind angles and hip yaw, so
     * each side keeps its own numbers instead of deriving one from the other.
     */
    private static final Side SIDE_L = new Side(
            0.6445, 1.5042, 0.933, 5.44, 152.19, -45.29, -12.5,
            new double[] { -0.91875, 2.81329, -0.34406 },
            new double[] { -0.895, 2.17218, -0.28296 },
            new double[] { -0.92, 0.91211, 0.53824 });

    private static final Side SIDE_R = new Side(
            0.6416, 1.557, 1.0529, -0.12, 139.86, -46.67, -24.35,
            new double[] { 0.91875, 2.81329, -0.34406 },
            new double[] { 0.895, 2.17218, -0.34546 },
            new double[] { 0.91, 0.97843, 0.654 });

    /**
     * Pad height added above the contact point when placing the ankle, in model units before
     * scaling.
     */
    private static final double PAD_H = 0.12;
    /**
     * Foot pitch targets in degrees: TH3_APEX is reached at the swing apex and TH3_PRETD just
     * before and at touchdown.
     */
    private static final double TH3_APEX = -25.0;
    private static final double TH3_PRETD = -38.0;
    /**
     * Ramp rate in radians per second, converted with Math.toDegrees where used: 3.0 becomes about
     * 171.9 degrees/s, or about 8.6 degrees per frame at dtSec 0.05.
     */
    private static final double TH3_TD_RAMP = 3.0;
    /**
     * Vertical slew of the lock height in world units per second. At dtSec 0.05 lockY moves at
     * most 0.2 per frame.
     */
    private static final double LOCK_SLEW = 4.0;
    /**
     * Joint limits in degrees for the solved hip, knee and ankle pitch; exceeding any of them
     * marks the solve as clamped.
     */
    private static final double HIP_X_MIN = -80.0, HIP_X_MAX = 20.0;
    private static final double KNEE_X_MIN = -12.0, KNEE_X_MAX = 60.0;
    private static final double ANK_X_MIN = -25.0, ANK_X_MAX = 75.0;
    /**
     * Limit in radians for both the hip roll and the landing ground slope.
     */
    private static final double PHI_MAX = 0.4363323129985824;
    private static final double DEG = 0.017453292519943295;

    /**
     * Order matters: code tests state <= ST_PEEL to mean "foot planted", which relies on LOCK and
     * PEEL sitting below SWING (OFF is excluded by the active checks first).
     */
    private static final int ST_OFF = -1, ST_LOCK = 0, ST_PEEL = 1, ST_SWING = 2;

    @Environment(EnvType.CLIENT)
    private static final class LegState {
        int state = ST_OFF;
        boolean active;
        float wLeg;

        /**
         * NaN means no previous phase sample, so no touchdown wrap can be detected on the next
         * frame.
         */
        float prevLp = Float.NaN;
        /**
         * One-shot latches: tdArmed allows one touchdown per cycle, and liftArmed allows one
         * liftoff per stance.
         */
        boolean tdArmed = true;
        boolean liftArmed = true;

        /**
         * World-space toe contact while planted; lockY slews toward lockTgtY. cx/cz is the
         * horizontal toe course and gSag the ground slope in radians.
         */
        double lockX, lockY, lockZ;
        double lockTgtY;
        double cx, cz, gSag;
        /**
         * NaN marks an uninitialised foot pitch, which the lock branch and onTouchdown then seed.
         */
        double th3Cur = Double.NaN;
        /**
         * Timer that throttles re-probing the ground column under a planted foot to once per 0.5
         * s.
         */
        float colAcc;

        boolean hasPlan;
        /**
         * Swing plan: start point, two Bezier handles in XZ, landing point, the course and slope
         * to adopt at landing, and the extra apex lift.
         */
        double sX, sY, sZ;
        double h1x, h1z, h2x, h2z;
        double landX, landY, landZ;
        double planCx, planCz, planG;
        float extraLift;
        /**
         * uBase is the swing progress at which a replan started, so arcPoint can remap the rest of
         * the swing; liftLp is the phase of an early liftoff, or NaN.
         */
        double uBase;
        double liftLp = Double.NaN;

        boolean replanned;
        /**
         * Travel direction at liftoff, compared later to detect a heading change.
         */
        double liftDirX, liftDirZ;
        int reachFrames;
        /**
         * Failure counters: a leg stops engaging once misses reaches 3 or invalid reaches 5.
         * clampStreak counts consecutive clamped solves, and every fifth consecutive clamp adds
         * one to invalid.
         */
        int misses;
        int invalid;
        int candFails;
        int clampStreak;
        int clampHits;
        int tdCount;

        /**
         * Last accepted solution as nine radians (hip x,y,z, knee x,y,z, ankle x,y,z). Frames
         * whose solve fails reuse it, and fade-out keeps writing it.
         */
        final float[] lastBaked = new float[9];
        boolean haveLast;
    }

    @Environment(EnvType.CLIENT)
    private static final class ProcState {
        final LegState[] legs = { new LegState(), new LegState() };
        /**
         * Overall blend weight in [0,1], slewed toward 1 while the gate holds and toward 0
         * otherwise.
         */
        float wProc;
        /**
         * Set once both legs are active at full weight and cleared below 0.95, so the flag does
         * not flicker around a single threshold.
         */
        boolean fullReplace;
        /**
         * Ensures clearFoldPrevLegs runs once per entry into full replace.
         */
        boolean foldCleared;
        boolean selftestDone;
        boolean selftestOk;
        /**
         * Scale at which the selftest last ran; NaN forces a run on first use.
         */
        float scaleAtTest = Float.NaN;

        /**
         * Last horizontal position used for teleport detection; shadow accumulators and the debug
         * log timer follow.
         */
        double prevPx, prevPz;
        float shAcc;
        double shSum, shMax, shWMax;
        int shN;
        float dbgAcc;
    }

    /**
     * Concurrent map because entities are looked up by UUID from several entry points; entries are
     * removed only in mode 0 or by clear.
     */
    private static final Map<UUID, ProcState> STATES = new ConcurrentHashMap<>();


    /**
     * True only while full replace is latched; see the hysteresis in apply.
     */
    static boolean isFullReplace(UUID id) {
        ProcState st = STATES.get(id);
        return st != null && st.fullReplace;
    }

    /**
     * Counts as engaged once the blend weight exceeds 0.01.
     */
    static boolean isEngaged(UUID id) {
        ProcState st = STATES.get(id);
        return st != null && st.wProc > 0.01f;
    }

    static float getWProc(UUID id) {
        ProcState st = STATES.get(id);
        return st == null ? 0.0f : st.wProc;
    }

    static void clear() {
        STATES.clear();
    }



    /**
     * Per-frame driver for one entity. It reads the gait signals, updates the blend weights, steps
     * each leg's state machine from its local phase, picks the contact point and foot pitch,
     * converts the ankle target into hip-relative model space, solves and checks it, and blends
     * the result onto the bones. A frame that fails to solve reuses the last good pose, or only
     * fades it out.
     */
    static void apply(DragonGeoModel model, class_1309 entity,
                      DragonFootIK.StanceState stance,
                      DragonFootIK.LimbState[] limbs, class_243 pos,
                      double[] groundDir, class_638 world, double feetY,
                      float scale, float dtSec, float partial,
                      float climbW, float renderYaw, boolean dbg) {
        // Mode 0 disables the feature and drops the entity's state, mode 1 is shadow measurement,
        // and any other value drives the bones.
        int mode = TransformController.getProcLegsMode();
        UUID id = entity.method_5667();
        if (mode == 0) {
            STATES.remove(id);
            return;
        }
        ProcState st = STATES.computeIfAbsent(id, k -> new ProcState());
        // The selftest runs on first use and again whenever the scale differs from the one last
        // tested.
        if (!st.selftestDone || st.scaleAtTest != scale) {
            st.selftestOk = selftest();
            st.selftestDone = true;
            st.scaleAtTest = scale;
        }
        // Scale is floored at 0.05 so the many divisions by unit stay finite.
        final double unit = Math.max(0.05, scale);

        float gw = (float) class_3532.method_15350(TransformController.getGaitWeight(id), 0.0, 1.0);
        float airW = (float) class_3532.method_15350(TransformController.getAirWeight(id), 0.0, 1.0);
        double clipPhase = TransformController.getClipPhase(id, partial);
        // Forward is (-sin ψ, cos ψ) and right is (-fz, fx). For renderYaw 0 that gives forward
        // (0,1), along +Z, and right (-1,0).
        double psi = Math.toRadians(renderYaw);
        double fxB = -Math.sin(psi), fzB = Math.cos(psi);
        double rxB = -fzB, rzB = fxB;
        double springY = TransformController.getBodySpringY(id);
        // Body offset relative to the entity position; without a spring value (NaN) there is no
        // offset.
        double offY = Double.isNaN(springY) ? 0.0 : springY - pos.field_1351;

        GeoBone fullB = model.getBone("full").orElse(null);
        double fullX = fullB != null ? fullB.getRotX() : 0.0;
        double fullZ = fullB != null ? fullB.getRotZ() : 0.0;

        // A jump of more than 2 blocks in x or z since the last frame counts as a teleport. While
        // the stored position is still (0,0), as on the first frame, no teleport is reported.
        boolean teleport = (st.prevPx != 0.0 || st.prevPz != 0.0)
                && (Math.abs(pos.field_1352 - st.prevPx) > 2.0 || Math.abs(pos.field_1350 - st.prevPz) > 2.0);
        st.prevPx = pos.field_1352;
        st.prevPz = pos.field_1350;

        // The ground direction is usable only if its length exceeds 0.01. dirDot is then the
        // cosine between travel and facing; without a direction the two are treated as aligned.
        boolean haveDir = groundDir[0] * groundDir[0] + groundDir[1] * groundDir[1] > 0.0001;
        double dirDot = haveDir ? groundDir[0] * fxB + groundDir[1] * fzB : 1.0;

        // Shadow mode: only measure the solver against the animated pose, never drive the bones.
        if (mode == 1) {
            // Legs are reset here so that leaving shadow mode starts from the off state with zero
            // weight.
            shadowTick(model, st, entity, pos, unit, offY, fullX, fullZ, fxB, fzB, rxB, rzB, dtSec, dbg);
            for (LegState leg : st.legs) {
                leg.state = ST_OFF;
                leg.active = false;
                leg.tdArmed = true;
                leg.wLeg = 0.0f;
            }
            st.wProc = 0.0f;
            st.fullReplace = false;
            return;
        }

        // Engage only with a passing selftest, enough gait and air weight, no climbing, a valid
        // clip phase, a yaw rate under 90 deg/s, travel within 60 degrees of facing, no teleport
        // and a low standing weight.
        final boolean gate = st.selftestOk && gw > 0.30f && airW > 0.9f
                && climbW == 0.0f && !Double.isNaN(clipPhase)
                && stance.yawRateDps < 90.0f && dirDot > 0.5 && !teleport
                && stance.wStand < 0.5f;

        // The weight falls twice as fast as it rises. With a slew of 2 and dtSec 0.05 it gains 0.1
        // per frame, reaching 1 in 10 frames, and loses 0.2 per frame.
        float slewUp = (float) TransformController.getProcSlew() * dtSec;
        float slewDn = slewUp * 2.0f;
        st.wProc += class_3532.method_15363((gate ? 1.0f : 0.0f) - st.wProc, -slewDn, slewUp);

        // Full replace needs both legs active and the weight essentially at 1. Between 0.95 and
        // 0.999 the previous value is kept.
        boolean bothActive = st.legs[0].active && st.legs[1].active;
        if (st.wProc >= 0.999f && bothActive) {
            if (!st.foldCleared) {
                DragonFootIK.clearFoldPrevLegs(id);
                st.foldCleared = true;
            }
            st.fullReplace = true;
        } else if (st.wProc < 0.95f) {
            st.fullReplace = false;
            st.foldCleared = false;
        }

        // After a teleport both lock points are stale, so both legs wait for the next touchdown to
        // re-anchor.
        if (teleport) {
            for (LegState leg : st.legs) {
                deactivate(leg);
            }
        }

        boolean swingOn = TransformController.isProcSwingEnabled();
        double v = TransformController.getGaitSpeed(id);
        // Animation speed is floored at 0.4 so the swing duration computed in onLiftoff stays
        // bounded.
        double mult = Math.max(0.4, TransformController.getGaitAnimSpeed(id));

        for (int idx = 0; idx < 2; idx++) {
            LegState leg = st.legs[idx];
            Side cfg = idx == 0 ? SIDE_L : SIDE_R;
            boolean right = idx == 1;
            String pfx = right ? "right_" : "left_";
            // Legs with too many landing misses or solver failures are no longer allowed to
            // engage.
            boolean legOk = leg.misses < 3 && leg.invalid < 5;

            // Airborne or climbing drops the leg at once; the fade-out below still writes
            // lastBaked while wLeg decays.
            if (airW < 0.6f || climbW > 0.0f) {
                deactivate(leg);
            }

            // Per-leg weight rises over 0.15 s and falls in half that time. At dtSec 0.05 the rate
            // is 0.333 per frame up and 0.667 down.
            float wTgt = gate && legOk && leg.active ? 1.0f : 0.0f;
            float wRate = dtSec / 0.15f;
            leg.wLeg += class_3532.method_15363(wTgt - leg.wLeg, -wRate * 2.0f, wRate);
            // With the gate off, the leg is deactivated only once its weight reaches 0, so the
            // fade-out can finish first.
            if (!gate && leg.wLeg <= 0.0f && leg.active) {
                deactivate(leg);
            }

            // Without a clip phase prevLp is cleared, so a valid phase on a later frame cannot
            // fake a touchdown wrap.
            if (Double.isNaN(clipPhase)) {
                leg.prevLp = Float.NaN;
                writeFadeOut(model, st, leg, pfx, stance);
                continue;
            }
            // lp is this leg's phase in [0,1) with 0 at touchdown. Stance is lp < duty and swing
            // is lp >= duty, and the lock holds until lockEnd, a fraction of duty, before the peel
            // starts.
            float lp = (float) DragonFootIK.frac(clipPhase - DragonFootIK.WALK_TD[idx]);
            float duty = DragonFootIK.WALK_DUTY[idx];
            double lockEnd = TransformController.getProcLock() * duty;
            // A drop of more than 0.5 means the phase passed through touchdown. For example,
            // prevLp 0.97 followed by lp 0.02 gives -0.95.
            boolean wrap = !Float.isNaN(leg.prevLp) && (lp - leg.prevLp) < -0.5f;

            // An inactive leg activates only on a touchdown wrap, so it always starts from a fresh
            // lock point.
            if (!leg.active) {
                if (gate && legOk && wrap && leg.tdArmed) {
                    activateAtTd(leg, stance, limbs[idx], idx, cfg, pos, groundDir, world, feetY, unit, fxB, fzB, rxB, rzB);
                    if (TransformController.isFootIkDebug()) {
                        DaldelinDragons.LOGGER.info("[PROCLEG] ENTER {} lock=({},{},{})", pfx,
                                fmt(leg.lockX), fmt(leg.lockY), fmt(leg.lockZ));
                    }
                }
            } else if (wrap && leg.tdArmed) {
                onTouchdown(leg, stance, limbs[idx], idx, cfg, pos, groundDir,
                        world, feetY, unit, fxB, fzB, rxB, rzB, swingOn, pfx);
            }
            if (leg.active) {
                // tdArmed is re-armed after lp passes duty (or when the leg drops out), so a
                // touchdown fires at most once per swing. liftArmed is re-armed while lp is below
                // duty, so liftoff fires once per stance.
                if (lp >= duty) leg.tdArmed = true;
                // The lock turns into a peel after lockEnd and before duty.
                if (leg.state == ST_LOCK && lp >= lockEnd && lp < duty) leg.state = ST_PEEL;
                if (leg.state != ST_SWING && lp >= duty && leg.liftArmed) {
                    leg.liftArmed = false;
                    onLiftoff(leg, stance, idx, cfg, pos, groundDir, world, feetY,
                            unit, v, mult, duty, swingOn, Double.NaN, pfx);
                }
                if (lp < duty) leg.liftArmed = true;

                // While planted, the ground under the lock point is re-probed every 0.5 s. Changes
                // of 0.1 or less are ignored so small noise does not move the foot.
                if (leg.state <= ST_PEEL) {
                    leg.colAcc += dtSec;
                    if (leg.colAcc >= 0.5f) {
                        leg.colAcc = 0.0f;
                        double c = DragonFootIK.columnTop(world, leg.lockX, leg.lockZ, feetY);
                        if (!Double.isNaN(c) && Math.abs(c - leg.lockTgtY) > 0.1) {
                            leg.lockTgtY = c;
                        }
                    }
                }

                // Heading turned noticeably since liftoff: replan the swing once from the current arc point.
                if (leg.state == ST_SWING && swingOn && leg.hasPlan && !leg.replanned && haveDir
                        && groundDir[0] * leg.liftDirX + groundDir[1] * leg.liftDirZ < 0.866) {
                    // The new plan starts from the current arc point, and uBase records the
                    // progress already made so arcPoint maps the rest of the swing onto the new
                    // curve.
                    double uNow = swingU(leg, lp, duty);
                    double[] cur = arcPoint(leg, uNow, unit);
                    leg.sX = cur[0];
                    leg.sY = cur[1];
                    leg.sZ = cur[2];
                    leg.uBase = uNow;
                    onLiftoff(leg, stance, idx, cfg, pos, groundDir, world, feetY,
                            unit, v, mult, duty, swingOn, uNow, pfx);
                    leg.replanned = true;
                }
            }
            leg.prevLp = lp;

            if (!leg.active) {
                writeFadeOut(model, st, leg, pfx, stance);
                continue;
            }

            // Height changes to the lock are slewed rather than snapped, limited to LOCK_SLEW *
            // dtSec per frame.
            if (leg.state <= ST_PEEL) {
                double r = LOCK_SLEW * dtSec;
                leg.lockY += class_3532.method_15350(leg.lockTgtY - leg.lockY, -r, r);
            }

            double pcX, pcY, pcZ, th3Deg, ccx, ccz;
            // The swing follows the planned arc and pitch; otherwise the foot stays on the lock
            // point and its pitch follows the peel or lock rule.
            if (leg.state == ST_SWING && swingOn && leg.hasPlan) {
                double u = swingU(leg, lp, duty);
                double[] pt = arcPoint(leg, u, unit);
                pcX = pt[0];
                pcY = pt[1];
                pcZ = pt[2];
                th3Deg = th3Swing(cfg, leg, u);
                ccx = leg.planCx;
                ccz = leg.planCz;
                leg.th3Cur = th3Deg;
            } else {
                pcX = leg.lockX;
                pcY = leg.lockY;
                pcZ = leg.lockZ;
                ccx = leg.cx;
                ccz = leg.cz;
                if (leg.state == ST_PEEL) {
                    // Peel progress runs from lockEnd to duty. With lockEnd 0.3, duty 0.6 and lp
                    // 0.45, prog is 0.5, so half of the peel angle is added.
                    double prog = class_3532.method_15350((lp - lockEnd) / Math.max(0.001, duty - lockEnd), 0.0, 1.0);
                    double th3Tgt = cfg.th3bDeg + Math.toDegrees(leg.gSag) + TransformController.getProcPeelDeg() * prog;
                    leg.th3Cur = th3Tgt;
                } else {
                    // In lock the pitch eases from its current value toward the bind pitch plus
                    // the ground slope. For example, from -38 toward -45.29 on flat ground it
                    // closes within one 0.05 s frame at the ramp rate.
                    double th3Tgt = cfg.th3bDeg + Math.toDegrees(leg.gSag);
                    if (Double.isNaN(leg.th3Cur)) leg.th3Cur = th3Tgt;
                    double rr = Math.toDegrees(TH3_TD_RAMP) * dtSec;
                    leg.th3Cur += class_3532.method_15350(th3Tgt - leg.th3Cur, -rr, rr);
                }
                th3Deg = leg.th3Cur;
            }

            // Ankle position derived from the toe contact point and the foot pitch.
            double th3 = th3Deg * DEG;
            // The absolute pitch is used so the ankle always sits behind the contact point along
            // the toe course, whatever the sign of th3.
            double sinT = Math.sin(Math.abs(th3));
            double cosT = Math.cos(th3);
            double awX = pcX - ccx * cfg.l3 * sinT * unit;
            double awY = pcY + (cfg.l3 * cosT + PAD_H) * unit;
            double awZ = pcZ - ccz * cfg.l3 * sinT * unit;

            // While planted, if the ankle stays beyond the reach limit from the hip for two
            // consecutive frames, liftoff is forced early. liftLp records the phase so swingU
            // measures progress from it instead of from duty.
            if (leg.state <= ST_PEEL) {
                double[] hip = hipWorld(cfg, pos, unit, offY, fullX, fullZ, fxB, fzB, rxB, rzB);
                double dist = Math.sqrt(sq(awX - hip[0]) + sq(awY - hip[1]) + sq(awZ - hip[2])) / unit;
                if (dist > TransformController.getProcReach() * (cfg.l1 + cfg.l2)) {
                    if (++leg.reachFrames >= 2) {
                        leg.reachFrames = 0;
                        leg.liftArmed = false;
                        leg.state = ST_SWING;
                        onLiftoff(leg, stance, idx, cfg, pos, groundDir, world, feetY,
                                unit, v, mult, duty, swingOn, Double.NaN, pfx);
                        leg.liftLp = lp;
                        if (TransformController.isFootIkDebug()) {
                            DaldelinDragons.LOGGER.info("[PROCLEG] EARLY {} dist={}", pfx, fmt(dist));
                        }
                    }
                } else {
                    leg.reachFrames = 0;
                }
            }

            // World -> model space: undo body yaw, then the "full" bone roll and pitch.
            double wx = (awX - pos.field_1352) / unit;
            // Subtracting offY + 0.01 undoes the same offset hipWorld adds. The projections invert
            // the body yaw, then the rotations by -fullZ and -fullX undo hipWorld's X-then-Z
            // order.
            double wy = (awY - pos.field_1351) / unit - (offY + 0.01);
            double wz = (awZ - pos.field_1350) / unit;
            double qx = wx * rxB + wz * rzB;
            double qy = wy;
            double qz = -(wx * fxB + wz * fzB);
            double c1 = Math.cos(-fullZ), s1 = Math.sin(-fullZ);
            double tx = qx * c1 - qy * s1, ty = qx * s1 + qy * c1;
            double c2 = Math.cos(-fullX), s2 = Math.sin(-fullX);
            double ty2 = ty * c2 - qz * s2, tz2 = ty * s2 + qz * c2;
            // The target is made relative to the hip pivot. x is negated into the solver frame,
            // and negated back for the right side, so both sides solve in one convention.
            double ax = tx - cfg.p1[0], ay = ty2 - cfg.p1[1], az = tz2 - cfg.p1[2];
            double sx = -ax, sy = ay, sz = az;
            if (right) sx = -sx;

            double[] keys = solveLeg(cfg, sx, sy, sz, th3Deg, leg);
            // A failed solve counts as invalid; the leg keeps its last good pose, or only fades
            // out if it has none.
            if (keys == null) {
                leg.invalid++;
                if (!leg.haveLast) { writeFadeOut(model, st, leg, pfx, stance); continue; }
            } else {
                float[] baked = bake(keys, right);
                // clampStreak is reset by any unclamped solve, so a non-zero value means this
                // frame clamped. A clamped solution cannot reach the target, so the FK error check
                // is skipped then.
                boolean clampHit = leg.clampStreak > 0;
                double[] fk = fkAnkle(cfg, baked);
                double err = Math.sqrt(sq(fk[0] - (ax + cfg.p1[0])) + sq(fk[1] - (ay + cfg.p1[1]))
                        + sq(fk[2] - (az + cfg.p1[2])));
                // An FK error above 0.03 model units rejects the solution without replacing
                // lastBaked.
                if (!clampHit && err > 0.03) {
                    leg.invalid++;
                    if (TransformController.isFootIkDebug()) {
                        DaldelinDragons.LOGGER.warn("[PROCLEG] FK-\u0430\u0441\u0441\u0435\u0440\u0442 {} err={} \u2014 fallbackFrame", pfx, fmt(err));
                    }
                    if (!leg.haveLast) { writeFadeOut(model, st, leg, pfx, stance); continue; }
                } else {
                    System.arraycopy(baked, 0, leg.lastBaked, 0, 9);
                    leg.haveLast = true;
                }
            }

            // With swing disabled, the bones are driven only during stance, fading in and out over
            // 0.06 of phase at each end. With duty 0.6 and lp 0.03, wWin is 0.5.
            float wWin = 1.0f;
            if (!swingOn) {
                if (lp >= duty) wWin = 0.0f;
                else wWin = Math.min(class_3532.method_15363(lp / 0.06f, 0.0f, 1.0f),
                        class_3532.method_15363((duty - lp) / 0.06f, 0.0f, 1.0f));
            }
            float wEff = st.wProc * leg.wLeg * wWin * (1.0f - stance.wStand);
            writeLeg(model, pfx, leg.lastBaked, wEff);
        }


        // Debug summary at most every 2 s of frame time.
        if (dbg) {
            st.dbgAcc += dtSec;
            if (st.dbgAcc >= 2.0f) {
                st.dbgAcc = 0.0f;
                DaldelinDragons.LOGGER.info("[PROCLEG] w={} full={} L(st={} miss={} inv={} cand={} clamp={}) R(st={} miss={} inv={} cand={} clamp={})",
                        fmt(st.wProc), st.fullReplace,
                        st.legs[0].state, st.legs[0].misses, st.legs[0].invalid, st.legs[0].candFails, st.legs[0].clampHits,
                        st.legs[1].state, st.legs[1].misses, st.legs[1].invalid, st.legs[1].candFails, st.legs[1].clampHits);
            }
        }
    }


    /**
     * lastBaked, haveLast and wLeg are left untouched so the fade-out can keep blending the last
     * pose.
     */
    private static void deactivate(LegState leg) {
        leg.active = false;
        leg.state = ST_OFF;
        leg.tdArmed = true;
        leg.hasPlan = false;
        leg.th3Cur = Double.NaN;
        leg.liftLp = Double.NaN;
        leg.uBase = 0.0;
    }

    private static void writeFadeOut(DragonGeoModel model, ProcState st, LegState leg,
                                     String pfx, DragonFootIK.StanceState stance) {
        if (!leg.haveLast) return;
        // Same weight as the driven path, but without the stance window.
        float wEff = st.wProc * leg.wLeg * (1.0f - stance.wStand);
        if (wEff < 0.001f) return;
        writeLeg(model, pfx, leg.lastBaked, wEff);
    }

    /**
     * Each of the nine channels is moved from the current bone value toward the baked one by w,
     * capped at 1, so w = 1 replaces the animated rotation. Missing bones are skipped, and the
     * array is read as hip, knee, ankle triples.
     */
    private static void writeLeg(DragonGeoModel model, String pfx, float[] baked, float wEff) {
        if (wEff < 0.001f) return;
        float w = Math.min(1.0f, wEff);
        String[] bones = { pfx + "leg", pfx + "leg_down", pfx + "foot_down" };
        for (int b = 0; b < 3; b++) {
            GeoBone bone = model.getBone(bones[b]).orElse(null);
            if (bone == null) continue;
            int o = b * 3;
            bone.setRotX(bone.getRotX() + (baked[o] - bone.getRotX()) * w);
            bone.setRotY(bone.getRotY() + (baked[o + 1] - bone.getRotY()) * w);
            bone.setRotZ(bone.getRotZ() + (baked[o + 2] - bone.getRotZ()) * w);
        }
    }

    private static void activateAtTd(LegState leg, DragonFootIK.StanceState stance,
                                     DragonFootIK.LimbState limb, int idx, Side cfg,
                                     class_243 pos, double[] groundDir, class_638 world,
                                     double feetY, double unit,
                                     double fxB, double fzB, double rxB, double rzB) {
        double fx = groundDir[0], fz = groundDir[1];
        // predictFoot is called first, and the predicted foot x/z is then read from
        // DragonFootIK.FOOT_XZ.
        DragonFootIK.predictFoot(stance, idx, pos, fx, fz, (float) unit, DragonFootIK.WALK_S_TD[idx]);
        double[] c = toeCourse(cfg, fxB, fzB, rxB, rzB);
        // Toe offset uses the pre-touchdown foot pitch (-38 degrees, in radians).
        double sinT = Math.sin(Math.abs(TH3_PRETD * DEG));
        // The toe is placed ahead of the predicted foot along the course by the ankle-to-contact
        // length at the pre-touchdown pitch.
        double toeX = DragonFootIK.FOOT_XZ[0] + c[0] * cfg.l3 * sinT * unit;
        double toeZ = DragonFootIK.FOOT_XZ[1] + c[1] * cfg.l3 * sinT * unit;
        // The limb's own level is preferred; otherwise the smoothed column top at the toe is used.
        // With no ground the method returns before marking the leg active.
        double lvl = !Double.isNaN(limb.wLvl) ? limb.wLvl
                : DragonFootIK.columnTopSmooth(world, toeX, toeZ, feetY);
        if (Double.isNaN(lvl)) return;
        leg.lockX = toeX; leg.lockZ = toeZ;
        leg.lockY = lvl; leg.lockTgtY = lvl;
        leg.cx = c[0]; leg.cz = c[1]; leg.gSag = 0.0;
        // The foot starts at the pre-touchdown pitch, and the lock branch then ramps it to the
        // bind pitch.
        leg.th3Cur = TH3_PRETD;
        leg.state = ST_LOCK;
        leg.active = true;
        leg.tdArmed = false;
        leg.liftArmed = true;
        leg.colAcc = 0.0f;
        leg.hasPlan = false;
        leg.uBase = 0.0;
        leg.liftLp = Double.NaN;
    }

    private static void onTouchdown(LegState leg, DragonFootIK.StanceState stance,
                                    DragonFootIK.LimbState limb, int idx, Side cfg,
                                    class_243 pos, double[] groundDir, class_638 world,
                                    double feetY, double unit,
                                    double fxB, double fzB, double rxB, double rzB,
                                    boolean swingOn, String pfx) {
        leg.tdArmed = false;
        leg.liftArmed = true;
        leg.colAcc = 0.0f;
        leg.uBase = 0.0;
        leg.liftLp = Double.NaN;

        // With a plan, the leg plants at the planned landing and compares it to the ground there.
        // A gap over 0.5 counts as a miss and keeps the planned height. A gap between 0.05 and 0.5
        // retargets the lock height.
        if (swingOn && leg.hasPlan) {
            leg.lockX = leg.landX; leg.lockZ = leg.landZ;
            leg.lockY = leg.landY; leg.lockTgtY = leg.landY;
            leg.cx = leg.planCx; leg.cz = leg.planCz; leg.gSag = leg.planG;
            double c = DragonFootIK.columnTopSmooth(world, leg.lockX, leg.lockZ, feetY);
            if (!Double.isNaN(c)) {
                double d = c - leg.lockY;
                if (Math.abs(d) > 0.5) leg.misses++;
                else if (Math.abs(d) > 0.05) leg.lockTgtY = c;
            }
        } else {
            // Without a plan the lock is re-anchored as at first activation. If that finds no
            // ground it returns early, and the previous lock point stays while the state below
            // becomes LOCK.
            activateAtTd(leg, stance, limb, idx, cfg, pos, groundDir, world, feetY,
                    unit, fxB, fzB, rxB, rzB);
        }
        leg.state = ST_LOCK;
        if (Double.isNaN(leg.th3Cur)) leg.th3Cur = TH3_PRETD;
        leg.tdCount++;
        if (TransformController.isFootIkDebug()) {
            DaldelinDragons.LOGGER.info("[PROCLEG] E_TD {} lock=({},{},{}) dLvl={} miss={} clampHits={}", pfx,
                    fmt(leg.lockX), fmt(leg.lockY), fmt(leg.lockZ), fmt(leg.lockTgtY - leg.lockY),
                    leg.misses, leg.clampHits);
        }
        // Reset after logging, so clampHits counts the clamps from one touchdown to the next.
        leg.clampHits = 0;
    }

    private static void onLiftoff(LegState leg, DragonFootIK.StanceState stance, int idx, Side cfg,
                                  class_243 pos, double[] groundDir, class_638 world, double feetY,
                                  double unit, double v, double mult, double duty,
                                  boolean swingOn, double uNow, String pfx) {
        leg.state = ST_SWING;
        // NaN uNow marks a fresh liftoff starting from the lock point. Otherwise this is a replan,
        // where the caller has already set the start point and uBase.
        if (Double.isNaN(uNow)) {
            leg.sX = leg.lockX; leg.sY = leg.lockY; leg.sZ = leg.lockZ;
            leg.uBase = 0.0;
            leg.replanned = false;
        }
        leg.liftDirX = groundDir[0];
        leg.liftDirZ = groundDir[1];

        if (!swingOn) { leg.hasPlan = false; return; }
        // Swing duration scales with the swing share of the cycle and inversely with animation
        // speed. With duty 0.6 and mult 1 it is 10.
        double tSwing = (1.0 - duty) * 25.0 / mult;
        double fx = groundDir[0], fz = groundDir[1];
        DragonFootIK.predictFoot(stance, idx, pos, fx, fz, (float) unit, DragonFootIK.WALK_S_TD[idx]);
        double[] c = toeCourse(cfg, fx, fz, -fz, fx);
        double sinTd = Math.sin(Math.abs(TH3_PRETD * DEG));
        // The nominal landing is the predicted foot advanced by speed times swing duration along
        // travel, plus the toe offset along the course.
        double nomX = DragonFootIK.FOOT_XZ[0] + fx * v * tSwing + c[0] * cfg.l3 * sinTd * unit;
        double nomZ = DragonFootIK.FOOT_XZ[1] + fz * v * tSwing + c[1] * cfg.l3 * sinTd * unit;
        double baseLand = !Double.isNaN(stance.bodyTgtY) ? stance.bodyTgtY : leg.lockY;
        double cs = TransformController.getProcCand() * unit;
        // Landing candidates along the travel direction, tried in order; the first valid one wins.
        double[] shifts = { 0.0, -cs, cs, -cs * 2.0, cs * 1.5 };
        // Each candidate must have toe and heel ground within 0.30 of each other, no wall ahead, a
        // height change from -0.45 to 0.95, headroom, and reach from the predicted hip.
        double bestX = Double.NaN, bestZ = Double.NaN, bestLvl = Double.NaN, bestG = 0.0;
        boolean found = false;
        for (double sh : shifts) {
            double cxp = nomX + fx * sh, czp = nomZ + fz * sh;
            double lvlToe = DragonFootIK.columnTop(world, cxp, czp, feetY);
            if (Double.isNaN(lvlToe)) continue;
            double lvlHeel = DragonFootIK.columnTop(world, cxp - c[0] * 0.55 * unit,
                    czp - c[1] * 0.55 * unit, feetY);
            if (Double.isNaN(lvlHeel) || Math.abs(lvlToe - lvlHeel) > 0.30) continue;
            double front = DragonFootIK.columnTop(world, cxp + c[0] * 0.35 * unit,
                    czp + c[1] * 0.35 * unit, feetY);
            if (!Double.isNaN(front) && front > lvlToe + TransformController.getProcWall()) continue;
            double h = lvlToe - baseLand;
            if (h < -0.45f || h > 0.95f) continue;
            if (!headroomOk(world, cxp, czp, lvlToe)) continue;
            double hipX = pos.field_1352 + fx * v * tSwing + cfg.p1[0] * unit * 0.0;
            double hipZ = pos.field_1350 + fz * v * tSwing;
            double hipY = (!Double.isNaN(stance.bodyTgtY) ? stance.bodyTgtY : pos.field_1351) + cfg.p1[1] * unit;
            double aY = lvlToe + (cfg.l3 * Math.cos(cfg.th3bDeg * DEG) + PAD_H) * unit;
            double aX = cxp - c[0] * cfg.l3 * Math.sin(Math.abs(cfg.th3bDeg * DEG)) * unit;
            double aZ = czp - c[1] * cfg.l3 * Math.sin(Math.abs(cfg.th3bDeg * DEG)) * unit;
            double reach = Math.sqrt(sq(aX - hipX) + sq(aY - hipY) + sq(aZ - hipZ)) / unit;
            // Backward-shifted candidates use a fixed, tighter 0.98 reach factor; the others use
            // the configured reach.
            double lim = (sh < 0.0 ? 0.98 : TransformController.getProcReach()) * (cfg.l1 + cfg.l2);
            if (reach > lim) continue;
            double edge = distToBlockEdge(cxp, czp, c[0], c[1]);
            // Near a block edge with a drop of over 0.6, or no ground, beyond it, the candidate is
            // pulled back along the course so it sits the configured edge distance plus 0.05 from
            // the edge.
            if (edge < TransformController.getProcEdge() * unit) {
                double drop = DragonFootIK.columnTop(world,
                        cxp + c[0] * (edge + 0.1), czp + c[1] * (edge + 0.1), feetY);
                if (Double.isNaN(drop) || drop < lvlToe - 0.6) {
                    double back = TransformController.getProcEdge() * unit - edge + 0.05;
                    cxp -= c[0] * back;
                    czp -= c[1] * back;
                }
            }
            bestX = cxp; bestZ = czp; bestLvl = lvlToe;
            // Slope is the toe-to-heel rise over 0.55 units, clamped to ±PHI_MAX. Toe 65.0 and
            // heel 64.8 at unit 1 give atan2(0.2, 0.55), about 0.349 rad.
            bestG = class_3532.method_15350(Math.atan2(lvlToe - lvlHeel, 0.55 * unit), -PHI_MAX, PHI_MAX);
            found = true;
            break;
        }
        if (!found) {
            // If no candidate passes, the leg lands at the nominal point at its current lock
            // height with a flat slope.
            bestX = nomX; bestZ = nomZ; bestLvl = leg.lockY; bestG = 0.0;
            leg.candFails++;
        } else {
            leg.candFails = 0;
        }
        leg.landX = bestX; leg.landZ = bestZ; leg.landY = bestLvl;
        leg.planCx = c[0]; leg.planCz = c[1]; leg.planG = bestG;

        double dx = leg.landX - leg.sX, dz = leg.landZ - leg.sZ;
        double dist = Math.hypot(dx, dz);
        // The handles lie on the straight start-to-landing line at the tan1 and tan2 fractions of
        // its length. A near-zero distance falls back to the travel direction.
        double hx = dist > 0.001 ? dx / dist : fx;
        double hz = dist > 0.001 ? dz / dist : fz;
        leg.h1x = leg.sX + hx * TransformController.getProcTan1() * dist;
        leg.h1z = leg.sZ + hz * TransformController.getProcTan1() * dist;
        leg.h2x = leg.landX - hx * TransformController.getProcTan2() * dist;
        leg.h2z = leg.landZ - hz * TransformController.getProcTan2() * dist;

        // Sample the arc for obstacles and raise the swing apex if it would clip terrain.
        float extra = 0.0f;
        double clear = TransformController.getProcClear() * unit;
        for (double t : new double[] { 0.3, 0.6, 0.9 }) {
            double[] bp = bezier(leg, t);
            double ct = DragonFootIK.columnTop(world, bp[0], bp[1], feetY);
            if (Double.isNaN(ct)) continue;
            // The flight height uses the same smoothstep and bell as arcPoint with base clearance
            // only. Dividing the deficit by the bell, floored at 0.35, gives the apex lift needed
            // at that point. At t 0.6 the bell is about 0.80, so a 0.4 deficit needs about 0.50.
            double s = t * t * (3.0 - 2.0 * t);
            double bell = Math.sin(Math.PI * Math.pow(t, 0.85));
            bell *= bell;
            double flight = leg.sY + (leg.landY - leg.sY) * s + clear * bell;
            double deficit = ct - flight;
            if (deficit > 0.0) extra = Math.max(extra, (float) (deficit / Math.max(0.35, bell)));
        }
        if (extra > 0.0f) extra += (float) TransformController.getWalkGap();
        // A clearance gap is added only when an obstacle was found, and the result is capped at
        // the walk lift maximum.
        leg.extraLift = (float) class_3532.method_15350(extra, 0.0, TransformController.getWalkLiftMax());
        leg.hasPlan = true;

        if (TransformController.isFootIkDebug()) {
            DaldelinDragons.LOGGER.info("[PROCLEG] E_LIFT {} land=({},{},{}) found={} extra={} candFails={}", pfx,
                    fmt(leg.landX), fmt(leg.landY), fmt(leg.landZ), found, fmt(leg.extraLift), leg.candFails);
        }
    }


    /**
     * Normal swings map duty..1 to 0..1; with duty 0.6 and lp 0.8, u is 0.5. After an early
     * liftoff progress runs from liftLp and wraps past 1. With liftLp 0.5 and lp 0.1, x is 0.6
     * over a span of 0.5, and u clamps to 1.
     */
    private static double swingU(LegState leg, double lp, double duty) {
        double u;
        if (!Double.isNaN(leg.liftLp)) {
            double span = 1.0 - leg.liftLp;
            double x = lp >= leg.liftLp ? lp - leg.liftLp : lp + 1.0 - leg.liftLp;
            u = class_3532.method_15350(x / Math.max(0.001, span), 0.0, 1.0);
        } else {
            u = class_3532.method_15350((lp - duty) / Math.max(0.001, 1.0 - duty), 0.0, 1.0);
        }
        return u;
    }

    private static double[] arcPoint(LegState leg, double u, double unit) {
        // Progress after uBase is stretched to the full curve. With uBase 0.4 and u 0.7, ua is
        // 0.5; once uBase reaches 1, ua is held at 1.
        double ua = leg.uBase < 1.0 ? (u - leg.uBase) / (1.0 - leg.uBase) : 1.0;
        ua = class_3532.method_15350(ua, 0.0, 1.0);
        double[] xz = bezier(leg, ua);
        // Height blends start to landing by smoothstep and adds a squared-sine bell. The bell is 0
        // at both ends and peaks where ua^0.85 is 0.5, near ua 0.44.
        double s = ua * ua * (3.0 - 2.0 * ua);
        double bell = Math.sin(Math.PI * Math.pow(ua, 0.85));
        bell *= bell;
        double y = leg.sY + (leg.landY - leg.sY) * s + (TransformController.getProcClear() * unit + leg.extraLift) * bell;
        return new double[] { xz[0], y, xz[1] };
    }

    /**
     * Cubic Bezier through start, two handles and landing, in XZ only.
     */
    private static double[] bezier(LegState leg, double t) {
        double mt = 1.0 - t;
        double a = mt * mt * mt, b = 3 * mt * mt * t, cc = 3 * mt * t * t, d = t * t * t;
        return new double[] {
                a * leg.sX + b * leg.h1x + cc * leg.h2x + d * leg.landX,
                a * leg.sZ + b * leg.h1z + cc * leg.h2z + d * leg.landZ
        };
    }

    /**
     * Pitch runs linearly from the end-of-peel angle to the apex pitch at u 0.44, then to the
     * pre-touchdown pitch at 0.90, and holds there. The landing slope is blended in by smoothstep.
     */
    private static double th3Swing(Side cfg, LegState leg, double u) {
        double start = cfg.th3bDeg + Math.toDegrees(leg.gSag) + TransformController.getProcPeelDeg();
        double t;
        if (u < 0.44) {
            double s = u / 0.44;
            t = start + (TH3_APEX - start) * s;
        } else if (u < 0.90) {
            double s = (u - 0.44) / 0.46;
            t = TH3_APEX + (TH3_PRETD - TH3_APEX) * s;
        } else {
            t = TH3_PRETD;
        }
        double gDeg = Math.toDegrees(leg.planG) * (u * u * (3 - 2 * u));
        return t + gDeg;
    }

    private static double[] toeCourse(Side cfg, double fxB, double fzB, double rxB, double rzB) {
        // The forward axis is turned about the vertical by the side's hip yaw, with the sign
        // flipped for the right side: -12.5 degrees for the left and +24.35 for the right. The
        // result is a unit vector, as the body axes are orthonormal.
        double aDeg = (cfg == SIDE_L) ? cfg.hipYawDeg : -cfg.hipYawDeg;
        double a = aDeg * DEG;
        double ca = Math.cos(a), sa = Math.sin(a);
        return new double[] { fxB * ca + rxB * sa, fzB * ca + rzB * sa };
    }


    private static double[] hipWorld(Side cfg, class_243 pos, double unit, double offY,
                                     double fullX, double fullZ,
                                     double fxB, double fzB, double rxB, double rzB) {
        // The hip pivot is pitched by fullX in the YZ plane, then rolled by fullZ in the XY plane.
        // It is then placed with model x along the right axis and model z against forward, scaled,
        // and raised by offY + 0.01.
        double y1 = cfg.p1[1] * Math.cos(fullX) - cfg.p1[2] * Math.sin(fullX);
        double z1 = cfg.p1[1] * Math.sin(fullX) + cfg.p1[2] * Math.cos(fullX);
        double x2 = cfg.p1[0] * Math.cos(fullZ) - y1 * Math.sin(fullZ);
        double y2 = cfg.p1[0] * Math.sin(fullZ) + y1 * Math.cos(fullZ);
        return new double[] {
                pos.field_1352 + unit * (x2 * rxB + (-z1) * fxB),
                pos.field_1351 + unit * (y2 + offY + 0.01),
                pos.field_1350 + unit * (x2 * rzB + (-z1) * fzB)
        };
    }

    private static boolean headroomOk(class_638 world, double x, double z, double lvl) {
        // One mutable block position is reused for both probes.
        class_2338.class_2339 pos = new class_2338.class_2339();
        int bx = class_3532.method_15357(x), bz = class_3532.method_15357(z);
        // The toe column is probed at 0.2 and 0.5 above the landing level. An empty shape passes;
        // a shape whose vertical extent spans the band from lvl+0.15 to lvl+0.6 fails.
        for (double dy : new double[] { 0.2, 0.5 }) {
            pos.method_10103(bx, class_3532.method_15357(lvl + dy), bz);
            class_2680 bs = world.method_8320(pos);
            class_265 shape = bs.method_26220(world, pos);
            if (shape.method_1110()) continue;
            if (pos.method_10264() + shape.method_1091(class_2350.class_2351.field_11052) < lvl + 0.6
                    && pos.method_10264() + shape.method_1105(class_2350.class_2351.field_11052) > lvl + 0.15) return false;
        }
        return true;
    }

    private static double distToBlockEdge(double x, double z, double cx, double cz) {
        double fx = x - Math.floor(x), fz = z - Math.floor(z);
        // This is the parameter along (cx, cz) to the next whole-block boundary in x or z; an axis
        // with a near-zero component never limits it. At x 10.3 with cx 0.5, dx is 0.7 / 0.5 =
        // 1.4.
        double dx = cx > 1e-6 ? (1.0 - fx) / cx : (cx < -1e-6 ? -fx / cx : Double.MAX_VALUE);
        double dz = cz > 1e-6 ? (1.0 - fz) / cz : (cz < -1e-6 ? -fz / cz : Double.MAX_VALUE);
        return Math.min(dx, dz);
    }

    private static double[] solveLeg(Side cfg, double sx, double sy, double sz,
                                     double th3Deg, LegState leg) {
        double yaw = cfg.hipYawDeg * DEG;
        boolean clamp = false;
        // Hip roll chosen so the target lies in the yawed leg plane; smaller of the two roots.
        double A = sx, B = -sy;
        // The roll z satisfies A·cos z + B·sin z = C, written as r0·cos(z - z0) = C with z0 =
        // atan2(B, A). A target on the roll axis, r0 near 0, takes roll 0.
        double C = sz * Math.tan(yaw);
        double r0 = Math.hypot(A, B);
        double z;
        if (r0 < 1e-6) {
            z = 0.0;
        } else {
            double ac = Math.acos(class_3532.method_15350(C / r0, -1.0, 1.0));
            double z0 = Math.atan2(B, A);
            double c1 = wrapPi(z0 - ac), c2 = wrapPi(z0 + ac);
            z = Math.abs(c1) <= Math.abs(c2) ? c1 : c2;
        }
        if (Math.abs(z) > PHI_MAX) {
            z = Math.copySign(PHI_MAX, z);
            clamp = true;
        }
        // The target is rolled by z and then rotated by -yaw, leaving the planar pair (wx, wz) for
        // the two-bone solve.
        double cz = Math.cos(z), sz2 = Math.sin(z);
        double wx1 = sx * cz - sy * sz2, wy1 = sx * sz2 + sy * cz;
        double cy = Math.cos(-yaw), sy2 = Math.sin(-yaw);
        double wz = -wx1 * sy2 + sz * cy, wx = -wy1;
        double dRaw = Math.hypot(wx, wz);
        // Distance is kept strictly inside the reachable annulus; for the left side the upper
        // bound is 0.995 × 2.1487, about 2.138.
        double d = class_3532.method_15350(dRaw, Math.abs(cfg.l1 - cfg.l2) + 0.01,
                0.995 * (cfg.l1 + cfg.l2));
        if (d != dRaw) clamp = true;
        // Two-bone planar solve (law of cosines) for hip pitch and knee bend.
        double psiT = Math.atan2(wz, Math.max(wx, 0.05));
        double delta = Math.acos(class_3532.method_15350(
                (cfg.l1 * cfg.l1 + d * d - cfg.l2 * cfg.l2) / (2 * cfg.l1 * d), -1.0, 1.0));
        // Interior knee angle. Left side with d 1.8: (0.4154 + 2.2626 - 3.24) / 1.9389 is about
        // -0.290, giving about 106.9 degrees, so xKnee is 152.19 - 106.9, about 45.3.
        double kInt = Math.acos(class_3532.method_15350(
                (cfg.l1 * cfg.l1 + cfg.l2 * cfg.l2 - d * d) / (2 * cfg.l1 * cfg.l2), -1.0, 1.0));

        double xHip = Math.toDegrees(psiT - delta) - cfg.th1bDeg;
        double xKnee = cfg.kneeIntBDeg - Math.toDegrees(kInt);
        if (xHip < HIP_X_MIN) { xHip = HIP_X_MIN; clamp = true; }
        if (xHip > HIP_X_MAX) { xHip = HIP_X_MAX; clamp = true; }
        if (xKnee < KNEE_X_MIN) { xKnee = KNEE_X_MIN; clamp = true; }
        if (xKnee > KNEE_X_MAX) { xKnee = KNEE_X_MAX; clamp = true; }
        // The ankle takes whatever pitch is left after hip and knee, so the chain sum reaches the
        // requested foot pitch th3Deg.
        double xAnkle = th3Deg - cfg.th3bDeg - xHip - xKnee;
        if (xAnkle < ANK_X_MIN) { xAnkle = ANK_X_MIN; clamp = true; }
        if (xAnkle > ANK_X_MAX) { xAnkle = ANK_X_MAX; clamp = true; }

        double zHip = Math.toDegrees(z);
        // Shadow mode passes null so measuring does not touch the failure counters.
        if (leg != null) {
            if (clamp) {
                leg.clampHits++;
                if (++leg.clampStreak == 5) leg.invalid++;
            } else leg.clampStreak = 0;
        }
        // Degrees in bake's layout. The foot gets -zHip so the hip roll does not tilt the foot.
        double[] out = { xHip, cfg.hipYawDeg, zHip,
                xKnee, 0.0, 0.0,
                xAnkle, 0.0, -zHip };
        // Any NaN rejects the whole solution.
        for (double q : out) if (Double.isNaN(q)) return null;
        return out;
    }

    /**
     * Wraps into [-π, π] so the roll roots can be compared by magnitude.
     */
    private static double wrapPi(double a) {
        while (a > Math.PI) a -= 2 * Math.PI;
        while (a < -Math.PI) a += 2 * Math.PI;
        return a;
    }

    private static float[] bake(double[] keys, boolean right) {
        float[] b = new float[9];
        for (int j = 0; j < 3; j++) {
            double x = keys[j * 3], y = keys[j * 3 + 1], z = keys[j * 3 + 2];
            // The right side negates yaw and roll to mirror the left side's solution.
            if (right) {
                y = -y;
                z = -z;
            }
            // Converted to radians with x and y negated and z kept, matching the sign convention
            // fkAnkle and writeLeg use.
            b[j * 3] = (float) (-x * DEG);
            b[j * 3 + 1] = (float) (-y * DEG);
            b[j * 3 + 2] = (float) (z * DEG);
        }
        return b;
    }

    // Forward kinematics of the ankle pivot from baked hip and knee rotations (model space).
    private static double[] fkAnkle(Side cfg, float[] baked) {
        // The ankle is p1 + R_hip((p2 - p1) + R_knee(p3 - p2)); only the first six baked values
        // are read.
        double[] u = { cfg.p3[0] - cfg.p2[0], cfg.p3[1] - cfg.p2[1], cfg.p3[2] - cfg.p2[2] };
        u = rotZYX(u, baked[3], baked[4], baked[5]);
        u[0] += cfg.p2[0] - cfg.p1[0];
        u[1] += cfg.p2[1] - cfg.p1[1];
        u[2] += cfg.p2[2] - cfg.p1[2];
        u = rotZYX(u, baked[0], baked[1], baked[2]);
        return new double[] { u[0] + cfg.p1[0], u[1] + cfg.p1[1], u[2] + cfg.p1[2] };
    }

    /**
     * Rotates about X first, then Y, then Z, so the overall rotation is Rz·Ry·Rx.
     */
    private static double[] rotZYX(double[] v, double rx, double ry, double rz) {
        double x = v[0], y = v[1], z = v[2];
        double cy = y * Math.cos(rx) - z * Math.sin(rx), cz = y * Math.sin(rx) + z * Math.cos(rx);
        y = cy; z = cz;
        double cx = x * Math.cos(ry) + z * Math.sin(ry), cz2 = -x * Math.sin(ry) + z * Math.cos(ry);
        x = cx; z = cz2;
        cx = x * Math.cos(rz) - y * Math.sin(rz);
        cy = x * Math.sin(rz) + y * Math.cos(rz);
        return new double[] { cx, cy, z };
    }

    /**
     * Six targets per side around the bind ankle position are solved and checked with FK. Targets
     * the solver clamps are skipped, and any error above 0.02 fails the
     * test. The result does not depend on scale.
     */
    private static boolean selftest() {
        boolean ok = true;
        double worst = 0.0;
        for (int side = 0; side < 2; side++) {
            Side cfg = side == 0 ? SIDE_L : SIDE_R;
            boolean right = side == 1;
            // The bind ankle relative to the hip is the base target. Lateral offsets are mirrored
            // for the right side, and x is flipped as in apply.
            double bx = cfg.p3[0] - cfg.p1[0], by = cfg.p3[1] - cfg.p1[1], bz = cfg.p3[2] - cfg.p1[2];
            double[][] targets = {
                    { bx, by, bz },
                    { bx, by + 0.4, bz - 0.5 },
                    { bx, by + 0.3, bz + 0.3 },
                    { bx + (right ? -0.25 : 0.25), by + 0.3, bz },
                    { bx, by + 0.8, bz - 0.2 },
                    { bx + (right ? 0.2 : -0.2), by + 0.5, bz + 0.2 },
            };
            for (double[] t : targets) {
                double sx = -t[0], sy = t[1], sz = t[2];
                if (right) sx = -sx;
                // A fresh LegState per target makes clampStreak reflect only that one solve.
                LegState probe = new LegState();
                double[] keys = solveLeg(cfg, sx, sy, sz, cfg.th3bDeg, probe);
                if (keys == null) { ok = false; continue; }
                // Targets that force a clamp cannot round-trip exactly; skip them.
                if (probe.clampStreak > 0) continue;
                float[] baked = bake(keys, right);
                double[] fk = fkAnkle(cfg, baked);
                double err = Math.sqrt(sq(fk[0] - t[0] - cfg.p1[0])
                        + sq(fk[1] - t[1] - cfg.p1[1])
                        + sq(fk[2] - t[2] - cfg.p1[2]));
                worst = Math.max(worst, err);
                if (err > 0.02) ok = false;
            }
        }
        if (TransformController.isFootIkDebug()) {
            DaldelinDragons.LOGGER.info("[PROCLEG] selftest {} (maxErr={})", ok ? "OK" : "FAIL",
                    String.format(Locale.US, "%.5f", worst));
        }
        return ok;
    }

    /**
     * Reads the animated bone rotations, computes their ankle by FK, and runs it through the same
     * world round trip and solver as apply. It accumulates the solver's round-trip error and the
     * gap between the world ankle and the bone's reported world position. Bones are never written,
     * and stats reset every second.
     */
    private static void shadowTick(DragonGeoModel model, ProcState st, class_1309 entity, class_243 pos,
                                   double unit, double offY, double fullX, double fullZ,
                                   double fxB, double fzB, double rxB, double rzB, float dtSec, boolean dbg) {
        for (int side = 0; side < 2; side++) {
            Side cfg = side == 0 ? SIDE_L : SIDE_R;
            boolean right = side == 1;
            String pfx = right ? "right_" : "left_";
            GeoBone hip = model.getBone(pfx + "leg").orElse(null);
            GeoBone knee = model.getBone(pfx + "leg_down").orElse(null);
            GeoBone ankle = model.getBone(pfx + "foot_down").orElse(null);
            if (hip == null || knee == null || ankle == null) continue;
            float[] live = { hip.getRotX(), hip.getRotY(), hip.getRotZ(),
                    knee.getRotX(), knee.getRotY(), knee.getRotZ(),
                    ankle.getRotX(), ankle.getRotY(), ankle.getRotZ() };
            double[] q = fkAnkle(cfg, live);
            // Animated ankle to world, then back through the same transform the solver uses.
            double y1 = q[1] * Math.cos(fullX) - q[2] * Math.sin(fullX);
            double z1 = q[1] * Math.sin(fullX) + q[2] * Math.cos(fullX);
            double x2 = q[0] * Math.cos(fullZ) - y1 * Math.sin(fullZ);
            double y2 = q[0] * Math.sin(fullZ) + y1 * Math.cos(fullZ);
            double awX = pos.field_1352 + unit * (x2 * rxB + (-z1) * fxB);
            double awY = pos.field_1351 + unit * (y2 + offY + 0.01);
            double awZ = pos.field_1350 + unit * (x2 * rzB + (-z1) * fzB);
            double wx = (awX - pos.field_1352) / unit;
            double wy = (awY - pos.field_1351) / unit - (offY + 0.01);
            double wz = (awZ - pos.field_1350) / unit;
            double qx = wx * rxB + wz * rzB;
            double qy = wy;
            double qz = -(wx * fxB + wz * fzB);
            double c1 = Math.cos(-fullZ), s1 = Math.sin(-fullZ);
            double tx = qx * c1 - qy * s1, ty = qx * s1 + qy * c1;
            double c2 = Math.cos(-fullX), s2 = Math.sin(-fullX);
            double ty2 = ty * c2 - qz * s2, tz2 = ty * s2 + qz * c2;
            double ax = tx - cfg.p1[0], ay = ty2 - cfg.p1[1], az = tz2 - cfg.p1[2];
            double sx = -ax, sy = ay, sz = az;
            if (right) sx = -sx;
            double[] keys = solveLeg(cfg, sx, sy, sz, cfg.th3bDeg, null);
            if (keys != null) {
                double[] fk = fkAnkle(cfg, bake(keys, right));
                double rt = Math.sqrt(sq(fk[0] - q[0]) + sq(fk[1] - q[1]) + sq(fk[2] - q[2]));
                st.shSum += rt * rt;
                st.shN++;
                st.shMax = Math.max(st.shMax, rt);
            }
            double[] wp = DragonFootIK.boneWorldPos(model, pfx + "foot_down");
            if (wp != null) {
                class_243 raw = entity.method_19538();
                // The entity's raw position differs from pos, so the computed point is shifted by
                // that difference before comparing with the bone's world position.
                double wErr = Math.sqrt(sq(awX + (raw.field_1352 - pos.field_1352) - wp[0])
                        + sq(awY + (raw.field_1351 - pos.field_1351) - wp[1])
                        + sq(awZ + (raw.field_1350 - pos.field_1350) - wp[2]));
                st.shWMax = Math.max(st.shWMax, wErr);
            }
        }
        st.shAcc += dtSec;
        // Stats reset every second whether or not they are logged.
        if (st.shAcc >= 1.0f) {
            if (dbg) {
                double rms = st.shN > 0 ? Math.sqrt(st.shSum / st.shN) : 0.0;
                DaldelinDragons.LOGGER.info("[PROCLEG] shadow rtRms={} rtMax={} worldMax={}",
                        String.format(Locale.US, "%.4f", rms),
                        String.format(Locale.US, "%.4f", st.shMax),
                        String.format(Locale.US, "%.3f", st.shWMax));
            }
            st.shAcc = 0.0f;
            st.shSum = 0.0;
            st.shMax = 0.0;
            st.shWMax = 0.0;
            st.shN = 0;
        }
    }

    private static double sq(double x) { return x * x; }

    /**
     * Locale.US keeps the dot as decimal separator in logs.
     */
    private static String fmt(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
