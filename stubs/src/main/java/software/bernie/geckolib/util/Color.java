// Stand-in for GeckoLib's Color; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.util;

/** An ARGB colour, packed as one int. */
public final class Color {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public static Color ofRGBA(float red, float green, float blue, float alpha) {
        return new Color((channel(alpha) << 24) | (channel(red) << 16) | (channel(green) << 8) | channel(blue));
    }

    private static int channel(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }

    public int argbInt() {
        return argb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.argb == argb;
    }

    @Override
    public int hashCode() {
        return argb;
    }

    @Override
    public String toString() {
        return String.format("Color[#%08X]", argb);
    }
}
