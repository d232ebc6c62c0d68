// Stand-in for Minecraft's Input (class_744); not served by any registry. Only what the mod calls.
// The host sets the fields from its keys; the client player reads them each tick.
package net.minecraft;

public class class_744 {
    public float field_3907;
    public float field_3905;
    public boolean field_3904;
    public boolean field_3903;
}
