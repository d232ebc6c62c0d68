package daldelin.dragons.client.render.shader;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_286;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Copies the current framebuffer's depth into an owned {@code GL_R32F} colour texture for the dragon's
 * soft-depth blending. The copy is a fullscreen pass that samples the source depth texture and writes it
 * into the owned texture, then restores the previous framebuffer and viewport.
 */
@Environment(EnvType.CLIENT)
public final class SceneDepth {
    private int tex = 0;
    private int fbo = 0;
    /**
     * Size of tex and of the last successful capture; both are 0 before then.
     */
    private int w = 0;
    private int h = 0;

    private ShaderProgram shader;                 // fullscreen depth-copy program (lazily loaded)
    private final int[] viewportBuf = new int[4]; // GL_VIEWPORT scratch for restore after the pass

    /** The captured depth texture (0 until {@link #capture} has succeeded). */
    public int texId() { return tex; }
    public int width() { return w; }
    public int height() { return h; }

    /**
     * (Re)captures the current framebuffer's depth. Returns false if the viewport is empty, no depth
     * source is found, or the copy shader can't be loaded.
     */
    public boolean capture() {
        // Capture state from the current framebuffer before the copy pass rebinds the framebuffer + viewport.
        int srcFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        // viewportBuf holds x, y, width and height; all four are restored after the pass.
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewportBuf);
        int vw = viewportBuf[2];
        int vh = viewportBuf[3];
        // A zero-sized viewport has nothing to copy, and the previous texture is kept unchanged.
        if (vw <= 0 || vh <= 0) return false;

        // Prefer the depth texture attached to the bound framebuffer; fall back to the main render target's.
        int depthTex = findDepthTexture(srcFbo);
        if (depthTex == 0) depthTex = class_310.method_1551().method_1522().method_30278();
        if (depthTex == 0) return false;
        if (shader == null) {
            shader = ShaderProgram.load("assets/votivedragons/shaders/fullscreen.vsh",
                    "assets/votivedragons/shaders/depth_copy.fsh", "in_vertex");
            if (shader == null) return false;
        }
        // The owned texture matches the viewport size, not the source texture; it is reallocated
        // only when that size changes.
        ensureResources(vw, vh);

        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        RenderSystem.viewport(0, 0, vw, vh);
        // With depth test and blending off, every fragment writes its sampled depth unmodified.
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        shader.use();
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
        // Disable depth comparison so the copy pass reads the raw depth values.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        shader.setInt("u_depth", 0);
        FullscreenQuad.draw();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL20.glUseProgram(0);

        // Only the draw binding was changed, so only the draw binding is restored.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, srcFbo);
        RenderSystem.viewport(viewportBuf[0], viewportBuf[1], viewportBuf[2], viewportBuf[3]);
        class_286.method_43436();
        // Recorded only after a successful pass, so width() and height() describe what texId()
        // holds.
        w = vw;
        h = vh;
        return true;
    }

    /**
     * Writes the snapshot into the bound framebuffer's depth with colour writes masked, through the
     * copy shader (it also writes gl_FragDepth), then puts back the colour mask, depth function,
     * depth test and depth mask. False when nothing has been captured.
     */
    public boolean restoreToBound() {
        if (tex == 0 || shader == null) return false;
        int prevFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        boolean prevTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean prevMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        GL11.glColorMask(false, false, false, false);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_ALWAYS);
        GL11.glDepthMask(true);
        shader.use();
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        shader.setInt("u_depth", 0);
        FullscreenQuad.draw();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL20.glUseProgram(0);
        GL11.glColorMask(true, true, true, true);
        GL11.glDepthFunc(prevFunc);
        GL11.glDepthMask(prevMask);
        if (!prevTest) GL11.glDisable(GL11.GL_DEPTH_TEST);
        class_286.method_43436();
        return true;
    }

    /** The framebuffer's depth or depth-stencil texture id (via the framebuffer-attachment query), or 0. */
    private static int findDepthTexture(int srcFbo) {
        // Framebuffer 0 is the default framebuffer, which has no texture attachments to query.
        if (srcFbo == 0) return 0;
        int prevReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, srcFbo);
        int found = 0;
        // Depth is tried before depth-stencil, and the first texture found wins. Renderbuffer
        // attachments are skipped, since they are not textures to sample.
        for (int att : new int[]{GL30.GL_DEPTH_ATTACHMENT, GL30.GL_DEPTH_STENCIL_ATTACHMENT}) {
            try {
                int type = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_READ_FRAMEBUFFER, att,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
                if (type == GL11.GL_TEXTURE) {
                    found = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_READ_FRAMEBUFFER, att,
                            GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                    if (found != 0) break;
                }
            } catch (Throwable ignored) {
                // keep scanning
            }
        }
        // Restores the caller's read binding, which the attachment queries needed to change.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevReadFbo);
        return found;
    }

    private void ensureResources(int width, int height) {
        // On a size change both objects are rebuilt, since fbo's colour attachment is the old tex.
        if (tex != 0 && w == width && h == height) return;
        if (tex != 0) {
            GL11.glDeleteTextures(tex);
            GL30.glDeleteFramebuffers(fbo);
        }
        tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        // A single 32-bit float channel holds the depth. With null data the contents stay
        // undefined until the copy pass writes them.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, width, height, 0,
                GL11.GL_RED, GL11.GL_FLOAT, (FloatBuffer) null);
        // Nearest filtering returns exact per-pixel depth, without mixing neighbouring texels.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tex, 0);
        // The draw framebuffer is left at 0 here; capture() binds fbo right afterwards.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        w = width;
        h = height;
    }

    /** Full teardown of the texture, framebuffer and copy shader. */
    public void destroy() {
        if (tex != 0) { GL11.glDeleteTextures(tex); tex = 0; }
        if (fbo != 0) { GL30.glDeleteFramebuffers(fbo); fbo = 0; }
        if (shader != null) { shader.destroy(); shader = null; }
        // After this, the next capture() reloads the shader and reallocates at the current size.
        w = h = 0;
    }
}
