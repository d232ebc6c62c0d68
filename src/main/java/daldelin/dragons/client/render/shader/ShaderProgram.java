package daldelin.dragons.client.render.shader;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

import daldelin.dragons.DaldelinDragons;

/**
 * A GLSL program built from two classpath sources. Attribute i of the names given to
 * {@link #load} is bound to location i. Setters act on the current program, so call them after
 * {@link #use}; a uniform the program lacks is ignored.
 */
@Environment(EnvType.CLIENT)
public final class ShaderProgram {
    private final int id;
    private final Map<String, Integer> locations = new HashMap<>();
    private final FloatBuffer matBuf = BufferUtils.createFloatBuffer(16);

    private ShaderProgram(int id) { this.id = id; }

    /** Compiles and links; null on any failure (missing source, GL error, no context). */
    public static ShaderProgram load(String vsh, String fsh, String... attribs) {
        int vs = 0, fs = 0, prog = 0;
        try {
            // Sources are read before any GL call, so a missing file fails without a context.
            String vsrc = read(vsh), fsrc = read(fsh);
            if (vsrc == null || fsrc == null) {
                DaldelinDragons.LOGGER.error("[Shader] source not found: {}", vsrc == null ? vsh : fsh);
                return null;
            }
            GL.getCapabilities(); // throws when this thread has no GL context
            vs = compile(GL20.GL_VERTEX_SHADER, vsrc, vsh);
            fs = compile(GL20.GL_FRAGMENT_SHADER, fsrc, fsh);
            prog = GL20.glCreateProgram();
            GL20.glAttachShader(prog, vs);
            GL20.glAttachShader(prog, fs);
            for (int i = 0; i < attribs.length; i++) GL20.glBindAttribLocation(prog, i, attribs[i]);
            GL20.glLinkProgram(prog);
            if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException("link failed: " + GL20.glGetProgramInfoLog(prog));
            }
            ShaderProgram p = new ShaderProgram(prog);
            prog = 0;
            return p;
        } catch (Throwable t) {
            DaldelinDragons.LOGGER.error("[Shader] {} + {}: {}", vsh, fsh, t.getMessage());
            return null;
        } finally {
            // A linked program keeps its stages; these only flag them for deletion.
            if (vs != 0) GL20.glDeleteShader(vs);
            if (fs != 0) GL20.glDeleteShader(fs);
            if (prog != 0) GL20.glDeleteProgram(prog);
        }
    }

    private static String read(String path) throws java.io.IOException {
        try (InputStream in = ShaderProgram.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int compile(int type, String src, String name) {
        int s = GL20.glCreateShader(type);
        GL20.glShaderSource(s, src);
        GL20.glCompileShader(s);
        if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(s);
            GL20.glDeleteShader(s);
            throw new IllegalStateException(name + " compile failed: " + log);
        }
        return s;
    }

    public void use() { GL20.glUseProgram(id); }

    /** Cached uniform location; -1 when the program has no such uniform. */
    private int loc(String name) {
        return locations.computeIfAbsent(name, n -> GL20.glGetUniformLocation(id, n));
    }

    public void setMatrix4(String name, Matrix4f m) {
        int l = loc(name);
        if (l >= 0) GL20.glUniformMatrix4fv(l, false, m.get(matBuf));
    }

    public void setFloat(String name, float v) {
        int l = loc(name);
        if (l >= 0) GL20.glUniform1f(l, v);
    }

    public void setInt(String name, int v) {
        int l = loc(name);
        if (l >= 0) GL20.glUniform1i(l, v);
    }

    public void setVec2(String name, float x, float y) {
        int l = loc(name);
        if (l >= 0) GL20.glUniform2f(l, x, y);
    }

    public void setVec3(String name, float x, float y, float z) {
        int l = loc(name);
        if (l >= 0) GL20.glUniform3f(l, x, y, z);
    }

    public void destroy() { GL20.glDeleteProgram(id); }
}
