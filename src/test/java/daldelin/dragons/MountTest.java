package daldelin.dragons;

import static daldelin.dragons.Console.run;
import static daldelin.dragons.Console.subject;
import static daldelin.dragons.Console.uuid;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 14: right click on another dragon player asks to mount; a rider sits on a saddle bone. */
class MountTest {

    @Test
    void useOnADragonSendsMountAndTheRiderSitsOnTheSaddle() throws Exception {
        String mount = "c2s {\"action\":\"mount\",\"uuid\":\"" + uuid("Bob") + "\"}";
        run("join Alice", "spawn Bob 0.5 0 4.5", subject("Bob", 1, true, "rift"), "tick 90");
        assertFalse(run("look 180 10", "use").contains(mount));
        assertTrue(run("look 0 10", "use").contains(mount));

        // Bob faces +Z: p_saddle1 (pivot 0,50,-8 px) is 0.5 ahead of his feet, 50/16 + 0.01 up, less SEAT_DROP 0.25;
        // without the captured bone the fallback seat is 0.6 behind at 2.1.
        String seated = run("ride Alice Bob", "frame", "frame", "tick 1", "status");
        assertTrue(seated.contains("status pos=0.500 2.885 5.000"), seated);
    }
}
