// Stand-in for Minecraft's HeldItemRenderer (class_759); not served by any registry. The mod only passes it along
// (EntityRendererFactory.Context); it holds nothing.
package net.minecraft;

public class class_759 {
}
