package daldelin.dragons.client.state;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dragons.client.render.DragonModelRegistry;
import daldelin.dragons.client.render.DragonSeats;
import daldelin.dragons.client.transform.TransformController;

/**
 * Dragon UUID → model key, normalized through {@link DragonModelRegistry}; unknown ids read as
 * "ignis". A generation counter per dragon bumps whenever the key actually changes.
 */
@Environment(EnvType.CLIENT)
public final class DragonModelState {

    private DragonModelState() {}

    /**
     * Holds normalized keys only. An absent entry reads as "ignis" through get.
     */
    private static final Map<UUID, String> MODELS = new ConcurrentHashMap<>();

    private static final Map<UUID, Integer> GENERATION = new ConcurrentHashMap<>();

    /** Sets the model key; a changed key resets the derived per-dragon state. */
    public static void set(UUID id, String key) {
        if (id == null) return;
        String k = DragonModelRegistry.normalize(key);
        String prev = MODELS.put(id, k);
        // A first set has no previous key, so it always counts as a change. The generation goes
        // from 0 to 1 and the derived state is cleared.
        if (!k.equals(prev)) {
            // Model identity actually changed: drop derived state so it rebuilds from the new
            // model — the cached seats and the body spring. Same-key re-sends leave it alone.
            GENERATION.merge(id, 1, Integer::sum);
            DragonSeats.remove(id);
            TransformController.resetBodySpring(id);
        }
    }

    public static String get(UUID id) {
        String k = id != null ? MODELS.get(id) : null;
        return k != null ? k : DragonModelRegistry.DEFAULT_KEY;
    }

    /** Bumps on every model switch — cache key for per-dragon derived state. */
    public static int generation(UUID id) {
        Integer g = id != null ? GENERATION.get(id) : null;
        // 0 means no set has been seen, so it never equals a generation recorded after a set.
        return g != null ? g : 0;
    }

    /** Forgets the id entirely. */
    public static void remove(UUID id) {
        // Only these two maps are cleared here. The cached seats and body spring are not touched.
        MODELS.remove(id);
        GENERATION.remove(id);
    }

    public static void clearAll() {
        MODELS.clear();
        GENERATION.clear();
    }
}
