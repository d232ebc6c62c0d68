// Stand-in for Minecraft's NativeImage (class_1011) and NativeImage.Format (class_1012); not served by any
// registry. Only what the mod calls. Pixels are held in an int[] in vanilla's layout, ABGR (red in the low
// byte, alpha in the high byte). read decodes PNG through javax.imageio; upload and loadFromTextureImage
// move the pixels to and from the bound GL_TEXTURE_2D as RGBA bytes.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;

public final class class_1011 implements AutoCloseable {
    public enum class_1012 {
        /** RGBA, 4 bytes a pixel */
        field_4997
    }

    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this(class_1012.field_4997, width, height, useStb);
    }

    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** read(InputStream): decodes a PNG (or any format javax.imageio reads) into an RGBA image. */
    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image: unsupported or damaged data");
        class_1011 out = new class_1011(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                out.pixels[y * out.width + x] = argbToAbgr(img.getRGB(x, y));
            }
        }
        return out;
    }

    /** getWidth */
    public int method_4307() {
        return width;
    }

    /** getHeight */
    public int method_4323() {
        return height;
    }

    /** getColor(x, y): ABGR */
    public int method_4315(int x, int y) {
        return pixels()[index(x, y)];
    }

    /** setColor(x, y, abgr) */
    public void method_4305(int x, int y, int color) {
        pixels()[index(x, y)] = color;
    }

    /**
     * upload(level, offsetX, offsetY, close): writes the whole image into mip level `level` of the texture
     * bound to GL_TEXTURE_2D at (offsetX, offsetY); closes the image afterwards when asked.
     */
    public void method_4301(int level, int offsetX, int offsetY, boolean close) {
        int[] px = pixels();
        ByteBuffer buf = ByteBuffer.allocateDirect(px.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int c : px) buf.putInt(c);
        buf.flip();
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, level, offsetX, offsetY, width, height, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, buf);
        if (close) close();
    }

    /**
     * loadFromTextureImage(level, removeAlpha): reads mip level `level` of the texture bound to
     * GL_TEXTURE_2D (which must be this image's size) into the pixels; removeAlpha makes them opaque.
     */
    public void method_4327(int level, boolean removeAlpha) {
        int[] px = pixels();
        ByteBuffer buf = ByteBuffer.allocateDirect(px.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        for (int i = 0; i < px.length; i++) {
            int c = buf.getInt(i * 4);
            px[i] = removeAlpha ? (c | 0xFF000000) : c;
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    // ---- host side ----

    /** Writes the image as a PNG file. */
    public void writePng(Path file) throws IOException {
        int[] px = pixels();
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) img.setRGB(x, y, argbToAbgr(px[y * width + x]));
        }
        if (!ImageIO.write(img, "png", file.toFile())) throw new IOException("No PNG writer");
    }

    /** Swaps the red and blue bytes (ARGB <-> ABGR). */
    private static int argbToAbgr(int c) {
        return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", "
                    + height + ")");
        }
        return y * width + x;
    }
}
