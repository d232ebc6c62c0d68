/*
 * Compares the primitive counts of the transform pass and the after-world pass with the shader
 * pack simulation switched on and off.
 */
package daldelin.dragons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Job 22: with a shader pack in use the transform pass is deferred and drawn after the world. */
class IrisTest {

    private static long primitives(String out, String pass) {
        // The pass name is quoted because the dot in "DragonTransformPipeline.render" would
        // otherwise match any character.
        Matcher m = Pattern.compile("pass " + Pattern.quote(pass) + " primitives=(\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return Long.parseLong(m.group(1));
    }

    @Test
    void shaderPackMovesTheTransformPassAfterTheWorld() throws Exception {
        try {
            String out = Console.run("join Ivo", "view third", Console.subject("Ivo", 1, true, "light"), "tick 30",
                    "iris on", "frame");
            long deferred = primitives(out, "DragonTransformPipeline.render");
            long after = primitives(out, "after world");
            // With the pack on, more is drawn after the world than in the transform pass itself.
            assertTrue(after > 0 && deferred < after, out);

            out = Console.run("iris off", "frame");
            assertTrue(primitives(out, "DragonTransformPipeline.render") > 0, out);
            assertEquals(0, primitives(out, "after world"), out);
        } finally {
            // Runs even when an assertion fails, so the shader pack mode is always switched off at
            // the end.
            Console.run("iris off");
        }
    }
}
