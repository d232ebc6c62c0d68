package daldelin.dragons.client.render;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_638;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.mob.DragonMobAnimatable;
import daldelin.dragons.client.transform.ClimbController;
import daldelin.dragons.client.transform.TransformController;

/**
 * Ground stance and limb IK on top of the clips: the ground level under each limb from the world's
 * blocks, the body spring target, the body tilt on "full", the walk IK v2 (anchors, foot lock, swing
 * clearance) and the terrain settle of the hind legs and wing claws, plus the flight tilt and leg fold.
 * The procedural hind legs (DragonProcLegs) run on this stance and take the hind legs over by weight.
 */
@Environment(EnvType.CLIENT)
public final class DragonFootIK {

    private DragonFootIK() {}

    /** Limbs 0/1 are the hind legs (left, right, as DragonProcLegs indexes them), 2/3 the wing claws. */
    private static final String[][] CHAIN = {
            {"left_leg", "left_leg_down", "left_foot_down"}, {"right_leg", "right_leg_down", "right_foot_down"},
            {"left_wing_full", "left_wing_part", "left_claw"}, {"right_wing_full", "right_wing_part", "right_claw"}};
    /** Neutral contact point per limb in model blocks: x (right +), z (back +). */
    private static final double[][] REST = {{-0.92, 0.54}, {0.91, 0.65}, {-1.1, -1.6}, {1.1, -1.6}};
    /** Upper and lower segment and the bind hip-to-contact distance per limb, in model blocks. */
    private static final double[][] SEG = {{0.6445, 1.5042, 2.096}, {0.6416, 1.557, 2.089},
            {1.75, 1.806, 3.393}, {1.75, 1.806, 3.393}};
    /** Sample offsets of the smoothed footprint (centre and four sides). */
    private static final double[] PRINT = {0, 0, 0.2, 0, -0.2, 0, 0, 0.2, 0, -0.2};

    /** Walk clip phase of each limb's touchdown: diagonal pairs 0.5 apart. */
    static final double[] WALK_TD = {0.0, 0.5, 0.5, 0.0};
    /** Stance share of the cycle; refreshed from the gaitduty knob on every apply. */
    static final float[] WALK_DUTY = {0.7f, 0.7f, 0.7f, 0.7f};
    /** Distance ahead of the neutral point at touchdown, in model blocks. */
    static final double[] WALK_S_TD = {0.8, 0.8, 0.6, 0.6};
    /** Output of predictFoot: world X and Z. */
    static final double[] FOOT_XZ = new double[2];

    @Environment(EnvType.CLIENT)
    static final class LimbState {
        double wLvl = Double.NaN;    // smoothed ground level under the limb, NaN = none found
        double dy;                   // slewed contact height over the rest pose, model blocks
        double ax = Double.NaN, az;  // planted anchor (world XZ)
        double lx = Double.NaN, lz;  // swing landing target
        double px = Double.NaN, pz;  // smoothed foot pin
        float prevLp = Float.NaN;
        float wa;                    // walk IK / foot lock blend weight
    }

    @Environment(EnvType.CLIENT)
    static final class StanceState {
        float yaw = Float.NaN;       // render body yaw, degrees
        float yawRateDps;
        float wStand = 1.0f;         // standing weight
        double bodyTgtY = Double.NaN;
        double slopeP, slopeR, pitch, roll, lift;
        float dbgAcc;
        final LimbState[] limbs = {new LimbState(), new LimbState(), new LimbState(), new LimbState()};
    }

    private static final Map<UUID, StanceState> STANCE = new ConcurrentHashMap<>();
    /** Flight tilt: previous yaw, yaw rate (deg/s), pitch and roll (rad). */
    private static final Map<UUID, float[]> FLIGHT = new ConcurrentHashMap<>();
    /** Previous fold angle per limb of the fold/legacy path, low-passed frame to frame. */
    private static final Map<UUID, float[]> FOLD_PREV = new ConcurrentHashMap<>();
    /** Support bone world positions after the last render (x, y, z per limb; NaN when missing). */
    private static final Map<UUID, double[]> SUPPORT = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> VISUAL_SCALE = new ConcurrentHashMap<>();

