// Stand-in for Minecraft's EntityModelLoader (class_5599); not served by any registry. Only what the mod
// calls: the model part of a layer. The host registers each layer's root part; like vanilla, asking for a
// layer that has none throws IllegalArgumentException.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5599 {
    private final Map<class_5601, class_630> parts = new LinkedHashMap<>();

    /** getModelPart(layer) */
    public class_630 method_32072(class_5601 layer) {
        class_630 part = parts.get(layer);
        if (part == null) throw new IllegalArgumentException("No model for layer " + layer);
        return part;
    }

    // ---- host side ----

    public void register(class_5601 layer, class_630 root) {
        parts.put(layer, root);
    }
}
