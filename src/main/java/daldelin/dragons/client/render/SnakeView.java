package daldelin.dragons.client.render;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3532;

import org.joml.Matrix3f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

import daldelin.dragons.client.state.DragonClientState;

/**
 * Client-side helpers for players in snake form: tracked snake sizes, the size-matched neck clip, the follow
 * camera's orbit, and the head look applied on top of the animated pose.
 */
@Environment(EnvType.CLIENT)
public final class SnakeView {

    private SnakeView() {
    }

    /** Player UUID -> snake size. */
    private static final Map<UUID, Double> SIZE = new ConcurrentHashMap<>();

    /** The sizes that have a neck idle clip of their own. */
    private static final double[] NECK_SIZES = {0.5, 1.0, 1.5, 2.0};

    /** Record a player's snake size. */
    public static void setSize(UUID id, double size) {
        SIZE.put(id, size);
    }

    /** Drop a player's recorded size. */
    public static void forget(UUID id) {
        SIZE.remove(id);
    }

    /** Forget all sizes. */
    public static void clear() {
        SIZE.clear();
    }

    /** The tracked snake size for {@code id}, defaulting to 1.0. */
    public static double size(UUID id) {
        return SIZE.getOrDefault(id, 1.0);
    }

    /** Name of the neck idle clip for the authored size nearest this player's tracked size. */
    public static String neckClip(UUID id) {
        double s = size(id);
        double best = NECK_SIZES[0];
        for (double z : NECK_SIZES) {
            // Strict < keeps the earlier, smaller size on a tie, so 1.25 picks 1.0.
            if (Math.abs(z - s) < Math.abs(best - s)) best = z;
        }
        // Size times 100, zero-padded to three digits; for example, 0.5 gives "neck_idle_050".
        return String.format(Locale.ROOT, "neck_idle_%03d", Math.round(best * 100));
    }

    /** True when {@code player} is currently in snake form. */
    public static boolean isSnakeForm(class_1657 player) {
        return player != null
                && DragonModelRegistry.isSnake(player.method_5667())
                && DragonClientState.isDragon(player);
    }

    /** The player {@code entity} is riding, or {@code null} when it rides none. */
    public static class_1657 carrier(class_1297 entity) {
        return entity != null && entity.method_5854() instanceof class_1657 c ? c : null;
    }

    /** Distance of the follow camera from its orbit pivot in blocks; grows with the player's scale. */
    public static double orbitDistance(class_1657 player) {
        // At scale 1 the camera orbits 3.3 blocks out and 0.35 blocks up.
        return 1.8 + 1.5 * player.method_55693();
    }

    /** Height of the orbit pivot above the player's feet in blocks; grows with the player's scale. */
    public static double orbitHeight(class_1657 player) {
        return 0.35 * player.method_55693();
    }

    /**
     * Turns {@code head} by the entity's head yaw relative to its body (or its carrier's body) and its pitch,
     * both clamped and damped while moving, expressed relative to {@code neck1}'s current rotation. Leaves the
     * pose untouched when either bone is missing or both angles are negligible.
     */
    public static void applyHeadLook(GeoBone head, GeoBone neck1, class_1309 entity,
                                     float partial, boolean moving) {
        if (head == null || neck1 == null) return;
        // Yaw is measured against the carrier's body, so the look follows the ridden player's
        // turns.
        var subject = carrier(entity) != null ? carrier(entity) : entity; // when riding a player, measure against its body
        float bodyYaw = class_3532.method_17821(partial, subject.field_6220, subject.field_6283);
        float headYaw = class_3532.method_17821(partial, entity.field_6259, entity.field_6241);
        // dy is limited to -80..80 and dx to -45..45. Both stay in degrees until converted below.
        float dy = class_3532.method_15363(class_3532.method_15393(headYaw - bodyYaw), -80f, 80f);
        float dx = class_3532.method_15363(
                class_3532.method_16439(partial, entity.field_6004, entity.method_36455()), -45f, 45f);
        // damp the look while moving
        if (moving) { dy *= 0.4f; dx *= 0.6f; }
        // The threshold is in degrees.
        if (Math.abs(dy) < 0.05f && Math.abs(dx) < 0.05f) return; // leave the pose untouched

        // Built in the same Z, Y, X order in which the angles are written back below.
        Matrix3f rn = new Matrix3f()
                .rotateZ(neck1.getRotZ()).rotateY(neck1.getRotY()).rotateX(neck1.getRotX());
        Matrix3f headRot = new Matrix3f(rn)
                .rotateZ(head.getRotZ()).rotateY(head.getRotY()).rotateX(head.getRotX());
        // head forward is -Z under the bone pose; yaw turns about up, pitch about the head's horizontal right axis
        Vector3f fwd = headRot.transform(new Vector3f(0, 0, -1));
        // fwd × up is horizontal and perpendicular to the look direction. It vanishes only when
        // looking straight up or down.
        Vector3f axis = new Vector3f(fwd).cross(0, 1, 0);
        if (axis.lengthSquared() < 1e-8f) axis.set(1, 0, 0); // looking straight up/down: use X as the right axis
        axis.normalize();
        Matrix3f look = new Matrix3f()
                .rotateY((float) Math.toRadians(-dy))
                .rotate((float) Math.toRadians(-dx), axis);
        // child rotation in neck-local space = Rn^T (look * headRot)
        Matrix3f local = new Matrix3f(rn).transpose().mul(look.mul(headRot));
        // Read back for the Z·Y·X order: row 2, column 0 is -sin(ry), row 2 yields rx, and column
        // 0 yields rz. JOML names column first.
        float m20 = local.m02(), m21 = local.m12(), m22 = local.m22();
        float m10 = local.m01(), m00 = local.m00();
        float ry = (float) Math.asin(class_3532.method_15363(-m20, -1f, 1f));
        float rx, rz;
        // Near ry = ±90 degrees, cos(ry) is almost zero and the regular atan2 pairs lose
        // precision.
        if (Math.abs(m20) < 0.99999f) {
            rx = (float) Math.atan2(m21, m22);
            rz = (float) Math.atan2(m10, m00);
        } else { // gimbal pole: fold the roll into X
            rx = (float) Math.atan2(-local.m21(), local.m11());
            rz = 0f;
        }
        head.updateRotation(rx, ry, rz);
    }
}
