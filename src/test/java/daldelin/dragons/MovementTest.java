/*
 * Checks the local dragon's movement through Console commands. Each test reads the printed status
 * fields (pos, fov, camera, flying and onGround) and the c2s packet lines it sends. Flight is
 * entered with hotbar key 1 or a double jump, and only once flying is allowed. It is steered with
 * the movement keys, and a dive ends it on the ground. On foot the dragon climbs ledges, steps up
 * one block, and does not jump.
 */
package daldelin.dragons;

import static daldelin.dragons.Console.run;
import static daldelin.dragons.Console.status;
import static daldelin.dragons.Console.subject;
import static daldelin.dragons.Console.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 11 (flight), 12 (climb, step, no jump) and 13 (dragon camera) for the local dragon. */
class MovementTest {

    /**
     * The closing brace is left off, so the prefix matches a downburst packet whatever fields
     * follow its type.
     */
    private static String downburst(String type) {
        return "c2s {\"action\":\"downburst\",\"uuid\":\"" + uuid("Alice") + "\",\"type\":\"" + type + "\"";
    }

    @Test
    void hotbar1TakesOffThenInputSteersAndADiveLandsAndEndsFlight() throws Exception {
        String up = run("join Alice", subject("Alice", 1, true, "light"), "tick 90", "allowflying true",
                "key 1 down", "tick 1", "key 1 up", "tick 20", "status");
        assertTrue(up.contains("c2s UpdatePlayerAbilitiesC2SPacket{flying=true}") && up.contains(downburst("takeoff")), up);
        // After 20 ticks the dragon is more than 3 blocks up, and the field of view has widened
        // past 70.
        assertTrue(up.contains("flying=true") && status(up, "pos")[1] > 3.0, up);
        assertTrue(status(up, "fov")[0] > 70.0, up);

        double[] hover = status(up, "pos");
        // Forward moves the dragon toward +z and sneak lowers it; both are checked against the
        // hover position.
        String steer = run("key forward down", "tick 5", "key forward up", "key sneak down", "tick 5", "key sneak up", "status");
        assertTrue(status(steer, "pos")[2] > hover[2] + 0.5 && status(steer, "pos")[1] < hover[1], steer);

        // Looking 80 degrees down while moving forward and pressing jump starts a dive, which
        // should send land and dive downbursts and end on the ground.
        String dive = run("look 0 80", "key forward down", "key jump down", "tick 1", "key jump up", "tick 15",
                "key forward up", "status", "frame");
        assertTrue(dive.contains(downburst("land")) && dive.contains(downburst("dive")), dive);
        assertTrue(dive.contains("  particles {") && dive.contains("minecraft:cloud="), dive);
        assertTrue(dive.contains("flying=false onGround=true"), dive);
        String again = run("key 1 down", "tick 1", "key 1 up", "tick 5", "status");
        assertTrue(again.contains(downburst("takeoff")) && again.contains("flying=true onGround=false"), again);
    }

    @Test
    void doubleJumpStartsFlightWhenAllowed() throws Exception {
        // the second press is held, to rise off the ground before flight would end there
        String[] doubleJump = {"key jump down", "tick 1", "key jump up", "tick 1", "key jump down", "tick 3", "key jump up",
                "tick 1", "status"};
        run("join Alice", subject("Alice", 1, true, "light"), "tick 90");
        // Without allowflying the same double jump leaves the dragon on foot.
        assertTrue(run(doubleJump).contains("flying=false"));
        run("allowflying true");
        String out = run(doubleJump);
        assertTrue(out.contains("c2s UpdatePlayerAbilitiesC2SPacket{flying=true}") && out.contains(downburst("takeoff")), out);
        assertTrue(out.contains("flying=true onGround=false"), out);
    }

    @Test
    void dragonClimbsATwoBlockLedge() throws Exception {
        // Two stacked stone blocks at z 2 form a two-block ledge; the climb packet must switch on
        // and then off, in that order.
        String out = run("join Alice", subject("Alice", 1, true, "light"), "tick 90", "block 0 0 2 stone", "block 0 1 2 stone",
                "key forward down", "tick 13", "key forward up", "tick 5", "status");
        String climb = "c2s {\"action\":\"climb\",\"uuid\":\"" + uuid("Alice") + "\",\"on\":";
        assertTrue(out.indexOf(climb + "true") >= 0 && out.indexOf(climb + "false") > out.indexOf(climb + "true"), out);
        assertTrue(status(out, "pos")[1] == 2.0 && out.contains("onGround=true"), out);
    }

    @Test
    void dragonStepsOneBlockAndDoesNotJump() throws Exception {
        // Holding jump for three ticks must leave the dragon at y 0, so dragons do not jump.
        String out = run("join Alice", subject("Alice", 1, true, "light"), "tick 90", "key jump down", "tick 3", "key jump up",
                "status");
        assertEquals(0.0, status(out, "pos")[1], 1e-6, out);
        // A single block in the path is stepped onto, ending at y 1.
        out = run("block 0 0 2 stone", "key forward down", "tick 15", "key forward up", "status");
        assertEquals(1.0, status(out, "pos")[1], 1e-6, out);
    }

    @Test
    void thirdPersonCameraIsFartherBackAndHigherForADragon() throws Exception {
        String human = run("join Alice", "view third", "status");
        String dragon = run(subject("Alice", 1, true, "dark"), "tick 90", "status", "view first");
        double[] h = status(human, "camera");
        double[] d = status(dragon, "camera");
        // The dragon's camera is expected to be more than 5 blocks further back along z and more
        // than 2 blocks higher than the human's.
        assertTrue(d[2] < h[2] - 5.0 && d[1] > h[1] + 2.0, human + dragon);
    }
}
