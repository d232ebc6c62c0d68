// Stand-in for Minecraft's Items (class_1802); not served by any registry. Only the items the mod names, plus air.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = new class_1792(class_2960.method_60656("air"));
    public static final class_1792 field_8833 = new class_1792(class_2960.method_60656("elytra"));

    private class_1802() {
    }
}
