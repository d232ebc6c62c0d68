// Stand-in for Minecraft's IntProperty (class_2758); not served by any registry. Only what the mod calls.
package net.minecraft;

public class class_2758 extends class_2769<Integer> {
    private class_2758(String name) {
        super(name);
    }

    public static class_2758 method_11867(String name, int min, int max) {
        return new class_2758(name);
    }
}
