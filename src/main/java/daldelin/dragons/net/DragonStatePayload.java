/*
 * Carries a raw byte array as a network payload on the "state" channel id; CODEC turns all the
 * buffer's remaining bytes into the array and writes it back, and method_56479 returns the ID
 * built from that channel.
 */
package daldelin.dragons.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import daldelin.dragons.DaldelinDragons;

public record DragonStatePayload(byte[] data) implements class_8710 {

    public static final class_2960 CHANNEL = DaldelinDragons.id("state");

    public static final class_8710.class_9154<DragonStatePayload> ID = new class_8710.class_9154<>(CHANNEL);

    public static final class_9139<class_9129, DragonStatePayload> CODEC = new class_9139<>() {
        @Override
        public DragonStatePayload decode(class_9129 buf) {
            // The array is sized to every byte still readable, so this payload consumes the rest
            // of the buffer, and an empty buffer yields an empty array.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.method_52979(bytes);
            return new DragonStatePayload(bytes);
        }

        @Override
        public void encode(class_9129 buf, DragonStatePayload value) {
            buf.method_52983(value.data);
        }
    };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

}
