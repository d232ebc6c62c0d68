package daldelin.dragons.client.render.voxel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1738;
import net.minecraft.class_1741;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5601;
import net.minecraft.class_5602;
import net.minecraft.class_5603;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import daldelin.dragons.client.mixin.CuboidAccessor;
import daldelin.dragons.client.mixin.ModelPartAccessor;
import daldelin.dragons.client.transform.TransformConfig;

/**
 * Precomputes a player's voxel seed: the start voxel positions (body space, feet near 0, centered on the body
 * axis) and the corresponding start colors.
 *
 * <p><b>Model-driven.</b> Walks the given {@link class_591}'s {@link class_630} cuboids, composing each part's
 * resting transform (pivot translation + {@code rotateZYX}) to place every sampled point where that cuboid sits.
 * Points are picked per cuboid, area-weighted (so voxel density is uniform across the surface regardless of box
 * size), and color is sampled from that part's own UV face.</p>
 *
 * <p><b>Textures.</b> Each cuboid remembers the {@link SkinPixelReader} of the texture its UVs refer to: base
 * parts use the skin, armor uses the per-slot armor texture, elytra uses the elytra texture.</p>
 *
 * <p><b>Gear.</b> Worn armor and elytra cuboids are added to the body cuboids with their areas rescaled so the
 * gear makes up {@link #GEAR_FRACTION} of the combined area.</p>
 *
 * <p>Units convert from {@link class_630.class_628} coordinates by /16 (model feet at y=24, so y is measured
 * from 24), then ×{@link #BODY_SCALE}. If nothing can be built it leaves {@link #fromModel} false and falls back
 * to a box-based humanoid.</p>
 */
@Environment(EnvType.CLIENT)
public final class VoxelSampler {

    /**
     * The values are interleaved x, y, z for each point. These arrays are refilled in place on
     * every rebuild, and local() and colors() return them directly.
     */
    private final float[] startLocal;      // count * 3 — body space
    private final float[] startColor;      // count * 3
    private final int count;
    private boolean fromModel = false;
    private class_2960 builtSkinId;        // skin texture this seed was sampled from (null = fallback)
    private final Vector4f quadScratch = new Vector4f();

    /** A renderable cuboid plus the accumulated resting transform into body space and its source texture. */
    @Environment(EnvType.CLIENT)
    private static final class CuboidRef {
        final class_630.class_628 cuboid;
        final Matrix4f xform;
        final float area;
        final SkinPixelReader tex;   // the texture this cuboid's UVs refer to; null = the skin
        final boolean flipZ;         // mirror z after transforming (used for the elytra wings)
        CuboidRef(class_630.class_628 cuboid, Matrix4f xform, float area, SkinPixelReader tex, boolean flipZ) {
            this.cuboid = cuboid; this.xform = xform; this.area = area; this.tex = tex; this.flipZ = flipZ;
        }
        /**
         * This returns a new reference that shares the cuboid and transform, leaving the original
         * area untouched.
         */
        CuboidRef scaledArea(float k) {
            return new CuboidRef(cuboid, xform, area * k, tex, flipZ);
        }
    }

    public VoxelSampler(int count, long seed) {
        this.count = count;
        this.startLocal = new float[count * 3];
        this.startColor = new float[count * 3];
        // Seeding the box humanoid here means the arrays are always filled, even before any model
        // is sampled.
        sample(seed);
    }

    public int count() { return count; }
    public float[] local() { return startLocal; }
    public float[] colors() { return startColor; }
    public boolean isFromModel() { return fromModel; }
    /** The skin texture the current seed was built from by {@link #sampleFromModel}; null when fallback. */
    public class_2960 builtSkinId() { return builtSkinId; }

    /** Share of the combined sampling area given to worn armor/elytra; clamped to [0, 0.5]. */
    private static final float GEAR_FRACTION = TransformConfig.ARMOR_MASS_FRACTION;

    /**
     * Rebuild the seed from the player model's cuboids and color the points from the skin. Falls back to the
     * box humanoid and returns false when the model or skin is missing or fewer than half the points could be
     * colored.
     */
    public boolean sampleFromModel(class_591<?> model, SkinPixelReader skin, long seed) {
        return sampleFromModel(model, skin, null, seed);
    }

