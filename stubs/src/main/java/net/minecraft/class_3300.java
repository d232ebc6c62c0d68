// Stand-in for Minecraft's ResourceManager (class_3300); not served by any registry. Only what the mod
// calls: the resource namespace:path is read from the class path at assets/<namespace>/<path>, the way a
// mod jar's assets are found.
package net.minecraft;

import java.net.URL;
import java.util.Optional;

public class class_3300 {
    private final ClassLoader loader;

    public class_3300() {
        this(class_3300.class.getClassLoader());
    }

    public class_3300(ClassLoader loader) {
        this.loader = loader;
    }

    /** getResource: empty when nothing is at assets/<namespace>/<path>. */
    public Optional<class_3298> method_14486(class_2960 id) {
        URL url = loader.getResource(assetPath(id));
        return url == null ? Optional.empty() : Optional.of(new class_3298(url));
    }

    /** assets/<namespace>/<path> of an identifier (its text form is namespace:path). */
    public static String assetPath(class_2960 id) {
        String s = id.toString();
        int colon = s.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : s.substring(0, colon);
        String path = colon < 0 ? s : s.substring(colon + 1);
        return "assets/" + namespace + "/" + path;
    }
}
