// Stand-in for Minecraft's Frustum (class_4604); not served by any registry. Only the type, for the signature of
// EntityRenderer.shouldRender: the host culls no entity by the view frustum, so nothing asks this one.
package net.minecraft;

public class class_4604 {
}
