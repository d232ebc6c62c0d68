// Stand-in for Minecraft's ParticleEffect (class_2394); not served by any registry. Only what the mod calls.
package net.minecraft;

public interface class_2394 {
}
