/*
 * Maps model key strings to the geometry, texture, animation files and gameplay traits of each
 * dragon form. The key for a dragon comes from DragonModelState by UUID. byKey and normalize fall
 * back to the ignis model for a missing or unknown key. Predicates built on that answer per-dragon
 * questions such as skill slots, roar and rest clips. Scale comes from traits combined with the
 * entity's own factor.
 */
package daldelin.dragons.client.render;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_2960;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.state.DragonModelState;

@Environment(EnvType.CLIENT)
public final class DragonModelRegistry {

    public static final String DEFAULT_KEY = "ignis";

    @Environment(EnvType.CLIENT)
    public record Traits(float scale, boolean fireball, boolean breath, int seats, float wingsMul, float biteMul, boolean fixedSize) {
        public static final Traits DEFAULT = new Traits(1.0f, true, true, 3, 1.0f, 1.0f);
        public static final Traits STANDARD = new Traits(1.1765f, true, true, 3, 1.0f, 1.0f, true);
        /**
         * Six-argument form defaults fixedSize to false, as DEFAULT uses.
         */
        public Traits(float scale, boolean fireball, boolean breath, int seats, float wingsMul, float biteMul) {
            this(scale, fireball, breath, seats, wingsMul, biteMul, false);
        }
    }

    public static float sizeMul(class_1309 e) {
        Traits t = traitsOf(e.method_5667());
        // With fixedSize the entity's own factor (method_17825) is divided out, so renderScale
        // equals scale: for STANDARD at factor 2, sizeMul is 0.588 and renderScale 1.1765. The
        // 0.05 floor stops a zero or tiny factor from dividing to infinity.
        return t.fixedSize() ? t.scale() / Math.max(0.05f, e.method_17825()) : t.scale();
    }

    public static float renderScale(class_1309 e) { return e.method_17825() * sizeMul(e); }

    @Environment(EnvType.CLIENT)
    public record Model(String key, class_2960 geo, class_2960 texture, class_2960 animation, class_2960[] animationFallbacks, Traits traits) {}

    private static final class_2960 BASE_ANIMATION =
            DaldelinDragons.id("animations/dragon.animation.json");
    private static final class_2960 IGNIS_ANIMATION =
            DaldelinDragons.id("animations/dragon_ignis.animation.json");
    private static final class_2960 IGNIS_EXTRA_ANIMATION =
            DaldelinDragons.id("animations/dragon_ignis_extra.animation.json");
    private static final class_2960 BROWN_ANIMATION =
            DaldelinDragons.id("animations/dragon_brown.animation.json");

    private static final class_2960[] NO_FALLBACK = new class_2960[0];
    private static final class_2960[] BASE_FALLBACK = {BASE_ANIMATION};
    private static final class_2960[] IGNIS_FALLBACK = {BROWN_ANIMATION};

    private static final Model IGNIS = new Model(DEFAULT_KEY,
            DaldelinDragons.id("geo/dragon.geo.json"),
            DaldelinDragons.id("textures/entity/dragon/dragon.png"),
            IGNIS_ANIMATION,
            IGNIS_FALLBACK,
            Traits.DEFAULT);

    private static Model extra(String key) { return extra(key, Traits.DEFAULT); }
    /**
     * Builds every path from the key by the dragon_<key> naming pattern, with the base animation
     * as fallback.
     */
    private static Model extra(String key, Traits traits) {
        return new Model(key,
                DaldelinDragons.id("geo/dragon_" + key + ".geo.json"),
                DaldelinDragons.id("textures/entity/dragon/dragon_" + key + ".png"),
                DaldelinDragons.id("animations/dragon_" + key + ".animation.json"),
                BASE_FALLBACK,
                traits);
    }

