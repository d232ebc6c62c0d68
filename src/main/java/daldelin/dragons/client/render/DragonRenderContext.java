/*
 * Holds one shared static UUID slot: set stores it, currentUuid reads it, clear empties it. A
 * second set replaces the first, with no nesting kept.
 */
package daldelin.dragons.client.render;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class DragonRenderContext {

    private DragonRenderContext() {}

    private static UUID current;

    public static void set(UUID id) {
        current = id;
    }

    public static void clear() {
        current = null;
    }

    public static UUID currentUuid() {
        return current;
    }
}
