package daldelin.dragons.client.render.voxel;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Вычисляет и кеширует <b>целевые позиции вокселей</b> на теле дракона.
 * <p>
 * Каждый воксель привязан к случайной кости (выбор взвешен) и держит случайное
 * смещение внутри сферы радиуса этой кости. Цель вокселя — позиция кости плюс его смещение.
 * Позиции костей берутся из GeoBone.getWorldPosition() ({@link #capture}), из калиброванных
 * локальных смещений ({@link #captureFromCalibrated}) или из позы покоя модели ({@link #captureFromIdle}).
 */
@Environment(EnvType.CLIENT)
public final class DragonVoxelTargets {

    private DragonVoxelTargets() {}

    private static final DragonVoxelTargets INSTANCE = new DragonVoxelTargets();

    /** The target set for a player. There is one shared set, so every id gets the same one. */
    public static DragonVoxelTargets of(UUID id) { return INSTANCE; }

    /**
     * Кость модели: вес при выборе и радиус разброса вокселей вокруг неё.
     */
    private record Bone(String name, float weight, float radius) {}

    /** Кости, к которым привязываются воксели. */
    private static final Bone[] BONES = {
            new Bone("body",            3.0f, 0.83f),
            new Bone("h_neck_1",        0.7f, 0.48f),
            new Bone("h_neck_2",        0.6f, 0.45f),
            new Bone("h_head_full",     1.0f, 0.57f),
            new Bone("h_head_face",     0.7f, 0.42f),
            new Bone("tail_full",       0.8f, 0.57f),
            new Bone("tail1",           0.6f, 0.48f),
            new Bone("tail2",           0.5f, 0.42f),
            new Bone("tail3",           0.4f, 0.36f),
            new Bone("tail4",           0.32f,0.30f),
            new Bone("tail5",           0.26f,0.26f),
            new Bone("tail6",           0.2f, 0.23f),
            new Bone("left_wing_full",  0.8f, 0.75f),
            new Bone("left_wing_part",  0.7f, 0.75f),
            new Bone("right_wing_full", 0.8f, 0.75f),
            new Bone("right_wing_part", 0.7f, 0.75f),
            new Bone("left_leg",        0.5f, 0.45f),
            new Bone("left_leg_down",   0.4f, 0.36f),
            new Bone("right_leg",       0.5f, 0.45f),
            new Bone("right_leg_down",  0.4f, 0.36f),
    };

    private static int count = 0;
    private static int[] boneOf;        // воксель -> индекс кости
    private static float[] offset;      // воксель -> смещение xyz от кости
    private static double[] targets;    // воксель -> мировая позиция цели
    private static volatile boolean valid = false;


    /**
     * Детерминированно (по seed) распределить n вокселей по костям и задать их смещения.
     */
    public static synchronized void init(int n, long seed) {
        // Every array is reallocated, so earlier targets are lost. valid stays false until the
        // next successful capture.
        count = n;
        boneOf = new int[n];
        offset = new float[n * 3];
        targets = new double[n * 3];
        valid = false;

        Random rng = new Random(seed);
        float total = 0f;
        for (Bone b : BONES) total += b.weight;

        for (int i = 0; i < n; i++) {
            // взвешенный выбор кости
            float r = rng.nextFloat() * total;
            // Defaults to the last bone in case float rounding leaves r just above the final sum.
            // Weights total 13.88, so "body" is picked about 3.0 / 13.88 ≈ 22% of the time.
            int idx = BONES.length - 1;
            float acc = 0f;
            for (int b = 0; b < BONES.length; b++) {
                acc += BONES[b].weight;
                if (r <= acc) { idx = b; break; }
            }
            boneOf[i] = idx;

            // случайная точка в единичном шаре, затем масштаб по радиусу кости
            float rad = BONES[idx].radius;
            float ox, oy, oz, d2;
            // Rejection sampling gives a uniform direction. Only the direction is kept, because
            // the length is replaced by k.
            do {
                ox = (rng.nextFloat() - 0.5f) * 2f;
                oy = (rng.nextFloat() - 0.5f) * 2f;
                oz = (rng.nextFloat() - 0.5f) * 2f;
                d2 = ox * ox + oy * oy + oz * oz;
            } while (d2 > 1f);
            // The cube root of a uniform number spreads points evenly through the ball's volume
            // instead of bunching them near the center.
            float k = (float) Math.cbrt(rng.nextDouble()) * rad;
            // The 1e-6 floor avoids dividing by zero if all three samples land on the origin.
            float len = (float) Math.sqrt(Math.max(d2, 1e-6f));
            offset[i * 3]     = ox / len * k;
            offset[i * 3 + 1] = oy / len * k;
            offset[i * 3 + 2] = oz / len * k;
        }
    }

    /** Актуальны ли targets() — true после успешного захвата. */
    public static boolean valid() { return valid; }

    /** Количество вокселей. */
    public static int count() { return count; }

    /** Мировые цели вокселей, по три значения (x, y, z) на воксель. */
    public static double[] targets() { return targets; }

    /** Читает мировые позиции костей модели и пересчитывает по ним цели вокселей. */
    public static synchronized void capture(BakedGeoModel model) {
        // Does nothing before init, since there are no voxels to map.
        if (boneOf == null) return;
        int ready = 0;
        for (int b = 0; b < BONES.length; b++) {
            // Readiness is recomputed on every call. Voxels whose bone is not ready this call keep
            // their previous targets.
            boneReady[b] = false;
            Optional<GeoBone> opt = model.getBone(BONES[b].name);
            if (opt.isEmpty()) continue;
            GeoBone bone = opt.get();
            if (!bone.isTrackingMatrices()) {
                // включаем отслеживание матриц; мировая позиция появится после отрисовки кости
                bone.setTrackingMatrices(true);
                continue;
            }
            Vector3d wp = bone.getWorldPosition();
            // An all-zero world position is taken to mean the bone has not yet been rendered with
            // tracking on.
            if (wp.x == 0 && wp.y == 0 && wp.z == 0) continue;
            bonePos[b * 3] = wp.x;
            bonePos[b * 3 + 1] = wp.y;
            bonePos[b * 3 + 2] = wp.z;
            boneReady[b] = true;
            ready++;
        }
        if (ready == 0) return; // ни одна кость ещё не готова
        for (int i = 0; i < count; i++) {
            int b = boneOf[i];
            if (!boneReady[b]) continue;
            targets[i * 3]     = bonePos[b * 3]     + offset[i * 3];
            targets[i * 3 + 1] = bonePos[b * 3 + 1] + offset[i * 3 + 1];
            targets[i * 3 + 2] = bonePos[b * 3 + 2] + offset[i * 3 + 2];
        }
        // This needs at least 16 of the 20 bones. With fewer, targets of the ready bones are still
        // updated, but valid is left unchanged.
        if (ready >= BONES.length - 4) valid = true; // готовы почти все кости
    }

    private static final double[] bonePos = new double[BONES.length * 3];
    private static final boolean[] boneReady = new boolean[BONES.length];
    private static final double[] cachedLocalOffset = new double[BONES.length * 3];
    private static final boolean[] localBoneOk = new boolean[BONES.length];
    private static volatile boolean localCalibrated = false;

    /**
     * Запомнить смещения костей относительно (px, py, pz) в системе координат,
     * повёрнутой обратно на bodyYaw. Дальше цели считает {@link #captureFromCalibrated}.
     */
    public static synchronized void calibrateLocalFromWorld(BakedGeoModel model, double px, double py, double pz, float bodyYaw) {
        if (boneOf == null || model == null) return;
        double yr = Math.toRadians(bodyYaw);
        // Rotating by -bodyYaw stores offsets independent of facing, and captureFromCalibrated
        // rotates by +bodyYaw to undo it. At yaw 90, a bone at dx = 1, dz = 0 is stored as local z
        // = -1 and restored to dx = 1.
        double c = Math.cos(-yr), s = Math.sin(-yr);
        int ok = 0;
        for (int b = 0; b < BONES.length; b++) {
            localBoneOk[b] = false;
            Optional<GeoBone> opt = model.getBone(BONES[b].name);
            if (opt.isEmpty()) continue;
            GeoBone bone = opt.get();
            if (!bone.isTrackingMatrices()) {
                bone.setTrackingMatrices(true);
                continue;
            }
            Vector3d wp = bone.getWorldPosition();
            if (wp.x == 0 && wp.y == 0 && wp.z == 0) continue;
            double dx = wp.x - px, dz = wp.z - pz;
            cachedLocalOffset[b * 3] = c * dx - s * dz;
            cachedLocalOffset[b * 3 + 1] = wp.y - py;
            cachedLocalOffset[b * 3 + 2] = s * dx + c * dz;
            localBoneOk[b] = true;
            ok++;
        }
        // Uses the same 16-of-20 threshold as capture. The model is remembered so reset can turn
        // its tracking off.
        if (ok >= BONES.length - 4) {
            localCalibrated = true;
            // A new model also keys the rest-pose cache, so its old positions are dropped.
            if (model != cachedModel) idleModelPos.clear();
            cachedModel = model;
        }
    }

    /**
     * Восстановить позиции костей из калиброванных смещений, повёрнутых на bodyYaw
     * вокруг (px, py, pz), и пересчитать цели. Требует предварительного {@link #calibrateLocalFromWorld}.
     */
    public static synchronized void captureFromCalibrated(double px, double py, double pz, float bodyYaw) {
        if (boneOf == null || !localCalibrated) return;
        double yr = Math.toRadians(bodyYaw);
        double c = Math.cos(yr), s = Math.sin(yr);
        for (int b = 0; b < BONES.length; b++) {
            // Bones missing at calibration stay not ready, and their voxels keep their previous
            // targets.
            if (!localBoneOk[b]) { boneReady[b] = false; continue; }
            double lx = cachedLocalOffset[b * 3], lz = cachedLocalOffset[b * 3 + 2];
            bonePos[b * 3] = px + (c * lx - s * lz);
            bonePos[b * 3 + 1] = py + cachedLocalOffset[b * 3 + 1];
            bonePos[b * 3 + 2] = pz + (s * lx + c * lz);
            boneReady[b] = true;
        }
        for (int i = 0; i < count; i++) {
            int b = boneOf[i];
            if (!boneReady[b]) continue;
            targets[i * 3]     = bonePos[b * 3]     + offset[i * 3];
            targets[i * 3 + 1] = bonePos[b * 3 + 1] + offset[i * 3 + 1];
            targets[i * 3 + 2] = bonePos[b * 3 + 2] + offset[i * 3 + 2];
        }
        // valid is set even when some bones were missing from calibration.
        valid = true;
    }

    public static boolean localCalibrated() { return localCalibrated; }

    /**
     * Only the flags are cleared. count, offsets, the last targets and cachedModel all stay.
     */
    public static synchronized void reset() {
        valid = false;
        localCalibrated = false;
        // выключаем отслеживание матриц костей
        BakedGeoModel m = cachedModel;
        if (m != null) {
            for (Bone b : BONES) {
                m.getBone(b.name).ifPresent(bone -> bone.setTrackingMatrices(false));
            }
        }
    }

    // Позиции костей в позе покоя модели, по имени кости.
    private static final Map<String, float[]> idleModelPos = new HashMap<>();
    private static BakedGeoModel cachedModel = null;

    /**
     * Цели из позы покоя модели: позиции костей переводятся в мир масштабом, поворотом на yaw
     * и зеркалом по X, затем модель поднимается так, чтобы нижняя кость была на 0.3 выше py.
     */
    public static synchronized void captureFromIdle(BakedGeoModel model, double px, double py, double pz, float bodyYaw, float nativeScale) {
        if (boneOf == null || model == null) return;
        // The rest-pose cache is rebuilt only when it is empty or when the model differs from
        // cachedModel, which calibrateLocalFromWorld also sets (emptying the cache if it changes).
        if (idleModelPos.isEmpty() || model != cachedModel) {
            idleModelPos.clear();
            Matrix4f root = new Matrix4f();
            for (GeoBone b : model.topLevelBones()) walkBone(b, root);
            cachedModel = model;
        }
        // JOML appends each operation on the right, so points are mirrored in X first, then
        // rotated, then scaled.
        Matrix4f world = worldXform;
        world.identity();
        world.scale(nativeScale);
        world.rotateY((float) Math.toRadians(180.0 - bodyYaw)); // поворот по yaw
        world.scale(-1, 1, 1);                                   // зеркало по X
        int ready = 0;
        double minY = Double.POSITIVE_INFINITY;
        Vector4f tmp = worldTmp;
        for (int b = 0; b < BONES.length; b++) {
            float[] mp = idleModelPos.get(BONES[b].name());
            boneReady[b] = false;
            if (mp == null) continue;
            tmp.set(mp[0], mp[1], mp[2], 1f);
            world.transform(tmp);
            localFrame[b * 3] = tmp.x; localFrame[b * 3 + 1] = tmp.y; localFrame[b * 3 + 2] = tmp.z;
            if (tmp.y < minY) minY = tmp.y;
            boneReady[b] = true;
            ready++;
        }
        if (ready == 0) return;
        final double FOOT_CLEARANCE = 0.3; // отступ нижней кости над py
        // For example, a lowest bone at y = -0.5 gives yShift = 0.8, which places it at py + 0.3.
        double yShift = -minY + FOOT_CLEARANCE;
        for (int b = 0; b < BONES.length; b++) {
            if (!boneReady[b]) continue;
            bonePos[b * 3]     = px + localFrame[b * 3];
            bonePos[b * 3 + 1] = py + localFrame[b * 3 + 1] + yShift;
            bonePos[b * 3 + 2] = pz + localFrame[b * 3 + 2];
        }
        for (int i = 0; i < count; i++) {
            int b = boneOf[i];
            if (!boneReady[b]) continue;
            targets[i * 3]     = bonePos[b * 3]     + offset[i * 3];
            targets[i * 3 + 1] = bonePos[b * 3 + 1] + offset[i * 3 + 1];
            targets[i * 3 + 2] = bonePos[b * 3 + 2] + offset[i * 3 + 2];
        }
        // A single ready bone is enough here, unlike the 16-bone threshold of the world-position
        // paths.
        valid = true;
    }

    // Переиспользуемые буферы для captureFromIdle.
    private static final Matrix4f worldXform = new Matrix4f();
    private static final Vector4f worldTmp = new Vector4f();
    private static final double[] localFrame = new double[BONES.length * 3];

    /** Обходит кость и её потомков, сохраняя их позиции в позе покоя в idleModelPos. */
    private static void walkBone(GeoBone bone, Matrix4f parent) {
        // Copies the parent so every sibling starts from the same parent transform.
        Matrix4f m = new Matrix4f(parent);
        // Dividing by 16 converts model units to blocks. X is negated for the position but not for
        // the pivot.
        m.translate(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
        // The order is translate to pivot, rotate Z then Y then X, scale, then translate back, so
        // rotation and scale act around the pivot.
        m.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        if (bone.getRotZ() != 0f) m.rotateZ(bone.getRotZ());
        if (bone.getRotY() != 0f) m.rotateY(bone.getRotY());
        if (bone.getRotX() != 0f) m.rotateX(bone.getRotX());
        m.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        m.translate(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
        // Stores the origin of the bone's frame in model space, keyed by name. A later bone with
        // the same name overwrites it.
        Vector4f o = m.transform(new Vector4f(0, 0, 0, 1));
        idleModelPos.put(bone.getName(), new float[]{ o.x, o.y, o.z });
        for (GeoBone child : bone.getChildBones()) walkBone(child, m);
    }
}
