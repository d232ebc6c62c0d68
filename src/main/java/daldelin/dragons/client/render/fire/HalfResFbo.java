/*
 * Manages an offscreen framebuffer whose single RGBA8 colour texture is the current viewport size
 * divided by div. begin records the bound framebuffer and viewport, resizes the target through
 * ensure when needed, binds it and clears it to transparent black. end restores the recorded pair,
 * so each begin must come before its end. texId exposes the texture for sampling after end.
 */
package daldelin.dragons.client.render.fire;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/** FBO пониженного разрешения с RGBA8-текстурой. {@link #begin()} биндит его и очищает,
 * {@link #end()} возвращает прежний FBO и viewport. */
@Environment(EnvType.CLIENT)
final class HalfResFbo {

    /** Делитель размера к основному (например 2 = полуразрешение). */
    private final int div;

    /**
     * GL ids and the current size; 0 means not yet created.
     */
    private int tex;
    private int fbo;
    private int w;
    private int h;
    /**
     * Framebuffer binding and viewport captured by begin, for end to restore.
     */
    private int prevFbo;
    private final int[] prevViewport = new int[4];

    HalfResFbo(int div) {
        this.div = div;
        this.tex = 0;
        this.fbo = 0;
        this.w = 0;
        this.h = 0;
    }

    int texId() { return tex; }
    int width() { return w; }
    int height() { return h; }

    /** Биндит FBO и очищает цвет в 0. false — у текущего viewport нулевой размер. */
    boolean begin() {
        prevFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, prevViewport);
        int vw = prevViewport[2], vh = prevViewport[3];
        // On a zero-size viewport nothing is bound or cleared, though the previous state has
        // already been recorded.
        if (vw <= 0 || vh <= 0) return false;
        // A 1920x1080 viewport with div 2 gives 960x540; each side is at least 1 pixel.
        ensure(Math.max(1, vw / div), Math.max(1, vh / div));
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL11.glViewport(0, 0, w, h);
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        return true;
    }

    /** Возвращается в предыдущий FBO и восстанавливает viewport. */
    void end() {
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
        GL11.glViewport(prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3]);
    }

    /** Пересоздаёт текстуру+FBO при смене размера. */
    private void ensure(int width, int height) {
        // Reuses the existing texture and framebuffer when the size matches, so a steady viewport
        // costs no reallocation.
        if (tex != 0 && w == width && h == height) return;
        if (tex != 0) { GL11.glDeleteTextures(tex); GL30.glDeleteFramebuffers(fbo); }
        tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        fbo = GL30.glGenFramebuffers();
        // Leaves the new framebuffer bound for drawing; begin binds it again right after.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tex, 0);
        w = width; h = height;
    }

    /**
     * Deletes whatever exists and zeroes the size, so the next begin recreates both.
     */
    void destroy() {
        if (tex != 0) { GL11.glDeleteTextures(tex); tex = 0; }
        if (fbo != 0) { GL30.glDeleteFramebuffers(fbo); fbo = 0; }
        w = h = 0;
    }
}
