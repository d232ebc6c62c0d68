/*
 * Keeps, per dragon id, the offsets of its saddle and claw bones from the dragon's position. They
 * are captured during rendering and turned back into world positions by seatWorld and clawWorld
 * against the caller's current dragon position. Each array holds one x, y, z triple per bone in
 * the order of its name array. NaN marks a bone not captured yet. remove drops one id and reset
 * drops all ids.
 */
package daldelin.dragons.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public final class DragonSeats {
    private DragonSeats() {}

    /**
     * The position in this array is the index that seatWorld takes.
     */
    public static final String[] SEAT_BONES = {"p_saddle1", "p_saddle2", "p_saddle3"};
    private static final java.util.Map<java.util.UUID, double[]> SEAT_OFF = new java.util.concurrent.ConcurrentHashMap<>();
    public static final String[] CLAW_BONES = {"left_claw", "right_claw"};
    private static final java.util.Map<java.util.UUID, double[]> CLAW_OFF = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Subtracted from the y of every seat position that seatWorld returns.
     */
    public static final double SEAT_DROP = 0.25d;

    /**
     * A bone is captured only from its second call on: the first call only turns on matrix
     * tracking. An all-zero world position is skipped. A skipped or absent bone keeps its earlier
     * offset, or NaN, while other bones still update.
     */
    public static void capture(java.util.UUID id, software.bernie.geckolib.cache.object.BakedGeoModel model,
                               class_243 dragonPos) {
        if (id == null || model == null || dragonPos == null) return;
        double[] arr = SEAT_OFF.computeIfAbsent(id, k -> { double[] a = new double[SEAT_BONES.length*3];
            java.util.Arrays.fill(a, Double.NaN); return a; });
        for (int i = 0; i < SEAT_BONES.length; i++) {
            final int o = i*3;
            model.getBone(SEAT_BONES[i]).ifPresent(bone -> {
                if (!bone.isTrackingMatrices()) { bone.setTrackingMatrices(true); return; }
                org.joml.Vector3d wp = bone.getWorldPosition();
                if (wp.x == 0 && wp.y == 0 && wp.z == 0) return;
                arr[o] = wp.x - dragonPos.field_1352; arr[o+1] = wp.y - dragonPos.field_1351; arr[o+2] = wp.z - dragonPos.field_1350;
            });
        }
        double[] claw = CLAW_OFF.computeIfAbsent(id, k -> { double[] a = new double[CLAW_BONES.length*3];
            java.util.Arrays.fill(a, Double.NaN); return a; });
        for (int i = 0; i < CLAW_BONES.length; i++) {
            final int o = i*3;
            model.getBone(CLAW_BONES[i]).ifPresent(bone -> {
                if (!bone.isTrackingMatrices()) { bone.setTrackingMatrices(true); return; }
                org.joml.Vector3d wp = bone.getWorldPosition();
                if (wp.x == 0 && wp.y == 0 && wp.z == 0) return;
                claw[o] = wp.x - dragonPos.field_1352; claw[o+1] = wp.y - dragonPos.field_1351; claw[o+2] = wp.z - dragonPos.field_1350;
            });
        }
    }

    /**
     * Returns null when nothing has been captured for the id, the index is out of range, or that
     * seat is still NaN. Example: an offset of (0.5, 2.0, -1.0) at dragonPos (10, 64, 10) gives
     * (10.5, 65.75, 9.0).
     */
    public static class_243 seatWorld(java.util.UUID id, int index, class_243 dragonPos) {
        double[] arr = SEAT_OFF.get(id);
        if (arr == null || dragonPos == null || index < 0 || index >= SEAT_BONES.length) return null;
        int o = index*3;
        if (Double.isNaN(arr[o])) return null;
        return new class_243(dragonPos.field_1352 + arr[o], dragonPos.field_1351 + arr[o+1] - SEAT_DROP, dragonPos.field_1350 + arr[o+2]);
    }

    /**
     * Uses the midpoint of both claws when both are captured, otherwise the one that is captured,
     * otherwise null. Only the x of each triple is checked, because capture writes all three
     * together.
     */
    public static class_243 clawWorld(java.util.UUID id, class_243 dragonPos) {
        double[] a = CLAW_OFF.get(id);
        if (a == null || dragonPos == null) return null;
        boolean lOk = !Double.isNaN(a[0]), rOk = !Double.isNaN(a[3]);
        if (lOk && rOk) return new class_243(dragonPos.field_1352 + (a[0]+a[3])*0.5,
                dragonPos.field_1351 + (a[1]+a[4])*0.5, dragonPos.field_1350 + (a[2]+a[5])*0.5);
        if (lOk) return new class_243(dragonPos.field_1352 + a[0], dragonPos.field_1351 + a[1], dragonPos.field_1350 + a[2]);
        if (rOk) return new class_243(dragonPos.field_1352 + a[3], dragonPos.field_1351 + a[4], dragonPos.field_1350 + a[5]);
        return null;
    }

    public static void remove(java.util.UUID id) { SEAT_OFF.remove(id); CLAW_OFF.remove(id); }
    public static void reset() { SEAT_OFF.clear(); CLAW_OFF.clear(); }
}
