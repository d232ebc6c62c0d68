package daldelin.dragons.client.render.fire;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.SplittableRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_638;

/**
 * Burning cells ("hearths") in the client world, keyed by block position. Each hearth
 * burns on the floor (FACE_UP) or on one side face; its intensity follows its burn
 * level, it emits flame, spark and smoke particles into a {@link SkyFirePool}, and it
 * contributes quads to the carpet mesh. Hearths come from a fixed pool of CAP entries.
 */
@Environment(EnvType.CLIENT)
final class BurnMap {
    /**
     * The wall mesh code treats any face value other than FACE_UP, N, S or W as east.
     */
    static final byte FACE_UP = 0;
    static final byte FACE_N = 1, FACE_S = 2, FACE_W = 3, FACE_E = 4;
    /**
     * The map never holds more than CAP hearths, because entries are only added after popping from
     * the pool.
     */
    static final int CAP = 256;

    @Environment(EnvType.CLIENT)
    static final class Hearth {
        int x, y, z;
        byte face;
        float burn;             // ignition strength, raised by ignite, decays each tick
        float intens;           // current flame intensity 0..1 (drives visuals)
        float surfY;            // top face Y at the cell
    }

    private final Long2ObjectOpenHashMap<Hearth> map = new Long2ObjectOpenHashMap<>(512);
    private final ArrayDeque<Hearth> free = new ArrayDeque<>(CAP);
    /**
     * This is scratch state shared by ignite and surfaceTopY, so these methods must not run
     * concurrently.
     */
    private final class_2338.class_2339 tmpPos = new class_2338.class_2339();

    BurnMap() {
        for (int i = 0; i < CAP; i++) free.push(new Hearth());
    }

    int size() { return map.size(); }
    boolean isEmpty() { return map.isEmpty(); }

    /** Ignite a cell or raise its burn level to at least the given amount. A floor hearth moves up one block when one of the covering blocks sits above it. New hearths are dropped when the pool is exhausted. */
    void ignite(class_638 world, int x, int y, int z, byte face, float amount) {
        // The shift is checked only for floor hearths. The hearth is then keyed one block up, so
        // it burns on top of the covering block.
        if (world != null && face == FACE_UP) {
            class_2680 above = world.method_8320(tmpPos.method_10103(x, y + 1, z));
            if (above.method_27852(class_2246.field_10477) || above.method_27852(class_2246.field_27879)) y++;
        }
        // If a hearth already exists here, it keeps the face it was created with and this call's
        // face is ignored.
        long key = class_2338.method_10064(x, y, z);
        Hearth h = map.get(key);
        if (h == null) {
            // When the pool is empty, a new ignition is dropped silently. Existing hearths can
            // still be raised.
            if (free.isEmpty()) return;
            h = free.pop();
            h.x = x; h.y = y; h.z = z; h.face = face;
            // A new hearth starts at zero intensity and fades in through tick.
            h.burn = 0F; h.intens = 0F;
            h.surfY = surfaceTopY(world, x, y, z);
            map.put(key, h);
        }
        // ignite only ever raises burn, so a weaker repeat call does nothing.
        if (amount > h.burn) h.burn = amount;
    }

    /** Kind 3 (frost) marks the cell with icicles instead of a hearth; any other kind ignites it. */
    void ignite(class_638 world, int x, int y, int z, byte face, float amount, byte kind) {
        if (kind != 3) { ignite(world, x, y, z, face, amount); return; }
        IceSpikes.feed(x, y, z, face, surfaceTopY(world, x, y, z), amount / 1.2F, amount / 2.4F);
    }

    private float surfaceTopY(class_638 world, int x, int y, int z) {
        // With no world, the surface is taken as the top of a full block.
        if (world == null) return y + 1F;
        tmpPos.method_10103(x, y, z);
        class_2680 st = world.method_8320(tmpPos);
        class_265 shape = st.method_26220(world, tmpPos);
        // If the first shape is empty, the second is tried. If both are empty, the full-block top
        // y + 1 is used.
        if (shape.method_1110()) shape = st.method_26218(world, tmpPos);
        return y + (shape.method_1110() ? 1F : (float) shape.method_1105(class_2350.class_2351.field_11052));
    }

