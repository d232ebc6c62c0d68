/*
 * Spawns a wolf near a joined player, sends it dragon-mob packets as console lines, and checks
 * what the next frame prints. Snapshots switch the wolf to a geckolib dragon model, clips set the
 * playing skill, and drops bring the wolf model back. Further tests cover the shadow, draw
 * distance, head look, walking and name label. The wolf helper returns each wolf's id after
 * checking that the client subscribed with version 0, and rotY reads bone rotations back from the
 * geckolib model cache.
 */
package daldelin.dragons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Job 18: a wolf the server makes a dragon mob is drawn, animated and forgotten as its packets say. */
class DragonMobsTest {

    private static String wolf(String name) throws Exception {
        // The wolf stands at 2 0 3 while the view is third person, and one tick runs before the
        // subscription is looked for in the output.
        String out = Console.run("join Mia", "view third", "wolf " + name + " 2 0 3", "tick 1");
        // The id is the token after the name on the spawn line, and every later packet addresses
        // the wolf by it.
        Matcher m = Pattern.compile("spawned " + name + " (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        assertTrue(out.contains("c2s {\"action\":\"dmsub\",\"uuid\":\"" + m.group(1) + "\",\"knownVer\":0}"), out);
        return m.group(1);
    }

    @Test
    void snapshotDrawsTheDragonClipPlaysDropForgets() throws Exception {
        String id = wolf("Rex");
        String out = Console.run("server {\"dmSnap\":\"" + id + "\",\"model\":\"brown\",\"scale\":2,\"ver\":3}", "frame");
        assertTrue(out.contains("draw Rex as geckolib votivedragons:geo/dragon_brown.geo.json")
                && out.contains("skill=-} scale=2.0"), out);

        out = Console.run("server {\"dmClip\":\"" + id + "\",\"clip\":\"bite\",\"dur\":10}", "tick 1", "frame");
        assertTrue(out.contains("skill=bite}"), out);
        // With dur 10, a clip that started one tick ago has ended twelve ticks later, so bite no
        // longer shows.
        assertFalse(Console.run("tick 12", "frame").contains("skill=bite"), "the clip ends after its duration");

        // A drop that is not a death keeps the dragon for the grace window, then forgets it.
        assertTrue(Console.run("server {\"dmDrop\":\"" + id + "\"}", "frame").contains("draw Rex as geckolib"));
        // Two hundred ticks outlast the grace window after a drop that is not a death, so the wolf
        // model is drawn again.
        assertTrue(Console.run("tick 200", "frame").contains("draw Rex as wolf model"));
        // Despawning the wolf still sends the unsubscribe for this id.
        assertTrue(Console.run("despawn Rex").contains("c2s {\"action\":\"dmunsub\",\"uuid\":\"" + id + "\"}"));
    }

    @Test
    void staleSnapshotAndUnlistedClipIgnoredDeadDropForgetsAtOnce() throws Exception {
        String id = wolf("Fang");
        Console.run("server {\"dmSnap\":\"" + id + "\",\"model\":\"ice\",\"ver\":5}");
        // Version 4 is older than the stored 5, so the white model is ignored, and dance is not a
        // listed clip, so no skill plays.
        String out = Console.run("server {\"dmSnap\":\"" + id + "\",\"model\":\"white\",\"ver\":4}",
                "server {\"dmClip\":\"" + id + "\",\"clip\":\"dance\"}", "tick 1", "frame");
        assertTrue(out.contains("draw Fang as geckolib votivedragons:geo/dragon_ice.geo.json"), out);
        assertTrue(out.contains("skill=-}"), out);
        // A drop flagged dead brings the wolf model back in the same frame, with no grace ticks.
        assertTrue(Console.run("server {\"dmDrop\":\"" + id + "\",\"dead\":true}", "frame").contains("draw Fang as wolf model"));
    }

    @Test
    void snapshotShadowIsTheDragonsShadow() throws Exception {
        String id = wolf("Ash");
        // The printed radius of 2.0 comes from the snapshot's shadow field.
        String out = Console.run("server {\"dmSnap\":\"" + id + "\",\"shadow\":2}", "frame");
        assertTrue(out.contains("shadow Ash radius=2.0"), out);
    }

    @Test
    void farDragonDrawnOnlyWhenForceVisible() throws Exception {
        String id = wolf("Odo");
        // The wolf's box averages 0.68 blocks, so it is drawn within 43.7 blocks; the camera ends 64 away.
        assertFalse(Console.run("server {\"dmSnap\":\"" + id + "\"}", "pos 2 0 -57", "frame").contains("draw Odo"));
        // Sending the same snapshot with flags 2 makes the far wolf drawn as a dragon.
        assertTrue(Console.run("server {\"dmSnap\":\"" + id + "\",\"flags\":2}", "frame").contains("draw Odo as geckolib"));
    }

    /** The bone's Y rotation in the brown dragon model as last drawn. */
    private static float rotY(String bone) throws Exception {
        // The model is looked up under the brown dragon key, so it must have been drawn before
        // this is called.
        Object model = ((Map<?, ?>) Peek.get(Peek.type("software.bernie.geckolib.cache.GeckoLibCache"), "MODELS"))
                .get("votivedragons:geo/dragon_brown.geo.json");
        // Optional.get throws when the model has no bone of that name, which fails the test
        // instead of returning a value.
        return (float) Peek.get(((Optional<?>) model.getClass().getMethod("getBone", String.class).invoke(model, bone)).get(), "rotY");
    }

    @Test
    void headLookTurnsTheHeadBonesAndTheTailTheOtherWay() throws Exception {
        // After a look of 40 0 for Kai, the neck and head bones must turn one way about Y and the
        // tail bones the other.
        Console.run("server {\"dmSnap\":\"" + wolf("Kai") + "\",\"model\":\"brown\"}", "look 40 0 Kai", "frame");
        for (String bone : new String[]{"h_neck_1", "h_neck_2", "h_head_full", "h_head_face"}) assertTrue(rotY(bone) < 0, bone);
        for (String bone : new String[]{"tail_full", "tail1", "tail3", "tail6"}) assertTrue(rotY(bone) > 0, bone);
    }

    @Test
    void movedALittleEachTickPlaysTheWalkClip() throws Exception {
        String out = Console.run("server {\"dmSnap\":\"" + wolf("Dax") + "\"}", "frame");
        // Right after the snapshot, with no movement yet, the base clip is idle.
        assertTrue(out.contains("clips={base=idle"), out);
        // Eight ticks each move the wolf 0.1 along z, from 3.1 to 3.8, which is enough for the
        // base clip to become walk.
        for (int i = 1; i <= 8; i++) out = Console.run("pos 2 0 " + (3 + 0.1 * i) + " Dax", "tick", "frame");
        assertTrue(out.contains("draw Dax as geckolib") && out.contains("clips={base=walk"), out);
    }

    @Test
    void namedDragonMobShowsItsLabel() throws Exception {
        String out = Console.run("server {\"dmSnap\":\"" + wolf("Pip") + "\"}", "frame");
        // An unnamed wolf shows no label, while naming it Ember adds a label with the quoted name.
        assertFalse(out.contains("label Pip"), out);
        assertTrue(Console.run("name Pip Ember", "frame").contains("label Pip \"Ember\""));
    }
}
