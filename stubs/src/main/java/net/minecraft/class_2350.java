// Stand-in for Minecraft's Direction (class_2350); not served by any registry. Only what the mod calls.
package net.minecraft;

import org.joml.Vector3f;

/**
 * Six directions with unit offsets, plus the three axes.
 */
public enum class_2350 {
    field_11033("down", 0, -1, 0),
    field_11036("up", 0, 1, 0),
    field_11043("north", 0, 0, -1),
    field_11035("south", 0, 0, 1),
    field_11039("west", -1, 0, 0),
    field_11034("east", 1, 0, 0);

    private final String id;
    private final int dx;
    private final int dy;
    private final int dz;

    class_2350(String id, int dx, int dy, int dz) {
        this.id = id;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public Vector3f method_23955() {
        return new Vector3f(dx, dy, dz);
    }

    /** The direction closest to the given vector. */
    public static class_2350 facing(double x, double y, double z) {
        // A zero vector gives down here, the first with dot 0 above negative infinity, while
        // Minecraft's Direction gives north.
        class_2350 best = field_11043;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (class_2350 d : values()) {
            double dot = x * d.dx + y * d.dy + z * d.dz;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return id;
    }

    public enum class_2351 {
        field_11048("x"),
        field_11052("y"),
        field_11051("z");

        private final String id;

        class_2351(String id) {
            this.id = id;
        }

        public double method_10173(double x, double y, double z) {
            return switch (this) {
                case field_11048 -> x;
                case field_11052 -> y;
                case field_11051 -> z;
            };
        }

        @Override
        public String toString() {
            return id;
        }
    }
}
