// Stand-in for Minecraft's PlayerEntityModel (class_591); not served by any registry. Only what the mod calls,
// and the body parts render draws: the humanoid's, then the outer-layer parts.
package net.minecraft;

import java.util.List;

import com.google.common.collect.Iterables;

/** The player model: the humanoid parts plus the outer-layer parts. */
public class class_591<T extends class_1309> extends class_572<T> {
    /** leftSleeve */
    public final class_630 field_3484;
    /** rightSleeve */
    public final class_630 field_3486;
    /** leftPants */
    public final class_630 field_3482;
    /** rightPants */
    public final class_630 field_3479;
    /** jacket */
    public final class_630 field_3483;

    public class_591(class_630 root, boolean thinArms) {
        super(root);
        this.field_3484 = root.method_32086("left_sleeve");
        this.field_3486 = root.method_32086("right_sleeve");
        this.field_3482 = root.method_32086("left_pants");
        this.field_3479 = root.method_32086("right_pants");
        this.field_3483 = root.method_32086("jacket");
    }

    /** getBodyParts */
    @Override
    protected Iterable<class_630> method_22948() {
        return Iterables.concat(super.method_22948(),
                List.of(field_3482, field_3479, field_3484, field_3486, field_3483));
    }
}