    /**
     * Gear-aware overload: when {@code player} is non-null, its worn armor and elytra are sampled alongside the
     * body, each from its own texture. Points whose gear-or-body pick yields no sampleable texel retry on the
     * body cuboids only, colored from the skin.
     */
    public boolean sampleFromModel(class_591<?> model, SkinPixelReader skin, class_742 player, long seed) {
        // On every failure path, sample() resets fromModel and builtSkinId along with the points.
        if (model == null || skin == null) { sample(seed); return false; }

        List<CuboidRef> body = new ArrayList<>();
        // Walk every body cuboid, accumulating each part's resting transform (pivot translation +
        // rotateZYX) so the points land where the part currently sits.
        addPart(model.field_3398, body, null);
        addPart(model.field_3394, body, null);
        addPart(model.field_3391, body, null);
        addPart(model.field_3483, body, null);
        addPart(model.field_27433, body, null);
        addPart(model.field_3484, body, null);
        addPart(model.field_3401, body, null);
        addPart(model.field_3486, body, null);
        addPart(model.field_3397, body, null);
        addPart(model.field_3482, body, null);
        addPart(model.field_3392, body, null);
        addPart(model.field_3479, body, null);
        float bodyArea = 0f;
        for (CuboidRef c : body) bodyArea += c.area;
        if (body.isEmpty() || bodyArea <= 0f) { sample(seed); return false; }
        // The check above guarantees bodyCount ≥ 1 here, which pickByAreaRange needs for its list.get(n −
        // 1) fallback. When no gear is added, cuboids is the same list as body.
        int bodyCount = body.size();

        // Gear (armor + elytra) collected separately; any failure while collecting drops all gear.
        List<CuboidRef> gear = new ArrayList<>();
        if (player != null) {
            // Any error while resolving gear leaves the body-only sampling intact.
            try { collectArmorAndElytra(player, gear); }
            catch (Throwable t) { gear.clear(); }
        }

        List<CuboidRef> cuboids = body;
        if (!gear.isEmpty()) {
            float gearArea = 0f;
            for (CuboidRef c : gear) gearArea += c.area;
            if (gearArea > 0f) {
                // Rescale gear so it is GEAR_FRACTION of the final combined area; the body fills the
                // remaining (1 − fraction).
                float gearFraction = GEAR_FRACTION;
                if (gearFraction < 0f) gearFraction = 0f;
                if (gearFraction > 0.5f) gearFraction = 0.5f; // ≤50% so body skin is never the minority
                // With the fraction f, gear is resized to bodyArea·f/(1−f) so that
                // gear/(body+gear) = f. For example, f = 0.35 and bodyArea = 100 give about 53.85
                // gear, a combined 153.85, and a 0.35 share. At f = 0.5 gear equals the body area.
                float targetGear = bodyArea * (gearFraction / (1f - gearFraction));
                float scale = targetGear / gearArea;
                // Body entries are copied first and gear is appended after them. The fallback pick
                // relies on this order, because it reads only the first bodyCount entries as the
                // body.
                cuboids = new ArrayList<>(body);
                for (CuboidRef c : gear) cuboids.add(c.scaledArea(scale));
            }
        }

        float totalArea = 0f;
        for (CuboidRef c : cuboids) totalArea += c.area;
        if (totalArea <= 0f) { sample(seed); return false; }

        // The same seed over the same cuboid list reproduces the same positions and colors.
        Random rng = new Random(seed);
        float[] uv = new float[2];
        float[] rgb = new float[3];
        int built = 0;
        for (int i = 0; i < count; i++) {
            boolean got = false;
            // Sample the combined (body + gear) cuboid list first.
            for (int attempt = 0; attempt < 6 && !got; attempt++) {
                CuboidRef c = pickByArea(cuboids, totalArea, rng);
                SkinPixelReader tex = c.tex != null ? c.tex : skin;
                class_630.class_593 q = pickFace(c, rng);
                // A null face means the cuboid has no sides. This ends the rest of this loop for
                // the point instead of trying another cuboid.
                if (q == null) break;
                samplePointOnQuad(q, c, rng, startLocal, i, uv);
                if (tex.sampleUV(uv[0], uv[1], rgb)) {
                    startColor[i * 3] = rgb[0];
                    startColor[i * 3 + 1] = rgb[1];
                    startColor[i * 3 + 2] = rgb[2];
                    got = true;
                }
            }
            // Nothing sampleable: retry over the body entries only (never the gear tail), colored from
            // the skin, before falling back to NEUTRAL.
            for (int attempt = 0; attempt < 4 && !got; attempt++) {
                // This is weighted by body area only, so gear scaling never shifts the odds here,
                // and every pick is colored from the skin.
                CuboidRef c = pickByAreaRange(cuboids, bodyCount, bodyArea, rng);
                class_630.class_593 q = pickFace(c, rng);
                if (q == null) break;
                samplePointOnQuad(q, c, rng, startLocal, i, uv);
                if (skin.sampleUV(uv[0], uv[1], rgb)) {
                    startColor[i * 3] = rgb[0];
                    startColor[i * 3 + 1] = rgb[1];
                    startColor[i * 3 + 2] = rgb[2];
                    got = true;
                }
            }
            if (got) built++;
            else {
                // No texel found; the point keeps its last sampled position with the neutral color.
                startColor[i * 3] = NEUTRAL[0];
                startColor[i * 3 + 1] = NEUTRAL[1];
                startColor[i * 3 + 2] = NEUTRAL[2];
            }
        }
        // This uses integer division. With count = 7, at least 3 colored points are needed. With
        // count = 0 the check passes and the method returns true with an empty seed.
        if (built < count / 2) { sample(seed); return false; }
        fromModel = true;
        builtSkinId = skin.id();
        return true;
    }

