/*
 * Checks that a dev name can set and read a /dragontune knob, while any other player's use fails
 * as an unknown command and prints nothing to chat.
 */
package daldelin.dragons;

import static daldelin.dragons.Console.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 17: /dragontune for the dev names only. */
class TuneCommandTest {

    @Test
    void devChangesAKnobOthersHaveNoCommand() throws Exception {
        String dev = run("join DevNickOne", "/dragontune bob 0.3", "/dragontune bob", "/dragontune bob 0.12");
        // Setting echoes the value with → and reading echoes it with =, both to three decimals.
        assertTrue(dev.contains("chat: §dbob §f→ 0.300\nchat: §dbob §f= 0.300\n"), dev);

        String other = run("join Mallory", "/dragontune bob 0.5");
        // The dispatcher gives this message when no root child parses the line, as happens when
        // the command's node is not usable by that player.
        assertTrue(other.contains("command error: Unknown or incomplete command"), other);
        assertFalse(other.contains("chat:"), other);
    }
}
