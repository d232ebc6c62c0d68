// Stand-in for Minecraft's EntityModel (class_583); not served by any registry. Only what the mod calls,
// Model's getLayer with the layer factory EntityModel's constructor gives (getEntityCutoutNoCull), and
// Model's render, which draws nothing for a model without parts (the humanoid models draw theirs).
package net.minecraft;

/** Base of the entity models. */
public abstract class class_583<T extends class_1297> {
    protected class_583() {
    }

    /** getLayer(texture) */
    public final class_1921 method_23500(class_2960 texture) {
        return class_1921.method_23578(texture);
    }

    /** render(matrices, vertices, light, overlay, argb) */
    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
    }
}
