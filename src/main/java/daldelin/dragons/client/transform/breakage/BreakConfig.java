package daldelin.dragons.client.transform.breakage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Dragon-break body-bend tuning: timing, snap sounds, gains and switches.
 */
@Environment(EnvType.CLIENT)
public final class BreakConfig {
    private BreakConfig() {}

    public static final double SPAN = 1.0;
    public static final int SPAN_TICKS = 64;

    /** Break ticks per second on the forward run. */
    public static final double BT_PER_SEC = 13.913043478260871;
    /** Tremor frequency in Hz. */
    public static final double TREMOR_HZ = 9.0;

    /** Tremor amplitude in degrees by break tick. */
    public static double tremorDeg(double bt) {
        // Tremor starts one tick before the first snap at 10. The steps at 15, 20, 26 and 32 line
        // up with the later snap ticks.
        if (bt < 9) return 0.0;
        if (bt < 15) return 1.5;
        if (bt < 20) return 2.5;
        if (bt < 26) return 3.5;
        if (bt < 32) return 4.5;
        if (bt < 40) return 3.0;
        if (bt < 50) return 1.5;
        return 0.8;
    }
    public static final double REV_SEC = 2.9;
    /** Break ticks per second on the reverse run. */
    public static final double BT_PER_SEC_R = 22.06896551724138;

    /** 5 snap ticks, in break ticks. */
    public static final int[] SNAP_TICKS = { 10, 15, 20, 26, 32 };
    /** Snap sound pitches, descending. */
    public static final float[] SNAP_PITCH = { 0.72f, 0.62f, 0.5f, 0.46f, 0.42f };
    /** Snap sound volumes. */
    public static final float[] SNAP_VOL = { 0.70f, 0.80f, 1.15f, 1.10f, 1.20f };

    /**
     * Volatile, so a change made on another thread is seen by the client tick.
     */
    public static volatile double AMP = 1.0;
    public static volatile double TREMOR = 1.0;
    public static volatile double BEND_GAIN = 1.0;
    public static volatile double SCALE_GAIN = 1.0;
    public static volatile double GROW_FROM = 0.3;
    public static volatile boolean SOUND = true;
    public static volatile boolean ROAR = true;
    /** Master switch for the break transform. */
    public static volatile boolean ENABLED = true;
}
