package daldelin.dragons.client.render.fire;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.Arrays;
import java.util.SplittableRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

/**
 * Structure-of-arrays pool of simulated fire particles: per-particle physics,
 * block collision with face-dependent response, burn deposits and child spawns
 * on layer death. Cursor-based slot reuse.
 */
@Environment(EnvType.CLIENT)
final class SkyFirePool {
    private static final int CAP = SkyFireParams.MAXP;

    private final double[] px = new double[CAP], py = new double[CAP], pz = new double[CAP];
    private final double[] vx = new double[CAP], vy = new double[CAP], vz = new double[CAP];
    private final float[] age = new float[CAP], life = new float[CAP], size0 = new float[CAP];
    private final float[] rot0 = new float[CAP], rotSpd = new float[CAP];
    private final float[] frame = new float[CAP], seed = new float[CAP];
    private final byte[] layer = new byte[CAP], gen = new byte[CAP], arcane = new byte[CAP];
    private final boolean[] ground = new boolean[CAP], alive = new boolean[CAP];

    private int cursor = 0;
    private int aliveCount = 0;

    int aliveCount() { return this.aliveCount; }

    /** Alive particles per layer — lets us skip empty batches in the hot render loop. */
    private final int[] layerAlive = new int[SkyFireParams.LAYER_COUNT];
    int layerAlive(int id) { return this.layerAlive[id]; }

    /**
     * Arcane value stamped onto every particle created by spawn(); set it
     * before spawning.
     */
    byte spawnArcane = 0;

    private final SplittableRandom rnd = new SplittableRandom(96596478L);

    /** Per-tick cache of solidAt() results. 1 solid, 2 passable, 0 unknown. */
    private final Long2ByteOpenHashMap solidCache = new Long2ByteOpenHashMap(1024);
    private final class_2338.class_2339 solidPos = new class_2338.class_2339();

    /**
     * Call this once per tick, before step(), so that block changes are seen. Otherwise cached
     * results persist indefinitely.
     */
    void newTick() {
        this.solidCache.clear();
    }

    /**
     * cursor is left as is. Any position is valid because spawn() scans the whole ring.
     */
    void clear() {
        Arrays.fill(this.alive, false);
        this.aliveCount = 0;
        Arrays.fill(this.layerAlive, 0);
        this.solidCache.clear();
    }

    boolean solidAt(class_638 world, int bx, int by, int bz) {
        long key = class_2338.method_10064(bx, by, bz);
        // The map returns 0 for absent keys, and that is what lets 0 mean "unknown".
        byte v = this.solidCache.get(key);
        if (v == 0) {
            // The shared mutable position makes solidAt() non-reentrant. It must be called from
            // one thread only.
            this.solidPos.method_10103(bx, by, bz);
            class_2680 st = world.method_8320(this.solidPos);
            boolean solid = !st.method_26220(world, this.solidPos).method_1110()
                    || st.method_27852(class_2246.field_10477)
                    || st.method_27852(class_2246.field_27879);
            v = (byte) (solid ? 1 : 2);
            this.solidCache.put(key, v);
        }
        return v == 1;
    }

    /**
     * Spawn one particle, reusing the cursor ring. Returns its pool index, or
     * -1 when full (callers drop the spawn).
     */
    int spawn(double x, double y, double z, double velX, double velY, double velZ,
              float lifeSec, float sz0, byte lay, byte generation,
              float rot, float rotSpeed, float frm, float sd) {
        // This check guarantees the scan below finds a free slot, so the final -1 is reached only
        // if the counts and flags disagree.
        if (this.aliveCount >= CAP) {
            return -1;
        }
        for (int n = 0; n < CAP; n++) {
            int i = this.cursor;
            this.cursor = (this.cursor + 1 == CAP) ? 0 : this.cursor + 1;
            if (this.alive[i]) {
                continue;
            }
            this.px[i] = x;
            this.py[i] = y;
            this.pz[i] = z;
            this.vx[i] = velX;
            this.vy[i] = velY;
            this.vz[i] = velZ;
            this.age[i] = 0f;
            // The floor keeps age / life finite, because an = age / life is used in step() and
            // fillLayer().
            this.life[i] = Math.max(0.05f, lifeSec);
            this.size0[i] = sz0;
            this.rot0[i] = rot;
            this.rotSpd[i] = rotSpeed;
            this.frame[i] = frm;
            this.seed[i] = sd;
            this.layer[i] = lay;
            this.gen[i] = generation;
            this.arcane[i] = this.spawnArcane;
            this.ground[i] = false;
            this.alive[i] = true;
            this.aliveCount++;
            // lay indexes a 10-entry array, so it must be 0..9.
            this.layerAlive[lay]++;
            return i;
        }
        return -1;
    }

