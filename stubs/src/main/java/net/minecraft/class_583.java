// Stand-in for Minecraft's EntityModel (class_583); not served by any registry. Only what the mod calls, and
// Model's getLayer with the layer factory EntityModel's constructor gives (getEntityCutoutNoCull).
package net.minecraft;

/** Base of the entity models. */
public abstract class class_583<T extends class_1297> {
    protected class_583() {
    }

    /** getLayer(texture) */
    public final class_1921 method_23500(class_2960 texture) {
        return class_1921.method_23578(texture);
    }
}
