/*
 * Spawns wind-streak particles around the local player on each call while FlightController reports
 * that player flying. The count grows with the combined flight and dash speed. Each streak is
 * placed on a ring around the view direction and given a velocity against the player's motion. Any
 * throwable is swallowed, so a failure only skips that call.
 */
package daldelin.dragons.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class DragonWindStreaks {

    private DragonWindStreaks() {}

    private static final double SPEED_THRESHOLD = 0.15d;
    private static final int MAX_PER_TICK = 24;

    public static void tick(class_310 mc) {
        try {
            if (mc.field_1724 == null || mc.field_1687 == null) return;
            java.util.UUID self = mc.field_1724.method_5667();
            if (!daldelin.dragons.client.transform.FlightController.isFlying(self)) return;

            double speed = daldelin.dragons.client.transform.FlightController.getSpeed(self);
            double dash = daldelin.dragons.client.transform.FlightController.getDashMag(self);
            // Speed and dash are combined as the length of a two-component vector. For example,
            // 0.3 and 0.4 give 0.5.
            double total = Math.hypot(speed, dash);
            if (total < SPEED_THRESHOLD) return;

            // Example: total 0.5, a wind gain of 2 and a dash of 0.2 give 0.5 × 10 × 2 + 3 = 13
            // streaks. The count is capped at 24 and truncated by the int cast.
            int n = (int) Math.min(MAX_PER_TICK, total * 10.0 * daldelin.dragons.client.transform.FlightController.getWindGain() + (dash > 0.1 ? 3 : 0));
            if (n <= 0) return;

            class_746 p = mc.field_1724;
            class_243 v = p.method_18798();
            class_243 look = p.method_5720();
            // right is horizontal and at right angles to the look vector. up is built from look
            // and right, so the ring lies across the view direction.
            class_243 right = new class_243(-look.field_1350, 0, look.field_1352).method_1029();
            class_243 up = look.method_1036(right).method_1029();

            // spawn streaks on a ring around the view axis, drifting against the player's motion
            for (int i = 0; i < n; i++) {
                double ang = Math.random() * 6.283;
                // Streaks sit between 6 and 16 blocks from the player, at a random angle around
                // the full circle.
                double d = 6.0 + Math.random() * 10.0;
                class_243 off = right.method_1021(Math.cos(ang) * d)
                        .method_1019(up.method_1021(Math.sin(ang) * d));
                // The velocity opposes the player's motion: 0.8 of it horizontally and 0.5
                // vertically.
                mc.field_1687.method_8466(net.minecraft.class_2398.field_11204, true,
                        p.method_23317() + off.field_1352,
                        p.method_23320() + off.field_1351,
                        p.method_23321() + off.field_1350,
                        -v.field_1352 * 0.8, -v.field_1351 * 0.5, -v.field_1350 * 0.8);
            }
        } catch (Throwable ignored) { }
    }
}
