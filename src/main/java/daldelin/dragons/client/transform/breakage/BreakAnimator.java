package daldelin.dragons.client.transform.breakage;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_638;
import net.minecraft.class_742;

import daldelin.dragons.client.transform.TransformController;

/** Bridges the break transform into PlayerAnimLink and plays the snap sounds. */
@Environment(EnvType.CLIENT)
public final class BreakAnimator {
    private BreakAnimator() {}

    private static final Map<UUID, BreakPose> POSES = new ConcurrentHashMap<>();
    /** Snap sound dedup: index of the last passed snap. */
    private static final Map<UUID, Integer> LAST_SNAP = new ConcurrentHashMap<>();
    /** CPM model-presence cache: uuid -> {clientTick, has(1/0)}. */
    private static final Map<UUID, long[]> CPM_CACHE = new ConcurrentHashMap<>();
    /**
     * Resolved lazily, on the first call to hasCpmModel.
     */
    private static Method cpmHasModel;
    private static boolean cpmResolved;
    /**
     * Counts calls to tick, including ticks with no world. It serves as the clock for CPM_CACHE.
     */
    private static long clientTick;

    /** Whether the player can be posed through PlayerAnim (not when a CPM model is present). */
    public static boolean poseAvailable(UUID id) {
        if (!PlayerAnimLink.available()) return false;
        return !hasCpmModel(id);
    }

    /** Client tick: attaches or detaches poses per player and plays snap sounds. */
    public static void tick(class_310 mc) {
        // Incremented before the world check, so cache entries keep ageing while no world is
        // loaded.
        clientTick++;
        class_638 world = mc.field_1687;
        if (world == null) {
            clear();
            return;
        }
        PlayerAnimLink.tickCleanup();
        if (!PlayerAnimLink.available()) return;

        for (class_742 player : world.method_18456()) {
            UUID id = player.method_5667();
            // A pose is only wanted while the player is break-posed and the weight at partial tick
            // 1 is above zero.
            boolean want = TransformController.isBreakPosed(id)
                    && TransformController.breakWeight(id, 1f) > 0.0;
            if (want) {
                if (!PlayerAnimLink.attached(player)) {
                    PlayerAnimLink.attach(player, POSES.computeIfAbsent(id, BreakPose::new));
                    // Mark snaps already passed at attach time so they don't play late.
                    LAST_SNAP.putIfAbsent(id, passedSnaps(
                            TransformController.breakTick(id)));
                }
                snapSound(world, player, id);
            } else if (PlayerAnimLink.attached(player)) {
                // Drops the pose and the snap cursor. The CPM cache entry stays until evict or
                // clear.
                detach(id);
            }
        }
    }

    /** Index of the last snap whose tick has been reached, or -1. */
    private static int passedSnaps(int bt) {
        // Break tick 17 gives 1; break tick 5 gives -1. This relies on SNAP_TICKS being ascending.
        int last = -1;
        for (int i = 0; i < BreakConfig.SNAP_TICKS.length; i++) {
            if (bt >= BreakConfig.SNAP_TICKS[i]) last = i;
        }
        return last;
    }

    /** Plays up to one snap sound per tick as the break tick passes each snap tick. */
    private static void snapSound(class_638 world,
                                  class_742 player, UUID id) {
        if (!BreakConfig.SOUND) return;
        if (!TransformController.breakForward(id)) {
            // Running backwards: keep the cursor in step without playing sounds.
            LAST_SNAP.put(id, passedSnaps(
                    TransformController.breakTick(id)));
            return;
        }
        int bt = TransformController.breakTick(id);
        if (bt < 0) return;
        int prev = LAST_SNAP.getOrDefault(id, -1);
        // The cursor is ahead of the break tick: treat it as stale and start over.
        if (prev >= 0 && bt < BreakConfig.SNAP_TICKS[Math.min(prev, BreakConfig.SNAP_TICKS.length - 1)]) {
            prev = -1;
        }
        int next = prev + 1;
        // Only the next snap is checked. If several snap ticks are passed at once, their sounds
        // play on successive client ticks.
        if (next < BreakConfig.SNAP_TICKS.length && bt >= BreakConfig.SNAP_TICKS[next]) {
            LAST_SNAP.put(id, next);
            world.method_8486(player.method_23317(), player.method_23318() + 1.0, player.method_23321(),
                    class_3417.field_21872, class_3419.field_15248,
                    BreakConfig.SNAP_VOL[next], BreakConfig.SNAP_PITCH[next], false);
        } else if (prev != LAST_SNAP.getOrDefault(id, -1)) {
            // Keep the normalized cursor.
            LAST_SNAP.put(id, prev);
        }
    }

    /** Drops all state kept for a player. */
    public static void evict(UUID id) {
        detach(id);
        CPM_CACHE.remove(id);
    }

    private static void detach(UUID id) {
        PlayerAnimLink.detach(id);
        POSES.remove(id);
        LAST_SNAP.remove(id);
    }

    public static void clear() {
        PlayerAnimLink.clear();
        POSES.clear();
        LAST_SNAP.clear();
        CPM_CACHE.clear();
    }

    private static boolean hasCpmModel(UUID id) {
        // The reflective lookup runs only once. If it fails, cpmHasModel stays null and every
        // player reads as having no CPM model.
        if (!cpmResolved) {
            cpmResolved = true;
            try {
                Class<?> bridge = Class.forName("com.zeydie.emotecontroller.api.CpmBridge", false,
                        BreakAnimator.class.getClassLoader());
                cpmHasModel = bridge.getMethod("hasCpmModel", UUID.class);
            } catch (Throwable ignored) {
                cpmHasModel = null;
            }
        }
        if (cpmHasModel == null) return false;
        long[] cached = CPM_CACHE.get(id);
        // A cached answer is reused for 20 client ticks before the bridge is asked again.
        if (cached != null && clientTick - cached[0] < 20) return cached[1] != 0;
        boolean has = false;
        try {
            has = Boolean.TRUE.equals(cpmHasModel.invoke(null, id));
        } catch (Throwable ignored) {
            // After this, every call returns false at the null check above, whatever is cached.
            cpmHasModel = null; // stop calling the bridge after a failure
        }
        CPM_CACHE.put(id, new long[]{clientTick, has ? 1L : 0L});
        return has;
    }
}
