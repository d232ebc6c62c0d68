// Stand-in for Fabric API's ClientCommandRegistrationCallback; not served by any registry. Only what the mod calls.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

/**
 * The host fires EVENT with a fresh dispatcher when a world is joined (the point where the
 * server's command tree arrives), then runs typed command lines through that dispatcher.
 * registryAccess stands for Minecraft's CommandRegistryAccess; the mod never reads it.
 */
@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = Event.create(listeners -> (dispatcher, registryAccess) -> {
        for (ClientCommandRegistrationCallback l : listeners) {
            l.register(dispatcher, registryAccess);
        }
    });

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
