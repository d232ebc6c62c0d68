// Stand-in for Minecraft's TextureManager (class_1060); not served by any registry. Only what the mod
// calls (getTexture). A texture not yet registered is loaded, as
// vanilla does, from the PNG at its identifier in the resource manager (decoded now, uploaded to GL on
// first use); getTexture returns null when there is no such resource.
package net.minecraft;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class class_1060 {
    private final class_3300 resourceManager;
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public class_1060(class_3300 resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** getTexture */
    public class_1044 method_4619(class_2960 id) {
        class_1044 texture = textures.get(id);
        if (texture != null) return texture;
        Optional<class_3298> resource = resourceManager.method_14486(id);
        if (resource.isEmpty()) return null;
        try (InputStream in = resource.get().method_14482()) {
            texture = new class_1043(class_1011.method_4309(in));
        } catch (Exception e) {
            return null;
        }
        textures.put(id, texture);
        return texture;
    }
}
