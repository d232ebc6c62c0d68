// Stand-in for Minecraft's BlockPos (class_2338, with Mutable class_2339); not served by any registry. Only what the mod calls.
package net.minecraft;

public class class_2338 {
    private static final int BITS_XZ = 26;
    private static final int BITS_Y = 12;
    private static final long MASK_XZ = (1L << BITS_XZ) - 1L;
    private static final long MASK_Y = (1L << BITS_Y) - 1L;
    private static final int SHIFT_Z = BITS_Y;
    private static final int SHIFT_X = BITS_Y + BITS_XZ;

    protected int x;
    protected int y;
    protected int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block containing the given point. */
    public static class_2338 ofFloored(double x, double y, double z) {
        return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
    }

    /** Packs a position into one long: x in the top 26 bits, z in the next 26, y in the low 12. */
    public static long method_10064(int x, int y, int z) {
        return ((x & MASK_XZ) << SHIFT_X) | ((z & MASK_XZ) << SHIFT_Z) | (y & MASK_Y);
    }

    public int method_10263() {
        return x;
    }

    public int method_10264() {
        return y;
    }

    public int method_10260() {
        return z;
    }

    public class_2338 method_10062() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof class_2338 p)) return false;
        return p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public class_2338 method_10062() {
            return new class_2338(x, y, z);
        }
    }
}
