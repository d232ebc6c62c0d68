// Stand-in for Minecraft's VertexConsumer (class_4588, 1.21 style); not served by any registry. Only what the mod calls.
package net.minecraft;

/** Receives vertices one attribute at a time (chained) or whole (method_23919). */
public interface class_4588 {
    /** vertex(x, y, z): starts a vertex at the position. */
    class_4588 method_22912(float x, float y, float z);

    /** color(r, g, b, a), each 0..255 */
    class_4588 method_1336(int red, int green, int blue, int alpha);

    /** texture(u, v) */
    class_4588 method_22913(float u, float v);

    /** overlay(u, v) */
    class_4588 method_60796(int u, int v);

    /** light(u, v) */
    class_4588 method_22921(int u, int v);

    /** normal(x, y, z) */
    class_4588 method_22914(float x, float y, float z);

    /** vertex(x, y, z, argb, u, v, overlay, light, nx, ny, nz): one whole vertex through the calls above. */
    default void method_23919(float x, float y, float z, int color, float u, float v,
                              int overlay, int light, float normalX, float normalY, float normalZ) {
        method_22912(x, y, z);
        method_1336((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >>> 24) & 0xFF);
        method_22913(u, v);
        method_60796(overlay & 0xFFFF, (overlay >> 16) & 0xFFFF);
        method_22921(light & 0xFFFF, (light >> 16) & 0xFFFF);
        method_22914(normalX, normalY, normalZ);
    }
}
