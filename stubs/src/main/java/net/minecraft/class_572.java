// Stand-in for Minecraft's BipedEntityModel (class_572); not served by any registry. Only what the mod calls.
package net.minecraft;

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
}
