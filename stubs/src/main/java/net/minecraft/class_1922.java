// Stand-in for Minecraft's BlockView (class_1922); not served by any registry. Only what the mod calls.
package net.minecraft;

public interface class_1922 {
    class_2680 method_8320(class_2338 pos);

    /** Walks the blocks along the segment in order and returns the first shape the ray enters. */
    default class_3965 method_17742(class_3959 ctx) {
        class_243 from = ctx.method_17750();
        class_243 to = ctx.method_17747();
        double dx = to.field_1352 - from.field_1352, dy = to.field_1351 - from.field_1351, dz = to.field_1350 - from.field_1350;
        class_2350 missSide = class_2350.facing(-dx, -dy, -dz);
        class_2338 missPos = class_2338.ofFloored(to.field_1352, to.field_1351, to.field_1350);
        if (dx == 0 && dy == 0 && dz == 0) return class_3965.method_17778(to, missSide, missPos);

        int x = class_3532.method_15357(from.field_1352), y = class_3532.method_15357(from.field_1351), z = class_3532.method_15357(from.field_1350);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double tdy = sy == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double tdz = sz == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double tx = sx == 0 ? Double.POSITIVE_INFINITY : tdx * (sx > 0 ? (x + 1 - from.field_1352) : (from.field_1352 - x));
        double ty = sy == 0 ? Double.POSITIVE_INFINITY : tdy * (sy > 0 ? (y + 1 - from.field_1351) : (from.field_1351 - y));
        double tz = sz == 0 ? Double.POSITIVE_INFINITY : tdz * (sz > 0 ? (z + 1 - from.field_1350) : (from.field_1350 - z));

        class_2338.class_2339 pos = new class_2338.class_2339();
        while (true) {
            pos.method_10103(x, y, z);
            class_2680 state = method_8320(pos);
            // Only the block's shape is tested; Minecraft's raycast also tests the context's fluid
            // shape and returns the closer hit.
            class_3965 hit = ctx.method_17748(state, this, pos).method_1092(from, to, pos);
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx <= ty && tx <= tz) {
                x += sx;
                tx += tdx;
            } else if (ty <= tz) {
                y += sy;
                ty += tdy;
            } else {
                z += sz;
                tz += tdz;
            }
        }
        return class_3965.method_17778(to, missSide, missPos);
    }
}
