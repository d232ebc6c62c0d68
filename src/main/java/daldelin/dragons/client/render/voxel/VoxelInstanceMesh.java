package daldelin.dragons.client.render.voxel;

import java.nio.FloatBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;

import daldelin.dragons.DaldelinDragons;

/**
 * Instanced-рендер вокселей (VoxelStream): единичный куб (позиция+нормаль) + инстанс-VBO
 * с данными каждого вокселя; все воксели рисуются одним drawcall.
 * Дивизор атрибутов — через GL3.3 core или ARB_instanced_arrays.
 */
@Environment(EnvType.CLIENT)
public final class VoxelInstanceMesh {

    /** Число float-ов в одной инстанс-записи. */
    public static final int FLOATS_PER_INSTANCE = 14;
    /** stride инстанс-записи в байтах (FLOATS_PER_INSTANCE × 4). */
    private static final int INSTANCE_STRIDE = 56;

    private int vao = 0;
    private int cubeVbo = 0;     // единичный куб: pos 3 + normal 3 (на грани)
    private int ebo = 0;
    private int instanceVbo = 0;
    private int capacity = 0;    // вместимость instanceVbo в voxel-ах
    private boolean initialized = false;
    /** Если false — instancing недоступен; draw — no-op. */
    private boolean instancingSupported = true;
    /** Режим дивизора атрибутов: 33 = GL3.3 core (glVertexAttribDivisor), 1 = ARB (fallback). */
    private int divisorMode = 0;

    /** true если instancing доступен (GL3.3 core или ARB). */
    public boolean isSupported() { return instancingSupported; }

    /** Дивизор атрибута — по поддержке драйвера: 3.3 core или ARB_instanced_arrays. */
    private void setDivisor(int idx) {
        if (divisorMode == 33) {
            GL33.glVertexAttribDivisor(idx, 1);
        } else {
            ARBInstancedArrays.glVertexAttribDivisorARB(idx, 1);
        }
    }

    // единичный куб: позиции/нормали граней (по 4 вершины × 6 граней = 24, индексы 36)
    private static final float[] CUBE_VERTS = buildCubeVerts();
    private static final int[] CUBE_INDICES = buildCubeIndices();

    public boolean isInitialized() { return initialized; }

    /** Создаёт GL-ресурсы и layout. Требует GL-контекст. */
    public void init(int initialCapacity) {
        if (initialized) return;

        // instancing через GL3.3/ARB. Драйвер без обоих → отключаем voxel-рендер, без краша.
        GLCapabilities caps = GL.getCapabilities();
        // Core 3.3 is preferred when the driver offers both paths.
        if (caps.OpenGL33) divisorMode = 33;
        else if (caps.GL_ARB_instanced_arrays) divisorMode = 1;
        else {
            instancingSupported = false;
            // Also makes repeated init calls return at once. All GL ids stay 0, so destroy deletes
            // nothing in this state.
            initialized = true; // чтобы draw() быстро no-op-ил, а не пытался GL каждый кадр
            DaldelinDragons.LOGGER.error("[VoxelStream] GL instancing \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d (\u043d\u0435\u0442 GL3.3 \u0438 ARB_instanced_arrays) \u2014 \u0432\u043e\u043a\u0441\u0435\u043b\u044c\u043d\u044b\u0439 \u044d\u0444\u0444\u0435\u043a\u0442 \u043e\u0442\u043a\u043b\u044e\u0447\u0451\u043d, \u043a\u0440\u0430\u0448\u0430 \u043d\u0435\u0442");
            return;
        }
        DaldelinDragons.LOGGER.info("[VoxelStream] instancing \u0447\u0435\u0440\u0435\u0437 {}", divisorMode == 33 ? "GL3.3 core" : "ARB_instanced_arrays");

        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);