    /** Ground stance for one frame: levels, body spring, tilt, DragonProcLegs, then the legacy limb IK. */
    public static void apply(GeoModel<?> model, class_1297 entity, float partial, boolean loco) {
        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        if (world == null) return;
        UUID id = entity.method_5667();
        float dt = class_3532.method_15363(mc.method_60646().method_60636() * 0.05f, 0.005f, 0.05f);
        float unit = VISUAL_SCALE.getOrDefault(id, 1.0f);
        class_243 pos = entity.method_30950(partial);
        double feetY = pos.field_1351;
        float yaw = entity instanceof class_1309 le ? DragonReplacedRenderer.getRenderBodyYaw(id,
                class_3532.method_16439(partial, le.field_6220, le.method_43078())) : entity.method_36454();
        StanceState st = STANCE.computeIfAbsent(id, k -> new StanceState());
        LimbState[] limbs = st.limbs;

        // Yaw rate and standing weight: low-passed with standtau, slewed by standwup/standwdown.
        float aTau = 1.0f - (float) Math.exp(-dt / TransformController.getStandTau());
        float rate = Float.isNaN(st.yaw) ? 0.0f : Math.abs(class_3532.method_15393(yaw - st.yaw)) / dt;
        st.yawRateDps += (rate - st.yawRateDps) * aTau;
        st.yaw = yaw;
        double gw = TransformController.getGaitWeight(id);
        boolean walking = loco && gw > 0.3;
        float standTgt = loco
                ? (float) class_3532.method_15350(1.0 - gw + TransformController.getStandBias(), 0.0, 1.0) : 1.0f;
        st.wStand += class_3532.method_15363((standTgt - st.wStand) * aTau,
                (float) -TransformController.getStandWDown() * dt, (float) TransformController.getStandWUp() * dt);

        // Ground level under each limb's neutral contact point, low-passed (reliefsmooth); jumps over 2 snap.
        double kRelief = lpf(TransformController.getFootReliefLpf(), dt);
        double sum = 0.0;
        int n = 0;
        for (int i = 0; i < 4; i++) {
            LimbState l = limbs[i];
            predictFoot(st, i, pos, 0.0, 0.0, unit, 0.0);
            double c = columnTopSmooth(world, FOOT_XZ[0], FOOT_XZ[1], feetY);
            l.wLvl = Double.isNaN(c) || Double.isNaN(l.wLvl) || Math.abs(c - l.wLvl) > 2.0 ? c
                    : l.wLvl + (c - l.wLvl) * kRelief;
            if (!Double.isNaN(l.wLvl)) { sum += l.wLvl; n++; }
        }

        // Body target: the mean support level within 0.6 of the feet (walkbody off: the feet while walking),
        // slewed by walkbodyslew while walking; it drives the body spring.
        double tgt = n == 0 || walking && !TransformController.isWalkBodyEnabled() ? feetY
                : feetY + class_3532.method_15350(sum / n - feetY, -0.6 * unit, 0.6 * unit);
        double rb = TransformController.getWalkBodySlew() * unit * dt;
        st.bodyTgtY = Double.isNaN(st.bodyTgtY) || !walking || Math.abs(tgt - st.bodyTgtY) > 1.6 ? tgt
                : st.bodyTgtY + class_3532.method_15350(tgt - st.bodyTgtY, -rb, rb);
        TransformController.updateBodySpring(id, st.bodyTgtY, dt, feetY);

        // Body tilt on "full": slope over the tiltpitch/tiltroll spans (slopesmooth), walk pitch, climb lean;
        // roll capped by rollcap, both slewed by tiltslew (rad/s).
        double psi = Math.toRadians(yaw), fx = -Math.sin(psi), fz = Math.cos(psi);
        double kSlope = lpf(TransformController.getSlopeSmooth(), dt);
        double dp = mean(limbs[2].wLvl, limbs[3].wLvl) - mean(limbs[0].wLvl, limbs[1].wLvl);
        double dr = mean(limbs[1].wLvl, limbs[3].wLvl) - mean(limbs[0].wLvl, limbs[2].wLvl);
        dp = Double.isNaN(dp) ? 0.0 : Math.atan2(dp, TransformController.getFootTiltPitch() * unit);
        dr = Double.isNaN(dr) ? 0.0 : Math.atan2(dr, TransformController.getFootTiltRoll() * unit);
        st.slopeP += (dp - st.slopeP) * kSlope;
        st.slopeR += (dr - st.slopeR) * kSlope;
        boolean climbing = ClimbController.isClimbing(id);
        float climbW = climbing ? (float) (1.0 - 0.9 * ClimbController.getClimbProgress(id, partial)) : 0.0f;
        double climbP = climbing ? Math.atan2(ClimbController.getClimbTargetY(id) - ClimbController.getClimbStartY(id),
                1.5 * unit) * ClimbController.getClimbTiltGain() * climbW : 0.0;
        double cdx = ClimbController.getClimbDirX(id), cdz = ClimbController.getClimbDirZ(id);
        double cap = Math.toRadians(TransformController.getBodyRollCap()), sl = TransformController.getBodyTiltSlew() * dt;
        double pTgt = st.slopeP + Math.toRadians(TransformController.getBodyWalkPitch()) * gw
                + climbP * (cdx * fx + cdz * fz);
        double rTgt = class_3532.method_15350(st.slopeR + climbP * (cdz * fx - cdx * fz), -cap, cap);
        st.pitch += class_3532.method_15350(pTgt - st.pitch, -sl, sl);
        st.roll += class_3532.method_15350(rTgt - st.roll, -sl, sl);
        model.getBone("full").ifPresent(b -> {
            b.setRotX(b.getRotX() + (float) st.pitch);
            b.setRotZ(b.getRotZ() + (float) st.roll);
        });
        // The neck lifts towards the ledge by neckclimb times the climb lean, over two bones.
        float neck = (float) (climbP * TransformController.getNeckClimbGain() * 0.5);
        if (climbing) {
            for (String bn : new String[]{"h_neck_1", "h_neck_2"}) {
                model.getBone(bn).ifPresent(b -> b.setRotX(b.getRotX() + neck));
            }
        }

        Arrays.fill(WALK_DUTY, (float) TransformController.getGaitDuty());
        double clip = TransformController.getClipPhase(id, partial);
        double[] dir = TransformController.getGaitDir(id);
        boolean legsOn = TransformController.isFootIkEnabled();
        if (legsOn && model instanceof DragonGeoModel dgm && entity instanceof class_1309 le) {
            DragonProcLegs.apply(dgm, le, st, limbs, pos, dir, world, feetY, unit, dt, partial, climbW, yaw,
                    TransformController.isFootIkDebug());
        }
        float wProc = DragonProcLegs.isFullReplace(id) ? 1.0f : DragonProcLegs.getWProc(id);
        boolean clawsOn = TransformController.isFootWingEnabled() && !(model instanceof DragonGeoModel
                ? DragonFormAnimatable.isWingSkillActive(id) : DragonMobAnimatable.isWingSkillActive(id));

        // Legacy limb IK: walk anchors, then the contact height folds the limb (settle), both blended by w.
        float[] prev = FOLD_PREV.computeIfAbsent(id, k -> new float[4]);
        float kSettle = (float) lpf(TransformController.getFootSettleLpf(), dt);
        float kPin = (float) lpf(TransformController.getFootPinLpf(), dt);
        double travel = TransformController.getGaitSpeed(id) * 25.0
                / Math.max(0.4, TransformController.getGaitAnimSpeed(id));
        double bodyY = TransformController.getBodySpringY(id) + st.lift;
        for (int i = 0; i < 4; i++) {
            LimbState l = limbs[i];
            float w = i < 2 ? (legsOn ? 1.0f - wProc : 0.0f)
                    : (clawsOn ? (float) class_3532.method_15350(TransformController.getFootWingCap(), 0.0, 1.0) : 0.0f);
            double lift = walk(st, l, i, pos, dir, unit, dt, clip, walking, world, feetY, kPin, travel);
            double swing = Double.isNaN(l.px) ? 0.0 : Math.atan2(
                    ((l.px - pos.field_1352) * fx + (l.pz - pos.field_1350) * fz) / unit + REST[i][1], SEG[i][2]);
            double dyT = Double.isNaN(l.wLvl) || Double.isNaN(bodyY) ? 0.0 : (l.wLvl + lift - bodyY) / unit
                    - (REST[i][0] * Math.sin(st.roll) - REST[i][1] * Math.sin(st.pitch) * Math.cos(st.roll));
            l.dy += class_3532.method_15350(dyT - l.dy, -TransformController.getFootSlewDown() * dt,
                    TransformController.getFootSlewUp() * dt);
            double[] g = SEG[i];
            double d = class_3532.method_15350(g[2] - l.dy, Math.abs(g[0] - g[1]) + 0.01, 0.995 * (g[0] + g[1]));
            double fcap = Math.toRadians(i < 2 ? TransformController.getFootLegCap()
                    : TransformController.getFootIkWingCap());
            float fold = (float) class_3532.method_15350(kneeInt(g, g[2]) - kneeInt(g, d), -fcap, fcap);
            prev[i] += (fold - prev[i]) * kSettle;
            pose(model, i, prev[i], swing, l.wa, w);
        }

        // Mob ground lift: raises the model until its lowest captured support bone stands on its column.
        double[] sp = SUPPORT.get(id);
        if (sp != null) {
            double pen = Double.NaN;
            for (int i = 0; i < 4; i++) {
                double c = Double.isNaN(sp[i * 3 + 1]) ? Double.NaN
                        : columnTop(world, sp[i * 3], sp[i * 3 + 2], feetY) - sp[i * 3 + 1];
                if (!Double.isNaN(c)) pen = Double.isNaN(pen) ? c : Math.max(pen, c);
            }
            if (!Double.isNaN(pen)) st.lift = class_3532.method_15350(st.lift + pen * kRelief, 0.0, unit);
        }

        if (TransformController.isFootIkDebug() && (st.dbgAcc += dt) >= 1.0f) {
            st.dbgAcc = 0.0f;
            DaldelinDragons.LOGGER.info("[FOOTIK] {} lvl={} tgtY={} springY={} stand={} pitch={} roll={} lift={} wProc={}",
                    id, String.format(Locale.US, "%.2f/%.2f/%.2f/%.2f", limbs[0].wLvl, limbs[1].wLvl, limbs[2].wLvl,
                            limbs[3].wLvl), fmt(st.bodyTgtY), fmt(bodyY), fmt(st.wStand),
                    fmt(Math.toDegrees(st.pitch)), fmt(Math.toDegrees(st.roll)), fmt(st.lift), fmt(wProc));
        }
    }

