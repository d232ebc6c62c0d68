// Stand-in for Minecraft's EntityPose (class_4050); not served by any registry. Only what the mod and the stand-in
// player's pose update use.
package net.minecraft;

public enum class_4050 {
    field_18076("standing"),
    field_18079("swimming"),
    field_18081("crouching");

    private final String name;

    class_4050(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
