package daldelin.dragons.client.render.dissolve;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;

import daldelin.dragons.client.mixin.RenderLayerInvoker;

/**
 * Render layers for the transformation dissolve and reveal effects. Each layer binds
 * one of the dissolve core shaders to a per-texture entity-style layer; layers are
 * built once per texture and cached.
 */
@Environment(EnvType.CLIENT)
public final class DissolveRenderLayers {
    private DissolveRenderLayers() {}

    // Shared shader phases. The supplier pushes the current uniforms each time the
    // program is fetched for a draw.
    private static final class_4668.class_5942 DISSOLVE_PROGRAM = new class_4668.class_5942(() -> {
        DissolveShaders.pushDissolve();
        return DissolveShaders.dissolveProgram();
    });
    private static final class_4668.class_5942 REVEAL_PROGRAM = new class_4668.class_5942(() -> {
        DissolveShaders.pushReveal();
        return DissolveShaders.revealProgram();
    });

    private static class_1921 build(String name, class_2960 texture, class_4668.class_5942 program) {
        class_1921.class_4688 params = class_1921.class_4688.method_23598()
            .method_34578(program)
            .method_34577(new class_4668.class_4683(texture, false, false))
            .method_23615(class_4668.field_21370)
            .method_23603(class_4668.field_21345)
            .method_23608(class_4668.field_21383)
            .method_23611(class_4668.field_21385)
            .method_23617(true);
        // Every texture's layer shares this name and these settings; only the bound texture
        // differs.
        return RenderLayerInvoker.votivedragons$of(
            name,
            class_290.field_1580,
            class_293.class_5596.field_27382,
            1536, params);
    }

    /**
     * computeIfAbsent on a ConcurrentHashMap builds each texture's layer at most once, even under
     * concurrent calls. Entries are never removed, so there is one layer per distinct texture for
     * the life of the class.
     */
    private static final Map<class_2960, class_1921> DISSOLVE_CACHE = new ConcurrentHashMap<>();
    private static final Map<class_2960, class_1921> REVEAL_CACHE = new ConcurrentHashMap<>();
    private static final Function<class_2960, class_1921> DISSOLVE_FN =
        tex -> build("votivedragons_entity_dissolve", tex, DISSOLVE_PROGRAM);
    private static final Function<class_2960, class_1921> REVEAL_FN =
        tex -> build("votivedragons_entity_reveal", tex, REVEAL_PROGRAM);

    /** Layer drawing the given texture with the dissolve shader. */
    public static class_1921 dissolve(class_2960 texture) {
        // The first call for a texture builds the layer, and later calls return that same
        // instance.
        return DISSOLVE_CACHE.computeIfAbsent(texture, DISSOLVE_FN);
    }

    /** Layer drawing the given texture with the reveal shader. */
    public static class_1921 reveal(class_2960 texture) {
        return REVEAL_CACHE.computeIfAbsent(texture, REVEAL_FN);
    }
}
