// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634); not served by any registry. Only what the
// mod calls: sendPacket hands the packet to the host's sender (packetSender); while none is set the packet
// is kept in sentPackets for the host to take.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class class_634 {
    /** Where sent packets go (the host's server). */
    public volatile Consumer<class_2596> packetSender;
    /** Packets sent while packetSender was null. */
    public final List<class_2596> sentPackets = new ArrayList<>();

    public class_634(class_310 client) {
    }

    /** sendPacket */
    public void method_52787(class_2596 packet) {
        Consumer<class_2596> sender = packetSender;
        if (sender != null) {
            sender.accept(packet);
        } else {
            synchronized (sentPackets) {
                sentPackets.add(packet);
            }
        }
    }
}
