// Stand-in for Minecraft's NativeImageBackedTexture (class_1043); not served by any registry. A texture
// whose pixels are a NativeImage; they are uploaded to GL (glTexImage2D, nearest filtering) the first time
// the texture's GL name is asked for.
package net.minecraft;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;

public class class_1043 extends class_1044 {
    private class_1011 image;
    private boolean uploaded;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    @Override
    public int method_4624() {
        int id = super.method_4624();
        if (!uploaded && image != null) {
            uploaded = true;
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, image.method_4307(), image.method_4323(), 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            image.method_4301(0, 0, 0, false);
        }
        return id;
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
        super.close();
    }
}
