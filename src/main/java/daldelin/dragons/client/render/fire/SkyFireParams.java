/*
 * Holds client-only precomputed data for a sky-fire particle effect: shared scalar constants,
 * per-layer scale curves and three tables indexed by layer id (MC_LAYERS, LAYERS and PHYS, whose
 * rows 1 to 9 each hold three floats). The static initializers fill the tables when the class
 * loads, so they are ready before any caller reads them. curveAt samples a curve at a normalized
 * time by linear interpolation, and smoothstep gives a clamped Hermite ramp. Index 0 of every
 * table is empty, and MC_LAYERS also leaves ids 3 and 5 empty.
 */
package daldelin.dragons.client.render.fire;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Précalculs CPU du sky-fire — constantes communes,
 * courbes par layer, MC_LAYERS, LAYERS, PHYS.
 *
 * Toutes les courbes/curveAt sont CLIENT-ONLY.
 */
@Environment(EnvType.CLIENT)
public final class SkyFireParams {
    /**
     * The private constructor blocks instances; every member is static.
     */
    private SkyFireParams() {}

    // =================================================================
    // constantes communes
    // =================================================================
    public static final float U2M = 0.014285714285714285f;
    public static final float SPEED = 63.0f;
    public static final float SPD_K = 1.0022727f;
    public static final float LIFE_K = 1.0f;
    public static final float RATE_K = 1.0f;
    public static final float SIZE_F = 2.0f;
    public static final float CONE_K = 1.0f;
    public static final float TURB = 1.4f;
    /**
     * One sixtieth, about 0.016667.
     */
    public static final float DT = 1f / 60f;

    public static final int MAXP = 4096;
    public static final int SEGN = 14;
    /**
     * LAYER_COUNT sets the length of MC_LAYERS and LAYERS, so layer ids must be below it; the ids
     * filled here are 1 to 9. PHYS gets its ten rows from its literal, not from LAYER_COUNT, so
     * raising LAYER_COUNT also needs new PHYS rows.
     */
    public static final int LAYER_COUNT = 10;
    public static final int MAX_STREAMS = 4;

    // courbes
    public static final float[] CURVE_CORE    = {0.25f,0.45f,0.65f,0.80f,0.95f,1.07f,1.20f,1.29f,1.44f,1.58f,1.756f,1.912f,2.096f,2.309f,2.546f,2.80f,2.85f,2.88f,2.90f,2.90f,3.00f,3.10f,2.70f,2.60f};
    /**
     * Curves differ in length; curveAt spreads any length evenly over t in [0,1], so two-point
     * curves are plain lerps and CURVE_CORE's 24 points sit 1/23 apart. Any curve sampled strictly
     * between 0 and 1 needs at least two entries, or c[i + 1] runs past the end.
     */
    public static final float[] CURVE_GLOW    = {0.7f,1.0f,1.25f,1.5f,2.3f,3.0f,1.8f,0.9f};
    public static final float[] CURVE_SPLASH  = {1.0f,1.9f};
    public static final float[] CURVE_IMPACT  = {1.000f,1.228f,1.512f,1.796f,2.052f,2.273f,2.459f,2.617f,2.767f,2.910f,3.049f,3.183f,3.312f,3.436f,3.556f,3.668f,3.774f,3.870f,3.952f,4.012f,4.029f,3.995f,3.907f,3.771f,3.613f,3.500f};
    public static final float[] CURVE_SMOKE   = {1.0f,2.5f};
    public static final float[] CURVE_GROUND  = {0.2f,1.0f};
    public static final float[] CURVE_SPARK   = {0.5f,1.037f};

    /** evalue une courbe (lerp lineaire, clamp aux bornes). */
    public static float curveAt(float[] c, float t) {
        // Out-of-range times return the end values, so an age past 1 never indexes beyond the
        // array.
        if (t <= 0f) return c[0];
        if (t >= 1f) return c[c.length - 1];
        // With t below 1, x stays under length-1, so i + 1 is always a valid index; for CURVE_GLOW
        // (8 entries) and t = 0.5, x = 3.5, i = 3, f = 0.5, giving 1.5 + 0.8 × 0.5 = 1.9. A NaN t
        // fails both guards, casts to index 0 and returns NaN.
        float x = t * (c.length - 1);
        int i = (int) x;
        float f = x - i;
        return c[i] + (c[i + 1] - c[i]) * f;
    }

