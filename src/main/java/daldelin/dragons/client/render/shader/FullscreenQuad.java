/*
 * Draws a quad covering the whole viewport from one static vertex array, which is created and
 * filled on the first call and only rebound on later calls; every call unbinds it after drawing,
 * and each call needs a current GL context on the calling thread.
 */
package daldelin.dragons.client.render.shader;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Two triangles covering clip space, with the xy position at attribute 0. The VAO is built on the
 * first draw and kept.
 */
@Environment(EnvType.CLIENT)
public final class FullscreenQuad {
    private FullscreenQuad() {}

    private static int vao = 0;

    public static void draw() {
        if (vao == 0) {
            vao = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, GL15.glGenBuffers());
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER,
                    new float[]{-1, -1, 1, -1, 1, 1, -1, -1, 1, 1, -1, 1}, GL15.GL_STATIC_DRAW);
            GL20.glEnableVertexAttribArray(0);
            GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 0, 0L);
            // The vertex array has already recorded this buffer through the attribute pointer, so
            // unbinding it does not detach the data.
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        } else {
            GL30.glBindVertexArray(vao);
        }
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 6);
        GL30.glBindVertexArray(0);
    }
}
