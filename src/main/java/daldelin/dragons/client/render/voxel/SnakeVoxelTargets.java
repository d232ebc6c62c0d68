package daldelin.dragons.client.render.voxel;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Целевые точки вокселей для формы змея: голова впереди игрока, длинный хвост
 * сзади, тело изгибается волной и сужается к хвосту.
 *
 * Возвращает общий массив {@code [x,y,z]} в мировых координатах; он
 * перезаписывается при каждом вызове {@code fill}.
 */
@Environment(EnvType.CLIENT)
public final class SnakeVoxelTargets {
    private static final double HEAD = 1.0, TAIL = 3.25, WAVE = 0.32, BODY_R = 0.11;

    private static float[] along, side, up;
    private static double[] targets;

    private SnakeVoxelTargets() {}

    private static void ensure(int count) {
        // Offsets are rebuilt only when count changes, and the fixed seed gives the same layout
        // for the same count. The returned array is reused, so callers must read it before the
        // next fill.
        if (targets != null && targets.length == count * 3) return;
        along = new float[count];
        side = new float[count];
        up = new float[count];
        targets = new double[count * 3];
        Random r = new Random(23118L);
        for (int i = 0; i < count; i++) {
            // An exponent above 1 pulls values toward 0, which is the head end.
            along[i] = (float) Math.pow(r.nextFloat(), 1.15); // чуть плотнее к морде
            side[i] = r.nextFloat() * 2 - 1;
            up[i] = r.nextFloat();
        }
    }

    public static double[] fill(int count, double px, double py, double pz, float bodyYaw, double tScale) {
        ensure(count);
        double rad = Math.toRadians(bodyYaw);
        double fx = -Math.sin(rad), fz = Math.cos(rad);   // вперёд по направлению тела
        double rx = Math.cos(rad), rz = Math.sin(rad);    // вбок от направления тела
        for (int i = 0; i < count; i++) {
            double s = along[i];
            // s = 0 gives +1.0 (ahead) and s = 1 gives −3.25 (behind), both scaled by tScale.
            double d = (HEAD - (HEAD + TAIL) * s) * tScale;      // вдоль тела: +HEAD впереди, −TAIL сзади
            double taper = 1.0 - 0.55 * s;                       // тело сужается к хвосту
            double w = WAVE * Math.sin(s * Math.PI * 2.5)        // волна позвоночника
                * (0.35 + 0.65 * s) * tScale;                    // у морды почти прямо, к хвосту сильнее
            double width = BODY_R * side[i] * taper * tScale;
            double x = px + fx * d + rx * (w + width);
            double y = py + (0.04 + up[i] * (2.0 * BODY_R * taper)) * tScale;
            double z = pz + fz * d + rz * (w + width);
            targets[i * 3] = x; targets[i * 3 + 1] = y; targets[i * 3 + 2] = z;
        }
        return targets;
    }
}
