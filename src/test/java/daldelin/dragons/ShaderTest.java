/*
 * Loads each vertex and fragment pair in PROGRAMS through the mod's ShaderProgram.load by
 * reflection, and reads the GL program id from the result's id field. It then checks that each
 * attribute name is bound to its place in the list, and destroys the program. After that, a
 * missing vertex file and a fragment file that is not GLSL must both make load return null, not
 * throw.
 */
package daldelin.dragons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20;

/** Every program the mod loads compiles and links in the host's GL context, each attribute where its caller feeds it. */
class ShaderTest {

    /**
     * Classpath prefix joined to each file name before load is called.
     */
    private static final String SH = "assets/votivedragons/shaders/";
    /** vsh, fsh, then the attribute names, as each caller of ShaderProgram.load passes them. */
    private static final String[][] PROGRAMS = {
            {"fire_particle.vsh", "fire_particle.fsh", "in_vertex", "in_pos", "in_vel", "in_age", "in_size", "in_rot",
                    "in_frame", "in_seed", "in_k", "in_style"},
            {"fire_carpet.vsh", "fire_carpet.fsh", "in_pos", "in_uv", "in_corner", "in_wall"},
            {"fullscreen.vsh", "fire_composite.fsh", "in_vertex"},
            {"fullscreen.vsh", "depth_copy.fsh", "in_vertex"},
            {"voxel.vsh", "voxel.fsh", "in_pos", "in_normal", "in_offset", "in_halfscale", "in_color", "in_edge",
                    "in_spin", "in_seed", "in_shape"},
            {"spark.vsh", "spark.fsh", "in_pos", "in_color"},
            {"shockring.vsh", "shockring.fsh", "in_pos", "in_uv"},
            {"runeseal.vsh", "runeseal.fsh", "in_pos", "in_uv"},
            {"wind_streak.vsh", "wind_streak.fsh", "in_vertex", "in_pos", "in_ageNorm", "in_length", "in_alpha",
                    "in_dirX", "in_dirZ"}};

    @Test
    void everyProgramLinksWithItsAttributesAndBadSourcesGiveNull() throws Exception {
        Class<?> sp = Peek.type("daldelin.dragons.client.render.shader.ShaderProgram");
        Method load = sp.getMethod("load", String.class, String.class, String[].class);
        for (String[] p : PROGRAMS) {
            // The first two entries are the shader files and the rest are attribute names, so the
            // spark row gives {in_pos, in_color}.
            String[] attribs = java.util.Arrays.copyOfRange(p, 2, p.length);
            Object program = load.invoke(null, SH + p[0], SH + p[1], attribs);
            assertNotNull(program, p[0] + " + " + p[1]);
            int id = (int) Peek.get(program, "id");
            for (int i = 0; i < attribs.length; i++) {
                // Attribute i in the list must sit at location i, so a caller that feeds its
                // buffers by index gets them in the order it passed the names.
                assertEquals(i, GL20.glGetAttribLocation(id, attribs[i]), p[0] + " " + attribs[i]);
            }
            // destroy is looked up on the class and run on each program once its attributes have
            // been checked.
            sp.getMethod("destroy").invoke(program);
        }
        assertNull(load.invoke(null, SH + "missing.vsh", SH + "spark.fsh", new String[]{"in_pos"}));
        // A fragment source that is not GLSL must fail the same way as a missing file.
        assertNull(load.invoke(null, SH + "spark.vsh", "fabric.mod.json", new String[]{"in_pos"}), "not GLSL");
    }
}
