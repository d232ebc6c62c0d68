// Stand-in for Fabric API's FabricClientCommandSource; not served by any registry. Only what the mod calls.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_746;

/** The source of a client-side command; the host implements it. */
public interface FabricClientCommandSource {
    /** The local player, or null when no world is joined. */
    class_746 getPlayer();

    /** Shows a message to the player (the host prints it). */
    void sendFeedback(class_2561 message);
}
