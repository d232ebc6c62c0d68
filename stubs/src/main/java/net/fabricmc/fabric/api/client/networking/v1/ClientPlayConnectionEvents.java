// Stand-in for Fabric API's ClientPlayConnectionEvents; not served by any registry. Only what the mod calls.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_634;

/** The host fires INIT when a play connection starts and DISCONNECT when it ends. */
public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {
    }

    public static final Event<Init> INIT = Event.create(listeners -> (handler, client) -> {
        for (Init l : listeners) {
            l.onPlayInit(handler, client);
        }
    });

    public static final Event<Disconnect> DISCONNECT = Event.create(listeners -> (handler, client) -> {
        for (Disconnect l : listeners) {
            l.onPlayDisconnect(handler, client);
        }
    });

    @FunctionalInterface
    public interface Init {
        void onPlayInit(class_634 handler, class_310 client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(class_634 handler, class_310 client);
    }
}