    /**
     * Walk anchors of limb i: planted at touchdown and held through stance (zero slide), swung to the
     * predicted landing (slewed by walkanchorslew) with walkgap clearance capped by walkliftmax. Sets the
     * smoothed pin and the blend weight (walkik, or footlock in stance; walkwaslew) and returns the lift.
     */
    private static double walk(StanceState st, LimbState l, int i, class_243 pos, double[] dir, float unit, float dt,
                               double clip, boolean walking, class_638 world, double feetY, float kPin, double travel) {
        float lp = Double.isNaN(clip) ? Float.NaN : (float) frac(clip - WALK_TD[i]);
        float duty = WALK_DUTY[i];
        boolean on = walking && !Float.isNaN(lp), stance = on && lp < duty;
        float waT = on && (TransformController.isWalkIkEnabled()
                || stance && TransformController.isFootLockEnabled()) ? 1.0f : 0.0f;
        float r = (float) TransformController.getWalkWaSlew() * dt;
        l.wa += class_3532.method_15363(waT - l.wa, -r, r);
        if (!on) {
            l.prevLp = Float.NaN;
            l.ax = l.lx = Double.NaN;
            if (l.wa <= 0.0f) l.px = Double.NaN;
            return 0.0;
        }
        predictFoot(st, i, pos, dir[0], dir[1], unit, WALK_S_TD[i]);
        double footX, footZ, lift = 0.0;
        if (stance) {
            if (!(l.prevLp < duty) || Double.isNaN(l.ax)) {
                l.ax = Double.isNaN(l.lx) ? FOOT_XZ[0] : l.lx;
                l.az = Double.isNaN(l.lx) ? FOOT_XZ[1] : l.lz;
                l.lx = Double.NaN;
            }
            footX = l.ax;
            footZ = l.az;
        } else {
            double tx = FOOT_XZ[0] + dir[0] * travel * (1.0 - lp);
            double tz = FOOT_XZ[1] + dir[1] * travel * (1.0 - lp);
            double s = TransformController.getWalkAnchorSlew() * unit * dt;
            if (Double.isNaN(l.lx)) { l.lx = tx; l.lz = tz; }
            if (Double.isNaN(l.ax)) { l.ax = tx; l.az = tz; }
            l.lx += class_3532.method_15350(tx - l.lx, -s, s);
            l.lz += class_3532.method_15350(tz - l.lz, -s, s);
            double u = (lp - duty) / (1.0 - duty), e = u * u * (3.0 - 2.0 * u);
            footX = l.ax + (l.lx - l.ax) * e;
            footZ = l.az + (l.lz - l.az) * e;
            double top = columnTop(world, l.lx, l.lz, feetY);
            double rise = Double.isNaN(top) || Double.isNaN(l.wLvl) ? 0.0 : Math.max(0.0, top - l.wLvl);
            lift = Math.min(TransformController.getWalkLiftMax() * unit, TransformController.getWalkGap() * unit + rise)
                    * Math.sin(Math.PI * u);
        }
        l.prevLp = lp;
        if (Double.isNaN(l.px)) { l.px = footX; l.pz = footZ; }
        l.px += (footX - l.px) * kPin;
        l.pz += (footZ - l.pz) * kPin;
        return lift;
    }

