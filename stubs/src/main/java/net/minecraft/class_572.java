// Stand-in for Minecraft's BipedEntityModel (class_572); not served by any registry. Only what the mod calls,
// and render as AnimalModel has it: the head part, then the body parts, each through ModelPart's render.
package net.minecraft;

import java.util.List;

/** Humanoid model: the seven standard parts, taken from the root by name. */
public class class_572<T extends class_1309> extends class_583<T> {
    /** head */
    public final class_630 field_3398;
    /** hat */
    public final class_630 field_3394;
    /** body */
    public final class_630 field_3391;
    /** rightArm */
    public final class_630 field_3401;
    /** leftArm */
    public final class_630 field_27433;
    /** rightLeg */
    public final class_630 field_3392;
    /** leftLeg */
    public final class_630 field_3397;

    public class_572(class_630 root) {
        this.field_3398 = root.method_32086("head");
        this.field_3394 = root.method_32086("hat");
        this.field_3391 = root.method_32086("body");
        this.field_3401 = root.method_32086("right_arm");
        this.field_27433 = root.method_32086("left_arm");
        this.field_3392 = root.method_32086("right_leg");
        this.field_3397 = root.method_32086("left_leg");
    }

    /** render */
    @Override
    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        field_3398.method_22699(matrices, vertices, light, overlay, color);
        for (class_630 part : method_22948()) part.method_22699(matrices, vertices, light, overlay, color);
    }

    /** getBodyParts */
    protected Iterable<class_630> method_22948() {
        return List.of(field_3391, field_3401, field_27433, field_3392, field_3397, field_3394);
    }
}
