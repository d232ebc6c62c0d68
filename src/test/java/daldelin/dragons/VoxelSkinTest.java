package daldelin.dragons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Job 6: the voxel stream of a transforming player is sampled from the player model with the skin's
 * colours, and worn armor or an elytra add their own texture's colours.
 */
class VoxelSkinTest {

    /** The flat colours of the host's placeholder steve.png, iron_layer_1.png and elytra.png. */
    private static final int SKIN = 0x7A5230, IRON = 0xB4B4BE, ELYTRA = 0x5A467D;

    /** The colours the voxel sampler took for that player wearing {@code chest}, after a frame. */
    private static Set<Integer> sampledColours(String name, String chest) throws Exception {
        Console.run("join " + name, "equip " + name + " chest " + chest, Console.subject(name, 1, true, "light"),
                "tick 30", "frame");
        Map<?, ?> fx = (Map<?, ?>) Peek.get(Peek.type("daldelin.dragons.client.render.voxel.VoxelStreamRenderer"), "FX");
        Object sampler = Peek.get(fx.get(UUID.fromString(Console.uuid(name))), "sampler");
        assertTrue((Boolean) Peek.get(sampler, "fromModel"), "fallback box sample");
        float[] c = (float[]) Peek.get(sampler, "startColor");
        Set<Integer> colours = new TreeSet<>();
        for (int i = 0; i < c.length; i += 3) {
            colours.add(Math.round(c[i] * 255) << 16 | Math.round(c[i + 1] * 255) << 8 | Math.round(c[i + 2] * 255));
        }
        return colours;
    }

    @Test
    void withoutGearTheModelIsSampledInTheSkinsColour() throws Exception {
        assertEquals(Set.of(SKIN), sampledColours("Sam", "air"));
    }

    @Test
    void anIronChestplateAddsTheArmorSheetsColour() throws Exception {
        assertEquals(Set.of(SKIN, IRON), sampledColours("Ira", "iron_chestplate"));
    }

    @Test
    void anElytraAddsTheElytrasColour() throws Exception {
        assertEquals(Set.of(SKIN, ELYTRA), sampledColours("Ely", "elytra"));
    }
}
