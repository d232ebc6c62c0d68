// Stand-in for Minecraft's DrawContext (class_332); not served by any registry. Only what the mod calls.
// It does not rasterise: each fill, texture and text draw is kept, in order, as an Op in ops (scaled GUI
// coordinates, ARGB colour) for the host's frame summary. The size is the window's scaled size.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    /** One draw call: kind is "fill", "texture" or "text"; x2/y2 are exclusive. */
    public record Op(String kind, int x1, int y1, int x2, int y2, int color, String detail) {
    }

    private final int scaledWidth;
    private final int scaledHeight;
    public final List<Op> ops = new ArrayList<>();

    public class_332(class_1041 window) {
        this(window.getScaledWidth(), window.getScaledHeight());
    }

    public class_332(int scaledWidth, int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    /** getScaledWindowWidth */
    public int method_51421() {
        return scaledWidth;
    }

    /** getScaledWindowHeight */
    public int method_51443() {
        return scaledHeight;
    }

    /** fill(x1, y1, x2, y2, argb); the corners may come in either order. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        ops.add(new Op("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, ""));
    }

    /**
     * drawTexture(texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth,
     * textureHeight): the region (u, v, regionWidth x regionHeight) of the texture drawn into the
     * width x height rectangle at (x, y).
     */
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        ops.add(new Op("texture", x, y, x + width, y + height, 0xFFFFFFFF,
                texture + " uv " + u + "," + v + " region " + regionWidth + "x" + regionHeight
                        + " of " + textureWidth + "x" + textureHeight));
    }

    /** drawText(renderer, text, x, y, argb, shadow); returns the x after the text, as vanilla. */
    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        int w = textRenderer.method_1727(text);
        ops.add(new Op("text", x, y, x + w, y + textRenderer.field_2000, color, (shadow ? "shadow " : "") + text));
        return x + w + (shadow ? 1 : 0);
    }
}
