/*
 * Checks that the model key in the subject packet picks the player's form. The test reads which
 * geo and animation files the frame draws, whether a shadow is drawn, the player's pose, and
 * whether frost particles appear when the breath key is held.
 */
package daldelin.dragons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 20: the subject packet's model key is the player's form (model, clips, mouth); the snake form crawls and casts no shadow. */
class FormsTest {

    /**
     * Builds a subject packet for a dragon with the dark variant; when the model is null the key
     * is left out entirely.
     */
    private static String dragon(String name, String model) {
        return "server {\"subjectUuid\":\"" + Console.uuid(name) + "\",\"version\":1,\"form\":true,\"variant\":\"dark\""
                + (model == null ? "" : ",\"model\":\"" + model + "\"") + "}";
    }

    @Test
    void snakeFormCrawlsWithoutShadowAndKeyEndsWithTheSession() throws Exception {
        // Nia gets the snake form and Oz gets no model key, so one frame can compare both forms
        // side by side.
        String out = Console.run("join Nia", "view third", "spawn Oz 2 0 3", dragon("Nia", "snake"), dragon("Oz", null),
                "tick 120", "status", "frame");
        assertTrue(out.contains("pose=swimming"), out);
        assertTrue(out.contains("draw Nia as geckolib votivedragons:geo/snake.geo.json")
                && out.contains("from=votivedragons:animations/snake.animation.json"), out);
        assertTrue(out.contains("draw Oz as geckolib votivedragons:geo/dragon.geo.json"), out);
        assertFalse(out.contains("shadow Nia"), out);
        assertTrue(out.contains("shadow Oz"), out);

        // Joining again with no model key is expected to bring back the standing dragon, so the
        // snake key lasts only for the session that set it.
        out = Console.run("join Nia", "view third", dragon("Nia", null), "tick 120", "status", "frame");
        assertTrue(out.contains("pose=standing") && out.contains("draw Nia as geckolib votivedragons:geo/dragon.geo.json"), out);
    }

    @Test
    void iceDragonBreathesFrostFromItsMouth() throws Exception {
        // Hotbar key 4 is held and the server answers with a cast on slot 4, giving four frames in
        // which breath can be drawn.
        String out = Console.run("join Ivy", dragon("Ivy", "ice"), "tick 90", "view third", "key 4 down", "tick 1",
                "server {\"castUuid\":\"" + Console.uuid("Ivy") + "\",\"castSlot\":4}", "frame", "tick 1", "frame", "tick 1", "frame", "tick 1", "frame");
        assertTrue(out.contains("c2s {\"action\":\"flameaim\""), out);
        assertTrue((int) Peek.get(Peek.type("daldelin.dragons.client.render.fire.FrostFX"), "aliveCount") > 0, out);
        Console.run("key 4 up", "tick 1");
    }
}
