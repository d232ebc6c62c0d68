package daldelin.dragons.client.transform;

import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;
import net.minecraft.class_746;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.net.DragonSubscriptionState;
import daldelin.dragons.client.state.DragonClientState;

/**
 * Client-side assisted climb onto tall ledges for the local dragon. While moving forward, it
 * probes ahead for a ledge whose height lies in {@code (climbMin, climbMax]} with room for the
 * player's box on top; once armed it drives the velocity up and forward until the top is
 * reached, the input stops, the direction changes too much or the climb times out. The active
 * state is sent to the server whenever it changes.
 */
@Environment(EnvType.CLIENT)
public final class ClimbController {

    private ClimbController() {}

    private static volatile boolean enabled = true;
    private static volatile double climbTiltGain = 0.75;
    private static volatile double climbMax = 2.05;
    private static volatile double climbMin = 1.10;
    /** Forward distances probed for a ledge, nearest first. */
    private static final double[] PROBE = {0.4, 0.55, 0.7, 0.9};
    private static UUID self;
    private static boolean active;
    private static int climbTicks;
    private static double startY;
    private static double topY;
    private static double dirX;
    private static double dirZ;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** Head-tilt intensity multiplier. */
    public static double getClimbTiltGain() { return climbTiltGain; }

    public static void setClimbTiltGain(double gain) { climbTiltGain = gain; }

    /** Minimum ledge height that starts a climb. */
    public static double getClimbMin() { return climbMin; }
    public static void setClimbMin(double min) { climbMin = min; }

    /** Climb duration sent to the server with the climb state. */
    private static volatile int climbDur = 12;
    /** Sends the climb state to the server only when it changes. */
    private static boolean sentActive;
    /**
     * One packet per transition. Compared against the last sent value, not the previous tick.
     */
    private static void syncServer(UUID uuid) {
        if (active != sentActive) { DragonSubscriptionState.sendClimb(uuid, active, climbDur); sentActive = active; }
    }

    /** Climb progress 0..1, with the previous tick's value for interpolation. */
    private static double progress, prevProgress;

    /**
     * prevProgress is left as is, so interpolation still eases from the last value for one tick.
     */
    private static void reset() {
        active = false; progress = 0;
    }

    public static void tick(class_310 mc) {
        // Copied before any update so getClimbProgress interpolates across exactly one tick.
        prevProgress = progress;
        class_746 p = mc.field_1724;
        class_638 w = mc.field_1687;
        // The climb is cleared and synced before self is dropped, so leaving the dragon state or
        // disabling sends a stop if a climb was active.
        if (!enabled || p == null || w == null || !DragonClientState.isDragon(p)) { reset(); if (p != null) syncServer(p.method_5667()); self = null; return; }
        self = p.method_5667();

        double[] wish = wishDir(p);
        // Requires forward input above 0.1. Pure strafing or moving backward never starts or keeps
        // a climb.
        boolean wantFwd = wish != null && p.field_3913.field_3905 > 0.1f;
        double feetY = p.method_23318();

        if (active) {
            climbTicks++;
            // Remaining height to the top. vy is 0.7·dy + 0.08 capped at 0.42: dy 0.5 gives 0.42,
            // dy 0.2 gives 0.22, dy 0 gives 0.08, and below the top 0.
            double dy = topY - feetY;
            // Rise only while below the top.
            double vy = dy < 0 ? 0.0 : class_3532.method_15350(dy * 0.7 + 0.08, 0.0, 0.42);
            // Forward speed ramps up (smoothstep) over the last 0.6 below the top: ~0.06 at the base, ~0.24 at the top.
            double ht = class_3532.method_15350((feetY - (topY - 0.6)) / 0.6, 0.0, 1.0);
            // Smoothstep 3t² − 2t³. At t 0.5 it stays 0.5, so forward speed is 0.15 halfway
            // through the last 0.6.
            ht = ht * ht * (3.0 - 2.0 * ht);
            double fwd = 0.06 + 0.18 * ht;
            // Direction was frozen when the climb armed. Later steering can only end the climb,
            // not redirect it.
            p.method_18800(dirX * fwd, vy, dirZ * fwd);
            p.field_6017 = 0f;   // never accumulate fall while assisting (no landing damage)
            // Start 64, top 65.5 and feet 64.75 give dy 0.75 over a 1.5 span, so progress is 0.5.
            // The 0.1 floor avoids dividing by zero.
            progress = class_3532.method_15350(1.0 - dy / Math.max(0.1, topY - startY), 0, 1);
            // Dot of the current wish with the locked direction. Below 0.2 means turned more than
            // about 78°. With no input it is 1.0, but wantFwd is then false and the climb ends
            // anyway.
            double alignment = wish != null ? (wish[0] * dirX + wish[1] * dirZ) : 1.0;
            if (TransformController.isFootIkDebug() && p.field_6012 % 3 == 0) {
                DaldelinDragons.LOGGER.info(
                        "[CLIMB] feetY={} dy={} vy={} onGround={}",
                        String.format(Locale.US, "%.2f", feetY),
                        String.format(Locale.US, "%.2f", dy),
                        String.format(Locale.US, "%.2f", vy), p.method_24828());
            }
            // Stop once past the top, landed on top, unsteered, turned away, or timed out.
            if (dy < 0 || (p.method_24828() && feetY >= topY - 0.2)
                    || !wantFwd || alignment < 0.2 || climbTicks > 50) { active = false; progress = 1.0; }
        } else {
            // Reset each idle tick, so the 50-tick limit counts from arming.
            climbTicks = 0;
            if (wantFwd) {
                // Probe forward distances; the first ledge of climbable height is used if it has headroom.
                double topYc = Double.NaN, bestFx = 0, bestFz = 0, bestH = 0;
                // Probes run nearest first. The first climbable height wins and only that spot is
                // checked for headroom. If it lacks room, nothing arms this tick.
                for (double d : PROBE) {
                    double fx = p.method_23317() + wish[0] * d, fz = p.method_23321() + wish[1] * d;
                    double yt = ledgeTop(w, p, fx, fz, feetY);
                    if (!Double.isNaN(yt)) {
                        double hh = yt - feetY;
                        // Excludes climbMin and includes climbMax. With the defaults, a one-block
                        // step (1.0) is not climbed and a two-block ledge (2.0) is.
                        if (hh > climbMin && hh <= climbMax) { topYc = yt; bestFx = fx; bestFz = fz; bestH = hh; break; }
                    }
                }
                boolean headroom = !Double.isNaN(topYc) && hasHeadroom(w, p, bestFx, bestFz, topYc);
                if (headroom) {
                    active = true; climbTicks = 0; progress = 0;
                    dirX = wish[0]; dirZ = wish[1]; startY = feetY; topY = topYc;
                }
                if (TransformController.isFootIkDebug() && p.field_6012 % 10 == 0) {
                    DaldelinDragons.LOGGER.info(
                            "[CLIMB] detect h={} headroom={} -> arm={}",
                            Double.isNaN(topYc) ? "—" : String.format(Locale.US, "%.2f", bestH),
                            headroom, active);
                }
            } else if (TransformController.isFootIkDebug() && p.field_6012 % 20 == 0) {
                DaldelinDragons.LOGGER.info("[CLIMB] idle: horizColl={} wantFwd={} (fwd={})",
                        p.field_5976,
                        wantFwd, String.format(Locale.US, "%.2f", p.field_3913.field_3905));
            }
        }
        // self is non-null here, since the early return covers the other cases.
        syncServer(self);
    }

