// Stand-in for Minecraft's PacketCodec (class_9139); not served by any registry. Only what the mod calls:
// decode a value from a buffer, encode a value into it.
package net.minecraft;

public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);
}