    /** Append {@code part}'s cuboids (and descendants') to {@code out}, each carrying its accumulated resting
     *  transform and source texture. Pure {@link class_630} math — no GL. */
    private static void addPart(class_630 part, List<CuboidRef> out, SkinPixelReader tex) {
        if (part == null) return;
        // The transform starts from identity, so the accumulated matrices map from part-local
        // space to model pixels.
        collectCuboids(part, new Matrix4f(), out, tex, false);
    }

    /**
     * Depth-first over part + children, accumulating the resting transform: translate the pivot, then
     * {@code rotateZYX(z, y, x)}. Each cuboid keeps this transform (applied per sampled point in
     * {@link #samplePointOnQuad}) and its own texture {@code tex}.
     */
    private static void collectCuboids(class_630 part, Matrix4f parent, List<CuboidRef> out, SkinPixelReader tex, boolean flipZ) {
        if (part == null) return;
        class_5603 t = part.method_41921();
        // This copies the parent before applying the translation, so siblings never see each
        // other's transforms. After this point m is never mutated: it is stored in every CuboidRef
        // of this part, and children copy it in turn.
        Matrix4f m = new Matrix4f(parent);
        m.translate(t.field_27702, t.field_27703, t.field_27704);
        if (t.field_27705 != 0f || t.field_27706 != 0f || t.field_27707 != 0f) {
            // The arguments go in the order z, y, x, matching rotateZYX. The call is skipped when
            // all three angles are zero, since the result would be unchanged.
            m.rotateZYX(t.field_27707, t.field_27706, t.field_27705);
        }
        for (class_630.class_628 cub : ((ModelPartAccessor) (Object) part).votivedragons$cuboids()) {
            float area = cuboidArea(cub);
            if (area > 0f) out.add(new CuboidRef(cub, m, area, tex, flipZ));
        }
        for (class_630 child : ((ModelPartAccessor) (Object) part).votivedragons$children().values()) {
            collectCuboids(child, m, out, tex, flipZ);
        }
    }

    /**
     * Collect the worn armor pieces and elytra as gear cuboids. Each armored slot resolves its armor texture
     * and the matching armor model layer and adds that slot's parts; the elytra adds its wings with z mirrored.
     */
    private static void collectArmorAndElytra(class_742 player, List<CuboidRef> out) {
        class_310 mc = class_310.method_1551();
        // Without the entity model loader, neither armor nor elytra can be resolved, so no gear is
        // added.
        if (mc.method_31974() == null) return;
        boolean slim = player.method_52814().comp_1629() == class_8685.class_7920.field_41122;
        collectArmorSlot(player, mc, slim, class_1304.field_6169, out); // helmet
        collectArmorSlot(player, mc, slim, class_1304.field_6174, out); // chest
        collectArmorSlot(player, mc, slim, class_1304.field_6172, out); // legs
        collectArmorSlot(player, mc, slim, class_1304.field_6166, out); // feet
        collectElytra(player, mc, out);
    }

