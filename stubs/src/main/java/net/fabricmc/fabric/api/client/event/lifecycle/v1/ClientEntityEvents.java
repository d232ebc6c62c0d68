// Stand-in for Fabric API's ClientEntityEvents; not served by any registry. Only what the mod calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1297;
import net.minecraft.class_638;

/** The host fires ENTITY_LOAD after adding an entity to the client world, ENTITY_UNLOAD before removing it. */
public final class ClientEntityEvents {
    private ClientEntityEvents() {
    }

    public static final Event<Load> ENTITY_LOAD = Event.create(listeners -> (entity, world) -> {
        for (Load l : listeners) {
            l.onLoad(entity, world);
        }
    });

    public static final Event<Unload> ENTITY_UNLOAD = Event.create(listeners -> (entity, world) -> {
        for (Unload l : listeners) {
            l.onUnload(entity, world);
        }
    });

    @FunctionalInterface
    public interface Load {
        void onLoad(class_1297 entity, class_638 world);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(class_1297 entity, class_638 world);
    }
}
