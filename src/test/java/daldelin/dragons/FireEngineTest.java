/*
 * Checks FireEngine's rules by driving the client through Console commands and reading its static
 * state with Peek. Work is started by feeding FireBreathGL.feedStream directly or by sending ball
 * packets through the server command. The helpers read three things: whether FireEngine reports
 * any work, the cells held in its burn map, and the count of IceSpikes entries. They also read the
 * primitive count that the last FireBreathGL pass printed. burnOut runs ticks and frames until the
 * work stops, so every test can check that its fire ends on its own.
 */
package daldelin.dragons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** FireEngine's rules: fed streams and explosions make work that ends on its own; ground burns; reset clears it all. */
class FireEngineTest {

    /**
     * Package prefix that each reflective lookup joins with a simple class name, such as
     * FireEngine, FrostFX or IceSpikes.
     */
    private static final String FIRE = "daldelin.dragons.client.render.fire.";
    /**
     * Captures the primitive count of each FireBreathGL pass line; drawn keeps only the last match
     * found in an output.
     */
    private static final Pattern DRAWN = Pattern.compile("pass FireBreathGL.render primitives=(\\d+)");

    @Test
    void fedStreamDrawsThenEndsWhenNoLongerFed() throws Exception {
        // A first tick and frame with only the joined player present gives the baseline that no
        // work exists before any feeding.
        Console.run("join Flamer", "tick", "frame");
        assertFalse(work());
        for (int i = 0; i < 10; i++) feed("Flamer");
        assertTrue(work());
        // Feeding has stopped by now, yet the next frame still draws, so the stream outlives its
        // last feed.
        assertTrue(drawn(Console.run("tick", "frame")) > 0);
        assertFalse(hearths().isEmpty(), "the stream aimed down sets the ground burning");
        // burnOut returns -1 when no pass line was printed, so this assertion needs the pass to
        // run and draw zero primitives.
        assertEquals(0, burnOut(), "no fire drawn once the work is over");
    }

    @Test
    void explosionBurnsTheGroundAroundItThenBurnsOut() throws Exception {
        // The id comes from the name before the player joins, so it can be placed in the ball
        // packet sent right after.
        UUID id = UUID.fromString(Console.uuid("Boomer"));
        Console.run("join Boomer", "tick", "block 4 0 3 stone",
                "server {\"ballUuid\":\"" + id + "\",\"ballId\":7,\"bx\":3.5,\"by\":0.2,\"bz\":3.5,\"ch\":0,\"boom\":true}", "tick");
        Set<String> around = new TreeSet<>();
        // Expected cells are the 3x3 around x 3, z 3 at floor level y -1, except x 4, z 3, where
        // the stone makes the cell y 0; for example "4 0 3" replaces "4 -1 3".
        for (int x = 2; x <= 4; x++) for (int z = 2; z <= 4; z++) around.add(x + " " + (x == 4 && z == 3 ? 0 : -1) + " " + z);
        assertEquals(around, hearths(), "radius 1.5 at no charge: the 3x3 floor cells, on top of the raised one");
        assertTrue(work());
        assertEquals(0, burnOut());
        assertTrue(hearths().isEmpty());
    }

    @Test
    void frostStreamFreezesWhereItLandsAndResetClearsAll() throws Exception {
        UUID id = UUID.fromString(Console.uuid("Frosty"));
        Console.run("join Frosty", "tick");
        // Marks the player's model as ice directly in DragonModelState, with no subject packet,
        // before the stream is fed.
        Peek.type("daldelin.dragons.client.state.DragonModelState").getMethod("set", UUID.class, String.class)
                .invoke(null, id, "ice");
        for (int i = 0; i < 10; i++) feed("Frosty");
        // STREAMS is keyed by the feeding player's UUID; a non-negative axis.hitIdx means the
        // stream found where it lands.
        Object stream = ((Map<?, ?>) Peek.get(Peek.type(FIRE + "FireEngine"), "STREAMS")).get(id);
        assertTrue((int) Peek.get(Peek.get(stream, "axis"), "hitIdx") >= 0, "the stream's impact point is known");
        assertTrue(hearths().isEmpty(), "frost does not set the ground burning");
        assertTrue(icicles() > 0, "frost marks where it lands with icicles");
        // This exploding ball sends no model key, and the test expects it to set the ground
        // burning, so the following rejoin has burning cells to clear.
        Console.run("server {\"ballUuid\":\"" + id + "\",\"ballId\":8,\"bx\":0.5,\"by\":0.2,\"bz\":-3.5,\"boom\":true}", "tick");
        assertFalse(hearths().isEmpty());

        // Joining again under the same name is expected to clear all work, burning cells, icicles
        // and live frost particles.
        Console.run("join Frosty");
        assertFalse(work());
        assertTrue(hearths().isEmpty());
        assertEquals(0, icicles());
        assertEquals(0, (int) Peek.get(Peek.type(FIRE + "FrostFX"), "aliveCount"));
    }

