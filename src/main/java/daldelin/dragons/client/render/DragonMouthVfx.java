/*
 * Keeps per-player fire-breath state for the client, keyed by player UUID in concurrent maps. Each
 * frame, captureMouth records the mouth's world point and a unit muzzle direction from tracked
 * bone matrices. fireBall and fireStream register an emitter whose end tick counts against the
 * `now` counter that tick() advances. Each tick, tick() drops expired emitters and drives the rest
 * from the stored mouth data, preferring the FireBreathGL renderer and falling back to vanilla
 * particles once it reports failure. remove and reset discard the state.
 */
package daldelin.dragons.client.render;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_5819;

import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.BakedGeoModel;

@Environment(EnvType.CLIENT)
public final class DragonMouthVfx {
    private DragonMouthVfx() {
    }

    /**
     * Last captured mouth world position {x, y, z}; kept from earlier frames when a capture is
     * skipped.
     */
    private static final Map<UUID, double[]> MOUTH = new ConcurrentHashMap<>();
    /**
     * Unit vector from h_head_face to the mouth bone; stream emission waits until one exists.
     */
    private static final Map<UUID, double[]> MUZZLE = new ConcurrentHashMap<>();
    // Fire emitter: uuid -> {endTick, mode}.
    private static final Map<UUID, long[]> FIRE = new ConcurrentHashMap<>();
    /**
     * Stored as the second slot of a FIRE entry; any mode other than MODE_BALL is emitted as a
     * stream.
     */
    private static final int MODE_BALL = 3;
    private static final int MODE_STREAM = 4;
    // Charge ratio per fired ball, passed on to emitBall.
    private static final Map<UUID, Float> BALL_CHARGE = new ConcurrentHashMap<>();
    // Bone whose world position is the fire origin and the front point of the muzzle direction.
    private static final String MOUTH_BONE = "h_mouth_down";

    /**
     * Tick counter used as the clock for emitter end ticks; only tick() advances it and reset()
     * rewinds it.
     */
    private static volatile long now = 0L;

    public static void captureMouth(UUID id, BakedGeoModel model) {
        if (id == null || model == null) {
            return;
        }
        // Mouth world point + world muzzle direction (head face -> mouth) from the tracked bone matrices.
        // Bones report a zero position until matrix tracking has kicked in; those are skipped.
        model.getBone(MOUTH_BONE).ifPresent(b -> {
            // The first call only switches matrix tracking on, so world positions become available
            // on later frames.
            if (!b.isTrackingMatrices()) {
                b.setTrackingMatrices(true);
                return;
            }
            Vector3d wp = b.getWorldPosition();
            if (wp.x == 0.0 && wp.y == 0.0 && wp.z == 0.0) {
                return;
            }
            MOUTH.put(id, new double[]{wp.x, wp.y, wp.z});
        });
        model.getBone(MOUTH_BONE).ifPresent(front -> model.getBone("h_head_face").ifPresent(back -> {
            if (!front.isTrackingMatrices()) {
                front.setTrackingMatrices(true);
                return;
            }
            if (!back.isTrackingMatrices()) {
                back.setTrackingMatrices(true);
                return;
            }
            Vector3d fp = front.getWorldPosition();
            Vector3d bp = back.getWorldPosition();
            // A zero world position on either bone means its matrix is not tracked yet, so the
            // direction would be meaningless.
            if ((fp.x == 0.0 && fp.y == 0.0 && fp.z == 0.0) || (bp.x == 0.0 && bp.y == 0.0 && bp.z == 0.0)) {
                return;
            }
            double dx = fp.x - bp.x;
            double dy = fp.y - bp.y;
            double dz = fp.z - bp.z;
            double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Guards the normalisation below against dividing by a near-zero length when the two
            // bones coincide.
            if (l < 1.0E-4) {
                return;
            }
            MUZZLE.put(id, new double[]{dx / l, dy / l, dz / l});
        }));
    }

    public static double[] getMuzzleDir(UUID id) {
        return MUZZLE.get(id);
    }

    public static void fireBall(UUID id) {
        fireBall(id, 0.5F);
    }

    public static void fireBall(UUID id, float charge) {
        // A ball lives 22 ticks: fired at now=100 it ends at 122, and the ticks where now is 116
        // to 121 leave 6 to 1 ticks, the launch phase in emitBall.
        FIRE.put(id, new long[]{now + 22L, MODE_BALL});
        BALL_CHARGE.put(id, charge);
    }

    public static void fireStream(UUID id, int durTicks) {
        // Streams last at least 8 ticks; a requested duration of 3 becomes 8. A new call replaces
        // any running emitter for the same player.
        FIRE.put(id, new long[]{now + Math.max(8, durTicks), MODE_STREAM});
    }

    public static double[] getMouth(UUID id) {
        return MOUTH.get(id);
    }

    public static boolean isFireActive(UUID id) {
        return FIRE.containsKey(id);
    }

    /**
     * Clears all four maps so a departed player leaves no emitter or stale mouth data.
     */
    public static void remove(UUID id) {
        MOUTH.remove(id);
        MUZZLE.remove(id);
        FIRE.remove(id);
        BALL_CHARGE.remove(id);
    }

    public static void reset() {
        MOUTH.clear();
        MUZZLE.clear();
        FIRE.clear();
        BALL_CHARGE.clear();
        now = 0L;
    }

