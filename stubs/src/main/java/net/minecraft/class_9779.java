// Stand-in for Minecraft's RenderTickCounter (class_9779); not served by any registry. Only what the mod
// calls: the partial tick and the last frame's duration (in ticks), both set by the host.
package net.minecraft;

public class class_9779 {
    private float tickDelta;
    private float lastFrameDuration;

    /** getTickDelta(ignoreFreeze) */
    public float method_60637(boolean ignoreFreeze) {
        return tickDelta;
    }

    /** getLastFrameDuration, in ticks */
    public float method_60636() {
        return lastFrameDuration;
    }

    // ---- host side ----

    public void set(float tickDelta, float lastFrameDuration) {
        this.tickDelta = tickDelta;
        this.lastFrameDuration = lastFrameDuration;
    }
}
