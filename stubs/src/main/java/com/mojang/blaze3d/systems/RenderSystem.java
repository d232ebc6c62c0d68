// Stand-in for Minecraft's RenderSystem (com.mojang.blaze3d.systems); not served by any registry. Only what the mod and the other stand-ins call.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.class_2960;
import net.minecraft.class_5944;

/** Render state front end: GL state goes through GlStateManager; shader, shader colour and textures are not kept (nothing reads them). */
public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
        GlStateManager._enableBlend();
    }

    public static void disableBlend() {
        GlStateManager._disableBlend();
    }

    public static void blendFunc(GlStateManager.class_4535 src, GlStateManager.class_4534 dst) {
        GlStateManager._blendFunc(src.value, dst.value);
    }

    public static void blendFuncSeparate(GlStateManager.class_4535 srcRgb, GlStateManager.class_4534 dstRgb,
                                         GlStateManager.class_4535 srcAlpha, GlStateManager.class_4534 dstAlpha) {
        GlStateManager._blendFuncSeparate(srcRgb.value, dstRgb.value, srcAlpha.value, dstAlpha.value);
    }

    /** SRC_ALPHA / ONE_MINUS_SRC_ALPHA for colour, ONE / ZERO for alpha. */
    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA,
                GlStateManager.class_4535.ONE, GlStateManager.class_4534.ZERO);
    }

    public static void disableDepthTest() {
        GlStateManager._disableDepthTest();
    }

    public static void enableCull() {
        GlStateManager._enableCull();
    }

    public static void disableCull() {
        GlStateManager._disableCull();
    }

    public static void depthMask(boolean mask) {
        GlStateManager._depthMask(mask);
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GlStateManager._colorMask(red, green, blue, alpha);
    }

    public static void viewport(int x, int y, int width, int height) {
        GlStateManager._viewport(x, y, width, height);
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }

    /** The supplier runs now, as when Minecraft makes the program current. */
    public static void setShader(Supplier<class_5944> supplier) {
        supplier.get();
    }

    public static void setShaderTexture(int unit, class_2960 texture) {
    }
}
