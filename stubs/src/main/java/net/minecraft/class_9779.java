// Stand-in for Minecraft's RenderTickCounter (class_9779); not served by any registry. Only what the mod
// calls: the partial tick and the last frame's duration (in ticks). The host either sets both or advances
// the counter by wall time with beginRenderTick, which does what vanilla's dynamic counter does.
package net.minecraft;

public class class_9779 {
    private static final float TICK_MILLIS = 50.0F;
    private float tickDelta;
    private float lastFrameDuration;
    private long prevTimeMillis = -1;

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

    /** Advances by the time since the last call; returns how many whole ticks have passed. */
    public int beginRenderTick(long timeMillis) {
        if (prevTimeMillis < 0) prevTimeMillis = timeMillis;
        lastFrameDuration = (timeMillis - prevTimeMillis) / TICK_MILLIS;
        prevTimeMillis = timeMillis;
        tickDelta += lastFrameDuration;
        int ticks = (int) tickDelta;
        tickDelta -= ticks;
        return ticks;
    }
}