        // единичный куб
        cubeVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, cubeVbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, CUBE_VERTS, GL15.GL_STATIC_DRAW);
        // 24 bytes per cube vertex, with position at offset 0 and normal at offset 12.
        int cubeStride = 6 * 4;
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, cubeStride, 0);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, cubeStride, 3 * 4);
        GL20.glEnableVertexAttribArray(1);

        ebo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ebo);
        // Bound while the VAO is bound, so draw only needs the VAO bind to get these indices.
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, CUBE_INDICES, GL15.GL_STATIC_DRAW);

        // инстанс-VBO (атрибуты с дивизором 1 — по одному на voxel)
        instanceVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);
        // Never fewer than 64 records. For example, initialCapacity 10 gives 64 × 56 = 3584 bytes.
        capacity = Math.max(64, initialCapacity);
        // The long cast keeps capacity × 56 from overflowing int for large capacities.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) capacity * INSTANCE_STRIDE, GL15.GL_STREAM_DRAW);
        // layout записи: vec3 @0, vec3 @12, vec4 @24, затем 4 × float @40, 44, 48, 52
        GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, INSTANCE_STRIDE, 0);
        // Divisor 1 makes attributes 2 to 8 advance once per voxel instead of once per cube
        // vertex.
        GL20.glEnableVertexAttribArray(2); setDivisor(2);
        GL20.glVertexAttribPointer(3, 3, GL11.GL_FLOAT, false, INSTANCE_STRIDE, 12);
        GL20.glEnableVertexAttribArray(3); setDivisor(3);
        GL20.glVertexAttribPointer(4, 4, GL11.GL_FLOAT, false, INSTANCE_STRIDE, 24);
        GL20.glEnableVertexAttribArray(4); setDivisor(4);
        // Four scalar attributes at 40, 44, 48 and 52. The last one ends at 56, which equals
        // INSTANCE_STRIDE.
        GL20.glVertexAttribPointer(5, 1, GL11.GL_FLOAT, false, INSTANCE_STRIDE, 40);
        GL20.glEnableVertexAttribArray(5); setDivisor(5);
        GL20.glVertexAttribPointer(6, 1, GL11.GL_FLOAT, false, INSTANCE_STRIDE, 44);
        GL20.glEnableVertexAttribArray(6); setDivisor(6);
        GL20.glVertexAttribPointer(7, 1, GL11.GL_FLOAT, false, INSTANCE_STRIDE, 48);
        GL20.glEnableVertexAttribArray(7); setDivisor(7);
        GL20.glVertexAttribPointer(8, 1, GL11.GL_FLOAT, false, INSTANCE_STRIDE, 52);
        GL20.glEnableVertexAttribArray(8); setDivisor(8);

        // Unbind the VAO before the element buffer. The element-array binding is stored in the
        // VAO, so clearing it while the VAO is bound would detach the EBO.
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
        initialized = true;
    }

    /**
     * Рисует {@code count} voxel-ов из {@code voxelBuf} за один instanced drawcall.
     * Здесь только VAO-bind, заливка инстанс-данных и draw; шейдер и uniform-ы выставляет вызывающий.
     */
    public void draw(FloatBuffer voxelBuf, int count) {
        // Returns before any GL call, so an empty frame costs nothing.
        if (!initialized || !instancingSupported || count <= 0) return;
        GL30.glBindVertexArray(vao);

        // зальём voxel-данные
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);
        if (count > capacity) {
            // Grows to at least double, so occasional larger counts do not reallocate every frame.
            // For example, capacity 64 and count 100 give 128, while count 300 gives 300.
            capacity = Math.max(count, capacity * 2);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) capacity * INSTANCE_STRIDE, GL15.GL_STREAM_DRAW);
        } else {
            // инвалидация + обновление
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) capacity * INSTANCE_STRIDE, GL15.GL_STREAM_DRAW);
        }
        // Writes voxelBuf's remaining floats from offset 0. It is expected to start at its first
        // record and hold count records of 14 floats each, packed to the layout set up in init.
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, voxelBuf);

        // 36 indices per cube, drawn count times. GL_UNSIGNED_INT matches the int[] index data.
        GL31.glDrawElementsInstanced(GL11.GL_TRIANGLES, CUBE_INDICES.length, GL11.GL_UNSIGNED_INT, 0, count);

        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
    }

    /** Освобождает GL-ресурсы. */
    public void destroy() {
        // Each id is checked against 0 because the unsupported path marks the mesh initialized
        // without creating anything. After destroy, init can run again.
        if (!initialized) return;
        GL30.glBindVertexArray(0);
        if (cubeVbo != 0) { GL15.glDeleteBuffers(cubeVbo); cubeVbo = 0; }
        if (ebo != 0) { GL15.glDeleteBuffers(ebo); ebo = 0; }
        if (instanceVbo != 0) { GL15.glDeleteBuffers(instanceVbo); instanceVbo = 0; }
        if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
        capacity = 0;
        initialized = false;
    }

    // -------- generated geometry --------

    private static float[] buildCubeVerts() {
        // 6 граней × 4 вершины; в таблице: normal3, затем 4 × pos3 (в [-0.5,0.5]); на выходе вершина = pos3 + normal3
        float[][] faces = {
            {0,0,1, -0.5f,-0.5f, 0.5f,  0.5f,-0.5f, 0.5f,  0.5f, 0.5f, 0.5f, -0.5f, 0.5f, 0.5f}, // +Z
            {0,0,-1, 0.5f,-0.5f,-0.5f, -0.5f,-0.5f,-0.5f, -0.5f, 0.5f,-0.5f,  0.5f, 0.5f,-0.5f}, // -Z
            {1,0,0,  0.5f,-0.5f, 0.5f,  0.5f,-0.5f,-0.5f,  0.5f, 0.5f,-0.5f,  0.5f, 0.5f, 0.5f}, // +X
            {-1,0,0,-0.5f,-0.5f,-0.5f, -0.5f,-0.5f, 0.5f, -0.5f, 0.5f, 0.5f,  -0.5f, 0.5f,-0.5f}, // -X
            {0,1,0, -0.5f, 0.5f, 0.5f,  0.5f, 0.5f, 0.5f,  0.5f, 0.5f,-0.5f, -0.5f, 0.5f,-0.5f},  // +Y
            {0,-1,0,-0.5f,-0.5f,-0.5f,  0.5f,-0.5f,-0.5f,  0.5f,-0.5f, 0.5f, -0.5f,-0.5f, 0.5f}     // -Y
        };
        // 6 faces × 4 vertices × 6 floats gives 144 floats.
        float[] out = new float[6 * 4 * 6];
        int o = 0;
        for (float[] f : faces) {
            float nx = f[0], ny = f[1], nz = f[2];
            for (int v = 0; v < 4; v++) {
                // Skips the 3 normal floats. Vertex v starts at 3 + 3v, so vertex 3 is read from
                // 12..14.
                int vi = 3 + v * 3;
                out[o++] = f[vi]; out[o++] = f[vi+1]; out[o++] = f[vi+2];
                out[o++] = nx; out[o++] = ny; out[o++] = nz;
            }
        }
        return out;
    }

    private static int[] buildCubeIndices() {
        // квад = 2 треугольника; 6 граней × 4 вершины → 6 × (0,1,2, 0,2,3) в локальных индексах грани
        int[] out = new int[6 * 6];
        int o = 0;
        for (int face = 0; face < 6; face++) {
            // Base index of the face's 4 vertices; for example, face 2 uses 8..11.
            int b = face * 4;
            out[o++] = b; out[o++] = b+1; out[o++] = b+2;
            out[o++] = b; out[o++] = b+2; out[o++] = b+3;
        }
        return out;
    }
}