    /**
     * Blends the hip towards swing and the knee and foot towards bind by wa, then folds the limb by f
     * (hip +f·settlehip, knee −f·(settlehip+settleknee), foot +f·settleknee, so the foot stays level);
     * the whole change is scaled by w.
     */
    private static void pose(GeoModel<?> model, int i, double f, double swing, float wa, float w) {
        if (w < 0.001f) return;
        double sh = TransformController.getFootSettleHip(), sk = TransformController.getFootSettleKnee();
        turn(model, CHAIN[i][0], swing, wa, f * sh, w);
        turn(model, CHAIN[i][1], 0.0, wa, -f * (sh + sk), w);
        turn(model, CHAIN[i][2], 0.0, wa, f * sk, w);
    }

    private static void turn(GeoModel<?> model, String bone, double target, float wa, double add, float w) {
        model.getBone(bone).ifPresent(b -> b.setRotX(b.getRotX() + (float) (((target - b.getRotX()) * wa + add) * w)));
    }

    public static void updateFlightTilt(GeoModel<?> model, class_1297 entity, float dtSec) {
        updateFlightTilt(model, entity, dtSec, false);
    }

    /**
     * Flight tilt on "full": roll from the yaw rate, pitch from the climb angle and (players only) the look
     * pitch, capped and slewed; the hind legs fold with speed. A mob has no look input and banks on its body yaw.
     */
    public static void updateFlightTilt(GeoModel<?> model, class_1297 entity, float dtSec, boolean mob) {
        UUID id = entity.method_5667();
        float yaw = mob && entity instanceof class_1309 le ? le.field_6283 : entity.method_36454();
        float[] f = FLIGHT.computeIfAbsent(id, k -> new float[]{yaw, 0.0f, 0.0f, 0.0f});
        f[1] += (class_3532.method_15393(yaw - f[0]) / dtSec - f[1]) * (1.0f - (float) Math.exp(-dtSec / 0.15f));
        f[0] = yaw;
        double h = TransformController.getGaitSpeed(id), vy = TransformController.getGaitVy(id);
        double pCap = TransformController.getFlightPitchCap(), rCap = TransformController.getFlightRollCap();
        double pitch = Math.toDegrees(Math.atan2(vy, Math.max(0.05, h))) * TransformController.getFlightPitchGain()
                - (mob ? 0.0 : entity.method_36455() * TransformController.getFlightLookPitchGain());
        float p = (float) Math.toRadians(class_3532.method_15350(pitch, -pCap, pCap));
        float r = (float) Math.toRadians(
                class_3532.method_15350(-f[1] * TransformController.getFlightRollGain(), -rCap, rCap));
        float s = (float) TransformController.getFlightTiltSlew() * dtSec;
        f[2] += class_3532.method_15363(p - f[2], -s, s);
        f[3] += class_3532.method_15363(r - f[3], -s, s);
        model.getBone("full").ifPresent(b -> {
            b.setRotX(b.getRotX() + f[2]);
            b.setRotZ(b.getRotZ() + f[3]);
        });
        // Fold (foldgain per block/tick, up to foldmax rad) at the settle rate, so landing unfolds smoothly.
        float[] prev = FOLD_PREV.computeIfAbsent(id, k -> new float[4]);
        float fold = (float) Math.min(TransformController.getFoldMax(),
                TransformController.getFoldGain() * Math.hypot(h, vy));
        float kFold = (float) lpf(TransformController.getFootSettleLpf(), dtSec);
        for (int i = 0; i < 2; i++) {
            prev[i] += (fold - prev[i]) * kFold;
            pose(model, i, prev[i], 0.0, 0.0f, 1.0f);
        }
    }

