// Stand-in for Minecraft's GlStateManager (com.mojang.blaze3d.platform); not served by any registry. Only what the mod and the other stand-ins call.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/** Thin layer over OpenGL. Calls are skipped when the calling thread has no current GL context. */
public final class GlStateManager {
    private GlStateManager() {
    }

    private static boolean hasContext() {
        try {
            return GL.getCapabilities() != null;
        } catch (IllegalStateException | LinkageError e) {
            return false;
        }
    }

    /**
     * Minecraft's GlStateManager keeps a cached copy of this GL state and skips calls that change
     * nothing, but each method here forwards every call to GL.
     */
    public static void _enableBlend() {
        if (hasContext()) GL11.glEnable(GL11.GL_BLEND);
    }

    public static void _disableBlend() {
        if (hasContext()) GL11.glDisable(GL11.GL_BLEND);
    }

    public static void _blendFunc(int src, int dst) {
        if (hasContext()) GL11.glBlendFunc(src, dst);
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        if (hasContext()) GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void _disableDepthTest() {
        if (hasContext()) GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void _enableCull() {
        if (hasContext()) GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void _disableCull() {
        if (hasContext()) GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static void _depthMask(boolean mask) {
        if (hasContext()) GL11.glDepthMask(mask);
    }

    public static void _colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        if (hasContext()) GL11.glColorMask(red, green, blue, alpha);
    }

    public static void _viewport(int x, int y, int width, int height) {
        if (hasContext()) GL11.glViewport(x, y, width, height);
    }

    public static void _activeTexture(int texture) {
        if (hasContext()) GL13.glActiveTexture(texture);
    }

    /** Binds a 2D texture on the active unit. */
    public static void _bindTexture(int texture) {
        if (hasContext()) GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void _glBindVertexArray(int array) {
        if (hasContext()) GL30.glBindVertexArray(array);
    }

    /** SrcFactor */
    public enum class_4535 {
        /**
         * Minecraft's SrcFactor has more constants than the two here.
         */
        ONE(GL11.GL_ONE),
        SRC_ALPHA(GL11.GL_SRC_ALPHA);

        public final int value;

        class_4535(int value) {
            this.value = value;
        }
    }

    /** DstFactor */
    public enum class_4534 {
        ZERO(GL11.GL_ZERO),
        ONE(GL11.GL_ONE),
        ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        public final int value;

        class_4534(int value) {
            this.value = value;
        }
    }
}
