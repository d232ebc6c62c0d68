// Stand-in for Minecraft's PlayerAbilities (class_1656); not served by any registry. Only what the mod calls.
package net.minecraft;

public class class_1656 {
    public boolean field_7479;
    public boolean field_7478;
    private float flySpeed = 0.05F;

    public float method_7252() {
        return flySpeed;
    }
}
