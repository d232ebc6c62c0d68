package daldelin.dragons.client.mob;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;

import daldelin.dragons.client.render.DragonFootIK;
import daldelin.dragons.client.render.DragonModelRegistry;
import daldelin.dragons.client.transform.TransformController;

/**
 * Client-side store of unbound (mob) dragons.
 *
 * <p>Holds one snapshot per dragon UUID: model key, variant, fire, scale, shadow radius,
 * flags, state bitmask, version and entity id.</p>
 *
 * <ul>
 *   <li>{@link #isDragonMob} — whether an entity has a snapshot.</li>
 *   <li>{@link #isFlying} — state bitmask OR observed airtime.</li>
 *   <li>{@link #snapshot}/{@link #setStateMask}/{@link #drop} — driven by {@link DragonMobNet}.</li>
 *   <li>Grace window: a non-dead drop keeps the entry for 200 client ticks.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class DragonMobState {
    private DragonMobState() {}

    /* state bitmask */
    public static final int ST_SIT    = 1;
    public static final int ST_SLEEP  = 2;
    public static final int ST_FLYING = 4;
    public static final int ST_STAY   = 8;
    public static final int ST_RIDE   = 16;
    public static final int ST_DOWN   = 32;
    /**
     * 0x3F is 63, the OR of the six ST_ bits. snapshot and setStateMask strip anything above it.
     */
    public static final int ST_MASK   = 0x3F;

    public static final int FLAG_FLY_CAPABLE  = 1;
    public static final int FLAG_FORCE_VISIBLE = 2;

    /** Client ticks a grace-dropped entry is kept. */
    private static final int GRACE_TICKS = 200;
    /** Client ticks of observed airtime before a fly-capable dragon counts as flying. */
    private static final int AIR_TICKS_TO_FLY = 4;

    /** Per-dragon mutable record. */
    @Environment(EnvType.CLIENT)
    static final class Entry {
        /** Model registry key; defaults to ignis. */
        volatile String model = DragonModelRegistry.DEFAULT_KEY;
        /** Texture variant and fire names. */
        volatile String variant = "dark", fire = "orange";
        volatile float scale = 1f;
        volatile float shadow = 0f;
        volatile int flags;
        volatile int st;
        /** Version of the last snapshot; 0 after a grace drop. */
        volatile long ver;
        /** Entity id from the snapshot; -1 = unknown. */
        volatile int eid = -1;
        /** Bumped on model change only. */
        volatile int modelGen;

        /* playout */
        volatile long graceUntil = Long.MIN_VALUE;
        volatile int airTicks;
        volatile int lastAirAge = Integer.MIN_VALUE;
    }

    private static final Map<UUID, Entry> MOBS = new ConcurrentHashMap<>();

    /** uuid -> last rendered entity. */
    private static final Map<UUID, class_1297> ENTITIES = new ConcurrentHashMap<>();

    public static boolean isDragonMob(class_1297 entity) {
        // Empty fast-path precedes the player test. Players are never unbound dragons.
        if (MOBS.isEmpty() || entity == null || entity instanceof class_1657) return false;
        return MOBS.containsKey(entity.method_5667());
    }

    /**
     * True when the dragon has the force-visible flag and lies within 128 blocks
     * (times its scale, at least 1) of the camera.
     */
    public static boolean isForceVisible(class_1297 entity, double camX, double camY, double camZ) {
        if (MOBS.isEmpty() || entity == null || entity instanceof class_1657) return false;
        Entry e = MOBS.get(entity.method_5667());
        if (e == null || (e.flags & FLAG_FORCE_VISIBLE) == 0) return false;
        double dx = entity.method_23317() - camX, dy = entity.method_23318() - camY, dz = entity.method_23321() - camZ;
        // Radius example: scale 0.5 gives 128 blocks and scale 2 gives 256. Squared distances are
        // compared, so no square root is taken.
        double r = 128.0 * Math.max(1f, e.scale);
        return dx * dx + dy * dy + dz * dz < r * r;
    }

    /** Shadow radius for an unbound dragon's snapshot value; 0 for everything else. */
    public static float shadowRadius(class_1297 entity) {
        if (MOBS.isEmpty() || entity == null || entity instanceof class_1657) return 0f;
        Entry e = MOBS.get(entity.method_5667());
        return e == null ? 0f : e.shadow;
    }

    public static String modelKey(UUID id) {
        Entry e = id == null ? null : MOBS.get(id);
        return e == null ? DragonModelRegistry.DEFAULT_KEY : e.model;
    }

    public static int modelGen(UUID id) {
        Entry e = id == null ? null : MOBS.get(id);
        return e == null ? 0 : e.modelGen;
    }

    public static float scale(UUID id) {
        Entry e = id == null ? null : MOBS.get(id);
        return e == null ? 1f : e.scale;
    }

    public static int stateMask(UUID id) {
        Entry e = id == null ? null : MOBS.get(id);
        return e == null ? 0 : e.st;
    }

    public static class_1297 entity(UUID id) {
        return id == null ? null : ENTITIES.get(id);
    }

    public static boolean isKnown(UUID id) {
        return id != null && MOBS.containsKey(id);
    }

    /** True while a grace-dropped entry is still kept in {@link #MOBS}. */
    public static boolean inGrace(UUID id) {
        Entry e = id == null ? null : MOBS.get(id);
        // Long.MIN_VALUE marks an entry that is not in grace.
        return e != null && e.graceUntil != Long.MIN_VALUE;
    }

    /** Version of the last snapshot (0 if none). */
    public static long version(UUID id) {
        Entry e = id == null ? null : MOBS.get(id);
        return e == null ? 0L : e.ver;
    }

    /** ST_FLYING as told, OR, for fly-capable dragons, observed airtime. */
    public static boolean isFlying(UUID id, class_1297 entity) {
        Entry e = id == null ? null : MOBS.get(id);
        if (e == null || entity == null) return false;
        if ((e.st & ST_FLYING) != 0) return true;
        // Without the fly-capable flag, airtime is zeroed so it cannot linger if the flag returns.
        if ((e.flags & FLAG_FLY_CAPABLE) == 0) { e.airTicks = 0; return false; }
        int age = entity.field_6012;
        // Several calls at the same age count once, since only a changed age advances the counter.
        if (age != e.lastAirAge) {
            // On the first call lastAirAge is Integer.MIN_VALUE, so the subtraction overflows to a
            // negative value and the counter resets. Counting starts from the next observed age.
            int d = age - e.lastAirAge;
            e.lastAirAge = age;
            // Gaps of up to 4 ticks add their length, a grounded reading resets to 0, and the
            // count caps at 400. Example: airborne readings at ages 10, 12 and 14 give 0, 2, then
            // 4, which counts as flying.
            if (d >= 0 && d <= 4) e.airTicks = entity.method_24828() ? 0 : Math.min(e.airTicks + d, 400);
            else e.airTicks = 0;   // age jumped or went backwards
        }
        return e.airTicks >= AIR_TICKS_TO_FLY;
    }

    /* ------------------------------------------------------------------
     * Setters
     * ------------------------------------------------------------------ */

    /** Applies a decoded snapshot and clears any grace window. */
    static Entry snapshot(UUID id, String model, String variant, String fire, float scale,
                          float shadow, int flags, int st, long ver, int eid) {
        Entry e = MOBS.computeIfAbsent(id, k -> new Entry());
        // Cancels any pending grace removal, so a snapshot arriving during the grace window keeps
        // the dragon.
        e.graceUntil = Long.MIN_VALUE;
        String key = DragonModelRegistry.normalize(model);
        // New entries start as "ignis", so a first snapshot that normalizes to "ignis" leaves
        // modelGen at 0.
        if (!key.equals(e.model)) { e.model = key; e.modelGen++; }
        // A null variant or fire keeps the previous value rather than restoring the default.
        if (variant != null) e.variant = variant;
        if (fire != null) e.fire = fire;
        e.scale = scale;
        e.shadow = shadow;
        e.flags = flags;
        e.st = st & ST_MASK;
        e.ver = ver;
        e.eid = eid;
        DragonFootIK.setVisualScale(id, scale);
        return e;
    }

    /** State-only update. Ignored for unknown uuids. */
    static void setStateMask(UUID id, int st) {
        Entry e = MOBS.get(id);
        if (e != null) e.st = st & ST_MASK;
    }

    /** Removes the entry immediately and clears caches. */
    static void drop(UUID id) {
        // purgeRuntime reads ENTITIES to find the entity id, and the binding is left in place
        // here.
        MOBS.remove(id);
        purgeRuntime(id);
        DragonFootIK.clearVisualScale(id);
    }

    /**
     * Keeps the entry for {@link #GRACE_TICKS} more client ticks, resets its state,
     * version and airtime, and purges the runtime state.
     */
    public static void graceOut(UUID id) {
        Entry e = MOBS.get(id);
        if (e == null) return;
        // Example: a grace drop at tick 1000 sets 1200, and clientTick removes the entry on tick
        // 1200.
        e.graceUntil = clientTick + GRACE_TICKS;
        e.st = 0;
        // Version 0 lets the next snapshot of any version pass the stale check in DragonMobNet.
        e.ver = 0L;
        e.airTicks = 0;
        // Resetting lastAirAge makes the next isFlying reading restart the airtime count.
        e.lastAirAge = Integer.MIN_VALUE;
        purgeRuntime(id);
    }

    /** Shared runtime purge for both the grace path and the hard drop. */
    private static void purgeRuntime(UUID id) {
        class_1297 ent = ENTITIES.get(id);
        DragonMobAnimatable.evict(id, ent == null ? -1 : ent.method_5628());
        DragonFootIK.evict(id);
        TransformController.evictEntity(id);
    }

    /* ------------------- entity bridge ------------------- */

    /** Remembers the live entity for this uuid; only writes when the binding changed. */
    public static void bindEntity(UUID id, class_1297 entity) {
        if (id == null || entity == null) return;
        // The comparison is by identity, so put runs only when a different entity object is bound.
        if (ENTITIES.get(id) != entity) ENTITIES.put(id, entity);
    }

    public static void unbindEntity(UUID id) {
        if (id == null || ENTITIES.isEmpty()) return;
        ENTITIES.remove(id);
    }

    /* ------------------- per-client-tick playout ------------------- */

    private static volatile long clientTick;

    /** Advances the tick counter and purges expired grace entries. */
    public static void clientTick() {
        // The counter advances even with no entries, because the subscription throttle reads it.
        long t = ++clientTick;
        if (MOBS.isEmpty()) return;   // empty fast-path
        // ConcurrentHashMap iteration tolerates removal inside the loop.
        for (Map.Entry<UUID, Entry> en : MOBS.entrySet()) {
            Entry e = en.getValue();
            if (e.graceUntil != Long.MIN_VALUE && t >= e.graceUntil) {
                // graceOut has already purged the runtime state, so only the entry and its visual
                // scale go here.
                MOBS.remove(en.getKey());
                DragonFootIK.clearVisualScale(en.getKey());
            }
        }
    }

    /** Current client tick counter. */
    public static long tick() {
        return clientTick;
    }

    /** Clears all entries, bindings and runtime state. */
    public static void clearAll() {
        // Entries are purged before ENTITIES is cleared, because purgeRuntime looks up the bound
        // entity.
        for (UUID id : MOBS.keySet()) purgeRuntime(id);
        MOBS.clear();
        ENTITIES.clear();
        DragonFootIK.clearVisualScales();
    }
}
