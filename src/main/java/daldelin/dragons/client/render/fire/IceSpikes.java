package daldelin.dragons.client.render.fire;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.nio.FloatBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.system.MemoryUtil;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.render.shader.ShaderProgram;
import daldelin.dragons.client.render.voxel.VoxelInstanceMesh;
import daldelin.dragons.client.transform.TransformLook;

/**
 * Ледяные сосульки на гранях блоков.
 *
 * Кластеры подкармливаются через {@link #feed}: пока подкормка идёт, кластер подрастает,
 * после паузы держится, затем тает и удаляется. Каждый кластер рисуется 2–4 сосульками
 * инстансами вокселей. Число кластеров ограничено {@link #CAP}.
 */
@Environment(EnvType.CLIENT)
final class IceSpikes {

    private IceSpikes() {}

    /** Жёсткий потолок числа кластеров; новые сверх него не заводятся. */
    private static final int CAP = 700;

    /** Скорость роста (доля длины в секунду). */
    private static final float GROW_RATE = 1.7F;

    /** Через сколько секунд после последней подкормки начинается таяние. */
    private static final float HOLD_SEC = 0.6F;

    /** Скорость убывания роста при таянии (≈1.7 сек до нуля). */
    private static final float MELT_RATE = 0.6F;

    @Environment(EnvType.CLIENT)
    private static final class Cluster {
        int x, y, z;
        byte face;             // грань: 0 — верх, 1/2 — −z/+z, 3/4 — −x/+x
        float surfY;           // высота поверхности, от которой растут сосульки
        float grow;            // рост 0..1
        float since;           // секунд с последней подкормки
        float power;           // сила 0..1 → размер сосулек
        int seed;
    }

    /** Ключ x(22b)|z(22b)|y(12b)|грань(8b). */
    private static final Long2ObjectOpenHashMap<Cluster> MAP = new Long2ObjectOpenHashMap<>();

    /** Число активных кластеров. */
    static int count() { return MAP.size(); }

    /** Сбросить все кластеры мгновенно. */
    static void clear() { MAP.clear(); }

    /**
     * Подкормить кластер на блоке (x,y,z) и грани {@code face}. При {@code intens} ниже 0.3 ничего не делает.
     * Новые кластеры сверх {@link #CAP} не заводятся, существующие обновляются.
     *
     * @param surfY    высота поверхности; @param power сила (размер сосулек)
     */
    static void feed(int x, int y, int z, byte face, float surfY, float intens, float power) {
        // Weak feeds are dropped entirely and do not reset the melt timer either.
        if (intens < 0.30F) return;
        // x and z keep 22 bits and y keeps 12. Blocks whose y differs by 4096, or whose x or z
        // differs by 2^22, share a key and feed the same cluster.
        long key = ((x & ((1L << 22) - 1)) << 42)
                | ((z & ((1L << 22) - 1)) << 20)
                | ((y & ((1 << 12) - 1)) << 8)
                | (face & 0xFF);
        Cluster c = MAP.get(key);
        if (c == null) {
            if (MAP.size() >= CAP) return;            // лимит — новый кластер не заводим
            c = new Cluster();
            c.x = x; c.y = y; c.z = z; c.face = face;
            // surfY and seed are fixed when the cluster is created. Later feeds only reset the
            // timer and raise power.
            c.surfY = surfY;
            c.seed = x * 73856093 ^ y * 19349663 ^ z * 83492791 ^ (face * 2654435);
            MAP.put(key, c);
        }
        c.since = 0.0F;                               // подкормка идёт — отсчёт заново
        // power never decreases during a cluster's life.
        if (power > c.power) c.power = power;         // берём наибольшую силу
    }

