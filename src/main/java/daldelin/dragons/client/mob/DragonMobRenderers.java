package daldelin.dragons.client.mob;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_5617;
import net.minecraft.class_898;

/**
 * Lazy singleton for {@link DragonMobRenderer}, built from the client singletons.
 */
@Environment(EnvType.CLIENT)
public final class DragonMobRenderers {
    private DragonMobRenderers() {}

    private static DragonMobRenderer instance;

    /**
     * Returns null until the client has a dispatcher and field_1772, so callers must handle null.
     * After reset, the next call builds from the current client singletons.
     */
    public static DragonMobRenderer get() {
        DragonMobRenderer r = instance;
        if (r != null) return r;
        class_310 mc = class_310.method_1551();
        class_898 dispatcher = mc.method_1561();
        // Not ready yet: return null without caching so a later call can retry.
        if (dispatcher == null || mc.field_1772 == null) return null;
        class_5617.class_5618 ctx = new class_5617.class_5618(dispatcher, mc.method_1480(), mc.method_1541(),
            dispatcher.method_43336(), mc.method_1478(), mc.method_31974(), mc.field_1772);
        r = new DragonMobRenderer(ctx);
        instance = r;
        return r;
    }

    /** Drops the cached renderer so the next {@link #get()} builds a fresh one. */
    public static void reset() {
        instance = null;
    }
}
