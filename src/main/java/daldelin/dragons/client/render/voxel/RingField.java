/*
 * Generates a fixed set of 220 sparks from a seed and writes them as camera-relative instance
 * records for a burst that plays near the end of a 0..1 progress value t. The constructor draws
 * every per-spark random value once, so the same seed always gives the same sparks. fill only
 * reads those values and moves each spark outward as an eased burst progress grows. Callers size
 * the buffer from maxInstances and draw the count that fill returns.
 */
package daldelin.dragons.client.render.voxel;

import java.nio.FloatBuffer;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dragons.client.transform.TransformConfig;

@Environment(EnvType.CLIENT)
public final class RingField {

    /**
     * Each spark writes 14 floats: offset xyz, half-size xyz, colour rgb, flick, 0.8, spinA, seed,
     * 0. The buffer needs room for maxInstances() * 14 floats.
     */
    private static final int N_SPARK = 220;
    private final float[] dirX = new float[N_SPARK], dirY = new float[N_SPARK], dirZ = new float[N_SPARK];
    private final float[] speed = new float[N_SPARK], swirl = new float[N_SPARK];
    private final float[] seed = new float[N_SPARK], baseR = new float[N_SPARK];
    private final float[] baseA = new float[N_SPARK], spinA = new float[N_SPARK];

    /**
     * Spreads directions evenly over the unit sphere. The height ct is uniform in [-1, 1], the
     * angle ph is uniform around it, and the circle at that height has radius sqrt(1 - ct²).
     */
    public RingField(long s) {
        Random r = new Random(s);
        final float TAU = (float)(Math.PI * 2);
        for (int i = 0; i < N_SPARK; i++) {
            float ph = r.nextFloat()*TAU, ct = r.nextFloat()*2f-1f;
            float st = (float)Math.sqrt(Math.max(0, 1-ct*ct));
            dirX[i] = st*(float)Math.cos(ph); dirY[i] = ct; dirZ[i] = st*(float)Math.sin(ph);
            speed[i] = 2.5f + r.nextFloat()*5.0f;
            swirl[i] = (r.nextFloat()-0.5f)*4f;
            seed[i]  = r.nextFloat()*TAU;
            spinA[i] = (r.nextFloat()-0.5f)*5f;
            baseR[i] = r.nextFloat()*1.2f; baseA[i] = r.nextFloat()*TAU;
        }
    }

    public int maxInstances() { return N_SPARK; }

    /**
     * Returns 0 or all 220. For example, at t = 0.80 burst is 0.5, bp is 0.5, flick is 1 and the
     * half-size is 0.05 + 0.07*0.5 = 0.085. For t up to 0.60, or at t = 1, flick is 0 and nothing
     * is written.
     */
    public int fill(FloatBuffer buf, double t, double time, double cx, double cy, double cz,
                    double camX, double camY, double camZ) {
        int written = 0;
        final float cr = TransformConfig.CORE_R, cg = TransformConfig.CORE_G, cb = TransformConfig.CORE_B;
        final float ar = TransformConfig.ARCANE_R, ag = TransformConfig.ARCANE_G, ab = TransformConfig.ARCANE_B;

        if (t > 0.55) {
            double burst = clamp01((t - 0.60) / 0.40);
            double bp = easeInOut(burst);
            double fade = 1.0 - burst;

            double flick = Math.sin(clamp01(burst) * Math.PI);
            if (flick > 0.02) {

                for (int i = 0; i < N_SPARK; i++) {
                    // Each spark moves out along its direction by speed*bp and sinks by 1.2*bp².
                    // That motion swirls around the vertical axis by swirl*bp. It is then added to
                    // a start point on a disc of radius under 1.2, which is not swirled.
                    double dx = dirX[i]*speed[i]*bp, dy = dirY[i]*speed[i]*bp - 1.2*bp*bp, dz = dirZ[i]*speed[i]*bp;
                    double ang = swirl[i] * bp, ca = Math.cos(ang), sa = Math.sin(ang);
                    double bx = Math.cos(baseA[i])*baseR[i], bz = Math.sin(baseA[i])*baseR[i];
                    double x = cx + bx + dx*ca - dz*sa, y = cy + dy + Math.sin(time*3.0 + seed[i])*0.15*bp, z = cz + bz + dx*sa + dz*ca;
                    float half = (float)(0.05 + 0.07*fade);
                    // Even indices take the core colour and odd ones the arcane colour.
                    boolean core = (i & 1) == 0;
                    buf.put((float)(x-camX)).put((float)(y-camY)).put((float)(z-camZ));
                    buf.put(half).put(half).put(half);
                    buf.put(core ? cr : ar).put(core ? cg : ag).put(core ? cb : ab);
                    buf.put((float)flick).put(0.8f).put(spinA[i]).put(seed[i]).put(0.0f);
                    written++;
                }
            }
        }
        return written;
    }

    private static double clamp01(double x){ return x<0?0:(x>1?1:x); }
    /**
     * Quadratic ease: 0.25 maps to 0.125 and 0.75 maps to 0.875.
     */
    private static double easeInOut(double x){ x = clamp01(x); return x < 0.5 ? 2*x*x : 1 - Math.pow(-2*x+2, 2)/2; }
}
