// Stand-in for Minecraft's EntityModel (class_583); not served by any registry. Only what the mod calls.
package net.minecraft;

/** Base of the entity models. */
public abstract class class_583<T extends class_1297> {
    protected class_583() {
    }
}
