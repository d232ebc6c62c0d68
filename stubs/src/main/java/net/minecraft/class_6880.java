// Stand-in for Minecraft's RegistryEntry (class_6880); not served by any registry. Only what the mod calls.
package net.minecraft;

public interface class_6880<T> {
    T comp_349();
}
