package daldelin.dragons.client.mob;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3532;

import daldelin.dragons.net.DragonStatePayload;

/**
 * Client-side snapshot protocol for unbound (mob) dragons.
 *
 * <p>Incoming messages are JSON objects. Each carries one uuid string field at root
 * that names the message kind:</p>
 *
 * <ul>
 *   <li><b>dmSnap</b>  — full snapshot:
 *       {@code model, variant, fire, scale, shadow, flags, st, ver, eid}</li>
 *   <li><b>dmState</b> — state-only delta: {@code st}</li>
 *   <li><b>dmClip</b>  — one-shot clip: {@code clip, dur, sp, gen}. Clips must be in {@link #CLIP_WHITELIST}.</li>
 *   <li><b>dmDrop</b>  — dragon dropped: optional {@code dead}</li>
 * </ul>
 *
 * <p>Subscriptions are throttled per uuid ({@link #SUB_THROTTLE_TICKS}) and sent from a
 * queue at most {@link #SUB_BUDGET_PER_TICK} per tick.</p>
 */
@Environment(EnvType.CLIENT)
public final class DragonMobNet {
    private DragonMobNet() {}

    /** One-shot clips the server may trigger. */
    public static final Set<String> CLIP_WHITELIST = Set.of(
        "attack_1", "attack_rampage", "bite",
        "death_idle", "fire_flame", "fireball",
        "flight_attack", "flying_death_idle",
        "ground_attack", "idle_head",
        "sit_finish", "sit_start", "sleep_finish", "sleep_idle2", "sleep_start",
        "walk_head", "wings_attack");

    // ---- subscription throttle (ticks between subs of the same uuid) ----
    private static final int SUB_THROTTLE_TICKS = 20;
    /** Max new subscriptions sent per client tick. */
    private static final int SUB_BUDGET_PER_TICK = 4;
    /** Backlog cap: pending subs beyond this are dropped rather than queued. */
    private static final int SUB_QUEUE_CAP = 256;
    private static final Map<UUID, Long> LAST_SUB = new ConcurrentHashMap<>();
    private static final ArrayDeque<UUID> PENDING = new ArrayDeque<>();

    // ============================================================
    // Incoming
    // ============================================================

    /** Routes a root JSON object carrying a dm* key. Returns {@code true} if consumed. */
    public static boolean tryApply(JsonObject root) {
        // Only the first matching key is handled, checked in the order snap, state, clip, drop. A
        // root carrying several dm keys is treated as that first kind alone.
        if (root.has("dmSnap"))  { applySnap(root);  return true; }
        if (root.has("dmState")) { applyState(root); return true; }
        if (root.has("dmClip"))  { applyClip(root);  return true; }
        if (root.has("dmDrop"))  { applyDrop(root);  return true; }
        return false;
    }

    private static void applySnap(JsonObject o) {
        UUID id = uuid(o, "dmSnap");
        if (id == null) return;
        // A missing or non-numeric ver reads as 0, which the check below always lets through.
        long ver = asLong(o, "ver", 0L);
        // A version of 0 is always applied; otherwise older versions are ignored.
        if (ver > 0 && ver < DragonMobState.version(id)) return;  // stale snapshot
        // An equal version is not stale and is applied again. Missing fields fall back to scale 1,
        // shadow 0, flags 0, st 0 and eid -1. Scale is kept within 0.1..8 and shadow within 0..8.
        DragonMobState.snapshot(id,
            asString(o, "model", null),
            asString(o, "variant", null),
            asString(o, "fire", null),
            class_3532.method_15363(asFloat(o, "scale", 1f), 0.1f, 8f),
            class_3532.method_15363(asFloat(o, "shadow", 0f), 0f, 8f),
            asInt(o, "flags", 0),
            asInt(o, "st", 0),
            ver,
            asInt(o, "eid", -1));
    }

    private static void applyState(JsonObject o) {
        UUID id = uuid(o, "dmState");
        if (id == null) return;
        // There is no version check here, so a state delta always overwrites the mask of a known
        // dragon. setStateMask ignores unknown uuids.
        DragonMobState.setStateMask(id, asInt(o, "st", 0));
    }

    private static void applyClip(JsonObject o) {
        UUID id = uuid(o, "dmClip");
        if (id == null) return;
        String clip = asString(o, "clip", null);
        if (clip == null || !CLIP_WHITELIST.contains(clip)) return;  // unknown clip ignored
        // Duration defaults to 20 and is kept within 1..200. Speed defaults to 0 and is kept
        // within 0..4. gen is passed through as received.
        int dur = class_3532.method_15340(asInt(o, "dur", 20), 1, 200);
        float sp = class_3532.method_15363(asFloat(o, "sp", 0f), 0f, 4f);
        DragonMobAnimatable.playClip(id, clip, dur, sp, asInt(o, "gen", 0));
    }