    public static void resetStance(UUID id) { STANCE.remove(id); }
    public static void resetFlightTilt(UUID id) { FLIGHT.remove(id); }
    static void clearFoldPrevLegs(UUID id) { FOLD_PREV.remove(id); }

    /** Extra model lift of the stance solver (mob path), 0 when none. */
    public static double getGroundLift(UUID id) {
        StanceState st = STANCE.get(id);
        return st == null ? 0.0 : st.lift;
    }

    /** After render: the world positions of the support bones (feet, wing claws) for the next frame. */
    public static void captureSupportBones(UUID id, BakedGeoModel model) {
        double[] sp = SUPPORT.computeIfAbsent(id, k -> new double[12]);
        for (int i = 0; i < 4; i++) {
            double[] wp = worldPos(model.getBone(CHAIN[i][2]));
            for (int j = 0; j < 3; j++) sp[i * 3 + j] = wp == null ? Double.NaN : wp[j];
        }
    }

    public static void setVisualScale(UUID id, float scale) { VISUAL_SCALE.put(id, scale); }
    public static void clearVisualScale(UUID id) { VISUAL_SCALE.remove(id); }
    public static void clearVisualScales() { VISUAL_SCALE.clear(); }

    /** Drops all IK state of one entity; its visual scale is kept. */
    public static void evict(UUID id) {
        STANCE.remove(id);
        FLIGHT.remove(id);
        FOLD_PREV.remove(id);
        SUPPORT.remove(id);
    }

