package daldelin.dragons.client.state;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Dragon id → (rider id → seat index) assignments, so client render can follow the assigned
 * seat of each rider.
 */
@Environment(EnvType.CLIENT)
public final class DragonSeatAssignState {
    private DragonSeatAssignState() {}

    private static final Map<UUID, Map<UUID, Integer>> SEATS =
            new ConcurrentHashMap<>();

    /** Replaces the whole assignment set for one dragon; null or empty removes it. */
    public static void set(UUID dragon, Map<UUID, Integer> fresh) {
        // A copy is stored, so later edits to the caller's map are not seen by readers.
        if (fresh == null || fresh.isEmpty()) SEATS.remove(dragon);
        else SEATS.put(dragon, new ConcurrentHashMap<>(fresh));
    }

    /** The assigned seat for (dragon, rider), or {@code null} if not yet known. */
    public static Integer get(UUID dragon, UUID rider) {
        var m = SEATS.get(dragon);
        // Null covers both an unknown dragon and a rider without an assigned seat.
        return m == null ? null : m.get(rider);
    }

    public static void remove(UUID dragon) { SEATS.remove(dragon); }

    public static void clear() { SEATS.clear(); }
}
