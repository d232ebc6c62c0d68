// Stand-in for Minecraft's SkinTextures (class_8685) and its Model (class_7920); not served by any registry. Only what the mod calls.
package net.minecraft;

/** texture (comp_1626), capeTexture (comp_1627), elytraTexture (comp_1628), model (comp_1629). */
public record class_8685(class_2960 comp_1626, class_2960 comp_1627, class_2960 comp_1628,
                         class_8685.class_7920 comp_1629) {

    /** Model: the arm width of a skin. */
    public enum class_7920 {
        /** SLIM */
        field_41122,
        /** WIDE */
        field_41123
    }
}
