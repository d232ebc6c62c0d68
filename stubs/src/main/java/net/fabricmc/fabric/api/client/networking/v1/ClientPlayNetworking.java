// Stand-in for Fabric API's ClientPlayNetworking; not served by any registry. Only what the mod calls,
// plus the host side: the C2S sender, the server's advertised channels and S2C delivery.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();
    private static final Set<class_8710.class_9154<?>> SERVER_CHANNELS = ConcurrentHashMap.newKeySet();
    private static volatile Consumer<class_8710> sender;

    private static final Context CONTEXT = new Context() {
        @Override
        public class_310 client() {
            return class_310.method_1551();
        }
    };

    /**
     * Registers the receiver for one S2C payload type. The type must already be in
     * {@link PayloadTypeRegistry#playS2C()}. Returns false if that type already has a receiver.
     */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
                                                                      PlayPayloadHandler<T> handler) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(handler, "handler");
        if (!PayloadTypeRegistry.playS2C().isRegistered(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type + "\" for S2C");
        }
        synchronized (RECEIVERS) {
            if (RECEIVERS.containsKey(type)) return false;
            RECEIVERS.put(type, handler);
            return true;
        }
    }

    /** True when the server has advertised that it receives this channel (see {@link #addServerChannel}). */
    public static boolean canSend(class_8710.class_9154<?> type) {
        return SERVER_CHANNELS.contains(type);
    }

    /**
     * Hands the payload to the connection's sender. Throws IllegalStateException when no
     * connection is open (no sender set) and IllegalArgumentException when the payload type is not
     * in {@link PayloadTypeRegistry#playC2S()}.
     */
    public static void send(class_8710 payload) {
        Objects.requireNonNull(payload, "payload");
        Consumer<class_8710> s = sender;
        if (s == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        if (!PayloadTypeRegistry.playC2S().isRegistered(payload.method_56479())) {
            throw new IllegalArgumentException("Payload type " + payload.method_56479() + " is not registered for C2S");
        }
        s.accept(payload);
    }

    // ---- host side ----

    /** Sets where {@link #send} puts C2S payloads (the host's server); null means not connected. */
    public static void setSender(Consumer<class_8710> c2sSender) {
        sender = c2sSender;
    }

    /** Records that the server receives this channel, so {@link #canSend} is true for it. */
    public static void addServerChannel(class_2960 channel) {
        SERVER_CHANNELS.add(new class_8710.class_9154<>(channel));
    }

    /** Forgets every advertised channel (on disconnect). */
    public static void clearServerChannels() {
        SERVER_CHANNELS.clear();
    }

    /**
     * Delivers a decoded S2C payload to the receiver registered for its type, on the calling
     * thread. Returns false when no receiver is registered for that type.
     */
    @SuppressWarnings("unchecked")
    public static boolean receive(class_8710 payload) {
        PlayPayloadHandler<class_8710> handler;
        synchronized (RECEIVERS) {
            handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        }
        if (handler == null) return false;
        handler.receive(payload, CONTEXT);
        return true;
    }

    /**
     * Decodes the bytes of an S2C payload on the given channel with the codec from
     * {@link PayloadTypeRegistry#playS2C()} and delivers it like {@link #receive(class_8710)}.
     * Returns false when the channel has no S2C codec or no receiver.
     */
    public static boolean receive(class_2960 channel, class_9129 buf) {
        class_9139<? super class_9129, ? extends class_8710> codec = PayloadTypeRegistry.playS2C().codec(channel);
        if (codec == null) return false;
        return receive(codec.decode(buf));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        /** The client the payload arrived at. */
        class_310 client();
    }
}
