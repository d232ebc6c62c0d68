package daldelin.dragons.client.skill;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client side of a held charge. While a slot is held, each client tick advances the charge
 * toward 1 over {@link #chargeMaxTicks} ticks; releasing returns the reached charge.
 * A separate flag tracks whether the flame is currently held.
 */
@Environment(EnvType.CLIENT)
public final class ChargeClient {
    private ChargeClient() {}

    private static volatile int chargeMaxTicks = 30;   // ticks to full charge (live-tunable via setChargeMax)

    private static volatile int chargeSlot = -1;
    private static volatile int ticks;
    private static volatile float charge;

    public static boolean isCharging()  { return chargeSlot >= 0; }
    public static int getChargeSlot()    { return chargeSlot; }
    public static float getCharge()      { return charge; }
    public static int getChargeMax()     { return chargeMaxTicks; }
    /** Live-tunes the full-charge tick count (clamped to at least 2). */
    public static void setChargeMax(int max) { chargeMaxTicks = Math.max(2, max); }

    /** Starts a charge for the given slot unless one is already running. */
    public static void begin(int slot) {
        // Only the first begin() takes effect. A second slot pressed during a charge is ignored
        // until release() or reset().
        if (chargeSlot < 0) { chargeSlot = slot; ticks = 0; charge = 0f; }
    }

    /** Each client tick while a charge is active. */
    public static void tick() {
        if (chargeSlot < 0) return;
        ticks++;
        // With 30 max ticks, tick 15 gives 0.5 and tick 30 onward stays at 1. setChargeMax keeps
        // the divisor at 2 or more, and a change mid-charge rescales at once.
        charge = Math.min(1f, ticks / (float) chargeMaxTicks);
    }

    /**
     * Stops the charge and returns the reached charge (0..1). Safe to call when not
     * charging ({@code 0}).
     */
    public static float release() {
        // Captured before the fields are cleared. When idle this returns 0 even if charge were
        // stale.
        float ret = chargeSlot >= 0 ? charge : 0f;
        chargeSlot = -1;
        ticks = 0;
        charge = 0f;
        return ret;
    }

    /** True from {@link #beginFlame()} until {@link #releaseFlame()} or {@link #reset()}. */
    private static volatile boolean flameHeld;
    public static boolean isFlameHeld() { return flameHeld; }
    public static void beginFlame() { flameHeld = true; }
    public static void releaseFlame() { flameHeld = false; }

    /** Clears all charge and flame state. */
    public static void reset() { chargeSlot = -1; ticks = 0; charge = 0f; flameHeld = false; }
}
