/*
 * Keeps a concurrent map that holds TRUE only for flying dragons; setFlying(false) and remove both
 * delete the entry, so a missing UUID means grounded.
 */
package daldelin.dragons.client.state;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-side view of which dragons are currently flying.
 */
@Environment(EnvType.CLIENT)
public final class DragonFlightView {

    private DragonFlightView() {}

    private static final Map<UUID, Boolean> FLYING = new ConcurrentHashMap<>();

    public static void setFlying(UUID uuid, boolean flying) {
        if (flying) FLYING.put(uuid, Boolean.TRUE);
        else FLYING.remove(uuid);
    }

    public static boolean isFlying(UUID uuid) {
        // An unknown UUID falls back to FALSE, so callers never see null, but a null UUID throws
        // because the map is concurrent.
        return FLYING.getOrDefault(uuid, Boolean.FALSE);
    }

    public static void remove(UUID uuid) {
        FLYING.remove(uuid);
    }

    public static void clear() {
        FLYING.clear();
    }
}
