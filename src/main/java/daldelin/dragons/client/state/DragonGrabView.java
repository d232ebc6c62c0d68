package daldelin.dragons.client.state;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-side view of which grab victim each grabber currently holds.
 */
@Environment(EnvType.CLIENT)
public final class DragonGrabView {
    private DragonGrabView() {}

    private static final Map<UUID, UUID> GRABS = new ConcurrentHashMap<>();

    /** Sets the current victim of the grabber; {@code null} ends the grab. */
    public static void set(UUID grabber, UUID victimOrNull) {
        // A null victim removes the entry, since a ConcurrentHashMap cannot hold null values.
        if (victimOrNull == null) GRABS.remove(grabber); else GRABS.put(grabber, victimOrNull);
    }

    /** Whether the grabber currently holds this passenger. */
    public static boolean isGrabVictim(UUID grabber, UUID passenger) {
        // equals is called on the passenger, so a grabber with no entry (null lookup) yields
        // false.
        return passenger != null && passenger.equals(GRABS.get(grabber));
    }

    public static void remove(UUID grabber) { GRABS.remove(grabber); }

    public static void clear() { GRABS.clear(); }
}