    /** One armored slot: resolve the armor texture from the material's layers (the inner sheet for legs),
     *  build the matching armor model, and add the slot's parts. No-op for non-armor stacks. */
    private static void collectArmorSlot(class_742 player, class_310 mc, boolean slim, class_1304 slot, List<CuboidRef> out) {
        class_1799 stack = player.method_6118(slot);
        if (!(stack.method_7909() instanceof class_1738 armor)) return;
        // This skips armor items that are held in a slot other than the one they equip to.
        if (armor.method_7685() != slot) return;
        // Take the texture of the first layer for which method_56692 is false.
        class_1741 material = armor.method_7686().comp_349();
        // Leggings take the inner texture sheet and the inner armor model layer, while every other
        // slot uses the outer ones.
        boolean useInner = (slot == class_1304.field_6172);
        class_2960 texId = null;
        for (class_1741.class_9196 layer : material.comp_2302()) {
            if (!layer.method_56692()) { texId = layer.method_56693(useInner); break; }
        }
        if (texId == null) return;
        SkinPixelReader tex = SkinPixelReader.getByTexture(texId);
        if (tex == null) return;

        class_5601 layerId = useInner
                ? (slim ? class_5602.field_27582 : class_5602.field_27579) // inner armor slim/wide
                : (slim ? class_5602.field_27583 : class_5602.field_27580); // outer armor slim/wide
        class_630 root = mc.method_31974().method_32072(layerId);
        if (root == null) return;
        class_572<?> armorModel = armorModelFor(layerId, root);

        switch (slot) {
            case field_6169 -> { addPart(armorModel.field_3398, out, tex); addPart(armorModel.field_3394, out, tex); } // helmet
            case field_6174 -> { addPart(armorModel.field_3391, out, tex); addPart(armorModel.field_3401, out, tex); addPart(armorModel.field_27433, out, tex); } // chest
            case field_6172 -> { addPart(armorModel.field_3391, out, tex); addPart(armorModel.field_3392, out, tex); addPart(armorModel.field_3397, out, tex); } // legs
            case field_6166 -> { addPart(armorModel.field_3392, out, tex); addPart(armorModel.field_3397, out, tex); } // feet
            default -> { }
        }
    }

    @Environment(EnvType.CLIENT)
    private record CachedArmorModel(class_630 root, class_572<?> model) { }

    private static final Map<class_5601, CachedArmorModel> ARMOR_MODEL_CACHE = new HashMap<>();

    private static class_572<?> armorModelFor(class_5601 layerId, class_630 root) {
        CachedArmorModel cached = ARMOR_MODEL_CACHE.get(layerId);
        // The root is compared by identity. When the model loader hands back a new root object for
        // the same layer, the cached model is stale and gets replaced.
        if (cached != null && cached.root() == root) {
            return cached.model();
        }

        // Build the armor model once per baked root; a different root for the layer rebuilds it.
        class_572<?> model = new class_572<>(root);
        ARMOR_MODEL_CACHE.put(layerId, new CachedArmorModel(root, model));
        return model;
    }

    private static void collectElytra(class_742 player, class_310 mc, List<CuboidRef> out) {
        class_1799 chest = player.method_6118(class_1304.field_6174);
        if (!chest.method_31574(class_1802.field_8833)) return;
        class_8685 st = player.method_52814();
        class_2960 texId = st.comp_1628(); // elytra texture
        if (texId == null) texId = st.comp_1627(); // cape fallback
        // If the player has neither an elytra texture nor a cape, the default elytra texture is
        // used.
        if (texId == null) texId = class_2960.method_60656("textures/entity/elytra.png");
        SkinPixelReader tex = SkinPixelReader.getByTexture(texId);
        if (tex == null) return;
        class_630 root = mc.method_31974().method_32072(class_5602.field_27559);
        if (root == null) return;
        // Shift the wings 2 units along z, then mirror their z when sampling.
        Matrix4f base = new Matrix4f().translate(0f, 0f, 2f);
        if (root.method_41919("left_wing")) collectCuboids(root.method_32086("left_wing"), base, out, tex, true);
        if (root.method_41919("right_wing")) collectCuboids(root.method_32086("right_wing"), base, out, tex, true);
    }

