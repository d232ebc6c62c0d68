// Stand-in for Minecraft's FluidState (class_3610); not served by any registry. Only what the mod calls.
package net.minecraft;

public class class_3610 {
    static final class_3610 EMPTY = new class_3610(false);
    static final class_3610 STILL_WATER = new class_3610(true);

    private final boolean still;

    private class_3610(boolean still) {
        this.still = still;
    }

    public boolean method_15771() {
        return still;
    }
}
