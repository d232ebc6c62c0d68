// Stand-in for Minecraft's TextRenderer (class_327); not served by any registry. The mod only passes it to
// DrawContext.drawText. Metrics of a fixed-pitch stand-in font: 9 px line height, 6 px per character
// (vanilla's default glyph advance).
package net.minecraft;

public class class_327 {
    /** fontHeight */
    public final int field_2000 = 9;

    /** getWidth(String) */
    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * 6;
    }
}
