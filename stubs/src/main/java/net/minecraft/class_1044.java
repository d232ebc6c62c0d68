// Stand-in for Minecraft's AbstractTexture (class_1044); not served by any registry. Only what the mod
// calls: the GL texture name (generated on first use, so GL is touched only then) and binding it.
package net.minecraft;

import org.lwjgl.opengl.GL11;

public abstract class class_1044 {
    protected int glId = -1;

    /** getGlId */
    public int method_4624() {
        if (glId == -1) glId = GL11.glGenTextures();
        return glId;
    }

    /** bindTexture: binds to GL_TEXTURE_2D of the active texture unit. */
    public void method_23207() {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, method_4624());
    }

    /** Deletes the GL texture, if one was made. */
    public void close() {
        if (glId != -1) {
            GL11.glDeleteTextures(glId);
            glId = -1;
        }
    }
}