    /** True iff this dragon is currently in a climb. */
    public static boolean isClimbing(UUID uuid) { return active && self != null && self.equals(uuid); }

    /** Top Y of the active climb for this player, or NaN when they are not climbing. */
    public static double getClimbTargetY(UUID uuid) { return isClimbing(uuid) ? topY : Double.NaN; }
    /** Feet Y at the start of the active climb, or NaN when idle. */
    public static double getClimbStartY(UUID uuid) { return isClimbing(uuid) ? startY : Double.NaN; }
    /** Horizontal direction of the active climb, or 0 when idle. */
    public static double getClimbDirX(UUID uuid) { return isClimbing(uuid) ? dirX : 0; }
    public static double getClimbDirZ(UUID uuid) { return isClimbing(uuid) ? dirZ : 0; }

    /** Horizontal unit wish direction from the movement input and yaw, or null when there is no input. */
    private static double[] wishDir(class_746 p) {
        double f = p.field_3913.field_3905, s = p.field_3913.field_3907;
        if (Math.abs(f) < 0.01 && Math.abs(s) < 0.01) return null;
        double yaw = Math.toRadians(p.method_36454());
        double ux = -Math.sin(yaw), uz = Math.cos(yaw);
        double px = Math.cos(yaw), pz = Math.sin(yaw);
        double wx = ux * f + px * s, wz = uz * f + pz * s;
        double len = Math.hypot(wx, wz);
        return len > 0.001 ? new double[]{wx / len, wz / len} : null;
    }

    /** Top Y of a ledge at the given point (downward collider raycast), or NaN when nothing is hit. */
    private static double ledgeTop(class_638 w, class_746 p, double fx, double fz, double feetY) {
        // The ray starts 0.5 above the highest climbable top, so a top at exactly climbMax is hit
        // from above. It stops 0.05 above the feet so the current floor is not returned.
        class_3959 ctx = new class_3959(
                new class_243(fx, feetY + climbMax + 0.5, fz),
                new class_243(fx, feetY + 0.05, fz),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p);
        class_3965 hr = w.method_17742(ctx);
        // The hit point's Y is taken as the ledge top.
        return hr.method_17783() == class_239.class_240.field_1332 ? hr.method_17784().field_1351 : Double.NaN;
    }

    /** True when the player's box moved onto the ledge top at the given point is collision-free. */
    private static boolean hasHeadroom(class_638 w, class_746 p, double fx, double fz, double topY) {
        // The box is lifted 0.02 above the top so resting on the surface does not count as
        // overlap.
        class_238 box = p.method_5829().method_989(fx - p.method_23317(), (topY + 0.02) - p.method_23318(), fz - p.method_23321());
        return w.method_8587(p, box);
    }

    /** The interpolated climb progress for this player, or 0 when it is not the local dragon. */
    public static double getClimbProgress(UUID uuid, float tickDelta) {
        // Any player other than the local dragon reads 0.
        if (self == null || !self.equals(uuid)) return 0.0;
        return class_3532.method_16436(tickDelta, prevProgress, progress);
    }

    public static void clear() {
        self = null; active = false; progress = 0; prevProgress = 0;
        // Also forgets the last sent state, so the next transition to active is sent.
        sentActive = false;
    }
}
