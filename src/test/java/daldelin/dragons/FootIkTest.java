/*
 * Checks the dragon's foot IK and its procedural legs through Console commands and reflective
 * reads of static per-player maps keyed by UUID. DragonFootIK keeps a stance with one wLvl ground
 * level per limb and a separate flight tilt. TransformController supplies the body spring height
 * that follows those levels. DragonProcLegs keeps per-player states whose legs carry active and
 * tdArmed flags. Proc legs are switched on by a chat command, and each test turns them off again
 * at the end.
 */
package daldelin.dragons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Job 19: each leg stands on the ground the world's blocks give it, the body spring follows, flight tilts instead. */
class FootIkTest {

    @Test
    void groundUnderEachLegDrivesTheSpringAndFlightTakesOver() throws Exception {
        UUID id = UUID.fromString(Console.uuid("Stepper"));
        Console.run("join Stepper", Console.subject("Stepper", 1, true, "dark"), "tick 80", "look 0 0");
        Class<?> ik = Peek.type("daldelin.dragons.client.render.DragonFootIK");
        Method springY = Peek.type("daldelin.dragons.client.transform.TransformController")
                .getMethod("getBodySpringY", UUID.class);
        // Before any frame has run the spring height is NaN, because nothing has computed it yet.
        assertTrue(Double.isNaN((double) springY.invoke(null, id)));

        Console.run("frame");
        assertArrayEquals(new double[]{0, 0, 0, 0}, levels(ik, id), 1e-9, "flat floor: top of y -1");
        assertEquals(0.0, (double) springY.invoke(null, id), 1e-9);

        // A one-block step under the left hind foot only (its contact point is near x 1.4, z 0 at yaw 0).
        Console.run("block 1 0 -1 stone", "block 1 0 0 stone");
        // Thirty rounds give the spring time to approach the new support level.
        for (int i = 0; i < 30; i++) Console.run("tick", "frame");
        // The first limb is the left hind foot, which now stands one block up while the other
        // three stay at 0.
        assertArrayEquals(new double[]{1, 0, 0, 0}, levels(ik, id), 0.01);
        double spring = (double) springY.invoke(null, id);
        // The mean of the levels (1 + 0 + 0 + 0) / 4 is 0.25; the spring is still approaching it,
        // so the check only asks for a value between 0.15 and 0.26.
        assertTrue(spring > 0.15 && spring < 0.26, "spring rises toward the mean support level 0.25: " + spring);

        // Hotbar key 1 takes off once flying is allowed, and looking 40 degrees down gives the
        // flight tilt something to pitch by.
        Console.run("allowflying true", "key 1 down", "tick", "key 1 up", "look 0 40", "tick 5", "frame", "frame");
        // Taking off removes the player's entry from STANCE, and FLIGHT then holds a float array
        // whose third value is the pitch.
        assertFalse(((Map<?, ?>) Peek.get(ik, "STANCE")).containsKey(id), "stance reset in flight");
        float[] tilt = (float[]) ((Map<?, ?>) Peek.get(ik, "FLIGHT")).get(id);
        assertNotEquals(0.0F, tilt[2], "looking down pitches the body");
    }

    @Test
    void procLegsOnDriveAWalkingDragonsLegs() throws Exception {
        UUID id = UUID.fromString(Console.uuid("DevNickOne"));
        Console.run("join DevNickOne", Console.subject("DevNickOne", 1, true, "dark"), "tick 80", "/dragontune proclegs on",
                "key forward down");
        for (int i = 0; i < 20; i++) Console.run("tick", "frame");
        Object st = ((Map<?, ?>) Peek.get(Peek.type("daldelin.dragons.client.render.DragonProcLegs"), "STATES")).get(id);
        // The weight is read while the dragon is still walking, before proc legs are turned off.
        float w = (float) Peek.get(st, "wProc");
        // Walking and proc legs are undone before the assertion runs, so a failed assertion still
        // leaves them off.
        Console.run("key forward up", "/dragontune proclegs off");
        assertTrue(w > 0.0F, "weight " + w);
    }

    @Test
    void aLegDroppedMidStanceStepsInAgainAtItsNextTouchdown() throws Exception {
        UUID id = UUID.fromString(Console.uuid("DevNickOne"));
        Console.run("join DevNickOne", Console.subject("DevNickOne", 1, true, "dark"), "tick 80", "/dragontune proclegs on",
                "key forward down");
        Map<?, ?> states = (Map<?, ?>) Peek.get(Peek.type("daldelin.dragons.client.render.DragonProcLegs"), "STATES");
        for (String drop : new String[]{"teleport", "/dragontune proclegs shadow"}) {
            Object leg = null;
            // Waits up to 60 rounds for a leg that is active with tdArmed cleared; a later leg in
            // the array replaces an earlier match.
            for (int i = 0; i < 60 && leg == null; i++) {
                Console.run("tick", "frame");
                for (Object l : (Object[]) Peek.get(states.get(id), "legs")) {
                    if ((boolean) Peek.get(l, "active") && !(boolean) Peek.get(l, "tdArmed")) leg = l;
                }
            }
            // Just after its touchdown, the leg is dropped by a 4-block jump or a switch to shadow mode.
            double[] p = Console.status(Console.run("status"), "pos");
            // The teleport moves 4 blocks along z; proc legs are switched back on afterwards,
            // which the shadow case needs before its legs can return.
            Console.run(drop.equals("teleport") ? "pos " + p[0] + " " + p[1] + " " + (p[2] + 4) : drop, "tick", "frame",
                    "/dragontune proclegs on");
            // The same leg object is read again, so this relies on the state keeping its leg
            // objects across the drop.
            assertFalse((boolean) Peek.get(leg, "active"), drop);
            // Forty rounds leave time for the leg's next touchdown.
            for (int i = 0; i < 40; i++) Console.run("tick", "frame");
            assertTrue((boolean) Peek.get(leg, "active"), "leg back after " + drop);
        }
        Console.run("key forward up", "/dragontune proclegs off");
    }

    private static double[] levels(Class<?> ik, UUID id) throws Exception {
        // Reads wLvl from each limb of the player's stance, in limb order.
        Object[] limbs = (Object[]) Peek.get(((Map<?, ?>) Peek.get(ik, "STANCE")).get(id), "limbs");
        double[] out = new double[limbs.length];
        for (int i = 0; i < limbs.length; i++) out[i] = (double) Peek.get(limbs[i], "wLvl");
        return out;
    }
}
