/*
 * Boots the host, checks the boot log for the client init line and for both the dissolve and
 * reveal shader loads, then renders one frame for a joined player and checks its render passes.
 */
package daldelin.dragons;

import static daldelin.dragons.Console.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

/** Job 2: the client entrypoint logs, registers its render listeners and the dissolve shaders. */
class ClientInitTest {

    @Test
    void clientEntrypointRegistersItsParts() throws Exception {
        Host.boot();
        String boot = Host.bootLog();
        assertTrue(boot.contains("[DaldelinDragons] client init"), boot);
        assertTrue(boot.contains("core shader votivedragons:rendertype_entity_dissolve loaded"), boot);
        assertTrue(boot.contains("core shader votivedragons:rendertype_entity_reveal loaded"), boot);

        String out = run("join Alice", "frame");
        // Primitive counts are removed first, so only the four pass names matter, and they must
        // appear as adjacent lines in this order.
        assertTrue(out.replaceAll(" primitives=\\S+", "").contains("  pass VoxelStreamRenderer.captureMatrices\n"
                + "  pass DragonTransformPipeline.render\n  pass DragonWindStreaksGL.render\n  pass FireBreathGL.render\n"), out);
    }
}
