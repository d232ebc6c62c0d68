/*
 * Supplies the glow pass for dragon models. A model key picks a glow texture, whose image is read
 * once into an on/off pixel mask. Cubes are then tested once each for whether any face's UV area
 * covers a lit pixel. strength fades the glow per dragon around transformations, and layer gives
 * an additive-blend render layer for the texture. Masks, cube results and fade timers sit in
 * static HashMaps filled on first use; the code here never removes entries.
 */
package daldelin.dragons.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_4668;
import net.minecraft.class_757;

import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.state.DragonModelState;

@Environment(EnvType.CLIENT)
public final class DragonGlow {

    private DragonGlow() {}

    /**
     * Only these three keys have glow textures; textureFor returns null for the rest.
     */
    private static final Map<String, class_2960> GLOW = Map.of(
            "ice", DaldelinDragons.id("textures/entity/dragon/dragon_ice_glow.png"),
            "ignis", DaldelinDragons.id("textures/entity/dragon/dragon_glow.png"),
            "wyvern3", DaldelinDragons.id("textures/entity/dragon/dragon_wyvern3_glow.png")
    );

    @Environment(EnvType.CLIENT)
    private record Mask(int w, int h, boolean[] on) {}

    /**
     * An empty Optional records a texture that could not be read, so it is not read again.
     */
    private static final Map<class_2960, Optional<Mask>> MASKS = new HashMap<>();
    /**
     * Keyed by cube identity, since the same cube object is tested each frame.
     */
    private static final Map<class_2960, IdentityHashMap<GeoCube, Boolean>> CUBES = new HashMap<>();

    // Additive-blend layer per glow texture.
    private static final Function<class_2960, class_1921> LAYER = class_156.method_34866(tex -> class_1921.method_24049(
            "votivedragons_glow",
            class_290.field_1580,
            class_293.class_5596.field_27382,
            1536,
            false,
            true,
            class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(class_757::method_34515))
                    .method_34577(new class_4668.class_4683(tex, false, false))
                    .method_23615(new class_4668.class_4685("votivedragons_glow_add", () -> {
                        // ONE, ONE adds the glow colour onto what is already drawn, so black
                        // texels add nothing and lit ones brighten.
                        RenderSystem.enableBlend();
                        RenderSystem.blendFunc(GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE);
                    }, () -> {
                        // Teardown restores blend state so later layers are not drawn additively.
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    }))
                    .method_23603(new class_4668.class_4671(false))
                    .method_23616(new class_4668.class_4686(true, false))
                    .method_23617(false)));

    public static class_1921 layer(class_2960 tex) {
        return LAYER.apply(tex);
    }

    /**
     * Per-UUID state: [0] is the nanoTime of the last change, [1] is 1 while transforming, else 0.
     */
    private static final Map<UUID, long[]> PHASE = new HashMap<>();
    private static final double FADE_IN_SEC = 1.2;
    private static final double FADE_OUT_SEC = 0.4;

    public static float strength(UUID id, boolean transforming, boolean reverse) {
        long now = System.nanoTime();
        // A new entry is dated 60 s back, so a dragon first seen not transforming glows at full
        // strength instead of fading in.
        long[] st = PHASE.computeIfAbsent(id, k -> new long[]{now - 60_000_000_000L, transforming ? 1L : 0L});
        // Restarts the timer only when the transforming flag flips.
        if ((st[1] == 1L) != transforming) {
            st[0] = now;
            st[1] = transforming ? 1L : 0L;
        }
        double s = (now - st[0]) / 1.0e9;
        if (!transforming) {
            // Fades in over 1.2 s after a transformation ends: 0.6 s later gives 0.5, full from
            // 1.2 s.
            return (float) Math.min(1.0, s / FADE_IN_SEC);
        }
        // A forward transformation drops the glow at once; a reverse one fades it from 1 to 0 over
        // 0.4 s, e.g. 0.75 after 0.1 s.
        return reverse ? (float) Math.max(0.0, 1.0 - s / FADE_OUT_SEC) : 0f;
    }

    public static class_2960 textureFor(UUID id) {
        // The key is normalized, so a missing or unknown key falls back to ignis and its glow
        // texture.
        class_2960 tex = GLOW.get(DragonModelRegistry.normalize(DragonModelState.get(id)));
        // Null when the model has no glow texture or its mask could not be loaded, which loads the
        // mask as a side effect.
        return tex != null && mask(tex) != null ? tex : null;
    }

    public static boolean cubeGlows(class_2960 tex, GeoCube cube) {
        IdentityHashMap<GeoCube, Boolean> m = CUBES.computeIfAbsent(tex, k -> new IdentityHashMap<>());
        Boolean b = m.get(cube);
        if (b == null) {
            // A texture with no mask scans as false, and that result is cached too.
            b = scan(mask(tex), cube);
            m.put(cube, b);
        }
        return b;
    }

    // True if any opaque mask pixel lies inside the UV bounds of one of the cube's faces.
    private static boolean scan(Mask mk, GeoCube cube) {
        if (mk == null) return false;
        for (GeoQuad q : cube.quads()) {
            if (q == null) continue;
            // Starts inverted, so a quad with no vertices gives an empty range and is skipped.
            float u0 = 1f, v0 = 1f, u1 = 0f, v1 = 0f;
            for (GeoVertex v : q.vertices()) {
                u0 = Math.min(u0, v.texU());
                u1 = Math.max(u1, v.texU());
                v0 = Math.min(v0, v.texV());
                v1 = Math.max(v1, v.texV());
            }
            // Floor and ceil widen the bounds to every pixel the UVs touch, clamped to the image;
            // u 0.25 to 0.5 on a 64-wide mask gives columns 16 to 31.
            int x0 = Math.max(0, (int) Math.floor(u0 * mk.w));
            int x1 = Math.min(mk.w, (int) Math.ceil(u1 * mk.w));
            int y0 = Math.max(0, (int) Math.floor(v0 * mk.h));
            int y1 = Math.min(mk.h, (int) Math.ceil(v1 * mk.h));
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    if (mk.on[y * mk.w + x]) return true;
                }
            }
        }
        return false;
    }

    private static Mask mask(class_2960 tex) {
        // Loads at most once per texture; a failed load stays cached as empty.
        return MASKS.computeIfAbsent(tex, DragonGlow::load).orElse(null);
    }

    private static Optional<Mask> load(class_2960 tex) {
        try {
            Optional<class_3298> res = class_310.method_1551().method_1478().method_14486(tex);
            if (res.isEmpty()) return Optional.empty();
            // try-with-resources closes both the stream and the decoded image.
            try (InputStream in = res.get().method_14482(); class_1011 img = class_1011.method_4309(in)) {
                int w = img.method_4307(), h = img.method_4323();
                boolean[] on = new boolean[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Any nonzero top byte of the pixel value counts as on, so even faint
                        // pixels mark a cube as glowing.
                        on[y * w + x] = (img.method_4315(x, y) >>> 24) != 0;
                    }
                }
                return Optional.of(new Mask(w, h, on));
            }
        } catch (Throwable t) {
            DaldelinDragons.LOGGER.warn("[DaldelinDragons] свечение: не прочитать {}", tex, t);
            return Optional.empty();
        }
    }
}
