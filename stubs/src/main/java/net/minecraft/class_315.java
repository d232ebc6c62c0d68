// Stand-in for Minecraft's GameOptions (class_315); not served by any registry. Only what the mod reads:
// the nine hotbar key bindings (keys 1-9, GLFW 49-57), hudHidden (the host's F1 toggles it) and the
// perspective; plus the field of view in degrees that GameRenderer.getFov reads (default 70).
package net.minecraft;

public class class_315 {
    /** hotbarKeys */
    public final class_304[] field_1852 = new class_304[9];
    /** hudHidden */
    public boolean field_1842;
    /** Field of view option, degrees. */
    public int fov = 70;
    private class_5498 perspective = class_5498.field_26664;

    public class_315() {
        for (int i = 0; i < 9; i++) {
            field_1852[i] = new class_304("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
        }
    }

    /** getPerspective */
    public class_5498 method_31044() {
        return perspective;
    }

    /** setPerspective */
    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }
}