    @Test
    void iceDragonsBallIsFrostAFireDragonsStaysFire() throws Exception {
        serverBall("Frosty", ",\"model\":\"ice\"");
        assertTrue((int) Peek.get(Peek.type(FIRE + "FrostFX"), "aliveCount") > 0, "frost trail and burst");
        assertTrue(hearths().isEmpty() && icicles() > 0, "the frost burst freezes the ground, burns none");
        // After the ice dragon's run, a plain dragon's ball is expected to leave no live frost
        // particles and to burn the ground.
        serverBall("Boomer", "");
        assertEquals(0, (int) Peek.get(Peek.type(FIRE + "FrostFX"), "aliveCount"));
        assertFalse(hearths().isEmpty());
    }

    /** A dragon of that form whose ball the server moves twice, then explodes on the ground ahead. */
    private static void serverBall(String name, String form) throws Exception {
        // The prefix stops after "by", so each use adds its own y, z and, for the last one, boom;
        // ballId 9 stays the same, so each packet moves the same ball.
        String ball = "server {\"ballUuid\":\"" + Console.uuid(name) + "\",\"ballId\":9,\"bx\":0.5,\"ch\":0.5,\"by\":";
        // The form text goes in just before the subject packet's closing brace. The ball moves to
        // y 2, z 2, then y 1, z 3, and explodes at y 0.2, z 3.5.
        Console.run("join " + name, Console.subject(name, 1, true, "dark").replace("}", form + "}"), "tick 90",
                ball + "2,\"bz\":2}", "tick", ball + "1,\"bz\":3}", "tick", ball + "0.2,\"bz\":3.5,\"boom\":true}", "tick", "frame");
    }

    /** One tick of a stream fed from above the player's spawn, aimed down and ahead, then a frame. */
    private static void feed(String name) throws Exception {
        Class<?> vec = Peek.type("net.minecraft.class_243");
        // (0, -0.6, 0.8) has length 1, since 0.36 + 0.64 = 1, and points toward +z about 37
        // degrees below horizontal.
        Object look = vec.getConstructor(double.class, double.class, double.class).newInstance(0.0, -0.6, 0.8);
        Peek.type("daldelin.dragons.client.render.FireBreathGL").getMethod("feedStream", UUID.class, double[].class, vec)
                .invoke(null, UUID.fromString(Console.uuid(name)), new double[]{0.5, 2.5, 0.5}, look);
        Console.run("tick", "frame");
    }

    /** Ticks and frames until FireEngine has no work left (at most 20 s); returns what the last frame drew. */
    private static long burnOut() throws Exception {
        String out = "";
        // The loop stops at 400 rounds even if work continues, so the assertion below reports a
        // fire that never ends.
        for (int i = 0; i < 400 && work(); i++) out = Console.run("tick", "frame");
        assertFalse(work(), "work ends");
        // The extra frame gives a pass line to read even when the loop never ran.
        return drawn(out + Console.run("frame"));
    }

    private static boolean work() throws Exception {
        return (boolean) Peek.type(FIRE + "FireEngine").getMethod("anyWork").invoke(null);
    }

    private static long drawn(String printed) {
        Matcher m = DRAWN.matcher(printed);
        // -1 signals that no FireBreathGL pass was printed at all.
        long last = -1;
        while (m.find()) last = Long.parseLong(m.group(1));
        return last;
    }

    /** The burning cells of FireEngine's BurnMap as "x y z". */
    private static Set<String> hearths() throws Exception {
        Set<String> out = new TreeSet<>();
        // FireEngine's burn field holds a map whose values each carry x, y and z fields.
        Object map = Peek.get(Peek.get(Peek.type(FIRE + "FireEngine"), "burn"), "map");
        for (Object h : ((Map<?, ?>) map).values()) out.add(Peek.get(h, "x") + " " + Peek.get(h, "y") + " " + Peek.get(h, "z"));
        return out;
    }

    private static int icicles() throws Exception {
        return ((Map<?, ?>) Peek.get(Peek.type(FIRE + "IceSpikes"), "MAP")).size();
    }
}
