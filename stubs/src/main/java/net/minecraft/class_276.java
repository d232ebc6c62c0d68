// Stand-in for Minecraft's Framebuffer (class_276); not served by any registry. Only what the mod calls,
// plus what the host draws and reads back with. A GL framebuffer object with an RGBA8 colour texture and a
// depth texture (DEPTH_COMPONENT, float, no compare mode, so shaders can sample it), made when constructed
// (a GL context must be current).
package net.minecraft;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public class class_276 {
    /** textureWidth */
    public int field_1482;
    /** textureHeight */
    public int field_1481;
    public int fbo = -1;
    private int colorAttachment = -1;
    private int depthAttachment = -1;

    public class_276(int width, int height) {
        resize(width, height);
    }

    /** getDepthAttachment: the depth texture's GL name. */
    public int method_30278() {
        return depthAttachment;
    }

    /** beginWrite(setViewport): binds the framebuffer for drawing (and reading). */
    public void method_1235(boolean setViewport) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        if (setViewport) GL11.glViewport(0, 0, field_1482, field_1481);
    }

    // ---- host side ----

    public int getColorAttachment() {
        return colorAttachment;
    }

    /** Binds the default framebuffer again. */
    public void endWrite() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** Clears colour to the given RGBA and depth to 1. */
    public void clear(float r, float g, float b, float a) {
        method_1235(true);
        GL11.glClearColor(r, g, b, a);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
    }

    /** (Re)creates the attachments at the given size. */
    public void resize(int width, int height) {
        delete();
        field_1482 = width;
        field_1481 = height;
        fbo = GL30.glGenFramebuffers();
        colorAttachment = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorAttachment);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        depthAttachment = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthAttachment);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, width, height, 0,
                GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D,
                colorAttachment, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D,
                depthAttachment, 0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }

    /** Deletes the framebuffer and its textures. */
    public void delete() {
        if (fbo != -1) GL30.glDeleteFramebuffers(fbo);
        if (colorAttachment != -1) GL11.glDeleteTextures(colorAttachment);
        if (depthAttachment != -1) GL11.glDeleteTextures(depthAttachment);
        fbo = colorAttachment = depthAttachment = -1;
    }
}
