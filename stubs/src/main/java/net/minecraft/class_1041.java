// Stand-in for Minecraft's Window (class_1041); not served by any registry. Only what the mod calls, plus
// what the host sets: the GLFW handle of its window and the framebuffer size. The GUI scale is the one
// vanilla's automatic setting picks (largest scale keeping at least 320x240 scaled pixels).
package net.minecraft;

public class class_1041 {
    private final long handle;
    private int framebufferWidth;
    private int framebufferHeight;
    private int scaleFactor;

    public class_1041(long handle, int framebufferWidth, int framebufferHeight) {
        this.handle = handle;
        setFramebufferSize(framebufferWidth, framebufferHeight);
    }

    /** The GLFW window handle. */
    public long method_4490() {
        return handle;
    }

    // ---- host side ----

    public void setFramebufferSize(int width, int height) {
        this.framebufferWidth = width;
        this.framebufferHeight = height;
        int scale = 1;
        while ((width / (scale + 1)) >= 320 && (height / (scale + 1)) >= 240) scale++;
        this.scaleFactor = scale;
    }

    public int getScaledWidth() {
        return (framebufferWidth + scaleFactor - 1) / scaleFactor;
    }

    public int getScaledHeight() {
        return (framebufferHeight + scaleFactor - 1) / scaleFactor;
    }
}
