package daldelin.dragons.client.transform;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dragons.client.render.DragonModelRegistry;

/**
 * The per-element look shared by the transform effects: core and arc colors, a tint multiply,
 * darken and lighten ramps, crystal and chunk colors, body scale and voxel settings. Chosen by
 * dragon model — snake gets VENOM, ice gets FROST, everything else ARCANE.
 */
@Environment(EnvType.CLIENT)
public enum TransformLook {
    /** The default look. */
    ARCANE(
            // core
            0.902f, 0.831f, 1.0f,
            // arc
            0.541f, 0.169f, 0.839f,
            // tint multiply
            0.0314f, 0.0275f, 0.0431f,
            // darken ramp
            0.73f, 0.32f, 0.16f, 0.05f, 0.05f,
            // lighten ramp
            0.74f, 0.58f, 0.26f, 0.30f, 0.18f,
            // crystal
            0.086f, 0.039f, 0.149f,
            // chunk
            0.031f, 0.027f, 0.043f,
            // body scale, centre height
            1.0, 2.0,
            1.0f, 1, true,
            // snake
            false,
            // crystal shards
            false),
    /** Acid green — snake-morph look. */
    VENOM(
            // core
            0.878f, 1.000f, 0.690f,
            // arc
            0.200f, 0.851f, 0.314f,
            // tint multiply
            0.016f, 0.071f, 0.035f,
            // darken ramp
            0.37f, 0.60f, 0.25f, 0.07f, 0.06f,
            // lighten ramp
            0.37f, 0.58f, 0.26f, 0.30f, 0.18f,
            // crystal
            0.086f, 0.039f, 0.149f,
            // chunk
            0.031f, 0.027f, 0.043f,
            // body scale, centre height — smaller and lower than arcane
            .28, 0.75,
            0.45f, 2, false,
            // snake
            true,
            // crystal shards
            false),
    /** Glacial blue — ice dragon look. */
    FROST(
            // core
            0.949f, 0.984f, 1.000f,
            // arc
            0.424f, 0.784f, 1.000f,
            // tint multiply
            0.039f, 0.133f, 0.220f,
            // darken ramp
            0.56f, 0.45f, 0.20f, 0.22f, 0.16f,
            // lighten ramp
            0.55f, 0.55f, 0.25f, 0.55f, 0.25f,
            // crystal
            0.55f, 0.8f, 0.95f,
            // chunk
            0.18f, 0.32f, 0.46f,
            // body scale, centre height
            1.00, 2.0,
            1.0f, 1, true,
            // snake
            false,
            // crystal shards
            true);

    /**
     * The field order matches the constructor's parameter order. Each constant passes its values
     * by position, so a new field needs a value added in all three constants, in the same slot.
     */
    public final float coreR, coreG, coreB;
    public final float arcR, arcG, arcB;
    public final float tintR, tintG, tintB;
    /**
     * Five values per ramp: a hue, then saturation and lightness, each paired with its K term.
     */
    public final float darkHue, darkSat, darkSatK, darkLit, darkLitK;
    public final float lightHue, lightSat, lightSatK, lightLit, lightLitK;
    public final float crystalR, crystalG, crystalB;
    public final float chunkR, chunkG, chunkB;
    /**
     * VENOM uses 0.28 and 0.75, against 1.0 and 2.0 for the other two looks.
     */
    public final double scale, centerY;
    /** Voxel model: block size in body units, and the integer downsample stride. */
    public final float voxelSize;
    public final int voxelStride;

    /** Break debris on. */
    public final boolean debris;
    /** Snake-style effect. */
    public final boolean snake;
    /** Crystal shards on. */
    public final boolean crystal;

    /**
     * Each constant's unlabelled row "1.0f, 1, true" is voxelSize, voxelStride, debris. The last
     * two booleans are snake, then crystal. VENOM, for example, has a 0.45 block size, stride 2,
     * and no debris.
     */
    TransformLook(float coreR, float coreG, float coreB,
                  float arcR, float arcG, float arcB,
                  float tintR, float tintG, float tintB,
                  float darkHue, float darkSat, float darkSatK, float darkLit, float darkLitK,
                  float lightHue, float lightSat, float lightSatK, float lightLit, float lightLitK,
                  float crystalR, float crystalG, float crystalB,
                  float chunkR, float chunkG, float chunkB,
                  double scale, double centerY,
                  float voxelSize, int voxelStride,
                  boolean debris, boolean snake, boolean crystal) {
        this.coreR = coreR; this.coreG = coreG; this.coreB = coreB;
        this.arcR = arcR; this.arcG = arcG; this.arcB = arcB;
        this.tintR = tintR; this.tintG = tintG; this.tintB = tintB;
        this.darkHue = darkHue; this.darkSat = darkSat; this.darkSatK = darkSatK;
        this.darkLit = darkLit; this.darkLitK = darkLitK;
        this.lightHue = lightHue; this.lightSat = lightSat; this.lightSatK = lightSatK;
        this.lightLit = lightLit; this.lightLitK = lightLitK;
        this.crystalR = crystalR; this.crystalG = crystalG; this.crystalB = crystalB;
        this.chunkR = chunkR; this.chunkG = chunkG; this.chunkB = chunkB;
        this.scale = scale; this.centerY = centerY;
        this.voxelSize = voxelSize; this.voxelStride = voxelStride;
        this.debris = debris; this.snake = snake; this.crystal = crystal;
    }

    /**
     * Snake is checked first, so a model that is both snake and ice gets VENOM.
     */
    public static TransformLook of(UUID id) {
        if (DragonModelRegistry.isSnake(id)) return VENOM;
        return DragonModelRegistry.isIce(id) ? FROST : ARCANE;
    }
}