    private static void applyDrop(JsonObject o) {
        UUID id = uuid(o, "dmDrop");
        if (id == null) return;
        // dead=true drops immediately; any other drop enters the grace window.
        if (o.has("dead") && o.get("dead").isJsonPrimitive() && o.get("dead").getAsBoolean()) {
            DragonMobState.drop(id);
        } else {
            DragonMobState.graceOut(id);
        }
        // Clearing the throttle timestamp lets a later requestSnapshot for this uuid through at
        // once, instead of after the 20-tick window.
        LAST_SUB.remove(id);
    }

    // ============================================================
    // Outgoing
    // ============================================================

    /** Queues a snapshot subscription for this uuid unless one was requested within the throttle window. */
    public static void requestSnapshot(UUID id) {
        if (id == null) return;
        long now = DragonMobState.tick();
        Long last = LAST_SUB.get(id);
        // Example: a request at tick 100 blocks further requests through tick 119, and tick 120
        // passes.
        if (last != null && (now - last) < SUB_THROTTLE_TICKS) return;
        // The timestamp is recorded before the queue test. A request dropped because the queue is
        // full, or already holds the uuid, still starts a new throttle window.
        LAST_SUB.put(id, now);
        // ArrayDeque is not thread-safe, so every access goes through this lock. contains is a
        // linear scan over at most 256 entries.
        synchronized (PENDING) { if (PENDING.size() < SUB_QUEUE_CAP && !PENDING.contains(id)) PENDING.addLast(id); }
    }

    /** Emits up to {@link #SUB_BUDGET_PER_TICK} queued subscriptions. */
    public static void drainPending() {
        // Prune stale throttle entries so the map stays bounded.
        if (LAST_SUB.size() > 512) {
            long now = DragonMobState.tick();
            // Entries at least one throttle window old no longer block anything, so removing them
            // changes no outcome. Pruning runs only past 512 entries.
            LAST_SUB.entrySet().removeIf(en -> (now - en.getValue()) >= SUB_THROTTLE_TICKS);
        }
        for (int i = 0; i < SUB_BUDGET_PER_TICK; i++) {
            UUID id;
            synchronized (PENDING) { id = PENDING.pollFirst(); }
            // An empty queue ends the drain early. The known version is read when sent, not when
            // queued, so a snapshot applied in between is reflected.
            if (id == null) return;
            // knownVer tells the server which snapshot version the client already holds.
            send("{\"action\":\"dmsub\",\"uuid\":\"" + id + "\",\"knownVer\":" + DragonMobState.version(id) + "}");
        }
    }

    public static void sendUnsub(UUID id) {
        if (id == null) return;
        send("{\"action\":\"dmunsub\",\"uuid\":\"" + id + "\"}");
    }

    /** Drops client-side throttle/queue state. */
    public static void reset() {
        LAST_SUB.clear();
        synchronized (PENDING) { PENDING.clear(); }
    }

    private static void send(String json) {
        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            // writeUTF prefixes a two-byte length and limits the encoded text to 65535 bytes. A
            // longer string throws and is swallowed below.
            out.writeUTF(json);
            ClientPlayNetworking.send(new DragonStatePayload(out.toByteArray()));
        } catch (Throwable ignored) {
            // Sending failures are ignored.
        }
    }

    // ============================================================
    // Tiny JSON helpers
    // ============================================================

    private static UUID uuid(JsonObject o, String key) {
        try {
            JsonElement e = o.get(key);
            // A missing, non-primitive or malformed uuid yields null, and every apply method then
            // drops the message.
            return (e != null && e.isJsonPrimitive()) ? UUID.fromString(e.getAsString()) : null;
        } catch (Exception ignored) { return null; }
    }

    private static String asString(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        return (e != null && e.isJsonPrimitive()) ? e.getAsString() : def;
    }

    private static int asInt(JsonObject o, String key, int def) {
        try {
            JsonElement e = o.get(key);
            // Non-numeric values fall back to the default instead of throwing.
            return (e != null && e.isJsonPrimitive()) ? e.getAsInt() : def;
        } catch (Exception ignored) { return def; }
    }

    private static long asLong(JsonObject o, String key, long def) {
        try {
            JsonElement e = o.get(key);
            return (e != null && e.isJsonPrimitive()) ? e.getAsLong() : def;
        } catch (Exception ignored) { return def; }
    }

    private static float asFloat(JsonObject o, String key, float def) {
        try {
            JsonElement e = o.get(key);
            return (e != null && e.isJsonPrimitive()) ? e.getAsFloat() : def;
        } catch (Exception ignored) { return def; }
    }
}