    public static void tick() {
        // The counter advances even with no emitters, so end ticks set later stay relative to a
        // steady clock.
        now++;
        if (FIRE.isEmpty()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        // Without a client world, expired emitters are not pruned until one exists.
        if (mc.field_1687 == null) {
            return;
        }
        // Expiry runs before emission, so an emitter never emits on its end tick.
        FIRE.entrySet().removeIf(e -> e.getValue()[0] <= now);
        for (Map.Entry<UUID, long[]> e : FIRE.entrySet()) {
            UUID id = e.getKey();
            long[] f = e.getValue();
            double[] m = MOUTH.get(id);
            // Emitters wait silently until a mouth position has been captured.
            if (m == null) {
                continue;
            }
            class_1657 player = mc.field_1687.method_18470(id);
            if (player == null) {
                continue;
            }
            if (f[1] == MODE_BALL) {
                emitBall(id, mc, m, player.method_5828(1.0F), f[0] - now,
                        BALL_CHARGE.getOrDefault(id, 0.5F));
            } else {
                double[] mz = MUZZLE.get(id);
                if (mz == null) {
                    continue;
                }
                emitStream(id, mc, m, new class_243(mz[0], mz[1], mz[2]));
            }
        }
    }

    // Fire ball: in the last ticks the GL launch effect is used when available. CPU fallback:
    // a forward burst along the view direction on launch, an inward-drifting cloud before it.
    private static void emitBall(UUID id, class_310 mc, double[] m, class_243 look, long remain, float charge) {
        // Before launch, the ball charges as an inward cloud; with 22 ticks, the first 15 ticks
        // charge and the last 6 launch.
        boolean launch = remain <= 6L;
        if (launch && !FireBreathGL.isFailed()) {
            FireBreathGL.emitBallLaunch(id, m, look);
            return;
        }
        class_5819 r = mc.field_1687.method_8409();
        // Launch spawns 18 particles, each 0.4 ahead along the view direction at speed 0.4 to 0.9
        // plus jitter, with a second particle type on every third one (6 in all).
        int n = launch ? 18 : 8;
        for (int i = 0; i < n; i++) {
            if (launch) {
                class_243 s = look.method_1021(0.4);
                class_243 v = look.method_1021(0.4 + r.method_43058() * 0.5).method_1019(jit(r, 0.06));
                add(mc, class_2398.field_22246, m[0] + s.field_1352, m[1] + s.field_1351, m[2] + s.field_1350, v);
                if (i % 3 == 0) {
                    add(mc, class_2398.field_11240, m[0] + s.field_1352, m[1] + s.field_1351, m[2] + s.field_1350, v);
                }
            } else {
                class_243 off = jit(r, 0.50);
                // Velocity is minus 0.18 times the offset, so each particle drifts back toward the
                // mouth.
                class_243 v = off.method_1021(-0.18);
                add(mc, class_2398.field_22246, m[0] + off.field_1352, m[1] + off.field_1351, m[2] + off.field_1350, v);
            }
        }
    }

    // Sustained stream: fed to the GL renderer; CPU particles only once it has failed.
    private static void emitStream(UUID id, class_310 mc, double[] m, class_243 look) {
        if (!FireBreathGL.isFailed()) {
            FireBreathGL.feedStream(id, m, look);
            return;
        }
        class_5819 r = mc.field_1687.method_8409();
        // Samples nine distances (0.3, 0.65, ..., 3.1); spread widens from about 0.049 at 0.3 to
        // about 0.137 at 3.1.
        for (double d = 0.3; d <= 3.2; d += 0.35) {
            double spread = 0.04 + 0.10 * (d / 3.2);
            class_243 b = look.method_1021(d);
            // Backbone of the stream; dense near the mouth, thinning with range.
            int reps = (d < 1.6) ? 2 : 1;
            for (int k = 0; k < reps; k++) {
                class_243 off = jit(r, spread);
                class_243 v = look.method_1021(0.25 + 0.15 * r.method_43058()).method_1019(jit(r, 0.03));
                add(mc, class_2398.field_22246, m[0] + b.field_1352 + off.field_1352,
                        m[1] + b.field_1351 + off.field_1351, m[2] + b.field_1350 + off.field_1350, v);
            }
            // Extra particles near the mouth to wisp the edges.
            if (d < 1.2) {
                class_243 off = jit(r, spread);
                add(mc, class_2398.field_11240, m[0] + b.field_1352 + off.field_1352,
                        m[1] + b.field_1351 + off.field_1351, m[2] + b.field_1350 + off.field_1350,
                        look.method_1021(0.30));
            }
        }
    }

    /**
     * Each axis takes a random draw, centres it by subtracting 0.5 and scales it by 2 × amount,
     * giving a box-shaped jitter of half-width amount.
     */
    private static class_243 jit(class_5819 r, double amount) {
        return new class_243((r.method_43058() - 0.5) * 2.0 * amount, (r.method_43058() - 0.5) * 2.0 * amount,
                (r.method_43058() - 0.5) * 2.0 * amount);
    }

    // Force-spawned particle; the last three arguments are its velocity.
    private static void add(class_310 mc, class_2394 p,
                            double x, double y, double z, class_243 v) {
        mc.field_1687.method_8466(p, true, x, y, z, v.field_1352, v.field_1351, v.field_1350);
    }
}
