/*
 * Runs the client-side dragon breath effects as static shared state: streams keyed by owner UUID,
 * one particle pool, a burn map for burning ground and a second burn map that only takes frost ray
 * hits. Callers feed streams each tick and fire one-off effects (ball launch, charge glow, trail,
 * explosion), and all fire particles go out through burst into the pool. tick, once per game tick,
 * drops streams fed more than LINGER ticks ago, marks every stream's ray for a rebuild and ages
 * burn maps, hearth flames and icicles. renderAll, once per frame, moves each stream's axis to the
 * live mouth, emits and steps the pool on a clock taken from the tick counter, then draws icicles,
 * the burning carpet, particle layers, frost passes and half-resolution smoke. renderAll needs a
 * successful ensureGL first; destroy frees the GL objects and lets ensureGL load again.
 */
package daldelin.dragons.client.render.fire;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.render.DragonModelRegistry;
import daldelin.dragons.client.render.DragonMouthVfx;
import daldelin.dragons.client.render.particle.InstancedParticleRenderer;
import daldelin.dragons.client.render.shader.FullscreenQuad;
import daldelin.dragons.client.render.shader.ShaderProgram;
import daldelin.dragons.client.render.voxel.VoxelStreamRenderer;
import daldelin.dragons.client.state.DragonFireStyleState;
import daldelin.dragons.client.transform.TransformLook;

/**
 * Связывает части огня для {@link daldelin.dragons.client.render.FireBreathGL}: потоки
 * ({@link FireAxis}), шары, взрывы и заряд сыплют частицы в {@link SkyFirePool} (лёд — в
 * {@link FrostFX}), земля горит через {@link BurnMap}, сосульки растут в {@link IceSpikes}.
 * Per tick: caches, stream expiry, burn decay and hearth flames. Per frame: stream emission and
 * simulation on a clock taken from the tick counter, then the draw. Style bytes: 0 fire,
 * 1 arcane, 3 frost.
 */
@Environment(EnvType.CLIENT)
public final class FireEngine {

    /**
     * Static holder only; never instantiated.
     */
    private FireEngine() {}

    /**
     * Style byte of an ice dragon; each style-taking emitter checks it first and hands the effect
     * to FrostFX instead of the fire pool.
     */
    private static final byte FROST = 3;
    /**
     * Particle layer indexes into SkyFireParams.LAYERS, passed to pool.spawn; the draw loops start
     * at layer 1, so no particle is spawned on layer 0.
     */
    private static final byte CORE = 1, SPLASH = 2, GLOW = 3, SPARK = 4, SMOKE = 6, IMPACT = 8, IMPACT_ADD = 9;
    /** Ticks a stream keeps burning (fading) after its last feed before it is dropped. */
    private static final int LINGER = 3;
    /**
     * One game tick in seconds at 20 ticks per second; burn maps and icicles age by it in tick.
     */
    private static final float TICK_DT = 0.05F;
    /** FireAxis predicts a core particle over 13 segments of 0.0554 s. */
    private static final float STREAM_LIFE = 0.72F * SkyFireParams.LIFE_K;
    /**
     * Classpath prefix of every shader source loaded in ensureGL.
     */
    private static final String SH = "assets/votivedragons/shaders/";
    /** Texture units: layer sprite, LUT, fuego2 noise, scene depth. */
    private static final int UNITS = 4;

    /**
     * Per-owner breath: the axis holds the ray and its segments, acc carries frost emission
     * between frames, and lastFed and style come from the latest feedStream.
     */
    @Environment(EnvType.CLIENT)
    private static final class Stream {
        final FireAxis axis = new FireAxis();
        final FrostFX.Acc acc = new FrostFX.Acc();
        /** Fractional spawns carried over for core, glow, spark and splash. */
        final float[] fire = new float[4];
        /**
         * Tick of the latest feed; tick drops the stream once nowTick − lastFed exceeds LINGER,
         * and renderAll fades its power from it.
         */
        long lastFed;
        byte style;
    }

