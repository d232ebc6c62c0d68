// Stand-in for Minecraft's EntityType (class_1299); not served by any registry. Only the types the mod names.
package net.minecraft;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1657> field_6097 = new class_1299<>("player", "Player", 0.6F, 1.8F);
    public static final class_1299<class_1493> field_6055 = new class_1299<>("wolf", "Wolf", 0.6F, 0.85F);

    private final class_2960 id;
    private final String displayName;
    private final float width;
    private final float height;

    private class_1299(String path, String displayName, float width, float height) {
        this.id = class_2960.method_60656(path);
        this.displayName = displayName;
        this.width = width;
        this.height = height;
    }

    /**
     * Minecraft's EntityType has no such method; it gives its name as text through getName.
     */
    public String displayName() {
        return displayName;
    }

    public float method_17685() {
        return width;
    }

    public float method_17686() {
        return height;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
