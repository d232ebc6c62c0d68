// Stand-in for Minecraft's Box (class_238); not served by any registry. Only what the mod and the stand-ins call.
package net.minecraft;

import java.util.Optional;

/**
 * Axis-aligned box that keeps its minimum corner below its maximum; method_992 finds where a
 * segment first enters it through enter and face, testing one face per axis.
 */
public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    public class_238 method_989(double x, double y, double z) {
        return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    /** getAverageSideLength */
    public double method_995() {
        return (field_1320 - field_1323 + field_1325 - field_1322 + field_1324 - field_1321) / 3.0;
    }

    /** Grows the box towards the given movement (the swept volume of a move). */
    public class_238 stretch(double x, double y, double z) {
        return new class_238(field_1323 + Math.min(0, x), field_1322 + Math.min(0, y), field_1321 + Math.min(0, z),
                field_1320 + Math.max(0, x), field_1325 + Math.max(0, y), field_1324 + Math.max(0, z));
    }

    public boolean intersects(class_238 o) {
        return field_1323 < o.field_1320 && field_1320 > o.field_1323
                && field_1322 < o.field_1325 && field_1325 > o.field_1322
                && field_1321 < o.field_1324 && field_1324 > o.field_1321;
    }

    /** The point where the segment from {@code from} to {@code to} enters the box, if it does. */
    public Optional<class_243> method_992(class_243 from, class_243 to) {
        Entry e = enter(from, to);
        return e == null ? Optional.empty() : Optional.of(e.point);
    }

    /** Entry of a segment through the box: its parameter t in [0, 1], the point and the face crossed. */
    record Entry(double t, class_243 point, class_2350 side) {
    }

    Entry enter(class_243 from, class_243 to) {
        double dx = to.field_1352 - from.field_1352, dy = to.field_1351 - from.field_1351, dz = to.field_1350 - from.field_1350;
        Entry best = null;
        best = face(best, from, dx, dy, dz, dx, dx > 0 ? field_1323 : field_1320, from.field_1352, dx > 0 ? class_2350.field_11039 : class_2350.field_11034, 0);
        best = face(best, from, dx, dy, dz, dy, dy > 0 ? field_1322 : field_1325, from.field_1351, dy > 0 ? class_2350.field_11033 : class_2350.field_11036, 1);
        best = face(best, from, dx, dy, dz, dz, dz > 0 ? field_1321 : field_1324, from.field_1350, dz > 0 ? class_2350.field_11043 : class_2350.field_11035, 2);
        return best;
    }

    private Entry face(Entry best, class_243 from, double dx, double dy, double dz, double d, double plane, double start,
                       class_2350 side, int axis) {
        if (Math.abs(d) < 1.0E-7) return best;
        double t = (plane - start) / d;
        // Hits at t exactly 0 or 1 count here, while Minecraft's Box.raycast takes only 0 < t < 1,
        // so a segment that starts or ends on a face differs.
        if (t < 0 || t > 1 || (best != null && t >= best.t)) return best;
        double x = from.field_1352 + dx * t, y = from.field_1351 + dy * t, z = from.field_1350 + dz * t;
        double eps = 1.0E-7;
        if (axis != 0 && (x < field_1323 - eps || x > field_1320 + eps)) return best;
        if (axis != 1 && (y < field_1322 - eps || y > field_1325 + eps)) return best;
        if (axis != 2 && (z < field_1321 - eps || z > field_1324 + eps)) return best;
        return new Entry(t, new class_243(x, y, z), side);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof class_238 b)) return false;
        return b.field_1323 == field_1323 && b.field_1322 == field_1322 && b.field_1321 == field_1321
                && b.field_1320 == field_1320 && b.field_1325 == field_1325 && b.field_1324 == field_1324;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[] {field_1323, field_1322, field_1321, field_1320, field_1325, field_1324});
    }

    @Override
    public String toString() {
        return "Box[" + field_1323 + ", " + field_1322 + ", " + field_1321 + " -> " + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
    }
}
