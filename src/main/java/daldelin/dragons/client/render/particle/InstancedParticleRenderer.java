package daldelin.dragons.client.render.particle;

import java.nio.FloatBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GPU instanced particle renderer.
 *
 * Manages two VBOs:
 *   VBO 0 — quad vertices  (location 0, divisor 0) — 6 vertices (2 triangles)
 *   VBO 1 — per-instance data (locations 1..N, divisor 1) — initially sized for {@link #INITIAL_INSTANCES} instances
 *
 * Per-instance attribute layout (float stride) is arbitrary:
 *   location 1  +  location 2  + … → packed sequentially in one VBO via glVertexAttribPointer
 *
 * Lifecycle (on the render thread):
 *   initGL(attribSizes...)            — once, on first render
 *   upload(data, count)               — each frame
 *   draw()                            — GL draw call
 *   destroy()                         — on renderer unload
 *
 * Calling initGL() more than once is safe — subsequent calls are no-ops.
 */
@Environment(EnvType.CLIENT)
public class InstancedParticleRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinDragons");

    /** Number of instances the instance VBO is initially allocated for. */
    private static final int INITIAL_INSTANCES = 4096;

    /** Default quad: 2 triangles in XY plane (Z = 0). Use with billboard vertex shaders. */
    public static final float[] DEFAULT_QUAD = {
        -0.5f, -0.5f, 0f,   0.5f, -0.5f, 0f,  -0.5f,  0.5f, 0f,
         0.5f, -0.5f, 0f,   0.5f,  0.5f, 0f,  -0.5f,  0.5f, 0f
    };

    /**
     * Counted in floats, not bytes; for example, 7 floats gives a 28-byte stride.
     */
    private final int instanceFloats;  // per-instance data size in floats (for VBO stride)
    private final float[] quadVertices;

    private int vao             = 0;
    private int quadVbo         = 0;
    private int instanceVbo     = 0;
    /**
     * Set by every upload, including count 0, so an empty upload stops the next draw.
     */
    private int activeInstanceCount = 0;
    private boolean glReady     = false;

    /** Reused upload buffer — grown on demand, freed on destroy(). */
    private FloatBuffer uploadBuf;

    /**
     * @param instanceFloats number of floats per particle in the instance VBO
     *                       (must equal the sum of all VertexAttrib sizes passed to initGL)
     * @param quadVertices   per-vertex positions in local quad space (typically {@link #DEFAULT_QUAD})
     */
    public InstancedParticleRenderer(int instanceFloats, float[] quadVertices) {
        this.instanceFloats = instanceFloats;
        this.quadVertices   = quadVertices;
    }

    /**
     * Creates an instancer with the default centered quad.
     * @param instanceFloats total floats per particle instance
     */
    public InstancedParticleRenderer(int instanceFloats) {
        this(instanceFloats, DEFAULT_QUAD);
    }

    // ── GL initialisation ──────────────────────────────────────────────────

    /**
     * Builds the VAO, VBOs and VertexAttribPointers.
     * Must be called on the render thread.
     *
     * @param attribSizes  component counts for each instance attribute, packed sequentially
     *                     from location 1. The sum must equal instanceFloats.
     */
    public void initGL(int... attribSizes) {
        // glReady is set only at the end, so a call that failed the size check leaves it false and
        // a later call tries again.
        if (glReady) return;

        int totalAttribFloats = 0;
        for (int s : attribSizes) totalAttribFloats += s;
        // A mismatch would make the stride disagree with the pointer offsets. No GL objects are
        // created yet, so upload and draw stay no-ops.
        if (totalAttribFloats != instanceFloats) {
            LOGGER.error("[InstancedParticleRenderer] attribSizes sum {} != instanceFloats {}",
                totalAttribFloats, instanceFloats);
            return;
        }

        int instanceStride = instanceFloats * 4;  // bytes

        // ── VAO ───────────────────────────────────────────────────────────
        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);

        // ── VBO 0: quad vertices (location 0, divisor 0) ──────────────────
        quadVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, quadVbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, quadVertices, GL15.GL_STATIC_DRAW);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 0, 0L);
        GL20.glEnableVertexAttribArray(0);

        // ── VBO 1: per-instance data (locations 1..N, divisor 1) ──────────
        instanceVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);
        // Initial storage for 4096 instances. Each upload re-specifies the store with glBufferData
        // at exactly the uploaded size, so this does not cap the count.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) instanceStride * INITIAL_INSTANCES, GL15.GL_DYNAMIC_DRAW);

        int offset = 0;
        for (int i = 0; i < attribSizes.length; i++) {
            int loc  = i + 1;
            int size = attribSizes[i];
            // Offsets are bytes from the start of each instance. For sizes {3, 4}: location 1 is
            // at 0, location 2 at 12, stride 28.
            GL20.glVertexAttribPointer(loc, size, GL11.GL_FLOAT, false, instanceStride, (long) offset * 4);
            GL20.glEnableVertexAttribArray(loc);
            // Divisor 1 advances these attributes once per instance instead of once per vertex;
            // location 0 keeps divisor 0.
            GLCompat.vertexAttribDivisor(loc, 1);
            offset += size;
        }

        // The VAO already captured instanceVbo in its pointers, so unbinding the array buffer
        // afterwards does not detach them.
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        glReady = true;
    }

    // ── Per-frame upload ───────────────────────────────────────────────────

    /**
     * Uploads {@code count} particle instances from {@code data} to the instance VBO.
     * {@code data} must contain at least {@code count * instanceFloats} elements.
     * No-op if initGL() has not succeeded; {@code count == 0} only clears the active instance count.
     */
    public void upload(float[] data, int count) {
        if (!glReady) return;
        activeInstanceCount = count;
        if (count == 0) return;

        // count * instanceFloats must not exceed data.length, or put() throws.
        int floatCount = count * instanceFloats;

        // Grow upload buffer if needed
        if (uploadBuf == null || uploadBuf.capacity() < floatCount) {
            // At least 4096 floats, so small batches don't reallocate each frame. This is off-heap
            // memory, freed only through memFree here or in destroy().
            FloatBuffer newBuf = MemoryUtil.memAllocFloat(Math.max(floatCount, 4096));
            if (uploadBuf != null) MemoryUtil.memFree(uploadBuf);
            uploadBuf = newBuf;
        }

        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);
        uploadBuf.clear();
        uploadBuf.put(data, 0, floatCount);
        // flip() sets the limit to floatCount, which sizes the glBufferData store to exactly the
        // uploaded floats.
        uploadBuf.flip();
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, uploadBuf, GL15.GL_DYNAMIC_DRAW);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    // ── Draw ──────────────────────────────────────────────────────────────

    /**
     * Issues one instanced draw call for the currently uploaded instance batch.
     * The renderer shader must already be active.
     * Vertex count = quadVertices.length / 3 (vec3 stride).
     */
    public void draw() {
        // Drawing needs both a successful initGL and a non-empty batch from the last upload.
        if (!glReady || activeInstanceCount == 0) return;
        GL30.glBindVertexArray(vao);
        // The vertex count comes from the array length: DEFAULT_QUAD's 18 floats give 6 vertices.
        GLCompat.drawArraysInstanced(GL11.GL_TRIANGLES, 0, quadVertices.length / 3, activeInstanceCount);
        GL30.glBindVertexArray(0);
    }

    // ── Destroy ───────────────────────────────────────────────────────────

    public void destroy() {
        // uploadBuf can exist only after a successful init, because upload() returns before
        // allocating when glReady is false.
        if (!glReady) return;
        GL30.glBindVertexArray(0);
        if (instanceVbo  != 0) { GL15.glDeleteBuffers(instanceVbo);  instanceVbo  = 0; }
        if (quadVbo      != 0) { GL15.glDeleteBuffers(quadVbo);      quadVbo      = 0; }
        if (vao          != 0) { GL30.glDeleteVertexArrays(vao);     vao          = 0; }
        if (uploadBuf    != null) { MemoryUtil.memFree(uploadBuf);   uploadBuf    = null; }
        // Cleared so a later initGL() builds fresh objects.
        glReady = false;
    }

    // ── Accessors ─────────────────────────────────────────────────────────

    public boolean isReady() { return glReady; }
}
