// Stand-in for Fabric API's ClientTickEvents; not served by any registry. Only what the mod calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** The host fires START_CLIENT_TICK before and END_CLIENT_TICK after its own work of each client tick. */
public final class ClientTickEvents {
    private ClientTickEvents() {
    }

    public static final Event<StartTick> START_CLIENT_TICK = Event.create(listeners -> client -> {
        for (StartTick l : listeners) {
            l.onStartTick(client);
        }
    });

    public static final Event<EndTick> END_CLIENT_TICK = Event.create(listeners -> client -> {
        for (EndTick l : listeners) {
            l.onEndTick(client);
        }
    });

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(class_310 client);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(class_310 client);
    }
}
