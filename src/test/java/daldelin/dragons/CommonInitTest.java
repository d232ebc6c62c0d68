/*
 * Boots the host and, through the class loader it returns, uses reflection to check that the state
 * payload's codec is the one registered for both client-to-server and server-to-client, then
 * encodes a payload and decodes it again to check that its bytes survive.
 */
package daldelin.dragons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

/** Job 1: the main entrypoint registers the state payload both ways with the mod's codec. */
class CommonInitTest {

    @Test
    void statePayloadRegisteredBothWaysAndRoundTrips() throws Exception {
        ClassLoader game = Host.boot();
        assertTrue(Host.bootLog().contains("[DaldelinDragons] common init — payload votivedragons:state"));

        Class<?> payload = game.loadClass("daldelin.dragons.net.DragonStatePayload");
        Object id = payload.getField("ID").get(null);
        Object codec = payload.getField("CODEC").get(null);
        Class<?> registry = game.loadClass("net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry");
        // Each direction's registry must return the very codec object for this ID, not just an
        // equal one.
        for (String direction : new String[]{"playC2S", "playS2C"}) {
            Object r = registry.getMethod(direction).invoke(null);
            assertSame(codec, r.getClass().getMethod("codec", id.getClass()).invoke(r, id), direction);
        }

        Class<?> buf = game.loadClass("net.minecraft.class_9129");
        Object out = buf.getConstructor().newInstance();
        // The 0xff entry is -1 as a Java byte, so a byte with its high bit set must also come back
        // unchanged.
        byte[] data = {1, 2, 3, (byte) 0xff};
        Object value = payload.getConstructor(byte[].class).newInstance((Object) data);
        game.loadClass("net.minecraft.class_9139").getMethod("encode", Object.class, Object.class).invoke(codec, out, value);
        // Decoding reads from a fresh buffer built from the encoded bytes, not from the buffer
        // that was written to.
        Object in = buf.getConstructor(byte[].class).newInstance((Object) buf.getMethod("toByteArray").invoke(out));
        Object decoded = game.loadClass("net.minecraft.class_9139").getMethod("decode", Object.class).invoke(codec, in);
        assertArrayEquals(data, (byte[]) payload.getMethod("data").invoke(decoded));
    }
}
