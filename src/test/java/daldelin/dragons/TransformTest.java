package daldelin.dragons;

import static daldelin.dragons.Console.cast;
import static daldelin.dragons.Console.run;
import static daldelin.dragons.Console.subject;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job 4: a subject packet runs the timeline; the player is a dragon from the swap halfway through CAST
 * (PREP 27 + 21 ticks) and a human again 29 ticks into the reverse run; older versions are dropped.
 * Being a dragon shows as the skill keys casting.
 */
class TransformTest {

    private static final String[] PRESS_2 = {"key 2 down", "tick 1", "key 2 up"};

    @Test
    void playerBecomesDragonAtTheSwapAndStaleVersionsAreDropped() throws Exception {
        String wings = cast("Alice", 2, false, "0.0000");
        run("join Alice", subject("Alice", 2, true, "dark"), "tick 47");
        assertFalse(run(PRESS_2).contains(wings), "a dragon before tick 48");
        assertTrue(run(PRESS_2).contains(wings), "not a dragon after tick 48");

        run(subject("Alice", 1, false, "dark"), "tick 60");
        assertTrue(run(PRESS_2).contains(wings), "a stale packet was applied");

        run(subject("Alice", 3, false, "dark"), "tick 29");
        assertFalse(run(PRESS_2).contains(wings), "still a dragon after the reverse swap");
    }
}
