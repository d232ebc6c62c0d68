// Stand-in for Minecraft's ItemRenderer (class_918); not served by any registry. The mod only passes it along
// (EntityRendererFactory.Context); it holds nothing.
package net.minecraft;

public class class_918 {
}
