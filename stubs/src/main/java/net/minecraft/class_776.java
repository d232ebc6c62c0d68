// Stand-in for Minecraft's BlockRenderManager (class_776); not served by any registry. The mod only passes it along
// (EntityRendererFactory.Context); it holds nothing.
package net.minecraft;

public class class_776 {
}
