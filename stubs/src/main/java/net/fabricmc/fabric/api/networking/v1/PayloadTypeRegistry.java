// Stand-in for Fabric API's PayloadTypeRegistry; not served by any registry. Only what the mod calls,
// plus lookups so the host can find a registered codec.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Payload types with their codecs, one registry per direction, kept in registration order. */
public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>("play C2S");
    private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>("play S2C");

    private final String name;
    private final Map<class_8710.class_9154<?>, class_9139<? super B, ? extends class_8710>> codecs = new LinkedHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return PLAY_S2C;
    }

    /** Registers a payload type; registering the same id twice in one direction throws. */
    public synchronized <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(codec, "codec");
        if (codecs.containsKey(id)) {
            throw new IllegalArgumentException("Packet type " + id + " is already registered in " + name);
        }
        codecs.put(id, codec);
    }

    public synchronized boolean isRegistered(class_8710.class_9154<?> id) {
        return codecs.containsKey(id);
    }

    /** The codec registered for this id, or null. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends class_8710> class_9139<? super B, T> codec(class_8710.class_9154<T> id) {
        return (class_9139<? super B, T>) codecs.get(id);
    }

    /** The codec registered for this channel, or null. */
    public synchronized class_9139<? super B, ? extends class_8710> codec(class_2960 channel) {
        return codecs.get(new class_8710.class_9154<>(channel));
    }
}
