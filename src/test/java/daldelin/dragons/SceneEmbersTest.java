package daldelin.dragons;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 21: embers another mod puts through SceneEmbers are drawn in the transform pass and described. */
class SceneEmbersTest {

    @Test
    void putEmbersAreDrawnEachFrameAndCounted() throws Exception {
        try {
            String out = Console.run("join Emi", "embers put 21 0.5 0 3 100 50 ff8000 1", "frame");
            assertTrue(out.contains("SceneEmbers v1: fields=1 ") && out.contains(" [21 s100 p50 #FF8000 n60] points=60"), out);
            assertTrue(out.contains("pass DragonTransformPipeline.render primitives=60"), out);

            // Size and power are held to 30..250 % and 10..100 %; the power sets the point count.
            out = Console.run("embers put 21 0.5 0 3 900 1 0000ff 1", "embers remove 5", "frame");
            assertTrue(out.contains("[21 s250 p10 #0000FF n12] points=12"), out);
            assertTrue(out.contains("pass DragonTransformPipeline.render primitives=12"), out);

            out = Console.run("embers remove 21", "frame");
            assertTrue(out.contains("fields=0 ") && out.contains("pass DragonTransformPipeline.render primitives=0"), out);
        } finally {
            Console.run("embers clear");
        }
    }
}