    /** Один тик роста/таяния. */
    static void tick(float dt) {
        if (MAP.isEmpty()) return;
        // fastIterator may reuse entry objects, so the value is read immediately.
        ObjectIterator<Long2ObjectMap.Entry<Cluster>> it = MAP.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            Cluster c = it.next().getValue();
            c.since += dt;
            // A cluster grows while since < 0.35, holds until HOLD_SEC, and melts after that. Full
            // growth takes about 1/1.7 ≈ 0.59 s, and full melt takes about 1/0.6 ≈ 1.67 s. A
            // single dt of 0.35 or more skips growth for that tick even right after a feed.
            if (c.since < 0.35F) {
                c.grow = Math.min(1.0F, c.grow + GROW_RATE * dt);                       // есть подкормка — подрастает
            } else if (c.since > HOLD_SEC) {
                c.grow -= MELT_RATE * dt;                       // подкормка прекратилась — тает
                // Removal goes through the iterator so the map can shrink while it is being
                // walked.
                if (c.grow <= 0.0F) it.remove();
            }
        }
    }

    // ───────────────────────── рендер ─────────────────────────

    private static final int SPIKES_PER_CLUSTER = 4; // резерв инстансов на кластер
    /**
     * SPIKES_PER_CLUSTER covers the most spikes one cluster draws (2 + int(rnd*3) with rnd < 1).
     * With at most CAP clusters, n cannot pass this.
     */
    private static final int MAX_SPIKES = CAP * SPIKES_PER_CLUSTER; // под сколько инстансов резервируем

    private static ShaderProgram shader;
    private static final VoxelInstanceMesh MESH = new VoxelInstanceMesh();
    private static FloatBuffer buf;
    private static boolean failed;

    /** Направление света для шейдера. */
    private static final float[] LIGHT = {0.33F, 0.83F, 0.42F};

    /** Псевдослучайное число в [0,1) по seed и номеру k. */
    private static float rnd(int seed, int k) {
        int h = seed * 0x9E3779B1 + k * 0x85EBCA6B;
        h ^= h >>> 15; h *= 0x2C1B3C6D; h ^= h >>> 12;
        // The low 24 bits over 2^24 give a value in [0,1).
        return (h & 0xFFFFFF) / 16777216.0F;
    }

    private static boolean ensure() {
        if (failed) return false;
        if (shader != null) return true;
        shader = ShaderProgram.load("assets/votivedragons/shaders/voxel.vsh", "assets/votivedragons/shaders/voxel.fsh",
                "in_pos", "in_normal", "in_offset", "in_halfscale", "in_color",
                "in_edge", "in_spin", "in_seed", "in_shape");
        if (shader == null) {
            // Once set, failed blocks further load attempts until destroy clears it.
            failed = true;
            DaldelinDragons.LOGGER.warn("[IceSpikes] шейдер не собрался — сосульки выключены");
            return false;
        }
        MESH.init(MAX_SPIKES);
        // The shader stays loaded on this path, and destroy still releases it.
        if (!MESH.isSupported()) { failed = true; return false; }
        // This must match the 14 floats that put writes per instance: center 3, half sizes 3,
        // color 4, then 0, 0, tilt, shape. The buffer is off-heap and freed only in destroy.
        buf = MemoryUtil.memAllocFloat(MAX_SPIKES * 14);   // 14 float на инстанс
        return true;
    }

    /**
     * Один инстанс: центр, полуразмеры, цвет льда с альфой {@code a}, наклон и класс формы.
     */
    private static void put(float x, float y, float z,
                            float hx, float hy, float hz,
                            float tilt, float shape, float a) {
        buf.put(x).put(y).put(z).put(hx).put(hy).put(hz);
        buf.put(0.7F).put(0.88F).put(1.0F).put(a);
        buf.put(0).put(0).put(tilt).put(shape);
    }

    static void render(Matrix4f vp, float camX, float camY, float camZ, float time) {
        if (MAP.isEmpty() || !ensure()) return;

        buf.clear();
        int n = 0;
        for (Cluster c : MAP.values()) {
            // Smoothstep on grow makes the start and end of growth slow. Clusters below 0.02 draw
            // nothing.
            float g = c.grow * c.grow * (3.0F - 2.0F * c.grow); // сглаженный рост
            if (g < 0.02F) continue;
            int spikes = 2 + (int) (rnd(c.seed, 0) * 3.0F);   // 2..4 сосульки на кластер
            float sz = 0.55F + 0.45F * c.power;             // размер от силы: 0.55..1.0
            for (int k = 0; k < spikes && n < MAX_SPIKES; k++, n++) {
                // Adding k walks the quarters in turn, so up to four spikes of one cluster never
                // share a quarter. The seed only picks the starting quarter.
                int q = (k + (c.seed & 3)) & 3;            // четверть грани, в которой стоит сосулька
                // The jitter is ±0.18, so u stays within 0.07..0.43 or 0.57..0.93 and never leaves
                // the face.
                float u = 0.25F + 0.5F * (q & 1) + 0.36F * (rnd(c.seed, 1 + k * 5) - 0.5F);
                float v = 0.25F + 0.5F * (q >> 1) + 0.36F * (rnd(c.seed, 2 + k * 5) - 0.5F);
                // Length ranges over 0.7..2.1 times smoothed growth and size. Radius ranges over
                // 0.10..0.22, halved when the cluster has barely grown.
                float len = (0.7F + 1.4F * rnd(c.seed, 3 + k * 5)) * g * sz;
                float r = (0.10F + 0.12F * rnd(c.seed, 4 + k * 5)) * (0.5F + 0.5F * g) * sz;
                float tilt = (rnd(c.seed, 5 + k * 5) - 0.5F) * 0.5F;

                if (c.face == BurnMap.FACE_UP) {
                    // верхняя грань: сосулька вверх от поверхности
                    float cy = len * 0.5F;                 // половина высоты
                    // Positions are written relative to the camera.
                    put(c.x + u - camX, c.surfY + cy - camY, c.z + v - camZ,
                            r, cy, r, tilt, 3.0F, 0.92F);
                } else {
                    // боковая грань: сосулька наружу вдоль нормали
                    float nx = (c.face == BurnMap.FACE_W) ? -1 : (c.face == BurnMap.FACE_E ? 1 : 0); // -x,+x
                    float nz = (c.face == BurnMap.FACE_N) ? -1 : (c.face == BurnMap.FACE_S ? 1 : 0); // -z,+z
                    float half = len * 0.85F * 0.5F;  // половина длины вдоль нормали
                    // On an x face the spike sits on the face plane and u spreads it along z. On a
                    // z face the roles swap.
                    float fullx = c.x + 0.5F + (nx * 0.5F) + (nx == 0 ? (u - 0.5F) : 0);
                    float fullz = c.z + 0.5F + (nz * 0.5F) + (nz == 0 ? (u - 0.5F) : 0);
                    // v spreads spike height between c.y+0.12 and surfY−0.12, with a span of at
                    // least 0.2. For surfY = c.y+1 this gives c.y+0.12..c.y+0.88.
                    float py0 = (c.y + 0.12F) + v * Math.max(0.2F, (c.surfY - c.y) - 0.24F);
                    // класс формы по направлению нормали
                    float shape;
                    if (nx > 0)      shape = 4.0F;
                    else if (nx < 0) shape = 5.0F;
                    else             shape = (nz > 0) ? 6.0F : 7.0F;
                    float hx = nx != 0 ? half : r;
                    float hz = nz != 0 ? half : r;
                    // The center is moved out by half the length so the spike base touches the
                    // face.
                    float cx = fullx + nx * half, cz = fullz + nz * half;
                    put(cx - camX, py0 - camY, cz - camZ, hx, r, hz, tilt * 0.3F, shape, 0.92F);
                }
            }
        }
        if (n == 0) return;
        buf.flip();

        TransformLook look = TransformLook.FROST;
        shader.use();
        shader.setMatrix4("u_vp", vp);
        shader.setFloat("u_time", time);
        shader.setVec3("u_core", look.coreR, look.coreG, look.coreB);
        shader.setVec3("u_arc", look.arcR, look.arcG, look.arcB);
        shader.setVec3("u_light_dir", LIGHT[0], LIGHT[1], LIGHT[2]);
        shader.setFloat("u_edge_gain", 0.7F);
        shader.setFloat("u_manual_depth", 0.0F);
        shader.setFloat("u_frost", 1.0F);
        shader.setFloat("u_cheap", 1.0F);

        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(true);
        GL11.glEnable(GL11.GL_CULL_FACE);
        // Alpha blending affects color only; destination alpha is left unchanged.
        GL14.glBlendFuncSeparate(
            GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
            GL11.GL_ZERO, GL11.GL_ONE
        );
        MESH.draw(buf, n);
        GL11.glDisable(GL11.GL_CULL_FACE);
        // The method returns with depth writes off and culling off, whatever their state was
        // before.
        GL11.glDepthMask(false);
    }

    // ───────────────────────── освобождение ─────────────────────────

    static void destroy() {
        // Each release step swallows its own failure so the buffer is still freed. Clearing failed
        // lets the next render try loading again.
        if (shader != null) { try { shader.destroy(); } catch (Throwable ignored) {} shader = null; }
        try { MESH.destroy(); } catch (Throwable ignored) {}
        if (buf != null) { MemoryUtil.memFree(buf); buf = null; }
        failed = false;
    }
}
