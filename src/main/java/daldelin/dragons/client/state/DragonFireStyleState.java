/*
 * Tracks which player UUIDs use the arcane flame style in a concurrent set: set adds or removes by
 * flag, and remove and clearAll drop entries.
 */
package daldelin.dragons.client.state;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-side set of players whose selected flame style is arcane.
 */
@Environment(EnvType.CLIENT)
public final class DragonFireStyleState {

    private DragonFireStyleState() {}

    private static final Set<UUID> ARCANE = ConcurrentHashMap.newKeySet();

    public static void set(UUID id, boolean arcane) {
        if (arcane) ARCANE.add(id); else ARCANE.remove(id);
    }
    /**
     * The null check comes first because a concurrent set throws on a null lookup, so a null id
     * reads as not arcane.
     */
    public static boolean isArcane(UUID id) { return id != null && ARCANE.contains(id); }
    public static void remove(UUID id) { ARCANE.remove(id); }
    public static void clearAll() { ARCANE.clear(); }
}
