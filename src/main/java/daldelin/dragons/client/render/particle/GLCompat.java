package daldelin.dragons.client.render.particle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.ARBDrawInstanced;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;

/**
 * Instancing helpers. When the context supports OpenGL 3.3 the core GL33 / GL31 entry points
 * are used; otherwise the ARB extension variants. Resolution is lazy: GL may not be initialised
 * at class-load time, so the capabilities are probed on first use.
 */
@Environment(EnvType.CLIENT)
public final class GLCompat {
    private static boolean useCore = false;
    private static boolean resolved = false;

    private static void resolve() {
        if (resolved) return;
        // Probed once and cached for later calls. A GL context must be current on this thread,
        // because LWJGL's getCapabilities throws otherwise.
        useCore = GL.getCapabilities().OpenGL33;
        resolved = true;
    }

    /** Per-attribute divisor for instanced arrays. */
    public static void vertexAttribDivisor(int index, int divisor) {
        resolve();
        if (useCore) {
            // Only OpenGL33 is checked: the divisor is core in 3.3 and instanced draw in 3.1, so a
            // 3.3 context covers both paths.
            GL33.glVertexAttribDivisor(index, divisor);
        } else {
            ARBInstancedArrays.glVertexAttribDivisorARB(index, divisor);
        }
    }

    /** Instanced array draw. */
    public static void drawArraysInstanced(int mode, int first, int count, int instanceCount) {
        resolve();
        if (useCore) {
            GL31.glDrawArraysInstanced(mode, first, count, instanceCount);
        } else {
            ARBDrawInstanced.glDrawArraysInstancedARB(mode, first, count, instanceCount);
        }
    }
}