    // =================================================================
    // TEX + LUT + BLEND (ids)
    // =================================================================
    public static final int TEX_FIRE1 = 0, TEX_SPARK = 1, TEX_SMOKE = 2;
    /**
     * These ids are plain ints stored in Layer.tex, Layer.lut, Layer.blend and McLayer.tex; only
     * their equality matters here.
     */
    public static final int TEX_MC_SFFL = 3, TEX_MC_SPRB = 4, TEX_MC_SMOKE = 5, TEX_MC_FLAME = 6, TEX_MC_E3 = 7;
    public static final int LUT_FUEGO = 0, LUT_FIREWALL = 1, LUT_RED = 2, LUT_NONE = 3;
    public static final int BL_ALPHA = 0, BL_ADD = 1, BL_PREMUL = 2;

    // =================================================================
    // layers (struct Layer)
    // =================================================================
    @Environment(EnvType.CLIENT)
    public static final class Layer {
        public final int id, tex, lut, blend, colorMode;
        public final float aSrc, stretch, tileMode, flame, tall;
        public final float[] curve;
        public final float lateGrow, coolB, cool;
        /**
         * As filled below, col0, col1, col2 and pts hold four floats, fade holds two and emis
         * three; the constructor keeps the passed arrays by reference, so layers 8 and 9 share the
         * CURVE_IMPACT array itself.
         */
        public final float[] col0, col1, col2, pts, fade, emis;
        public final float mult, gridX, gridY;

        /**
         * Package-private, so only this package builds layers; the parameter order (aSrc before
         * colorMode, then the stretch group) differs from the field order, and int literals passed
         * for aSrc widen to float.
         */
        Layer(int id, int tex, int lut, int blend, float aSrc, int colorMode,
              float stretch, float tileMode, float flame, float tall, float[] curve,
              float lateGrow, float coolB, float cool,
              float[] col0, float[] col1, float[] col2, float[] pts, float[] fade, float[] emis,
              float mult, float gridX, float gridY) {
            this.id = id; this.tex = tex; this.lut = lut; this.blend = blend; this.aSrc = aSrc; this.colorMode = colorMode;
            this.stretch = stretch; this.tileMode = tileMode; this.flame = flame; this.tall = tall; this.curve = curve;
            this.lateGrow = lateGrow; this.coolB = coolB; this.cool = cool;
            this.col0 = col0; this.col1 = col1; this.col2 = col2; this.pts = pts; this.fade = fade; this.emis = emis;
            this.mult = mult; this.gridX = gridX; this.gridY = gridY;
        }
    }

    /** Layer MC (sprites animes en grille). */
    @Environment(EnvType.CLIENT)
    public static final class McLayer {
        /**
         * Read in constructor order as tex, gridX, gridY, anim, fadeMode, colorMode, heatIn,
         * heatOut, fadeIn.
         */
        public final int tex; public final float gridX, gridY, anim, fadeMode; public final int colorMode;
        public final float heatIn, heatOut, fadeIn;
        McLayer(int tex, float gx, float gy, float anim, float fadeMode, int colorMode, float heatIn, float heatOut, float fadeIn) {
            this.tex = tex; this.gridX = gx; this.gridY = gy; this.anim = anim; this.fadeMode = fadeMode;
            this.colorMode = colorMode; this.heatIn = heatIn; this.heatOut = heatOut; this.fadeIn = fadeIn;
        }
    }
    /** Indexe par id de layer; les indices non renseignes restent null. */
    public static final McLayer[] MC_LAYERS = new McLayer[LAYER_COUNT];

