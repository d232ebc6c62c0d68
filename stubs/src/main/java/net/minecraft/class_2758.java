// Stand-in for Minecraft's IntProperty (class_2758); not served by any registry. Only what the mod calls.
package net.minecraft;

public class class_2758 extends class_2769<Integer> {
    private final int min;
    private final int max;

    private class_2758(String name, int min, int max) {
        super(name);
        this.min = min;
        this.max = max;
    }

    public static class_2758 method_11867(String name, int min, int max) {
        return new class_2758(name, min, max);
    }

    @Override
    public boolean accepts(Integer value) {
        return value != null && value >= min && value <= max;
    }
}
