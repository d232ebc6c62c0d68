// Stand-in for Minecraft's VertexFormats (class_290); not served by any registry. Only what the mod calls.
package net.minecraft;

import java.util.List;

public final class class_290 {
    /** POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL, the entity format. */
    public static final class_293 field_1580 = new class_293("POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL",
            List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));

    private class_290() {
    }
}
