// Stand-in for Minecraft's VoxelShape (class_265); not served by any registry. Only what the mod calls.
// Held as a list of boxes in block-local coordinates.
package net.minecraft;

import java.util.List;

public class class_265 {
    private final List<class_238> boxes;

    class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean method_1110() {
        return boxes.isEmpty();
    }

    public double method_1091(class_2350.class_2351 axis) {
        double min = Double.POSITIVE_INFINITY;
        for (class_238 b : boxes) min = Math.min(min, axis.method_10173(b.field_1323, b.field_1322, b.field_1321));
        return min;
    }

    public double method_1105(class_2350.class_2351 axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (class_238 b : boxes) max = Math.max(max, axis.method_10173(b.field_1320, b.field_1325, b.field_1324));
        return max;
    }

    /** The boxes of this shape, block-local. */
    public List<class_238> boxes() {
        return boxes;
    }

    /** The first place the segment enters this shape placed at {@code pos}, or null. */
    public class_3965 method_1092(class_243 from, class_243 to, class_2338 pos) {
        class_238.Entry best = null;
        for (class_238 b : boxes) {
            class_238.Entry e = b.method_989(pos.method_10263(), pos.method_10264(), pos.method_10260()).enter(from, to);
            if (e != null && (best == null || e.t() < best.t())) best = e;
        }
        return best == null ? null : new class_3965(best.point(), best.side(), pos.method_10062(), false);
    }
}
