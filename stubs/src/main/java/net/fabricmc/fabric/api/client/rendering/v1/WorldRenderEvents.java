// Stand-in for Fabric API's WorldRenderEvents; not served by any registry. Only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/** The host's world renderer fires BEFORE_ENTITIES before drawing entities and AFTER_TRANSLUCENT after the translucent pass. */
public final class WorldRenderEvents {
    private WorldRenderEvents() {
    }

    public static final Event<BeforeEntities> BEFORE_ENTITIES = Event.create(listeners -> context -> {
        for (BeforeEntities l : listeners) {
            l.beforeEntities(context);
        }
    });

    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = Event.create(listeners -> context -> {
        for (AfterTranslucent l : listeners) {
            l.afterTranslucent(context);
        }
    });

    @FunctionalInterface
    public interface BeforeEntities {
        void beforeEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }
}