    static {
        // Layers 1, 2, 8 and 9 share the same 4 by 8 grid (32 cells) of TEX_MC_E3 with anim -1 and
        // differ only in heatIn, heatOut and fadeIn.
        MC_LAYERS[1] = new McLayer(TEX_MC_E3,    4,8,-1, 3.0f, 0,  1.0f,1.0f,0.12f);
        MC_LAYERS[2] = new McLayer(TEX_MC_E3,    4,8,-1, 3.0f, 0,  0.35f,1.2f,1.0f);
        MC_LAYERS[4] = new McLayer(TEX_MC_FLAME, 1,1, 0,  3.0f, 0,  0.9f,1.3f,0.4f);
        // The only entry with colorMode 2, matching LAYERS[6], which also uses colorMode 2.
        MC_LAYERS[6] = new McLayer(TEX_MC_SMOKE, 4,2, 0,  2.0f, 2,  0.0f,0.0f,1.0f);
        MC_LAYERS[7] = new McLayer(TEX_MC_SPRB,  4,8, 1,  3.0f, 0,  0.0f,0.7f,1.0f);
        MC_LAYERS[8] = new McLayer(TEX_MC_E3,    4,8,-1,  3.0f, 0,  0.6f,1.0f,1.0f);
        MC_LAYERS[9] = new McLayer(TEX_MC_E3,    4,8,-1,  3.0f, 0,  0.5f,1.0f,1.0f);
    }

    /** Parametres par layer (index 0 non utilise). */
    public static final Layer[] LAYERS = new Layer[LAYER_COUNT];

    static {
        // The array index equals the id passed as the first argument; keep the two in step when
        // adding layers.
        LAYERS[1] = new Layer(1, TEX_FIRE1, LUT_FUEGO, BL_ALPHA, 0, 0, 0.0f, 1.0f, 0.0f, 0.0f,
            CURVE_CORE, 2.2f, 0.0f, 0.5f,
            new float[]{1f,0.7908f,0.6279f,0.8757f}, new float[]{1f,0.3882f,0.0711f,0.6919f},
            new float[]{0f,0f,0f,0.0865f}, new float[]{0.4f,0.6f,0.6f,0.9f}, new float[]{0.15f,0.65f},
            new float[]{1f,1f,1f}, 2f, 1f, 1f);
        // Layers 2 and 5 carry identical curve, cooling, color, pts and fade values; they differ
        // in texture, blend, aSrc, emis, mult and grid size.
        LAYERS[2] = new Layer(2, TEX_FIRE1, LUT_FUEGO, BL_ALPHA, 0, 0, 0.0f, 1.0f, 0.0f, 0.0f,
            CURVE_SPLASH, 2.3f, 0.35f, 0.3f,
            new float[]{1f,0.5756f,0.4014f,0.8108f}, new float[]{0.5513f,0.1061f,0f,0.6919f},
            new float[]{0.1794f,0.0183f,0f,0.054f}, new float[]{0.4f,0.6f,0.6f,1f}, new float[]{0.02f,0.75f},
            new float[]{1f,1f,1f}, 2f, 1f, 1f);
        LAYERS[3] = new Layer(3, TEX_SMOKE, LUT_FIREWALL, BL_ADD, 1, 0, 0.0f, 0.0f, 0.0f, 0.0f,
            CURVE_GLOW, 2.0f, 0.0f, 0.35f,
            new float[]{0.6254f,0.6254f,0.6254f,0.946f}, new float[]{0.5852f,0.5852f,0.5852f,0.6595f},
            new float[]{0.1514f,0.1514f,0.1514f,0.0324f}, new float[]{0.25f,0.55f,0.56f,0.77f}, new float[]{0.15f,0.55f},
            new float[]{1f,1f,1f}, 2.4f, 2f, 2f);
        // The only layer with stretch 1 and colorMode 1, and the only one whose PHYS row starts
        // with a negative value (-2.857143).
        LAYERS[4] = new Layer(4, TEX_SPARK, LUT_NONE, BL_ADD, 1, 1, 1.0f, 0.0f, 0.0f, 0.0f,
            CURVE_SPARK, 1.0f, 0.0f, 0.0f,
            new float[]{1f,0.8633f,0.6591f,0.9892f}, new float[]{1f,0.599f,0.4887f,0.9892f},
            new float[]{0.4776f,0.0777f,0f,0.0324f}, new float[]{0.4f,0.6f,0.6f,1f}, new float[]{0.1f,0.6f},
            new float[]{1f,0.7818f,0.583f}, 3f, 1f, 1f);
        LAYERS[5] = new Layer(5, TEX_SMOKE, LUT_FUEGO, BL_ADD, 1, 0, 0.0f, 0.0f, 0.0f, 0.0f,
            CURVE_SPLASH, 2.3f, 0.35f, 0.3f,
            new float[]{1f,0.5756f,0.4014f,0.8108f}, new float[]{0.5513f,0.1061f,0f,0.6919f},
            new float[]{0.1794f,0.0183f,0f,0.054f}, new float[]{0.4f,0.6f,0.6f,1f}, new float[]{0.02f,0.75f},
            new float[]{1f,0.6239f,0.4143f}, 2.66f, 2f, 2f);
        LAYERS[6] = new Layer(6, TEX_SMOKE, LUT_NONE, BL_PREMUL, 1, 2, 0.0f, 0.0f, 0.0f, 0.0f,
            CURVE_SMOKE, 1.0f, 0.0f, 0.0f,
            new float[]{0.52f,0.47f,0.43f,1f}, new float[]{0.38f,0.34f,0.31f,0.85f},
            new float[]{0.26f,0.24f,0.22f,0.12f}, new float[]{0.25f,0.55f,0.56f,1f}, new float[]{0.05f,0.45f},
            new float[]{0.4777f,0.4777f,0.4777f}, 2f, 2f, 2f);
        // The only layer with flame set to 1 and a non-zero tall of 1.25.
        LAYERS[7] = new Layer(7, TEX_FIRE1, LUT_FIREWALL, BL_ADD, 0, 0, 0.0f, 1.0f, 1.0f, 1.25f,
            CURVE_GROUND, 1.0f, 0.0f, 0.0f,
            new float[]{0.57f,0.57f,0.57f,0.7838f}, new float[]{0.86f,0.86f,0.86f,0.627f},
            new float[]{0.42f,0.42f,0.42f,0.0378f}, new float[]{0.33f,0.5f,0.5f,0.6f}, new float[]{0.3f,0.58f},
            new float[]{1f,0.8f,0.635f}, 2f, 1f, 1f);
        // col0 has zero alpha and col2 is all zeros, while col1 is opaque white.
        LAYERS[8] = new Layer(8, TEX_FIRE1, LUT_FUEGO, BL_ALPHA, 0, 0, 0.0f, 1.0f, 0.0f, 0.0f,
            CURVE_IMPACT, 1.0f, 0.0f, 0.0f,
            new float[]{1f,1f,1f,0f}, new float[]{1f,1f,1f,1f}, new float[]{0f,0f,0f,0f},
            new float[]{0.01f,0.02f,0.03f,1f}, new float[]{0.1f,0.25f}, new float[]{1f,1f,1f}, 2f, 1f, 1f);
        LAYERS[9] = new Layer(9, TEX_FIRE1, LUT_FUEGO, BL_ADD, 0, 0, 0.0f, 1.0f, 0.0f, 0.0f,
            CURVE_IMPACT, 1.0f, 0.0f, 0.0f,
            new float[]{1f,0.8107f,0.6989f,0.973f}, new float[]{1f,0.5565f,0.3331f,0.6649f},
            new float[]{0.4895f,0.0923f,0f,0.0324f}, new float[]{0.3f,0.6f,0.6f,0.9f}, new float[]{0.1f,0.75f},
            new float[]{1f,1f,1f}, 1.5f, 1f, 1f);
    }

