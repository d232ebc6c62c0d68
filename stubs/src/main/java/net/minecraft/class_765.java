// Stand-in for Minecraft's LightmapTextureManager (class_765); not served by any registry. The mod reaches
// it only as a parameter of WorldRenderer.render; the stand-in world has no light levels, so entities are
// drawn at the packed full-bright coordinate.
package net.minecraft;

public class class_765 {
    /** MAX_LIGHT_COORDINATE: block light 15, sky light 15, packed. */
    public static final int field_32767 = (15 << 4) | (15 << 20);
}
