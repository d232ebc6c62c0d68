// Stand-in for Fabric API's PacketSender; not served by any registry. Only what the mod calls.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_8710;

/** Something that sends payloads over one connection; the host implements it. */
@FunctionalInterface
public interface PacketSender {
    void sendPacket(class_8710 payload);
}
