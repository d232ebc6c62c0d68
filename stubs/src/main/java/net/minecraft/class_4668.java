// Stand-in for Minecraft's RenderPhase (class_4668) and the nested phases the mod builds; not served by any registry. Only what the mod calls.
package net.minecraft;

import java.util.Optional;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

/** A named piece of render state with a set-up and a clear action. */
public abstract class class_4668 {
    /** TRANSLUCENT_TRANSPARENCY: straight alpha blending. */
    public static final class_4685 field_21370 = new class_4685("translucent_transparency", () -> {
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA,
                GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
    }, () -> {
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    });
    /** DISABLE_CULLING */
    public static final class_4671 field_21345 = new class_4671(false);
    /** ENABLE_LIGHTMAP */
    public static final class_4676 field_21383 = new class_4676(true);
    /** ENABLE_OVERLAY_COLOR */
    public static final class_4679 field_21385 = new class_4679(true);

    protected final String name;
    private final Runnable beginAction;
    private final Runnable endAction;

    public class_4668(String name, Runnable beginAction, Runnable endAction) {
        this.name = name;
        this.beginAction = beginAction;
        this.endAction = endAction;
    }

    /** startDrawing() */
    public void method_23516() {
        beginAction.run();
    }

    /** endDrawing() */
    public void method_23518() {
        endAction.run();
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Transparency: blend set-up given as two actions. */
    public static class class_4685 extends class_4668 {
        public class_4685(String name, Runnable beginAction, Runnable endAction) {
            super(name, beginAction, endAction);
        }
    }

    /** Cull: false turns face culling off while drawing. */
    public static class class_4671 extends class_4668 {
        private final boolean cull;

        public class_4671(boolean cull) {
            super("cull", () -> {
                if (!cull) RenderSystem.disableCull();
            }, () -> {
                if (!cull) RenderSystem.enableCull();
            });
            this.cull = cull;
        }

        @Override
        public String toString() {
            return name + "[" + cull + "]";
        }
    }

    /** WriteMaskState(color, depth) */
    public static class class_4686 extends class_4668 {
        private final boolean color;
        private final boolean depth;

        public class_4686(boolean color, boolean depth) {
            super("write_mask_state", () -> {
                if (!depth) RenderSystem.depthMask(false);
                if (!color) RenderSystem.colorMask(false, false, false, false);
            }, () -> {
                if (!depth) RenderSystem.depthMask(true);
                if (!color) RenderSystem.colorMask(true, true, true, true);
            });
            this.color = color;
            this.depth = depth;
        }

        @Override
        public String toString() {
            return name + "[writeColor=" + color + ", writeDepth=" + depth + "]";
        }
    }

    /** TextureBase */
    public static class class_5939 extends class_4668 {
        public class_5939(Runnable beginAction, Runnable endAction) {
            super("texture", beginAction, endAction);
        }

        /** The texture this phase binds, if any. */
        public Optional<class_2960> getTextureId() {
            return Optional.empty();
        }
    }

    /** Texture(id, blur, mipmap): binds the texture to shader texture unit 0. */
    public static class class_4683 extends class_5939 {
        private final Optional<class_2960> id;
        private final boolean blur;
        private final boolean mipmap;

        public class_4683(class_2960 id, boolean blur, boolean mipmap) {
            super(() -> RenderSystem.setShaderTexture(0, id), () -> { });
            this.id = Optional.of(id);
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        public Optional<class_2960> getTextureId() {
            return id;
        }

        @Override
        public String toString() {
            return name + "[" + id.get() + "(blur=" + blur + ", mipmap=" + mipmap + ")]";
        }
    }

    /** ShaderProgram phase: makes the supplied core shader current when drawing starts. */
    public static class class_5942 extends class_4668 {
        public class_5942(Supplier<class_5944> supplier) {
            super("shader", () -> RenderSystem.setShader(supplier), () -> { });
        }
    }

    /** Toggleable: an on/off phase. */
    public static class class_4670 extends class_4668 {
        private final boolean enabled;

        public class_4670(String name, Runnable beginAction, Runnable endAction, boolean enabled) {
            super(name, beginAction, endAction);
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return name + "[" + enabled + "]";
        }
    }

    /** Lightmap: the host has no lightmap texture, so only the flag is kept. */
    public static class class_4676 extends class_4670 {
        public class_4676(boolean enabled) {
            super("lightmap", () -> { }, () -> { }, enabled);
        }
    }

    /** Overlay: the host has no overlay texture, so only the flag is kept. */
    public static class class_4679 extends class_4670 {
        public class_4679(boolean enabled) {
            super("overlay", () -> { }, () -> { }, enabled);
        }
    }
}