    // =================================================================
    // phys par layer (3 valeurs)
    // =================================================================
    /** phys[0] non utilise (index 0 invalide). */
    public static final float[][] PHYS = {
        null,
        {2.857143f,0.066f,0.020f},
        {2.142857f,0.025f,0.025f},
        {2.142857f,0.066f,0.020f},
        {-2.857143f,0.120f,0.120f},
        {2.142857f,0.030f,0.030f},
        {1.700000f,0.005f,0.005f},
        {2.5714285f,0.060f,0.060f},
        {6.428571f,0.060f,0.060f},
        {7.142857f,0.060f,0.060f}
    };

    // =================================================================
    // smoothstep local
    // =================================================================
    public static float smoothstep(float e0, float e1, float x) {
        // When e0 equals e1 the division gives an infinity, which the clamp maps to 0 or 1, or NaN
        // when x also equals e0, which passes through unclamped. With e0 = 0, e1 = 1 and x = 0.25,
        // t² × (3 − 2t) = 0.0625 × 2.5 = 0.15625.
        float t = (x - e0) / (e1 - e0);
        // Clamping keeps the result in [0,1] for x outside the edges; e0 greater than e1 is
        // allowed and gives a falling ramp.
        t = t < 0f ? 0f : (t > 1f ? 1f : t);
        return t * t * (3f - 2f * t);
    }
}