    /** Drops all IK state, including DragonProcLegs'; visual scales are kept. */
    public static void clear() {
        STANCE.clear();
        FLIGHT.clear();
        FOLD_PREV.clear();
        SUPPORT.clear();
        DragonProcLegs.clear();
    }

    static double frac(double x) { return x - Math.floor(x); }

    /** Writes FOOT_XZ: limb i's neutral contact point at pos under the stance yaw, moved sTd+walkbias along dir. */
    static void predictFoot(StanceState st, int i, class_243 pos, double dirX, double dirZ, float unit, double sTd) {
        double psi = Math.toRadians(st.yaw), fx = -Math.sin(psi), fz = Math.cos(psi);
        double ahead = (sTd + TransformController.getWalkBias()) * unit;
        FOOT_XZ[0] = pos.field_1352 - unit * (REST[i][0] * fz + REST[i][1] * fx) + dirX * ahead;
        FOOT_XZ[1] = pos.field_1350 + unit * (REST[i][0] * fx - REST[i][1] * fz) + dirZ * ahead;
    }

    /** Top of the block column's collision shapes at (x, z): the highest not above feetY + 1.25, down to feetY - 3. */
    static double columnTop(class_638 world, double x, double z, double feetY) {
        class_2338.class_2339 p = new class_2338.class_2339();
        int bx = class_3532.method_15357(x), bz = class_3532.method_15357(z);
        for (int y = class_3532.method_15357(feetY + 1.25); y >= class_3532.method_15357(feetY - 3.0); y--) {
            p.method_10103(bx, y, bz);
            class_265 shape = world.method_8320(p).method_26220(world, p);
            if (shape.method_1110()) continue;
            double top = y + shape.method_1105(class_2350.class_2351.field_11052);
            if (top <= feetY + 1.25) return top;
        }
        return Double.NaN;
    }