    /**
     * Live streams by owner; feedStream ignores a new owner once SkyFireParams.MAX_STREAMS are
     * live.
     */
    private static final Map<UUID, Stream> STREAMS = new HashMap<>();
    private static final SkyFirePool pool = new SkyFirePool();
    private static final BurnMap burn = new BurnMap();
    /** FireAxis marks its ray hits in a BurnMap; a frost stream's go here and never burn or draw. */
    private static final BurnMap frostHits = new BurnMap();
    /**
     * Fixed seed shared by every burst, the charge spark roll and the hearth flames.
     */
    private static final SplittableRandom RND = new SplittableRandom(31337L);
    /**
     * World seen by the previous tick; a switch to another world resets all effect state because
     * hearths and icicles hold block positions.
     */
    private static class_638 lastWorld;

    /** Where the last ball trail ended, so the next one continues from it. */
    private static double trailX, trailY, trailZ;
    /**
     * False until a trail tick runs and again after resetBallTrail or reset, so the next trail
     * starts one tick behind its ball instead of joining an old point.
     */
    private static boolean trailOk;

    /**
     * Clock of the previous frame in seconds; negative until the first renderAll, whose dt is then
     * 0.
     */
    private static double lastT = -1;

    private static final FireTextures textures = new FireTextures();
    /**
     * Thirteen floats per particle instance, matching buf's size per particle and the attribute
     * sizes 3+3+1+1+1+1+1+1+1 given to initGL.
     */
    private static final InstancedParticleRenderer renderer = new InstancedParticleRenderer(13);
    /**
     * Off-screen target for the premultiplied layers, composited back over the frame at the end of
     * renderAll.
     */
    private static final HalfResFbo half = new HalfResFbo(2);
    private static final float[] buf = new float[13 * SkyFireParams.MAXP];
    private static ShaderProgram particle, carpet, composite;
    private static int carpetVao, carpetVbo;
    private static FloatBuffer carpetBuf;
    /**
     * glTried keeps the load to a single attempt until destroy; glOk caches its outcome.
     */
    private static boolean glTried, glOk;

    /**
     * Fixed frost ramp for the frost passes: core colour, arc colour, then the arc colour at zero
     * alpha; ONE is plain white emission.
     */
    private static final TransformLook ICE = TransformLook.FROST;
    private static final float[] ICE_CORE = {ICE.coreR, ICE.coreG, ICE.coreB, 0.9F};
    private static final float[] ICE_ARC = {ICE.arcR, ICE.arcG, ICE.arcB, 0.6F};
    private static final float[] ICE_END = {ICE.arcR, ICE.arcG, ICE.arcB, 0F};
    private static final float[] ICE_FADE = {0.08F, 0.6F}, ONE = {1F, 1F, 1F};

    /**
     * Called while an owner breathes: the stream is made on its first feed, then the axis takes
     * the new mouth and look, the tick is stamped and the style is read again, so a style change
     * applies mid-breath.
     */
    public static void feedStream(UUID id, double[] mouth, class_243 look, long nowTick) {
        Stream s = STREAMS.get(id);
        if (s == null) {
            if (STREAMS.size() >= SkyFireParams.MAX_STREAMS) return;
            STREAMS.put(id, s = new Stream());
        }
        s.axis.feed(mouth, look);
        s.lastFed = nowTick;
        s.style = styleOf(id);
    }

    /** The owner's fire style: frost (3) for an ice dragon, else arcane (1) or fire (0). */
    public static byte styleOf(UUID owner) {
        // Ice is checked first, so an ice dragon gets frost even when arcane is set.
        return DragonModelRegistry.isIce(owner) ? FROST : (byte) (DragonFireStyleState.isArcane(owner) ? 1 : 0);
    }

