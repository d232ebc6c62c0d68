// Stand-in for Minecraft's MathHelper (class_3532); not served by any registry. Only what the mod calls.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double method_15350(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static int method_15357(double value) {
        return (int) Math.floor(value);
    }

    public static float method_15374(float radians) {
        return (float) Math.sin(radians);
    }

    public static float method_15362(float radians) {
        return (float) Math.cos(radians);
    }

    /** Wraps an angle in degrees into [-180, 180). */
    public static float method_15393(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public static double method_16436(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** Interpolates between two angles along the shorter way round. */
    public static float method_17821(float delta, float start, float end) {
        return start + delta * method_15393(end - start);
    }
}
