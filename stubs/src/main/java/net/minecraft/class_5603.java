// Stand-in for Minecraft's ModelTransform (class_5603); not served by any registry. Only what the mod calls.
package net.minecraft;

/** A part's pivot (model pixels) and rotation (radians). */
public final class class_5603 {
    public static final class_5603 NONE = new class_5603(0f, 0f, 0f, 0f, 0f, 0f);

    /** pivotX, pivotY, pivotZ */
    public final float field_27702;
    public final float field_27703;
    public final float field_27704;
    /** pitch, yaw, roll */
    public final float field_27705;
    public final float field_27706;
    public final float field_27707;

    public class_5603(float pivotX, float pivotY, float pivotZ, float pitch, float yaw, float roll) {
        this.field_27702 = pivotX;
        this.field_27703 = pivotY;
        this.field_27704 = pivotZ;
        this.field_27705 = pitch;
        this.field_27706 = yaw;
        this.field_27707 = roll;
    }
}
