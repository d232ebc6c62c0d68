package daldelin.dragons.client.state;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;

/**
 * Client-side set of players currently in the dragon state. If a UUID is in the set, that
 * player is the dragon.
 *
 * <p>Ни fail-open'а, ни fallback'а нет: неизвестный игрок считается не драконом.
 */
@Environment(EnvType.CLIENT)
public final class DragonClientState {
    private static final Set<UUID> DRAGONS = ConcurrentHashMap.newKeySet();

    private DragonClientState() {}

    public static boolean isDragon(class_1657 player) {
        return player != null && DRAGONS.contains(player.method_5667());
    }

    public static boolean isDragon(UUID id) {
        // Unlike the player overload, this has no null guard. A ConcurrentHashMap-backed set
        // rejects a null id.
        return DRAGONS.contains(id);
    }

    public static void set(UUID id, boolean dragonState) {
        if (dragonState) {
            DRAGONS.add(id);
        } else {
            DRAGONS.remove(id);
        }
    }

    public static boolean toggle(UUID id) {
        // remove() reports whether the id was present, so one call both tests and clears. The
        // return value is the new state.
        if (DRAGONS.remove(id)) return false;
        DRAGONS.add(id);
        return true;
    }

    public static void clear() {
        DRAGONS.clear();
    }
}