    /**
     * Keys must be lower case without spaces, since normalize trims and lowercases before looking
     * up; Map.ofEntries rejects duplicate keys when the class loads.
     */
    private static final Map<String, Model> MODELS = Map.ofEntries(
            Map.entry(DEFAULT_KEY, IGNIS),

            Map.entry("brown", extra("brown", Traits.STANDARD)),
            Map.entry("red_queen", extra("red_queen", Traits.STANDARD)),
            Map.entry("white", extra("white", Traits.STANDARD)),
            Map.entry("ice", extra("ice", Traits.STANDARD)),
            Map.entry("wyvern",
                    new Model("wyvern",
                            DaldelinDragons.id("geo/dragon_wyvern.geo.json"),
                            DaldelinDragons.id("textures/entity/dragon/dragon_wyvern_base.png"),
                            IGNIS_ANIMATION,
                            new class_2960[] { DaldelinDragons.id("animations/dragon_wyvern.animation.json"), BROWN_ANIMATION },
                            Traits.DEFAULT)),

            Map.entry("wyvern2",
                    extra("wyvern2", new Traits(0.6f, false, false, 2, 0.5f, 0.5f))),

            Map.entry("wyvern2_large", new Model("wyvern2_large",
                    DaldelinDragons.id("geo/dragon_wyvern2.geo.json"),
                    DaldelinDragons.id("textures/entity/dragon/dragon_wyvern2.png"),
                    DaldelinDragons.id("animations/dragon_wyvern2.animation.json"),
                    BASE_FALLBACK, new Traits(0.86f, false, true, 2, 0.5f, 0.5f))),

            Map.entry("wyvern3",
                    new Model("wyvern3",
                            DaldelinDragons.id("geo/dragon_wyvern3.geo.json"),
                            DaldelinDragons.id("textures/entity/dragon/dragon_wyvern3.png"),
                            IGNIS_ANIMATION,
                            new class_2960[] { DaldelinDragons.id("animations/dragon_wyvern3.animation.json"), BROWN_ANIMATION },
                            Traits.DEFAULT)),

            Map.entry("tiamat", new Model("tiamat",
                    DaldelinDragons.id("geo/tiamat.geo.json"),
                    DaldelinDragons.id("textures/entity/dragon/tiamat.png"),
                    DaldelinDragons.id("animations/tiamat.animation.json"),
                    NO_FALLBACK, new Traits(1.0f, false, false, 1, 0.0f, 0.0f))),

            Map.entry("snake", new Model("snake",
                    DaldelinDragons.id("geo/snake.geo.json"),
                    DaldelinDragons.id("textures/entity/dragon/snake.png"),
                    DaldelinDragons.id("animations/snake.animation.json"),
                    NO_FALLBACK, new Traits(1.0f, false, false, 0, 0.0f, 0.0f)))
    );

    private DragonModelRegistry() {}

    /**
     * Uses the stored key as is, with no trimming or lowercasing; unknown keys get ignis traits.
     */
    public static Traits traitsOf(UUID id) { return byKey(DragonModelState.get(id)).traits(); }

    public static boolean isTiamat(UUID id) {
        // Exact match on the stored key, unlike isIgnis, which normalizes.
        return "tiamat".equals(DragonModelState.get(id));
    }

    public static boolean isIgnis(UUID id) {
        // Also true for a missing or unknown key, since normalize maps those to ignis.
        return DEFAULT_KEY.equals(normalize(DragonModelState.get(id)));
    }

    public static boolean hasRoar(UUID id) {
        Model m = byKey(DragonModelState.get(id));
        // True for ignis, wyvern, wyvern3 and every extra() model via the base fallback; false
        // only for tiamat and snake.
        if (BASE_ANIMATION.equals(m.animation()) || IGNIS_ANIMATION.equals(m.animation())) return true;
        for (class_2960 f : m.animationFallbacks()) if (BASE_ANIMATION.equals(f)) return true;
        return false;
    }

    public static boolean hasRestClips(UUID id) {
        String k = normalize(DragonModelState.get(id));
        // Keys normalize to ignis for missing or unknown values, so those count too.
        return DEFAULT_KEY.equals(k) || "wyvern".equals(k) || "wyvern3".equals(k);
    }

    public static boolean isSnake(UUID id) {
        return "snake".equals(DragonModelState.get(id));
    }

    public static boolean isIce(UUID id) {
        return "ice".equals(DragonModelState.get(id));
    }

    public static boolean isCreature(UUID id) { return isTiamat(id) || isSnake(id); }

    public static boolean allowsSkill(UUID id, int slot) {
        if (isSnake(id)) return false;
        // Tiamat takes slots 1 to 5 regardless of traits.
        if (isTiamat(id)) return slot >= 1 && slot <= 5;
        Traits t = traitsOf(id);
        // Slot 3 needs fireball and slot 4 needs breath: wyvern2 gets 1, 2, 5, 6, and
        // wyvern2_large also gets 4.
        return slot >= 1 && slot <= 6
                && (slot != 3 || t.fireball())
                && (slot != 4 || t.breath());
    }

    public static String normalize(String key) {
        if (key == null) return DEFAULT_KEY;
        String k = key.trim().toLowerCase(Locale.ROOT);
        // Example: " Ice " becomes "ice"; "gold" becomes "ignis".
        return MODELS.containsKey(k) ? k : DEFAULT_KEY;
    }

    public static Model byKey(String key) {
        // Exact lookup with no normalization; null or unknown keys give the ignis model.
        Model m = key == null ? null : MODELS.get(key);
        return m != null ? m : IGNIS;
    }
}