    /** Total surface area of a cuboid's six faces (used to area-weight the pick). */
    private static float cuboidArea(class_630.class_628 c) {
        float dx = Math.abs(c.field_3648 - c.field_3645);
        float dy = Math.abs(c.field_3647 - c.field_3644);
        float dz = Math.abs(c.field_3646 - c.field_3643);
        // For example, an 8×12×4 box gives 2 × (96 + 48 + 32) = 352.
        return 2f * (dx * dy + dy * dz + dx * dz);
    }

    /** Area-weighted cuboid pick (density by surface area). */
    private static CuboidRef pickByArea(List<CuboidRef> list, float total, Random rng) {
        float r = rng.nextFloat() * total;
        float acc = 0f;
        for (CuboidRef c : list) {
            acc += c.area;
            if (r <= acc) return c;
        }
        // The cumulative sum can fall a rounding error short of total, so the last entry is
        // returned as a fallback. The list must be non-empty.
        return list.get(list.size() - 1);
    }

    /** Area-weighted pick restricted to the first {@code n} (body) entries — the fallback used when the
     *  combined gear+body list yields a point with no sampleable texel, so a body pick can never land in
     *  the gear tail. */
    private static CuboidRef pickByAreaRange(List<CuboidRef> list, int n, float total, Random rng) {
        float r = rng.nextFloat() * total;
        float acc = 0f;
        for (int k = 0; k < n; k++) {
            acc += list.get(k).area;
            if (r <= acc) return list.get(k);
        }
        // This is reached only through float rounding. n must be at least 1 and must not exceed
        // the list size.
        return list.get(n - 1);
    }

    /**
     * This scratch array is shared by every instance. It starts with room for six faces and is
     * replaced only when a cuboid has more sides.
     */
    private static float[] faceAreas = new float[6];

    /** Pick one of the faces weighted by its real face area (so a 2×2 cap is ~2× a 2×1 side). */
    private static class_630.class_593 pickFace(CuboidRef ref, Random rng) {
        class_630.class_593[] sides = ((CuboidAccessor) (Object) ref.cuboid).votivedragons$sides();
        if (sides == null || sides.length == 0) return null;
        float total = 0f;
        float[] areas = faceAreas;
        if (areas.length < sides.length) { areas = new float[sides.length]; faceAreas = areas; }
        for (int s = 0; s < sides.length; s++) { areas[s] = quadArea(sides[s]); total += areas[s]; }
        // When every face has zero area, the face is picked uniformly instead.
        if (total <= 0f) return sides[rng.nextInt(sides.length)];
        float r = rng.nextFloat() * total;
        float acc = 0f;
        for (int s = 0; s < sides.length; s++) { acc += areas[s]; if (r <= acc) return sides[s]; }
        return sides[sides.length - 1];
    }