    /** Decay burn levels, ease intensities toward them and retire hearths that have gone out. */
    void tick(float dt) {
        if (map.isEmpty()) return;
        Iterator<Long2ObjectMap.Entry<Hearth>> it = map.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            Hearth h = it.next().getValue();
            // Burn falls 1.5 per unit of dt. For example, burn 1.2 reaches 0 after dt totals 0.8.
            h.burn -= dt * 1.5F;
            if (h.burn < 0F) h.burn = 0F;
            // The target saturates once burn reaches 1.2. For example, burn 0.6 gives a target of
            // 0.5.
            float tgt = Math.min(1F, h.burn / 1.2F);
            // rises faster than it falls
            float k = Math.min(1F, dt * (tgt > h.intens ? 3.5F : 2.2F));
            h.intens += (tgt - h.intens) * k;
            // A hearth is retired only when burn is gone and the light has faded below 0.003.
            // Removing through the iterator keeps the iteration valid, and the hearth goes back to
            // the pool.
            if (h.intens < 0.003F && tgt == 0F) { it.remove(); free.push(h); }
        }
    }

    /** Spawn flames, sparks and smoke puffs into the pool, with per-hearth chances scaled by intensity. Floor hearths emit from the surface; wall hearths emit off their face and push outward. */
    void spawnFlames(SkyFirePool pool, SplittableRandom rnd) {
        if (map.isEmpty()) return;
        for (Hearth h : map.values()) {
            float in = h.intens;
            if (in <= 0.01F) continue;
            boolean wall = h.face != FACE_UP;
            // At full intensity the per-call chance is 8% for a wall and 3.5% for a floor. About
            // 30% of the hits below become sparks.
            if (rnd.nextFloat() < (wall ? 0.08F : 0.035F) * in) {
                boolean spark = rnd.nextFloat() < 0.30F;
                float life = 0.6F + rnd.nextFloat() * 0.6F;
                double vy = 0.1 + rnd.nextFloat() * 0.2;
                double px, py, pz, vx, vz;
                if (!wall) {
                    px = h.x + rnd.nextDouble();
                    py = h.surfY + 0.15;
                    pz = h.z + rnd.nextDouble();
                    vx = (rnd.nextDouble() - 0.5) * 0.4;
                    vz = (rnd.nextDouble() - 0.5) * 0.4;
                } else {
                    // This is the outward normal of the wall face; exactly one of nx and nz is
                    // non-zero.
                    double nx = h.face == FACE_W ? -1 : h.face == FACE_E ? 1 : 0;
                    double nz = h.face == FACE_N ? -1 : h.face == FACE_S ? 1 : 0;
                    double u = rnd.nextDouble(), v = rnd.nextDouble();
                    // An offset of 0.65 from the block centre puts the particle 0.15 outside the
                    // face. Spread along the face applies only on the axis parallel to it.
                    px = h.x + 0.5 + nx * 0.65 + (nx == 0 ? (u - 0.5) : 0);
                    pz = h.z + 0.5 + nz * 0.65 + (nz == 0 ? (u - 0.5) : 0);
                    py = h.y + v;
                    double sp = 0.15 + rnd.nextDouble() * 0.2;
                    vx = nx * sp;
                    vz = nz * sp;
                }
                if (spark) {
                    pool.spawn(px, py, pz, vx, 0.8 + rnd.nextDouble() * 1.2, vz, life, 0.10F, (byte) 4, (byte) 0, 0F, 0F, 0F, rnd.nextFloat() * 32F);
                } else {
                    float s0 = 0.95F + rnd.nextFloat() * 0.4F;
                    float rot = (rnd.nextFloat() - 0.5F) * 0.22F;
                    pool.spawn(px, py, pz, vx, vy, vz, life, s0, (byte) 7, (byte) 0, rot, 0F, 0F, rnd.nextFloat() * 32F);
                }
            }
            if (rnd.nextFloat() < 0.020F * in) {
                // s ranges from (145 − 116)/70 ≈ 0.41 to (145 + 116)/70 ≈ 3.73 and scales the
                // whole velocity.
                double s = (145D + (rnd.nextDouble() * 2D - 1D) * 116D) / 70D;
                double px = h.x + rnd.nextDouble();
                double pz = h.z + rnd.nextDouble();
                double py = wall ? h.y + rnd.nextDouble() : h.surfY + 0.1;
                // This roll is independent of the flame roll. Lifetime is 1.5 to 2.5.
                pool.spawn(px, py, pz, (rnd.nextDouble() - 0.5) * 1.2 * s, 0.9 * s, (rnd.nextDouble() - 0.5) * 1.2 * s, 2.0F + (rnd.nextFloat() - 0.5F), 0.09F, (byte) 4, (byte) 2, 0F, 0F, 0F, rnd.nextFloat() * 32F);
            }
        }
    }

    /** Fill the buffer with two triangles per hearth, 10 floats per vertex: position, uv, four corner intensities and a wall flag (0 floor, 1 wall). Stops when another quad no longer fits. Returns the vertex count written. */
    int buildCarpetMesh(FloatBuffer out) {
        // Writing starts at position 0. When the method returns, the position equals the vertex
        // count × 10.
        out.clear();
        int verts = 0;
        for (Hearth h : map.values()) {
            // 60 floats is 6 vertices × 10 floats. The check runs before writing, so a quad is
            // never cut off. Hearths beyond the capacity are skipped this call, in map iteration
            // order.
            if (out.remaining() < 60) break;
            if (h.face == FACE_UP) {
                // The small lift keeps the carpet from sharing a plane with the surface; walls use
                // the same 0.002 outset.
                float y = h.surfY + 0.002F;
                // each corner averages the four floor cells around it so neighbouring patches blend
                float c00 = cornerIntens(h.x, h.y, h.z), c10 = cornerIntens(h.x + 1, h.y, h.z), c01 = cornerIntens(h.x, h.y, h.z + 1), c11 = cornerIntens(h.x + 1, h.y, h.z + 1);
                // The two triangles are (0,0)(1,0)(0,1) and (1,0)(1,1)(0,1). All six vertices
                // carry the same four corner values, and uv locates each vertex among them.
                putV(out, h.x, y, h.z, 0F, 0F, c00, c10, c01, c11, 0F);
                putV(out, h.x + 1, y, h.z, 1F, 0F, c00, c10, c01, c11, 0F);
                putV(out, h.x, y, h.z + 1, 0F, 1F, c00, c10, c01, c11, 0F);
                putV(out, h.x + 1, y, h.z, 1F, 0F, c00, c10, c01, c11, 0F);
                putV(out, h.x + 1, y, h.z + 1, 1F, 1F, c00, c10, c01, c11, 0F);
                putV(out, h.x, y, h.z + 1, 0F, 1F, c00, c10, c01, c11, 0F);
            } else {
                float in = h.intens;
                float x0, x1, z0, z1;
                switch (h.face) {
                    case FACE_N -> { z0 = z1 = h.z - 0.002F; x0 = h.x; x1 = h.x + 1; }
                    case FACE_S -> { z0 = z1 = h.z + 1.002F; x0 = h.x; x1 = h.x + 1; }
                    case FACE_W -> { x0 = x1 = h.x - 0.002F; z0 = h.z; z1 = h.z + 1; }
                    default -> { x0 = x1 = h.x + 1.002F; z0 = h.z; z1 = h.z + 1; }
                }
                // The wall quad spans from the block's bottom up to surfY, which is y + 1 for a
                // full block.
                float y0 = h.y, y1 = h.surfY;
                putV(out, x0, y0, z0, 0F, 0F, in, in, in, in, 1F);
                putV(out, x1, y0, z1, 1F, 0F, in, in, in, in, 1F);
                putV(out, x0, y1, z0, 0F, 1F, in, in, in, in, 1F);
                putV(out, x1, y0, z1, 1F, 0F, in, in, in, in, 1F);
                putV(out, x1, y1, z1, 1F, 1F, in, in, in, in, 1F);
                putV(out, x0, y1, z0, 0F, 1F, in, in, in, in, 1F);
            }
            verts += 6;
        }
        return verts;
    }

    private static void putV(FloatBuffer out, float x, float y, float z, float u, float v,
            float b0, float b1, float b2, float b3, float flag) {
        out.put(x).put(y).put(z).put(u).put(v).put(b0).put(b1).put(b2).put(b3).put(flag);
    }

    /** Mean intensity of the 4 floor cells sharing this corner; absent cells count as 0. */
    private float cornerIntens(int cx, int y, int cz) {
        float sum = 0F;
        sum += cellIntens(cx - 1, y, cz - 1);
        sum += cellIntens(cx, y, cz - 1);
        sum += cellIntens(cx - 1, y, cz);
        sum += cellIntens(cx, y, cz);
        // For example, one neighbouring cell at intensity 1 with the other three absent gives
        // 0.25.
        return sum * 0.25F;
    }

    private float cellIntens(int x, int y, int z) {
        Hearth h = map.get(class_2338.method_10064(x, y, z));
        // Wall hearths at a cell contribute 0, so they never brighten floor corners.
        return (h != null && h.face == FACE_UP) ? h.intens : 0F;
    }

    /** remove every hearth and return it to the pool. */
    void clear() {
        // Every hearth returns to the pool, so the pool is back to CAP entries.
        for (Hearth h : map.values()) free.push(h);
        map.clear();
    }
}
