// Stand-in for Minecraft's VertexFormat (class_293) and its DrawMode (class_5596); not served by any registry. Only what the mod calls.
package net.minecraft;

import java.util.List;

/** A named vertex layout: the shader attribute names in order. */
public class class_293 {
    private final String name;
    private final List<String> attributeNames;

    public class_293(String name, List<String> attributeNames) {
        this.name = name;
        this.attributeNames = List.copyOf(attributeNames);
    }

    @Override
    public String toString() {
        return name + attributeNames;
    }

    /** DrawMode */
    public enum class_5596 {
        /** QUADS */
        field_27382(4);

        /** Vertices per primitive. */
        public final int vertexCount;

        class_5596(int vertexCount) {
            this.vertexCount = vertexCount;
        }
    }
}