    private static float quadArea(class_630.class_593 q) {
        if (q == null || q.field_3502 == null || q.field_3502.length < 3) return 0f;
        // parallelogram area at a corner (exact for the planar quads these faces are)
        Vector3f a = q.field_3502[0].field_3605;
        Vector3f b = q.field_3502[1].field_3605;
        Vector3f c = q.field_3502[2].field_3605;
        float e1x = b.x - a.x, e1y = b.y - a.y, e1z = b.z - a.z;
        // e1 and e2 are consecutive edges, so the length of their cross product is the quad's
        // area. For example, a 2×1 face gives 2.
        float e2x = c.x - b.x, e2y = c.y - b.y, e2z = c.z - b.z;
        float cx = e1y * e2z - e1z * e2y;
        float cy = e1z * e2x - e1x * e2z;
        float cz = e1x * e2y - e1y * e2x;
        return (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
    }

    /** Uniformly sample a point on a quad in {@link class_630} local space, transform it into model space
     *  via {@code ref.xform} (the part's resting rotation+pivot), then to body space. */
    private void samplePointOnQuad(class_630.class_593 q, CuboidRef ref, Random rng, float[] outPos, int i, float[] outUv) {
        class_630.class_618[] v = q.field_3502;
        // A quad with fewer than 4 vertices puts the point at the origin with UV (0,0), and the
        // texture lookup decides whether it counts.
        if (v == null || v.length < 4) { outPos[i * 3] = 0f; outPos[i * 3 + 1] = 0f; outPos[i * 3 + 2] = 0f; outUv[0] = 0f; outUv[1] = 0f; return; }
        // a and b are independent and uniform in [0,1) along edges p0→p1 and p0→p3. This gives a
        // uniform point on the parallelogram they span, and the same a and b are reused for the
        // UV.
        float a = rng.nextFloat(), b = rng.nextFloat();
        Vector3f p0 = v[0].field_3605, p1 = v[1].field_3605, p3 = v[3].field_3605;
        float lx = p0.x + a * (p1.x - p0.x) + b * (p3.x - p0.x);
        float ly = p0.y + a * (p1.y - p0.y) + b * (p3.y - p0.y);
        float lz = p0.z + a * (p1.z - p0.z) + b * (p3.z - p0.z);
        // Part-local → model space (accounts for the resting rotation + pivot).
        Vector4f mv = ref.xform.transform(quadScratch.set(lx, ly, lz, 1f));
        float mx = mv.x, my = mv.y, mz = mv.z;
        // The mirror is applied after the transform, so it flips the wing about the model z = 0
        // plane, including the 2-unit shift.
        if (ref.flipZ) mz = -mz;
        // Model pixels → body space: negate x, measure y up from the feet at 24px, divide by 16, then scale.
        outPos[i * 3]     = -mx / 16f * BODY_SCALE;
        // For example, model y = 0 gives (24 − 0) / 16 × 0.9375 = 1.40625, and the feet at y = 24
        // map to 0.
        outPos[i * 3 + 1] = (FEET_OFFSET_PX - my) / 16f * BODY_SCALE;
        outPos[i * 3 + 2] = mz / 16f * BODY_SCALE;
        // Bilinear UV on the quad's planar UV basis (corners 0,1,3).
        float u0 = v[0].field_3604, u1 = v[1].field_3604, u3 = v[3].field_3604;
        float vv0 = v[0].field_3603, vv1 = v[1].field_3603, vv3 = v[3].field_3603;
        outUv[0] = u0 + a * (u1 - u0) + b * (u3 - u0);
        outUv[1] = vv0 + a * (vv1 - vv0) + b * (vv3 - vv0);
    }

    /**
     * This is 15/16.
     */
    private static final float BODY_SCALE = 0.9375f;
    private static final float FEET_OFFSET_PX = 24f;      // model y of the feet (legs bottom at 24px)
    private static final float[] NEUTRAL = {0.62f, 0.62f, 0.64f}; // color for points without a sampled texel

    // {cx,cy,cz,hx,hy,hz,weight}
    private static final float[][] BODY_BOXES = {
            {-0.115f,0.36f,0f, 0.100f,0.36f,0.100f, 1.0f}, // left leg
            { 0.115f,0.36f,0f, 0.100f,0.36f,0.100f, 1.0f}, // right leg
            { 0f,1.02f,0f,     0.260f,0.34f,0.130f, 2.2f}, // torso
            {-0.34f, 1.02f,0f, 0.100f,0.34f,0.100f, 0.9f}, // left arm
            { 0.34f, 1.02f,0f, 0.100f,0.34f,0.100f, 0.9f}, // right arm
            { 0f,1.62f,0f,     0.250f,0.25f,0.250f, 1.6f}, // head
    };

    private void sample(long seed) {
        fromModel = false;
        builtSkinId = null;
        Random rng = new Random(seed);
        float total = 0f;
        // The weights add up to 7.6, so the torso gets 2.2 / 7.6, about 29%, of the points.
        for (float[] b : BODY_BOXES) total += b[6];
        for (int i = 0; i < count; i++) {
            float r = rng.nextFloat() * total;
            // This defaults to the last box in case rounding leaves r just above the final
            // cumulative sum.
            float[] box = BODY_BOXES[BODY_BOXES.length - 1];
            float acc = 0f;
            for (float[] b : BODY_BOXES) { acc += b[6]; if (r <= acc) { box = b; break; } }
            // Each coordinate is uniform within ± the half-extent around the box center, so the
            // points fill the box volume.
            startLocal[i * 3]     = box[0] + (rng.nextFloat() - 0.5f) * 2f * box[3];
            startLocal[i * 3 + 1] = box[1] + (rng.nextFloat() - 0.5f) * 2f * box[4];
            startLocal[i * 3 + 2] = box[2] + (rng.nextFloat() - 0.5f) * 2f * box[5];
            startColor[i * 3] = NEUTRAL[0]; startColor[i * 3 + 1] = NEUTRAL[1]; startColor[i * 3 + 2] = NEUTRAL[2];
        }
    }
}