    /** One tick of the launch: a short cone out of the mouth. */
    public static void emitBallLaunch(double[] mouth, class_243 look, byte style) {
        double lx = look.field_1352, ly = look.field_1351, lz = look.field_1350;
        if (style == FROST) { FrostFX.launchPuff(mouth, lx, ly, lz); return; }
        // spawnArcane is pool state read by each spawn, so every fire emitter sets it before its
        // bursts; frost returns above without touching it.
        pool.spawnArcane = style;
        burst(CORE, 10, mouth[0], mouth[1], mouth[2], lx, ly, lz, 0.25, 12, 0.35F, 0.9F);
        burst(GLOW, 4, mouth[0], mouth[1], mouth[2], lx, ly, lz, 0.35, 8, 0.4F, 1.0F);
        burst(SPARK, 6, mouth[0], mouth[1], mouth[2], lx, ly, lz, 0.4, 14, 0.5F, 0.08F);
    }

    /**
     * The next ballTrail then starts from its own previous tick instead of the last stored trail
     * point.
     */
    public static void resetBallTrail() { trailOk = false; }

    /** Fireball burst plus a patch of burning ground around the point (icicles for frost). */
    public static void explodeAt(class_638 world, double x, double y, double z, float charge, byte style) {
        // Charge is clamped to 0..1 and scales counts by bs; at full charge bs is 2.6, so the
        // additive impact gets round(40·2.6) = 104 particles at speed 6·√2.6 ≈ 9.7.
        float ch = Math.max(0F, Math.min(1F, charge)), bs = 1F + 1.6F * ch;
        if (style == FROST) FrostFX.explode(x, y, z, charge);
        else {
            pool.spawnArcane = style;
            double sp = Math.sqrt(bs);
            burst(IMPACT_ADD, Math.round(40 * bs), x, y, z, 0, 0, 0, 1, 6 * sp, 0.9F, 1.6F * bs);
            burst(IMPACT, Math.round(25 * bs), x, y, z, 0, 0.3, 0, 1, 4 * sp, 1.1F, 1.3F * bs);
            burst(SPARK, Math.round(60 * bs), x, y, z, 0, 0.6, 0, 1, 12 * sp, 1.2F, 0.1F);
            burst(SMOKE, Math.round(12 * bs), x, y, z, 0, 1, 0, 0.6, 2, 5F, 1.6F * bs);
        }
        // radius 1.5 blocks, 4.7 at full charge; strength falls from 2.4 at the centre to 1.1
        double rad = 1.5 + 3.2 * ch;
        // The loop covers a square of half-width r = floor(rad) around the block under the point
        // and skips cells past rad; charge 0.5 gives rad 3.1 and r 3, and the corner (3, 3) at
        // 4.24 is left out.
        int fx = (int) Math.floor(x), fy = (int) Math.floor(y), fz = (int) Math.floor(z), r = (int) rad;
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            double d = Math.sqrt(dx * dx + dz * dz);
            // Integer.MIN_VALUE marks both a cell outside the radius and a column without ground;
            // neither is ignited.
            int gy = d > rad ? Integer.MIN_VALUE : groundY(world, fx + dx, fy, fz + dz);
            if (gy != Integer.MIN_VALUE)
                burn.ignite(world, fx + dx, gy, fz + dz, BurnMap.FACE_UP, (float) (1.1 + 1.3 * (1 - d / rad)), style);
        }
    }

    /** Top solid block of the column near y; without a world, the block under y. */
    private static int groundY(class_638 world, int x, int y, int z) {
        if (world == null) return y - 1;
        // Scans from one block above y down to three below for a solid block with no solid block
        // on top, so ground up to one block higher or three lower than the blast ignites.
        for (int k = y + 1; k >= y - 3; k--)
            if (pool.solidAt(world, x, k, z) && !pool.solidAt(world, x, k + 1, z)) return k;
        return Integer.MIN_VALUE;
    }

    /** Glow gathering at the mouth while a ball charges. */
    public static void chargeGlow(double x, double y, double z, class_243 look, float charge, byte style) {
        if (style == FROST) { FrostFX.charge(x, y, z, charge); return; }
        pool.spawnArcane = style;
        double lx = look.field_1352, ly = look.field_1351, lz = look.field_1350;
        // Glow count grows from 1 at no charge to 4 at full charge (1 + int(3·charge)), and size
        // from 0.4 to 1.2.
        burst(GLOW, 1 + (int) (charge * 3), x, y, z, lx, ly, lz, 0.6, 0.5, 0.3F, 0.4F + 0.8F * charge);
        // A spark with probability equal to the charge, so one every call at full charge.
        if (RND.nextFloat() < charge) burst(SPARK, 1, x, y, z, lx, ly, lz, 1, 2, 0.4F, 0.06F);
    }

    /** One tick of a ball's trail, v in blocks per second; fills the way from the last trail point. */
    public static void ballTrail(double x, double y, double z, double vx, double vy, double vz, float charge, byte style) {
        if (style == FROST) { FrostFX.ballTrail(x, y, z, vx, vy, vz, charge); return; }
        // u points against the velocity, so trail particles drift back along the path; the 1e-6
        // floor keeps a stopped ball from dividing by zero.
        double sp = Math.max(1e-6, Math.sqrt(vx * vx + vy * vy + vz * vz)), ux = -vx / sp, uy = -vy / sp, uz = -vz / sp;
        // a far jump means another ball, so this one starts from its own last tick
        boolean join = trailOk && Math.abs(x - trailX) + Math.abs(y - trailY) + Math.abs(z - trailZ) < 3 * sp / 20 + 1;
        // Without a join, the segment starts one tick back along the velocity, v/20 at 20 ticks
        // per second.
        double ox = join ? trailX : x - vx / 20, oy = join ? trailY : y - vy / 20, oz = join ? trailZ : z - vz / 20;
        trailX = x; trailY = y; trailZ = z; trailOk = true;
        pool.spawnArcane = style;
        // One sample per 0.35 blocks of the segment and at least 2; a 1.4-block gap gives 4
        // samples.
        int n = Math.max(2, (int) Math.ceil(Math.sqrt((x - ox) * (x - ox) + (y - oy) * (y - oy) + (z - oz) * (z - oz)) / 0.35));
        float size = 0.7F + 0.5F * charge;
        for (int i = 0; i < n; i++) {
            // Each sample is jittered inside its own slice of the segment, so particles cover the
            // whole path evenly but not on a fixed grid.
            double f = (i + RND.nextDouble()) / n, px = ox + (x - ox) * f, py = oy + (y - oy) * f, pz = oz + (z - oz) * f;
            burst(CORE, 1, px, py, pz, ux, uy, uz, 0.6, 1.5, 0.45F, size);
            // Glow goes on every second sample, 1.3 times the core size.
            if (i % 2 == 0) burst(GLOW, 1, px, py, pz, ux, uy, uz, 0.8, 1, 0.5F, size * 1.3F);
        }
        if (RND.nextFloat() < 0.5F) burst(SPARK, 1, x, y, z, ux, uy, uz, 0.8, 4, 0.6F, 0.08F);
    }

    public static void tick(long nowTick, class_638 world) {
        // hearths and icicles are block positions of one world
        if (world != lastWorld) { if (lastWorld != null) reset(); lastWorld = world; }
        pool.newTick();
        FrostFX.newTick();
        // With LINGER 3, a stream fed at tick 100 is still live at tick 103 and dropped at tick
        // 104.
        STREAMS.values().removeIf(s -> nowTick - s.lastFed > LINGER);
        // one ray per stream per tick
        for (Stream s : STREAMS.values()) s.axis.rayDirty = true;
        burn.tick(TICK_DT);
        frostHits.tick(TICK_DT);
        // Hearth flames spawn as style 0 whatever the last emitter left in spawnArcane.
        pool.spawnArcane = 0;
        burn.spawnFlames(pool, RND);
        IceSpikes.tick(TICK_DT);
    }

    /** Loads textures and shaders once; false means the GL path cannot run. */
    public static boolean ensureGL() {
        if (glTried) return glOk;
        glTried = true;
        particle = ShaderProgram.load(SH + "fire_particle.vsh", SH + "fire_particle.fsh", "in_vertex", "in_pos",
                "in_vel", "in_age", "in_size", "in_rot", "in_frame", "in_seed", "in_k", "in_style");
        carpet = ShaderProgram.load(SH + "fire_carpet.vsh", SH + "fire_carpet.fsh", "in_pos", "in_uv", "in_corner", "in_wall");
        composite = ShaderProgram.load(SH + "fullscreen.vsh", SH + "fire_composite.fsh", "in_vertex");
        // A null program or a texture failure leaves glOk false, and later calls return false at
        // once until destroy.
        if (!textures.load() || particle == null || carpet == null || composite == null) {
            DaldelinDragons.LOGGER.warn("[fireGL] шейдеры или текстуры огня не готовы → fallback");
            return false;
        }
        renderer.initGL(3, 3, 1, 1, 1, 1, 1, 1, 1);
        carpetVao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(carpetVao);
        carpetVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, carpetVbo);
        // pos 3, uv 2, corners 4, wall 1
        int[] sizes = {3, 2, 4, 1};
        // Carpet vertex of 10 floats with a 40-byte stride; off counts floats, so the four
        // attributes start at bytes 0, 12, 20 and 36.
        for (int i = 0, off = 0; i < 4; off += sizes[i++]) {
            GL20.glVertexAttribPointer(i, sizes[i], GL11.GL_FLOAT, false, 40, off * 4L);
            GL20.glEnableVertexAttribArray(i);
        }
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        // Room for six 10-float vertices, two triangles, per BurnMap entry up to CAP.
        carpetBuf = MemoryUtil.memAllocFloat(BurnMap.CAP * 60);
        // glOk also needs the particle renderer ready; the carpet objects above are made either
        // way.
        return glOk = renderer.isReady();
    }

    public static boolean anyWork() {
        return !STREAMS.isEmpty() || pool.aliveCount() > 0 || !burn.isEmpty()
                || FrostFX.aliveCount() > 0 || IceSpikes.count() > 0;
    }

    /** One frame: emit and simulate on the tick clock, then draw. FireBreathGL restores GL state. */
    public static void renderAll(class_310 mc, long nowTick, Vector3f right, Vector3f up) {
        // Seconds from whole ticks plus the partial tick, so the clock moves smoothly between
        // ticks.
        double t = (nowTick + mc.method_60646().method_60637(true)) / 20.0;
        // dt is clamped to 0..0.1 s: a hitch of 0.3 s steps the simulation by 0.1, and a clock
        // going back steps it by 0.
        float dt = lastT < 0 ? 0F : (float) Math.max(0, Math.min(0.1, t - lastT));
        lastT = t;
        class_638 world = mc.field_1687;
        for (Map.Entry<UUID, Stream> e : STREAMS.entrySet()) {
            Stream s = e.getValue();
            // The axis follows the current mouth and muzzle direction every frame, between the
            // tick feeds.
            s.axis.liveUpdate(DragonMouthVfx.getMouth(e.getKey()), DragonMouthVfx.getMuzzleDir(e.getKey()));
            // Power falls linearly after the last feed: 1 on the feed tick, then 0.75, 0.5 and
            // 0.25, before tick drops the stream.
            float pow = Math.max(0F, 1F - (nowTick - s.lastFed) / (float) (LINGER + 1));
            // Frost rays mark frostHits instead of burn, so an ice stream never lights the carpet.
            s.axis.build(mc, (float) t, pow, s.style == FROST ? frostHits : burn);
            if (s.style == FROST) FrostFX.emitStream(s.axis, pow, s.acc, dt);
            else emitFire(s, pow, dt);
        }
        pool.step(dt, world, burn);
        FrostFX.step(dt, world, pool, burn);

        Matrix4f vp = VoxelStreamRenderer.getVpMatrix();
        float cx = (float) VoxelStreamRenderer.getCameraX(), cy = (float) VoxelStreamRenderer.getCameraY(),
                cz = (float) VoxelStreamRenderer.getCameraZ();
        GL11.glEnable(GL11.GL_BLEND);
        // icicles are solid: drawn first, they write depth
        IceSpikes.render(vp, cx, cy, cz, (float) t);
        // After the icicles, depth is tested but not written, so the scene and icicles hide fire
        // while fire quads do not hide each other; culling is off so every quad shows from both
        // sides.
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glDisable(GL11.GL_CULL_FACE);

        if (!burn.isEmpty()) {
            // The carpet mesh is rebuilt and uploaded every frame; n is the vertex count drawn.
            int n = burn.buildCarpetMesh(carpetBuf);
            carpetBuf.flip();
            carpet.use();
            carpet.setMatrix4("u_vp", vp);
            carpet.setVec3("u_cam", cx, cy, cz);
            carpet.setFloat("u_time", (float) t);
            carpet.setInt("u_tex", 0);
            carpet.setInt("u_lut", 1);
            bind(0, textures.fire1);
            bind(1, textures.lutFirewall);
            blend(SkyFireParams.BL_ADD);
            GL30.glBindVertexArray(carpetVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, carpetVbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, carpetBuf, GL15.GL_STREAM_DRAW);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, n);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            GL30.glBindVertexArray(0);
        }

        // Uniforms common to all particle passes are set once here; drawLayer, frostPass and look
        // set the per-pass ones.
        particle.use();
        particle.setMatrix4("u_vp", vp);
        particle.setVec3("u_cam", cx, cy, cz);
        particle.setVec3("u_right", right.x, right.y, right.z);
        particle.setVec3("u_up", up.x, up.y, up.z);
        particle.setFloat("u_time", (float) t);
        particle.setInt("u_tex", 0);
        particle.setInt("u_lut", 1);
        particle.setInt("u_noise", 2);
        particle.setInt("u_depth", 3);
        // Both flags start at 0 each frame; the frost block raises u_frost and lowers it again,
        // and the half-res pass sets u_manual_depth.
        particle.setFloat("u_frost", 0F);
        particle.setFloat("u_manual_depth", 0F);
        bind(2, textures.fire2);
        boolean halfRes = false;
        // Premultiplied layers are only noted here and drawn later into the half-resolution
        // target; every other live layer draws straight to the frame.
        for (int id = 1; id < SkyFireParams.LAYER_COUNT; id++) {
            if (pool.layerAlive(id) == 0) continue;
            if (SkyFireParams.LAYERS[id].blend == SkyFireParams.BL_PREMUL) halfRes = true;
            else drawLayer(id);
        }

        // Frost draws in two passes with the fixed ice ramp and no LUT: alpha-blended smoke
        // sprites, then additive sparks.
        if (FrostFX.aliveCount() > 0) {
            particle.setFloat("u_frost", 1F);
            look(ICE_CORE, ICE_ARC, ICE_END, 0.3F, 1F, ICE_FADE, ONE, 0F, 0F, 0F);
            particle.setFloat("u_use_lut", 0F);
            frostPass(false, textures.smoke, 2F, SkyFireParams.BL_ALPHA);
            frostPass(true, textures.spark, 1F, SkyFireParams.BL_ADD);
            particle.setFloat("u_frost", 0F);
        }

        // premultiplied smoke at half resolution; the FBO has no depth, so the shader tests the scene's
        if (halfRes && half.begin()) {
            // The main framebuffer's depth texture feeds the shader's own depth test; compare mode
            // is turned off so raw depth is sampled, and a zero id turns the manual test off.
            int depth = mc.method_1522().method_30278();
            bind(3, depth);
            if (depth != 0) GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
            particle.setFloat("u_manual_depth", depth != 0 ? 1F : 0F);
            particle.setVec2("u_resolution", half.width(), half.height());
            for (int id = 1; id < SkyFireParams.LAYER_COUNT; id++)
                if (pool.layerAlive(id) > 0 && SkyFireParams.LAYERS[id].blend == SkyFireParams.BL_PREMUL) drawLayer(id);
            // The half-res result is composited over the frame without a depth test, because the
            // smoke was already tested against scene depth in the shader.
            half.end();
            composite.use();
            composite.setInt("u_tex", 0);
            bind(0, half.texId());
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            blend(SkyFireParams.BL_PREMUL);
            FullscreenQuad.draw();
        }
    }

    private static void emitFire(Stream s, float pow, float dt) {
        FireAxis ax = s.axis;
        double x = ax.startX(), y = ax.startY(), z = ax.startZ(), dx = ax.dirX(), dy = ax.dirY(), dz = ax.dirZ();
        // k turns per-second rates into this frame's counts; with RATE_K at 1, full power and a
        // 0.05 s frame, core gets 12, sparks 2 and glow 2.5, the half carried by take to the next
        // frame.
        float k = pow * SkyFireParams.RATE_K * dt, sp = SkyFireParams.SPEED * SkyFireParams.SPD_K;
        // Particles shrink to 35% of SIZE_F as power fades to zero.
        float size = SkyFireParams.SIZE_F * (0.35F + 0.65F * pow);
        double cone = 0.04 * SkyFireParams.CONE_K;
        pool.spawnArcane = s.style;
        burst(CORE, take(s.fire, 0, 240 * k), x, y, z, dx, dy, dz, cone, sp, STREAM_LIFE, size);
        burst(GLOW, take(s.fire, 1, 50 * k), x, y, z, dx, dy, dz, cone * 1.5, sp * 0.9, STREAM_LIFE * 0.8F, size * 0.8F);
        burst(SPARK, take(s.fire, 2, 40 * k), x, y, z, dx, dy, dz, cone * 3, sp * 0.8, 0.6F, 0.09F);
        // splash where the stream runs along the surface
        for (int i = 0; i < SkyFireParams.SEGN; i++)
            if (ax.segG[i]) burst(SPLASH, take(s.fire, 3, 12 * k), ax.segX[i], ax.segY[i], ax.segZ[i], 0, 1, 0, 1, 3, 0.5F, size * 0.6F);
    }

    /**
     * Adds a fractional count and returns its whole part, keeping the remainder: 0.4 per frame
     * yields 0, 0, then 1 at 1.2, leaving 0.2.
     */
    private static int take(float[] acc, int i, float add) {
        acc[i] += add;
        int n = (int) acc[i];
        acc[i] -= n;
        return n;
    }

    /** n particles of one layer around direction d, spread by cone, at about the given speed. */
    private static void burst(byte layer, int n, double x, double y, double z, double dx, double dy, double dz,
                              double cone, double speed, float life, float size) {
        for (int i = 0; i < n; i++) {
            // The direction is jittered per axis by up to ±cone; with a zero direction, as in
            // explosions, the cone alone sets it, so spread is inside a cube.
            double jx = dx + (RND.nextDouble() * 2 - 1) * cone, jy = dy + (RND.nextDouble() * 2 - 1) * cone,
                    jz = dz + (RND.nextDouble() * 2 - 1) * cone;
            // Dividing by the jittered length puts speed at 85–115% of the given one whatever that
            // length; a zero direction with zero cone gives zero velocity through the 1e-6 floor.
            double v = speed * (0.85 + RND.nextDouble() * 0.3) / Math.max(1e-6, Math.sqrt(jx * jx + jy * jy + jz * jz));
            // Life and size each vary by ±20% per particle.
            pool.spawn(x, y, z, jx * v, jy * v, jz * v, life * (0.8F + RND.nextFloat() * 0.4F),
                    size * (0.8F + RND.nextFloat() * 0.4F), layer, (byte) 0, RND.nextFloat() * 6.2831855F,
                    (RND.nextFloat() - 0.5F) * 2F, RND.nextInt(4), RND.nextFloat() * 32F);
        }
    }

    private static void drawLayer(int id) {
        SkyFireParams.Layer L = SkyFireParams.LAYERS[id];
        // buf is refilled with this layer's live particles and n is their count; unit 1 gets
        // texture 0 when the layer has no LUT, with u_use_lut set to 0.
        int n = pool.fillLayer(id, false, buf);
        bind(0, L.tex == SkyFireParams.TEX_SPARK ? textures.spark : L.tex == SkyFireParams.TEX_SMOKE ? textures.smoke : textures.fire1);
        bind(1, switch (L.lut) {
            case SkyFireParams.LUT_FUEGO -> textures.lutFuego;
            case SkyFireParams.LUT_FIREWALL -> textures.lutFirewall;
            case SkyFireParams.LUT_RED -> textures.lutFireRed;
            default -> 0;
        });
        particle.setFloat("u_use_lut", L.lut == SkyFireParams.LUT_NONE ? 0F : 1F);
        look(L.col0, L.col1, L.col2, L.pts[1], L.pts[3], L.fade, L.emis, L.stretch, L.tall, L.tileMode);
        particle.setVec2("u_grid", L.gridX, L.gridY);
        particle.setFloat("u_premul", L.blend == SkyFireParams.BL_PREMUL ? 1F : 0F);
        blend(L.blend);
        renderer.upload(buf, n);
        renderer.draw();
    }

    private static void frostPass(boolean additive, int tex, float grid, int mode) {
        int n = FrostFX.fill(additive, buf);
        // Nothing is bound or drawn when FrostFX has no particles of this kind.
        if (n == 0) return;
        bind(0, tex);
        particle.setVec2("u_grid", grid, grid);
        particle.setFloat("u_premul", 0F);
        blend(mode);
        renderer.upload(buf, n);
        renderer.draw();
    }

    /** Colour ramp c0 → c1 → c2 (rgb + alpha) over age, fades, emission and quad shape. */
    private static void look(float[] c0, float[] c1, float[] c2, float p0, float p1, float[] fade, float[] emis,
                             float stretch, float tall, float tile) {
        particle.setVec3("u_col0", c0[0], c0[1], c0[2]);
        particle.setVec3("u_col1", c1[0], c1[1], c1[2]);
        particle.setVec3("u_col2", c2[0], c2[1], c2[2]);
        // The three ramp alphas travel together as one vec3, and p0 and p1 are the ramp's two
        // points.
        particle.setVec3("u_alpha", c0[3], c1[3], c2[3]);
        particle.setVec2("u_pts", p0, p1);
        particle.setVec2("u_fade", fade[0], fade[1]);
        particle.setVec3("u_emis", emis[0], emis[1], emis[2]);
        particle.setFloat("u_stretch", stretch);
        particle.setFloat("u_tall", tall);
        particle.setFloat("u_tile", tile);
    }

    /** Colour is blended by mode; destination alpha is kept except for premultiplied layers. */
    private static void blend(int mode) {
        switch (mode) {
            // Additive adds colour scaled by its alpha; BL_PREMUL uses ONE for source colour
            // because it is already multiplied by alpha.
            case SkyFireParams.BL_ADD -> GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE);
            case SkyFireParams.BL_PREMUL -> GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            default -> GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
        }
    }

    /** Through GlStateManager, so Minecraft's cache of bound textures stays true. */
    private static void bind(int unit, int tex) {
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
        GlStateManager._bindTexture(tex);
    }

    /** Binds 0 on every unit renderAll used and leaves unit 0 active. */
    public static void unbindTextureUnits() {
        for (int u = UNITS - 1; u >= 0; u--) bind(u, 0);
    }

    /** Drops every stream, particle, hearth and icicle. No GL work. */
    public static void reset() {
        // Only simulation state goes; GL objects, the frame clock and lastWorld are kept.
        STREAMS.clear();
        pool.clear();
        burn.clear();
        frostHits.clear();
        FrostFX.clear();
        IceSpikes.clear();
        trailOk = false;
    }

    /**
     * Frees all GL objects and clears glTried so the next ensureGL loads everything again;
     * particle and stream state is left to reset.
     */
    public static void destroy() {
        textures.destroy();
        renderer.destroy();
        half.destroy();
        IceSpikes.destroy();
        for (ShaderProgram p : new ShaderProgram[]{particle, carpet, composite}) if (p != null) p.destroy();
        particle = carpet = composite = null;
        // The carpet VAO and VBO are made together in ensureGL, so both are deleted together and
        // their ids go back to 0.
        if (carpetVao != 0) { GL30.glDeleteVertexArrays(carpetVao); GL15.glDeleteBuffers(carpetVbo); carpetVao = carpetVbo = 0; }
        if (carpetBuf != null) { MemoryUtil.memFree(carpetBuf); carpetBuf = null; }
        glTried = glOk = false;
    }
}
