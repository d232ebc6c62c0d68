// Stand-in for Minecraft's core ShaderProgram (class_5944); not served by any registry. Only what the mod calls.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A loaded core shader: its name, vertex format and uniforms by name. Whoever loads it (the core shader
 * registration) declares the uniforms its json lists through {@link #addUniform}.
 */
public class class_5944 {
    private static final Map<String, class_5944> LOADED = new ConcurrentHashMap<>();

    private final String name;
    private final class_293 format;
    private final Map<String, class_284> uniforms = new LinkedHashMap<>();

    public class_5944(String name, class_293 format) {
        this.name = name;
        this.format = format;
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

    public String getName() {
        return name;
    }

    public class_293 getFormat() {
        return format;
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
