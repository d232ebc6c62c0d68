// Stand-in for Minecraft's core ShaderProgram (class_5944); not served by any registry. Only what the mod calls.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL20;

/**
 * A loaded core shader: its name and uniforms by name. {@link #load} builds one from
 * assets/<ns>/shaders/core/<path>.json the way Minecraft does: the json's vertex and fragment shaders
 * (.vsh / .fsh beside it) compiled and linked (with a GL context; nothing here draws with the program),
 * and its uniforms declared with their default values.
 */
public class class_5944 {
    private static final Map<String, class_5944> LOADED = new ConcurrentHashMap<>();

    private final String name;
    private final Map<String, class_284> uniforms = new LinkedHashMap<>();

    public class_5944(String name, class_293 format) {
        this.name = name;
        LOADED.put(name, this);
    }

    /** Declares a float uniform with {@code count} components and returns it. */
    public class_284 addUniform(String uniformName, int count) {
        class_284 u = new class_284(uniformName, count);
        uniforms.put(uniformName, u);
        return u;
    }

    /** getUniform(String): null when the program declares no such uniform. */
    public class_284 method_34582(String uniformName) {
        return uniforms.get(uniformName);
    }

    /** Reads the core shader json of id and builds the program it describes; IOException when it can't. */
    public static class_5944 load(class_3300 resources, class_2960 id, class_293 format) throws IOException {
        JsonObject json = JsonParser.parseString(read(resources, id, ".json")).getAsJsonObject();
        class_5944 program = new class_5944(id.toString(), format);
        for (JsonElement e : json.getAsJsonArray("uniforms")) {
            JsonObject u = e.getAsJsonObject();
            class_284 uniform = program.addUniform(u.get("name").getAsString(), u.get("count").getAsInt());
            float[] values = new float[uniform.getCount()];
            for (int i = 0; i < values.length && i < u.getAsJsonArray("values").size(); i++)
                values[i] = u.getAsJsonArray("values").get(i).getAsFloat();
            uniform.setAll(values);
        }
        boolean gl;
        try {
            gl = GL.getCapabilities() != null;
        } catch (IllegalStateException noContext) {
            gl = false;
        }
        if (gl) {
            int prog = GL20.glCreateProgram();
            int[] kinds = {GL20.GL_VERTEX_SHADER, GL20.GL_FRAGMENT_SHADER};
            String[] keys = {"vertex", "fragment"};
            for (int k = 0; k < 2; k++) {
                class_2960 src = class_2960.method_60654(json.get(keys[k]).getAsString());
                int sh = GL20.glCreateShader(kinds[k]);
                GL20.glShaderSource(sh, read(resources, src, k == 0 ? ".vsh" : ".fsh"));
                GL20.glCompileShader(sh);
                if (GL20.glGetShaderi(sh, GL20.GL_COMPILE_STATUS) == 0)
                    throw new IOException("core shader " + src + " " + keys[k] + ": " + GL20.glGetShaderInfoLog(sh));
                GL20.glAttachShader(prog, sh);
                GL20.glDeleteShader(sh);
            }
            GL20.glLinkProgram(prog);
            if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == 0)
                throw new IOException("core shader " + id + ": " + GL20.glGetProgramInfoLog(prog));
        }
        return program;
    }

    private static String read(class_3300 resources, class_2960 id, String ext) throws IOException {
        class_2960 file = class_2960.method_60655(id.method_12836(), "shaders/core/" + id.method_12832() + ext);
        class_3298 res = resources.method_14486(file).orElseThrow(() -> new IOException("missing " + file));
        try (InputStream in = res.method_14482()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public Map<String, class_284> getUniforms() {
        return Collections.unmodifiableMap(uniforms);
    }

    /** The last program created under this name, or null. */
    public static class_5944 byName(String name) {
        return LOADED.get(name);
    }

    @Override
    public String toString() {
        return "ShaderProgram[" + name + "]";
    }
}
