// Stand-in for Minecraft's RenderLayer (class_1921) with MultiPhase (class_4687) and MultiPhaseParameters (class_4688); not served by any registry. Only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A named layer: draw mode and the phases run around its draw (format, buffer size and flags are not kept). */
public abstract class class_1921 extends class_4668 {
    private static final class_4668.class_5942 ENTITY_TRANSLUCENT_PROGRAM =
            new class_4668.class_5942(() -> class_5944.byName("rendertype_entity_translucent"));
    private static final class_4668.class_5942 ENTITY_CUTOUT_NO_CULL_PROGRAM =
            new class_4668.class_5942(() -> class_5944.byName("rendertype_entity_cutout_no_cull"));
    private static final Map<class_2960, class_1921> ENTITY_TRANSLUCENT = new ConcurrentHashMap<>();
    private static final Map<class_2960, class_1921> ENTITY_CUTOUT_NO_CULL = new ConcurrentHashMap<>();

    private final class_293.class_5596 drawMode;

    public class_1921(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize,
                      boolean hasCrumbling, boolean translucent, Runnable startAction, Runnable endAction) {
        super(name, startAction, endAction);
        this.drawMode = drawMode;
    }

    /** getEntityTranslucent(Identifier): one layer per texture. */
    public static class_1921 method_23580(class_2960 texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, tex -> method_24049("entity_translucent",
                class_290.field_1580, class_293.class_5596.field_27382, 1536, true, true,
                class_4688.method_23598()
                        .method_34578(ENTITY_TRANSLUCENT_PROGRAM)
                        .method_34577(new class_4668.class_4683(tex, false, false))
                        .method_23615(class_4668.field_21370)
                        .method_23603(class_4668.field_21345)
                        .method_23608(class_4668.field_21383)
                        .method_23611(class_4668.field_21385)
                        .method_23617(true)));
    }

    /** getEntityCutoutNoCull(Identifier): one layer per texture. */
    public static class_1921 method_23578(class_2960 texture) {
        return ENTITY_CUTOUT_NO_CULL.computeIfAbsent(texture, tex -> method_24049("entity_cutout_no_cull",
                class_290.field_1580, class_293.class_5596.field_27382, 1536, true, false,
                class_4688.method_23598()
                        .method_34578(ENTITY_CUTOUT_NO_CULL_PROGRAM)
                        .method_34577(new class_4668.class_4683(tex, false, false))
                        .method_23603(class_4668.field_21345)
                        .method_23608(class_4668.field_21383)
                        .method_23611(class_4668.field_21385)
                        .method_23617(true)));
    }

    /** of(name, format, mode, bufferSize, hasCrumbling, translucent, phases) */
    public static class_4687 method_24049(String name, class_293 vertexFormat, class_293.class_5596 drawMode,
                                          int expectedBufferSize, boolean hasCrumbling, boolean translucent,
                                          class_4688 phases) {
        return new class_4687(name, vertexFormat, drawMode, expectedBufferSize, hasCrumbling, translucent, phases);
    }

    /** of(name, format, mode, bufferSize, phases); reached by the mod through its invoker mixin. */
    private static class_4687 method_24048(String name, class_293 vertexFormat, class_293.class_5596 drawMode,
                                           int expectedBufferSize, class_4688 phases) {
        return method_24049(name, vertexFormat, drawMode, expectedBufferSize, false, false, phases);
    }

    public class_293.class_5596 getDrawMode() {
        return drawMode;
    }

    /** The texture the layer binds, or null. */
    public class_2960 getTexture() {
        return null;
    }

    /** MultiPhase: a layer whose start/end run its parameters' phases in order. */
    public static final class class_4687 extends class_1921 {
        private final class_4688 phases;

        class_4687(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize,
                   boolean hasCrumbling, boolean translucent, class_4688 phases) {
            super(name, vertexFormat, drawMode, expectedBufferSize, hasCrumbling, translucent,
                    () -> phases.phases.forEach(class_4668::method_23516),
                    () -> phases.phases.forEach(class_4668::method_23518));
            this.phases = phases;
        }

        @Override
        public class_2960 getTexture() {
            return phases.texture == null ? null : phases.texture.getTextureId().orElse(null);
        }

        @Override
        public String toString() {
            return "RenderLayer[" + name + ":" + phases + "]";
        }
    }

    /** MultiPhaseParameters: the phases set through the builder, in drawing order. */
    public static final class class_4688 {
        final class_4668.class_5939 texture;
        final List<class_4668> phases;
        final boolean affectsOutline;

        private class_4688(class_4668.class_5939 texture, List<class_4668> phases, boolean affectsOutline) {
            this.texture = texture;
            this.phases = Collections.unmodifiableList(phases);
            this.affectsOutline = affectsOutline;
        }

        /** builder() */
        public static class_4689 method_23598() {
            return new class_4689();
        }

        @Override
        public String toString() {
            return phases + (affectsOutline ? ", outline" : "");
        }

        /** MultiPhaseParameters.Builder */
        public static final class class_4689 {
            private class_4668.class_5939 texture;
            private class_4668.class_5942 program;
            private class_4668.class_4685 transparency;
            private class_4668.class_4671 cull;
            private class_4668.class_4676 lightmap;
            private class_4668.class_4679 overlay;
            private class_4668.class_4686 writeMaskState;

            class_4689() {
            }

            /** texture(TextureBase) */
            public class_4689 method_34577(class_4668.class_5939 texture) {
                this.texture = texture;
                return this;
            }

            /** program(ShaderProgram phase) */
            public class_4689 method_34578(class_4668.class_5942 program) {
                this.program = program;
                return this;
            }

            /** transparency(Transparency) */
            public class_4689 method_23615(class_4668.class_4685 transparency) {
                this.transparency = transparency;
                return this;
            }

            /** cull(Cull) */
            public class_4689 method_23603(class_4668.class_4671 cull) {
                this.cull = cull;
                return this;
            }

            /** lightmap(Lightmap) */
            public class_4689 method_23608(class_4668.class_4676 lightmap) {
                this.lightmap = lightmap;
                return this;
            }

            /** overlay(Overlay) */
            public class_4689 method_23611(class_4668.class_4679 overlay) {
                this.overlay = overlay;
                return this;
            }

            /** writeMaskState(WriteMaskState) */
            public class_4689 method_23616(class_4668.class_4686 writeMaskState) {
                this.writeMaskState = writeMaskState;
                return this;
            }

            /** build(affectsOutline) */
            public class_4688 method_23617(boolean affectsOutline) {
                List<class_4668> list = new ArrayList<>();
                // Unset phases stay null and are left out here, while Minecraft's builder starts
                // each phase at a default, such as culling on and all write masks.
                for (class_4668 phase : new class_4668[] {texture, program, transparency, cull, lightmap, overlay, writeMaskState}) {
                    if (phase != null) list.add(phase);
                }
                // Only the flag is kept, while Minecraft's build turns it into an outline mode
                // that gives textured layers a matching outline layer.
                return new class_4688(texture, list, affectsOutline);
            }
        }
    }
}
