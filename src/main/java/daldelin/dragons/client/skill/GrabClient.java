/*
 * Holds one volatile flag for whether the local grab is held; begin sets it, and both release and
 * reset clear it.
 */
package daldelin.dragons.client.skill;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-side flag for the held grab.
 */
@Environment(EnvType.CLIENT)
public final class GrabClient {
    private GrabClient() {}

    /**
     * Volatile so a write from one thread is seen by readers on other threads.
     */
    private static volatile boolean grabbing;

    public static boolean isGrabbing() { return grabbing; }

    public static void begin() { grabbing = true; }

    public static void release() { grabbing = false; }

    public static void reset() { grabbing = false; }
}
