/*
 * Runs Console scripts against the host and counts the exact subscribe packets in the printed
 * output. It checks that the local player sends one per session, that a player who is despawned
 * and spawned again is asked for once more, and that a rejoin sends its subscribe only after the
 * leave. The last script starts a transformation, joins again, and checks that the player is drawn
 * as the plain player model with no dragon model.
 */
package daldelin.dragons;

import static daldelin.dragons.Console.count;
import static daldelin.dragons.Console.run;
import static daldelin.dragons.Console.subject;
import static daldelin.dragons.Console.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 3: one self-subscribe per session, a snapshot request per loaded player, versions cleared on unload. */
class SessionTest {

    /**
     * Builds the whole c2s line, so each count below matches only packets with that uuid and that
     * known version.
     */
    private static String subscribe(String name, long known) {
        return "c2s {\"action\":\"subscribe\",\"uuid\":\"" + uuid(name) + "\",\"knownVersion\":" + known + "}";
    }

    @Test
    void subscribesOncePerSessionAndAsksForEachLoadedPlayer() throws Exception {
        String first = run("join Alice", "tick 5");
        assertEquals(1, count(first, subscribe("Alice", 0)), first);

        // Bob sends a subscribe at each of his two spawns, so the despawn in between cleared his
        // version and the second spawn asks from 0 again.
        String bob = run("spawn Bob 3 0 0", subject("Bob", 5, false, "dark"), "tick 1", "despawn Bob", "spawn Bob 3 0 0");
        assertEquals(2, count(bob, subscribe("Bob", 0)), bob);

        String again = run(subject("Alice", 3, false, "dark"), "tick 1", "join Alice", "tick 5");
        assertEquals(1, count(again, subscribe("Alice", 0)), again);
        // The leave of the old session must be printed before the new session's subscribe.
        assertTrue(again.indexOf("left") < again.indexOf(subscribe("Alice", 0)), again);

        // a transformation running when the player joins elsewhere does not carry over
        String rejoin = run(subject("Alice", 4, true, "dark"), "tick 40", "join Alice", "view third", "frame");
        assertTrue(rejoin.contains("draw Alice as player model") && !rejoin.contains("geckolib"), rejoin);
    }
}
