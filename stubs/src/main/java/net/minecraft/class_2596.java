// Stand-in for Minecraft's Packet (class_2596); not served by any registry. A marker for what the network
// handler sends (the mod reaches it only as the parameter type of sendPacket).
package net.minecraft;

public interface class_2596 {
}
