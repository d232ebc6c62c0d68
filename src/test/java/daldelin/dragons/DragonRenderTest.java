package daldelin.dragons;

import static daldelin.dragons.Console.run;
import static daldelin.dragons.Console.subject;
import static daldelin.dragons.Console.uuid;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Jobs 5, 6, 8, 9, 10, 15 and 16: the dragon drawn in place of the player, its clips, effects and HUD. */
class DragonRenderTest {

    private static final String DRAGON = "as geckolib votivedragons:geo/dragon.geo.json bones=30 quads=180";

    private static String pass(String out, String listener) {
        Matcher m = Pattern.compile("pass " + listener + " primitives=(\\d+)(?: draws=\\{([^}]*)})?").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1) + " " + m.group(2);
    }

    /** Job 5: a dragon player draws as the GeckoLib model, a human as the player model; the own dragon in first person. */
    @Test
    void dragonDrawnInPlaceOfThePlayer() throws Exception {
        run("join Dara", "spawn Hugo 2 0 4", "spawn Wyrm -2 0 4", subject("Wyrm", 1, true, "dark"),
                subject("Dara", 1, true, "dark"), "tick 90", "view first");
        String out = run("frame");
        assertTrue(out.contains("draw Wyrm " + DRAGON + " clips={base=idle, skill=-}"), out);
        assertTrue(out.contains("draw Hugo as player model"), out);
        assertFalse(out.contains("draw Wyrm as player model"), out);
        assertTrue(out.contains("draw Dara " + DRAGON), out);
        assertTrue(out.contains("layer entity_cutout_no_cull quads=360"), out);
    }

    /** Jobs 5 and 6: mid-transformation the reveal layer draws the dragon and the variant's effect passes run. */
    @Test
    void transformationUsesRevealLayerAndTheVariantsPasses() throws Exception {
        run("join Tess", "spawn Rune 0.5 0 8", subject("Rune", 1, true, "rift"), "tick 45");
        String rift = run("frame");
        assertTrue(rift.contains("layer votivedragons_entity_reveal quads=180"), rift);
        String riftPass = pass(rift, "DragonTransformPipeline.render");
        assertTrue(riftPass.contains("RuneSealRenderer=1") && riftPass.contains("SparkBurstRenderer=1")
                && !riftPass.contains("EmberField"), riftPass);

        run("tick 45", "spawn Dusk -3 0 8", subject("Dusk", 1, true, "dark"), "tick 45");
        String darkPass = pass(run("frame"), "DragonTransformPipeline.render");
        assertTrue(darkPass.contains("VoxelInstanceMesh=1") && darkPass.contains("EmberField=1")
                && !darkPass.contains("RuneSealRenderer"), darkPass);
        assertTrue(Long.parseLong(darkPass.split(" ")[0]) > 1000, darkPass);
    }

    /**
     * Job 5: while transforming, either way, the human body draws on the dissolve layer; afterwards on its own.
     * Its quads reach the layer, and the dissolve program is drawn with the player's amount and the dark colour.
     */
    @Test
    void humanBodyDrawsOnTheDissolveLayerWhileTransforming() throws Exception {
        String body = "draw Mael as player model (wide) layer=";
        run("join Iva", "spawn Mael 0.5 0 8", subject("Mael", 1, true, "dark"), "tick 10");
        assertTrue(run("frame").contains(body + "votivedragons_entity_dissolve"));
        // The colour follows the local player's variant (TransformConfig.EFFECT_VARIANT): Iva's is dark too.
        String mid = run(subject("Iva", 1, false, "dark"), "tick 15", "frame");
        assertTrue(mid.contains("layer votivedragons_entity_dissolve quads=72"), mid);
        // 25 of the 68 entry ticks through the dark window 0.16-0.6: smoothstep((25/68 - 0.16) / 0.44)
        assertEquals(0.4579, dissolveUniform("DissolveAmount")[0], 1e-4);
        assertArrayEquals(new float[] {0.0314F, 0.0275F, 0.0431F}, dissolveUniform("VariantColor"));
        run("tick 80", subject("Mael", 2, false, "dark"), "tick 1");
        assertTrue(run("frame").contains(body + "votivedragons_entity_dissolve"));
        assertTrue(run("tick 120", "frame").contains(body + "entity_cutout_no_cull"));
    }

    private static float[] dissolveUniform(String name) throws Exception {
        Class<?> shaders = Peek.type("daldelin.dragons.client.render.dissolve.DissolveShaders");
        Object program = Peek.get(shaders, "dissolveProgram");
        Object uniform = program.getClass().getMethod("method_34582", String.class).invoke(program, name);
        return (float[]) Peek.get(uniform, "values");
    }

    /** Job 6: the voxel targets are calibrated at the yaw the dragon is drawn with, also while it turns in place. */
    @Test
    void voxelTargetsCalibrateAtTheDrawnYaw() throws Exception {
        // The first dragon frame turns bone tracking on; turning while standing, the drawn body holds its yaw
        // while the vanilla body turns 40 degrees, and the next frame calibrates.
        run("join Vela", "view third", subject("Vela", 1, true, "dark"), "tick 30", "frame", "look 90 0", "tick 1", "frame");
        Class<?> targets = Peek.type("daldelin.dragons.client.render.voxel.DragonVoxelTargets");
        assertTrue((boolean) Peek.get(targets, "localCalibrated"));
        double[] fromBones = ((double[]) Peek.get(targets, "targets")).clone();
        float drawn = (float) Peek.type("daldelin.dragons.client.render.DragonReplacedRenderer")
                .getMethod("getRenderBodyYaw", UUID.class, float.class).invoke(null, UUID.fromString(uuid("Vela")), Float.NaN);
        double[] p = Console.status(run("status"), "pos");
        targets.getMethod("captureFromCalibrated", double.class, double.class, double.class, float.class)
                .invoke(null, p[0], p[1], p[2], drawn);
        assertArrayEquals(fromBones, (double[]) Peek.get(targets, "targets"), 0.01);
    }

    /** Jobs 8 and 16: a cast by slot plays its clip, holds it, then ends; a pose packet plays sit, then its idle. */
    @Test
    void castAndPoseClipsPlayOnTheModel() throws Exception {
        run("join Cato", "spawn Ember 0.5 0 4", subject("Ember", 1, true, "light"), "tick 90");
        String id = uuid("Ember");
        assertTrue(run("server {\"castUuid\":\"" + id + "\",\"castSlot\":2}", "frame")
                .contains("skill=wings_attack}"));
        run("tick 8", "frame");
        assertTrue(run("tick 16", "frame").contains("skill=wings_attack(held)}"));
        assertTrue(run("tick 2", "frame").contains("clips={base=idle, skill=-}"));

        assertTrue(run("server {\"poseUuid\":\"" + id + "\",\"pose\":1}", "frame", "tick 15", "frame")
                .contains("clips={base=sit_start, skill=-}"));
        assertTrue(run("tick 21", "frame").contains("clips={base=sit_idle, skill=-}"));
    }

    /** Job 10: skillCd darkens the slot by rem/200 of 22 px and shows whole seconds; Right Ctrl swaps slot 6's icon. */
    @Test
    void cooldownShadesTheSlotAndCtrlSwapsTheIcon() throws Exception {
        run("join Hale", subject("Hale", 1, true, "dark"), "tick 90", "server {\"skillCd\":{\"3\":100,\"6\":15}}");
        String out = run("frame");
        assertTrue(out.contains("hud fill 190,180 212,191 #aa000000"), out);
        assertTrue(out.contains("hud text 198,187 204,196 #ffffffff 5"), out);
        assertTrue(out.contains("hud fill 265,180 287,181 #aa000000"), out);
        assertTrue(out.contains("gui/skill/bite.png"), out);
        String ctrl = run("key rctrl down", "frame", "key rctrl up");
        assertTrue(ctrl.contains("gui/skill/tail.png") && !ctrl.contains("gui/skill/bite.png"), ctrl);
    }

    /** Job 10: F1 hides the HUD, so the skill bar draws nothing; a second F1 shows it again. */
    @Test
    void f1HidesAndShowsTheSkillHud() throws Exception {
        run("join Fenn", subject("Fenn", 1, true, "dark"), "tick 90");
        String hidden = run("key f1 down", "key f1 up", "frame");
        String shown = run("key f1 down", "key f1 up", "frame");
        assertFalse(hidden.contains("  hud "), hidden);
        assertTrue(shown.contains("hud texture"), shown);
    }

    /** Job 15: a grab packet puts the victim riding the dragon at the claw bones, not the fallback point. */
    @Test
    void grabbedVictimIsHeldAtTheClaw() throws Exception {
        run("join Vic", "spawn Talon 0.5 0 4", subject("Talon", 1, true, "dark"), "tick 90", "ride Vic Talon",
                "server {\"grabUuid\":\"" + uuid("Talon") + "\",\"grabVictim\":\"" + uuid("Vic") + "\"}", "tick 1");
        assertTrue(run("status").contains("pos=0.500 1.000 5.700"));
        run("frame", "frame", "tick 1");
        Matcher m = Pattern.compile("status pos=(\\S+) (\\S+) (\\S+)").matcher(run("status"));
        assertTrue(m.find());
        // The placeholder claws sit 1.6 in front of the body, 2 px above the feet.
        assertEquals(0.5, Double.parseDouble(m.group(1)), 0.01);
        assertEquals(0.135, Double.parseDouble(m.group(2)), 0.01);
        assertEquals(5.6, Double.parseDouble(m.group(3)), 0.01);
    }

    /** Job 9: a held flame, answered by the server's cast, runs FireBreathGL's pass from the captured mouth. */
    @Test
    void heldFlameRunsTheFirePass() throws Exception {
        run("join Pyra", subject("Pyra", 1, true, "dark"), "tick 90", "view third", "key 4 down", "tick 1",
                "server {\"castUuid\":\"" + uuid("Pyra") + "\",\"castSlot\":4}");
        String out = run("frame", "tick 1", "frame", "tick 1", "frame", "tick 1", "frame");
        assertTrue(out.contains("c2s {\"action\":\"flameaim\""), out);
        String fire = pass(out.substring(out.lastIndexOf("frame camera")), "FireBreathGL.render");
        assertTrue(fire.matches("[1-9]\\d* .*FireEngine=\\d+.*"), fire);
        run("key 4 up", "tick 1");
    }
}