    /** columnTop averaged over a small footprint around (x, z); NaN when no sample finds ground. */
    static double columnTopSmooth(class_638 world, double x, double z, double feetY) {
        double sum = 0.0;
        int n = 0;
        for (int k = 0; k < PRINT.length; k += 2) {
            double c = columnTop(world, x + PRINT[k], z + PRINT[k + 1], feetY);
            if (!Double.isNaN(c)) { sum += c; n++; }
        }
        return n == 0 ? Double.NaN : sum / n;
    }

    /** World position of a tracked bone, or null while it is missing or not tracked yet. */
    static double[] boneWorldPos(GeoModel<?> model, String bone) {
        return worldPos(model.getBone(bone));
    }

    private static double[] worldPos(Optional<GeoBone> bone) {
        GeoBone b = bone.orElse(null);
        if (b == null) return null;
        // The first call only turns tracking on; a position is there from the next render.
        if (!b.isTrackingMatrices()) { b.setTrackingMatrices(true); return null; }
        org.joml.Vector3d wp = b.getWorldPosition();
        return wp.x == 0 && wp.y == 0 && wp.z == 0 ? null : new double[]{wp.x, wp.y, wp.z};
    }

    /** Knee interior angle for a hip-to-contact distance d (law of cosines). */
    private static double kneeInt(double[] g, double d) {
        return Math.acos(class_3532.method_15350((g[0] * g[0] + g[1] * g[1] - d * d) / (2 * g[0] * g[1]), -1.0, 1.0));
    }

    /** Per-tick smoothing fraction k as the fraction for a frame of dt seconds. */
    private static double lpf(double k, float dt) {
        return 1.0 - Math.pow(1.0 - class_3532.method_15350(k, 0.0, 1.0), dt * 20.0);
    }

    private static double mean(double a, double b) {
        return Double.isNaN(a) ? b : Double.isNaN(b) ? a : (a + b) * 0.5;
    }

    private static String fmt(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
