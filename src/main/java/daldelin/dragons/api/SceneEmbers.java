package daldelin.dragons.api;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dragons.client.render.voxel.SceneEmberRenderer;

/**
 * Public client-side hook for registering scene embers. Every call is forwarded to
 * {@link SceneEmberRenderer}; rows are identified by a caller-chosen 64-bit key.
 */
@Environment(EnvType.CLIENT)
public final class SceneEmbers {

    /** Surface revision. */
    public static final int VERSION = 1;

    /**
     * No instances; every member is static and forwards to the renderer.
     */
    private SceneEmbers() {}

    /**
     * Puts the ember row for {@code key} at the given world position, with size and power in
     * percent, an RGB color and a per-emitter seed.
     */
    public static void put(
            long key,
            double x,
            double y,
            double z,
            int sizePct,
            int powerPct,
            int rgb,
            long seed) {
        // All arguments pass through unchanged; no range check on the percentages or color happens
        // here.
        SceneEmberRenderer.put(key, x, y, z, sizePct, powerPct, rgb, seed);
    }

    /** Remove the row with {@code key}. */
    public static void remove(long key) {
        SceneEmberRenderer.remove(key);
    }

    /** Drop every registered row. */
    public static void clear() {
        SceneEmberRenderer.clear();
    }

    /** Scene time in seconds. */
    public static void setTime(double sec) {
        SceneEmberRenderer.setTime(sec);
    }

    /** One-line diagnostic. */
    public static String describe() {
        // The prefix carries VERSION, so the line shows which surface revision produced it.
        return "SceneEmbers v" + VERSION + ": " + SceneEmberRenderer.describe();
    }
}
