/*
 * Puts Alice into dragon form with a subject packet and waits 90 ticks. Then it presses hotbar
 * keys through Console scripts and reads the c2s packets in the output. Casts carry a slot, a flag
 * and a charge string, and held skills send aim and release packets.
 */
package daldelin.dragons;

import static daldelin.dragons.Console.cast;
import static daldelin.dragons.Console.count;
import static daldelin.dragons.Console.run;
import static daldelin.dragons.Console.subject;
import static daldelin.dragons.Console.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 7: hotbar keys 2-6 and Right Ctrl while a dragon. */
class SkillKeysTest {

    /**
     * Opening of an action packet for Alice, left unclosed so callers can append either } or
     * further fields such as ,"mx":.
     */
    private static String action(String action) {
        return "c2s {\"action\":\"" + action + "\",\"uuid\":\"" + uuid("Alice") + "\"";
    }

    @Test
    void keysCastAndHeldSkillsAimAndRelease() throws Exception {
        // 90 ticks is past the swap at tick 48 of the timeline, so the keys below act on a dragon.
        run("join Alice", subject("Alice", 1, true, "dark"), "tick 90");
        String out = run("key 2 down", "tick 1", "key 2 up",
                "key 3 down", "tick 10", "key 3 up", "tick 1",
                // the mouth is known once two frames have drawn the dragon with the flame held
                "key 4 down", "tick 1", "frame", "frame", "tick 2", "key 4 up", "tick 1",
                "key 5 down", "tick 2", "key 5 up", "tick 1",
                "key 6 down", "tick 1", "key 6 up");
        assertTrue(out.contains(cast("Alice", 2, false, "0.0000")), out);
        // Key 3 held 10 ticks is cast at 0.3333, and in the screen test 5 ticks give 0.1667; both
        // fit ticks held divided by 30.
        assertTrue(out.contains(cast("Alice", 3, false, "0.3333")), out);
        assertTrue(out.contains(cast("Alice", 4, false, "1.0000")), out);
        // Two aim packets with an mx field are expected while the flame is held, and exactly one
        // release.
        assertEquals(2, count(out, action("flameaim") + ",\"mx\":"), out);
        assertEquals(1, count(out, action("flamerel") + "}"), out);
        assertTrue(out.contains(cast("Alice", 5, false, "0.0000")) && out.contains(action("grabrel") + "}"), out);
        assertTrue(out.contains(cast("Alice", 6, false, "0.0000")), out);
    }

    @Test
    void nothingInSpectatorNorSlot6InTheAirWithoutCtrl() throws Exception {
        run("join Alice", subject("Alice", 1, true, "dark"), "tick 90");
        // Spectator mode blocks the key 2 cast, and up at y 5 key 6 casts nothing without Right
        // Ctrl.
        String out = run("gamemode spectator", "key 2 down", "tick 1", "key 2 up", "gamemode survival",
                "pos 0.5 5 0.5", "tick 1", "key 6 down", "tick 1", "key 6 up");
        assertFalse(out.contains("\"action\":\"cast\""), out);
        out = run("key rctrl down", "key 6 down", "tick 1", "key 6 up", "key rctrl up");
        // With Right Ctrl held, the slot 6 cast is sent with its flag true.
        assertTrue(out.contains(cast("Alice", 6, true, "0.0000")), out);
    }

    @Test
    void heldSkillsReleaseWhenAScreenOpensOrTheFormEnds() throws Exception {
        run("join Alice", subject("Alice", 1, true, "dark"), "tick 90");
        // Opening a screen while keys 4 and 3 are held releases both: the flame sends flamerel and
        // key 3 is cast with its 5-tick charge.
        String screen = run("key 4 down", "tick 1", "key 3 down", "tick 5", "screen open", "tick 1", "screen close");
        assertTrue(screen.contains(action("flamerel")), screen);
        assertTrue(screen.contains(cast("Alice", 3, false, "0.1667")), screen);

        // the grab is released as the form ends; the charge is dropped, not cast once a dragon again
        String form = run("key 5 down", "key 3 down", "tick 2", subject("Alice", 2, false, "dark"), "tick 60",
                "key 5 up", "key 3 up", "tick 1", subject("Alice", 3, true, "dark"), "tick 90");
        assertTrue(form.contains(action("grabrel")), form);
        // No slot 3 cast appears at all, even after the keys go up and Alice becomes a dragon
        // again.
        assertFalse(form.contains("\"slot\":3"), form);
    }
}
