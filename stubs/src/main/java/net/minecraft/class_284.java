// Stand-in for Minecraft's GlUniform (class_284); not served by any registry. Only what the mod calls.
package net.minecraft;

import java.util.Arrays;

/** A named float uniform of a core shader; holds the values last set. */
public class class_284 {
    private final String name;
    private final float[] values;

    public class_284(String name, int count) {
        this.name = name;
        this.values = new float[Math.max(1, count)];
    }

    /** set(float) */
    public void method_1251(float value) {
        values[0] = value;
    }

    /** set(float, float, float) */
    public void method_1249(float x, float y, float z) {
        float[] in = {x, y, z};
        System.arraycopy(in, 0, values, 0, Math.min(3, values.length));
    }

    /** Sets every component (the host, from a core shader json's default values). */
    public void setAll(float[] in) {
        System.arraycopy(in, 0, values, 0, Math.min(in.length, values.length));
    }

    public int getCount() {
        return values.length;
    }

    @Override
    public String toString() {
        return name + Arrays.toString(values);
    }
}
