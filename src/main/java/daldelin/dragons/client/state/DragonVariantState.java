package daldelin.dragons.client.state;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dragons.client.transform.EffectVariant;

/**
 * Client-side per-player effect variant of the dragon form.
 */
@Environment(EnvType.CLIENT)
public final class DragonVariantState {

    private DragonVariantState() {}

    private static final Map<UUID, EffectVariant> VARIANTS = new ConcurrentHashMap<>();

    /** Set/replace the variant for a player (null-safe). */
    public static void set(UUID id, EffectVariant v) {
        // A null id or variant is ignored and any stored variant stays.
        if (id != null && v != null) VARIANTS.put(id, v);
    }

    /** Current variant for a player; {@link EffectVariant#DARK} if unknown. */
    public static EffectVariant get(UUID id) {
        // There is no null guard here. A null id is rejected by ConcurrentHashMap instead of
        // returning DARK.
        return VARIANTS.getOrDefault(id, EffectVariant.DARK);
    }

    /** Drops a player's variant. */
    public static void clear(UUID id) {
        // After this, get() falls back to DARK.
        VARIANTS.remove(id);
    }

    /** Drops everything. */
    public static void clearAll() {
        VARIANTS.clear();
    }
}