    /**
     * Advance every alive particle by {@code dt} seconds: age, kill (with child
     * spawns), lift/drag, cheap turbulence, integration and block collision
     * with per-face response and burn deposits.
     */
    void step(float dt, class_638 world, BurnMap burn) {
        // Frame-rate-independent ground drag: 0.92 per 1/60 s.
        float groundFr = (float) Math.pow(0.92, dt * 60.0F);
        for (int i = 0; i < CAP; i++) {
            if (!this.alive[i]) {
                continue;
            }
            this.age[i] += dt;
            if (this.age[i] >= this.life[i]) {
                this.alive[i] = false;
                this.aliveCount--;
                this.layerAlive[this.layer[i]]--;
                // First-generation layer-3 particles leave one layer-5 child; the
                // generation guard keeps children from compounding.
                if (this.layer[i] == 3 && this.gen[i] == 0) {
                    // The child inherits the parent's arcane value.
                    this.spawnArcane = this.arcane[i];
                    double vm = Math.sqrt(this.vx[i] * this.vx[i] + this.vy[i] * this.vy[i] + this.vz[i] * this.vz[i]);
                    // The jitter is ±4% of speed. At a speed of 10 each axis gets up to ±0.4.
                    double jm = vm * 0.2 * 0.2;
                    // Spawning inside the loop can place the child in a slot above i, and then it
                    // is stepped in this same call. If it reuses slot i, it waits until the next
                    // call.
                    this.spawn(this.px[i], this.py[i], this.pz[i],
                            this.vx[i] * 0.8 + (this.rnd.nextDouble() * 2 - 1) * jm,
                            this.vy[i] * 0.8 + (this.rnd.nextDouble() * 2 - 1) * jm,
                            this.vz[i] * 0.8 + (this.rnd.nextDouble() * 2 - 1) * jm,
                            0.75f + (this.rnd.nextFloat() - 0.5f) * 0.4f, this.size0[i], (byte) 5, (byte) 1,
                            this.rnd.nextFloat() * (float) Math.PI * 2f, this.rnd.nextBoolean() ? 2f : -2f,
                            this.rnd.nextInt(4), this.rnd.nextFloat() * 32f);
                }
                // First-generation layer-1/2 particles have a 16% chance to leave a
                // slowly rising layer-6 child.
                if ((this.layer[i] == 1 || this.layer[i] == 2)
                        && this.gen[i] == 0 && this.rnd.nextFloat() < 0.16f) {
                    this.spawnArcane = this.arcane[i];
                    float r = 1.0f + this.rnd.nextFloat() * 0.6f;
                    this.spawn(this.px[i], this.py[i] + 0.2, this.pz[i], this.vx[i] * 0.15, Math.abs(this.vy[i]) * 0.2 + 1.3, this.vz[i] * 0.15,
                            3.5f + this.rnd.nextFloat() * 4.0f, r, (byte) 6, (byte) 0,
                            this.rnd.nextFloat() * (float) Math.PI * 2f, -0.3f + (this.rnd.nextFloat() * 2f - 1f) * 0.3f,
                            this.rnd.nextInt(4), this.rnd.nextFloat() * 32f);
                }
                continue;
            }

            float an = this.age[i] / this.life[i];
            int L = this.layer[i];
            float[] ph = SkyFireParams.PHYS[L];
            // Lift ramp for layers 1, 2, 3 and 5: 0.3 in the first half of life, rising to 4.0 at the end.
            float lift = (L == 1 || L == 2 || L == 3 || L == 5)
                    ? (an < 0.5f ? 0.3f : 0.3f + (an - 0.5f) / 0.5f * 3.7f)
                    : (L == 7 ? 0.12f : 1.0f);
            if (this.ground[i]) {
                // Grounded particles keep less lift, more of it late in life.
                lift *= an > 0.6f ? 0.85f : 0.3f;
            }
            // Generation-2 layer-4 particles use a fixed downward acceleration.
            float accY = (L == 4 && this.gen[i] == 2) ? -0.64285713F : ph[0];
            this.vy[i] += accY * dt * lift;
            // Ground uses the frame-rate-independent decay; air uses per-layer drag.
            if (this.ground[i]) {
                this.vx[i] *= groundFr;
                this.vy[i] *= groundFr;
                this.vz[i] *= groundFr;
            } else {
                this.vy[i] *= 1f - ph[1] * dt; // vertical drag
                this.vx[i] *= 1f - ph[2] * dt;
                this.vz[i] *= 1f - ph[2] * dt;
            }
            // Cheap deterministic turbulence (layer 4 scatters harder).
            float ag = this.age[i];
            float sd = this.seed[i];
            if (L == 4) {
                this.vx[i] += Math.sin(ag * 29f + sd * 5.5) * 1.7 * dt * 3.4;
                this.vz[i] += Math.cos(ag * 25f + sd * 4.6) * 1.7 * dt * 3.4;
            } else {
                float tk = 1.4f * an * 2.2f; // turbulence grows with age
                this.vx[i] += Math.sin(ag * 21f + sd * 3.1) * tk * dt * 3.0;
                this.vz[i] += Math.cos(ag * 19f + sd * 2.7) * tk * dt * 3.0;
            }
            double nx = this.px[i] + this.vx[i] * dt;
            double ny = this.py[i] + this.vy[i] * dt;
            double nz = this.pz[i] + this.vz[i] * dt;

            // Block collision (in-flight only): walk the cells crossed by this
            // move (at most 4) and resolve the FIRST solid one.
            if (world != null && !this.ground[i]) {
                int cx = (int) Math.floor(this.px[i]), cy = (int) Math.floor(this.py[i]), cz = (int) Math.floor(this.pz[i]);
                int ex = (int) Math.floor(nx), ey = (int) Math.floor(ny), ez = (int) Math.floor(nz);
                byte face = -2; // -2 none, -1 ceiling, 0 floor, 1..4 side faces
                int hx = 0, hy = 0, hz = 0;
                if (cx != ex || cy != ey || cz != ez) {
                    double ddx = nx - this.px[i], ddy = ny - this.py[i], ddz = nz - this.pz[i];
                    int sx = ddx > 0 ? 1 : (ddx < 0 ? -1 : 0);
                    int sy = ddy > 0 ? 1 : (ddy < 0 ? -1 : 0);
                    int sz = ddz > 0 ? 1 : (ddz < 0 ? -1 : 0);
                    // tMax is the fraction of this move (0..1) at which the next boundary on each
                    // axis is crossed. tDel is the fraction needed to cross one whole cell. On
                    // ties X steps first, then Y.
                    double tMaxX = sx == 0 ? Double.MAX_VALUE : (((sx > 0 ? cx + 1 : cx) - this.px[i]) / ddx);
                    double tMaxY = sy == 0 ? Double.MAX_VALUE : (((sy > 0 ? cy + 1 : cy) - this.py[i]) / ddy);
                    double tMaxZ = sz == 0 ? Double.MAX_VALUE : (((sz > 0 ? cz + 1 : cz) - this.pz[i]) / ddz);
                    double tDelX = sx == 0 ? Double.MAX_VALUE : sx / ddx;
                    double tDelY = sy == 0 ? Double.MAX_VALUE : sy / ddy;
                    double tDelZ = sz == 0 ? Double.MAX_VALUE : sz / ddz;
                    // The starting cell is never tested, and a move crossing more than 4
                    // boundaries is only checked for its first 4 cells.
                    for (int g = 0; g < 4 && (cx != ex || cy != ey || cz != ez); g++) {
                        int axis;
                        if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                            cx += sx;
                            tMaxX += tDelX;
                            axis = 0;
                        } else if (tMaxY <= tMaxZ) {
                            cy += sy;
                            tMaxY += tDelY;
                            axis = 1;
                        } else {
                            cz += sz;
                            tMaxZ += tDelZ;
                            axis = 2;
                        }
                        if (solidAt(world, cx, cy, cz)) {
                            // Moving down into a solid cell means a floor hit. Sides are +x→3,
                            // -x→4, +z→1, -z→2. This code is passed on to burn.ignite().
                            face = (byte) (axis == 1 ? (sy < 0 ? 0 : -1)
                                    : axis == 0 ? (sx > 0 ? 3 : 4) : (sz > 0 ? 1 : 2));
                            hx = cx;
                            hy = cy;
                            hz = cz;
                            break;
                        }
                    }
                }
                boolean spark = L == 4;
                if (face == 0) { // floor hit: inelastic collapse + lateral burst
                    double fall = Math.abs(this.vy[i]);
                    if (spark) {
                        // Layer-4 particles barely bounce and speed up along the ground.
                        this.vy[i] = fall * 0.05;
                        // The boost is capped at 3.35. A fall speed of 10 gives 2.35.
                        double boost = 1.35 + Math.min(2.0, fall * 0.1);
                        this.vx[i] *= boost;
                        this.vz[i] *= boost;
                    } else {
                        this.vy[i] = fall * 0.3;
                        // The boost is capped at 1.58. A fall speed of 10 gives 1.48.
                        double boost = 1.08 + Math.min(0.5, fall * 0.04);
                        this.vx[i] *= boost;
                        this.vz[i] *= boost;
                        this.size0[i] *= 1.2f; // pancake widening
                        // Landed particles burn out within 0.55 s.
                        this.life[i] = Math.min(this.life[i], this.age[i] + 0.55f);
                        // Particles past 80% of life deposit no burn.
                        if (an < 0.8f) {
                            burn.ignite(world, hx, hy, hz, BurnMap.FACE_UP, 1.1f + this.rnd.nextFloat() * 1.3f);
                        }
                    }
                    // Grounded particles skip collision from now on, so the recomputed position
                    // below is not clamped against blocks.
                    this.ground[i] = true;
                    // The move is recomputed from the old position with the post-impact velocity.
                    // This replaces the position that entered the block.
                    nx = this.px[i] + this.vx[i] * dt;
                    ny = this.py[i] + this.vy[i] * dt;
                    nz = this.pz[i] + this.vz[i] * dt;
                } else if (face == -1) { // ceiling hit: send back down at a quarter speed
                    this.vy[i] = -Math.abs(this.vy[i]) * 0.25;
                    ny = this.py[i] + this.vy[i] * dt;
                } else if (face != -2) { // side wall
                    boolean xFace = face == 3 || face == 4;
                    double vn = Math.abs(xFace ? this.vx[i] : this.vz[i]);
                    // Normal speed is turned into upward speed, capped at 5. For example, vn = 4
                    // adds 2.
                    this.vy[i] += Math.min(vn * 0.5, 5.0);
                    // The sideways jitter is ±vn/4, capped at ±2.5.
                    double jitter = (this.rnd.nextDouble() - 0.5) * 2.0 * Math.min(vn * 0.25, 2.5);
                    if (xFace) {
                        this.vx[i] = 0;
                        this.vz[i] += jitter;
                    } else {
                        this.vz[i] = 0;
                        this.vx[i] += jitter;
                    }
                    if (!spark) {
                        this.size0[i] *= 1.2f;
                        this.life[i] = Math.min(this.life[i], this.age[i] + 0.6f); // hit a surface → burn out soon
                        if (an < 0.8f) {
                            burn.ignite(world, hx, hy, hz, face, 1.1f + this.rnd.nextFloat() * 1.3f);
                        }
                    }
                    this.ground[i] = true;
                    nx = this.px[i] + this.vx[i] * dt;
                    ny = this.py[i] + this.vy[i] * dt;
                    nz = this.pz[i] + this.vz[i] * dt;
                }
            }
            this.px[i] = nx;
            this.py[i] = ny;
            this.pz[i] = nz;
        }
    }

    /**
     * Fill {@code out} with 13 floats per alive particle of this layer. With
     * {@code mcClamp}, sizes are scaled and capped (layer 7 exempt) and
     * rotation is zeroed.
     *
     * @return instance count
     */
    int fillLayer(int layerId, boolean mcClamp, float[] out) {
        // out must hold at least 13 × layerAlive(layerId) floats, which is at most 13 × CAP.
        var L = SkyFireParams.LAYERS[layerId];
        float[] curve = L.curve;
        float lateGrow = L.lateGrow;
        int n = 0;
        for (int i = 0; i < CAP; i++) {
            if (!this.alive[i] || this.layer[i] != layerId) {
                continue;
            }
            float an = this.age[i] / this.life[i];
            float sz = this.size0[i] * SkyFireParams.curveAt(curve, an);
            if (lateGrow != 1f) {
                // Late growth: size swells toward lateGrow over the tail end of life.
                sz *= 1f + (lateGrow - 1f) * SkyFireParams.smoothstep(0.45f, 1f, an);
            }
            if (mcClamp && layerId != 7) {
                // Example: sz = 3 on layer 1 gives min(1.56, 1.45) = 1.45.
                sz = (layerId == 6) ? Math.min(sz * 0.5f, 1.7f) : Math.min(sz * 0.52f, 1.45f);
            }
            int o = n * 13;
            out[o] = (float) this.px[i];
            out[o + 1] = (float) this.py[i];
            out[o + 2] = (float) this.pz[i];
            out[o + 3] = (float) this.vx[i];
            out[o + 4] = (float) this.vy[i];
            out[o + 5] = (float) this.vz[i];
            out[o + 6] = an;
            out[o + 7] = sz;
            out[o + 8] = mcClamp ? 0f : (this.rot0[i] + this.rotSpd[i] * this.age[i]);
            out[o + 9] = this.frame[i];
            out[o + 10] = this.seed[i];
            // Grounded particles are flagged as 0.8 and airborne ones as 1.0.
            out[o + 11] = this.ground[i] ? 0.8f : 1.0f;
            // Arcane value stamped at spawn.
            out[o + 12] = this.arcane[i];
            n++;
        }
        return n;
    }
}
