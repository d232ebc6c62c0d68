// Stand-in for Minecraft's MovementType (class_1313); not served by any registry. Only what the mod calls.
package net.minecraft;

public enum class_1313 {
    field_6308
}
