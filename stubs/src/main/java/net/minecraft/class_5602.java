// Stand-in for Minecraft's EntityModelLayers (class_5602); not served by any registry. Only what the mod calls, plus the part trees the host's model loader hands out for them.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class class_5602 {
    /** ELYTRA */
    public static final class_5601 field_27559 = layer("elytra", "main");
    /** PLAYER */
    public static final class_5601 field_27577 = layer("player", "main");
    /** PLAYER_INNER_ARMOR */
    public static final class_5601 field_27579 = layer("player", "inner_armor");
    /** PLAYER_OUTER_ARMOR */
    public static final class_5601 field_27580 = layer("player", "outer_armor");
    /** PLAYER_SLIM */
    public static final class_5601 field_27581 = layer("player_slim", "main");
    /** PLAYER_SLIM_INNER_ARMOR */
    public static final class_5601 field_27582 = layer("player_slim", "inner_armor");
    /** PLAYER_SLIM_OUTER_ARMOR */
    public static final class_5601 field_27583 = layer("player_slim", "outer_armor");

    private class_5602() {
    }

    private static class_5601 layer(String id, String name) {
        return new class_5601(class_2960.method_60656(id), name);
    }

    /**
     * Builds the root part of one of the layers above (what Minecraft bakes from its model data), or
     * returns null for any other layer. Each call builds a new tree.
     */
    public static class_630 createRoot(class_5601 layer) {
        if (layer.equals(field_27577)) return player(false);
        if (layer.equals(field_27581)) return player(true);
        if (layer.equals(field_27579) || layer.equals(field_27582)) return armor(0.5f);
        if (layer.equals(field_27580) || layer.equals(field_27583)) return armor(1.0f);
        if (layer.equals(field_27559)) return elytra();
        return null;
    }

    /** The player model on a 64x64 skin; slim arms are 3 pixels wide. */
    private static class_630 player(boolean slim) {
        float w = 64f, h = 64f;
        float armW = slim ? 3f : 4f;
        float armY = slim ? 2.5f : 2f;
        float rightArmX = slim ? -2f : -3f;
        // The player tree built here holds only these twelve parts, while Minecraft's player model
        // data also has ear and cloak parts, so those two are absent from the root this stub hands
        // out.
        Map<String, class_630> parts = new LinkedHashMap<>();
        parts.put("head", part(0f, 0f, 0f, 0f, 0f, 0f, box(0, 0, -4f, -8f, -4f, 8f, 8f, 8f, 0f, false, w, h)));
        parts.put("hat", part(0f, 0f, 0f, 0f, 0f, 0f, box(32, 0, -4f, -8f, -4f, 8f, 8f, 8f, 0.5f, false, w, h)));
        parts.put("body", part(0f, 0f, 0f, 0f, 0f, 0f, box(16, 16, -4f, 0f, -2f, 8f, 12f, 4f, 0f, false, w, h)));
        parts.put("jacket", part(0f, 0f, 0f, 0f, 0f, 0f, box(16, 32, -4f, 0f, -2f, 8f, 12f, 4f, 0.25f, false, w, h)));
        parts.put("right_arm", part(-5f, armY, 0f, 0f, 0f, 0f, box(40, 16, rightArmX, -2f, -2f, armW, 12f, 4f, 0f, false, w, h)));
        parts.put("left_arm", part(5f, armY, 0f, 0f, 0f, 0f, box(32, 48, -1f, -2f, -2f, armW, 12f, 4f, 0f, false, w, h)));
        parts.put("right_sleeve", part(-5f, armY, 0f, 0f, 0f, 0f, box(40, 32, rightArmX, -2f, -2f, armW, 12f, 4f, 0.25f, false, w, h)));
        parts.put("left_sleeve", part(5f, armY, 0f, 0f, 0f, 0f, box(48, 48, -1f, -2f, -2f, armW, 12f, 4f, 0.25f, false, w, h)));
        parts.put("right_leg", part(-1.9f, 12f, 0f, 0f, 0f, 0f, box(0, 16, -2f, 0f, -2f, 4f, 12f, 4f, 0f, false, w, h)));
        parts.put("left_leg", part(1.9f, 12f, 0f, 0f, 0f, 0f, box(16, 48, -2f, 0f, -2f, 4f, 12f, 4f, 0f, false, w, h)));
        parts.put("right_pants", part(-1.9f, 12f, 0f, 0f, 0f, 0f, box(0, 32, -2f, 0f, -2f, 4f, 12f, 4f, 0.25f, false, w, h)));
        parts.put("left_pants", part(1.9f, 12f, 0f, 0f, 0f, 0f, box(0, 48, -2f, 0f, -2f, 4f, 12f, 4f, 0.25f, false, w, h)));
        return new class_630(List.of(), parts);
    }

    /** The humanoid armor model on a 64x32 armor sheet, every box grown by {@code dilation}. */
    private static class_630 armor(float d) {
        float w = 64f, h = 32f;
        Map<String, class_630> parts = new LinkedHashMap<>();
        parts.put("head", part(0f, 0f, 0f, 0f, 0f, 0f, box(0, 0, -4f, -8f, -4f, 8f, 8f, 8f, d, false, w, h)));
        parts.put("hat", part(0f, 0f, 0f, 0f, 0f, 0f, box(32, 0, -4f, -8f, -4f, 8f, 8f, 8f, d + 0.5f, false, w, h)));
        parts.put("body", part(0f, 0f, 0f, 0f, 0f, 0f, box(16, 16, -4f, 0f, -2f, 8f, 12f, 4f, d, false, w, h)));
        parts.put("right_arm", part(-5f, 2f, 0f, 0f, 0f, 0f, box(40, 16, -3f, -2f, -2f, 4f, 12f, 4f, d, false, w, h)));
        parts.put("left_arm", part(5f, 2f, 0f, 0f, 0f, 0f, box(40, 16, -1f, -2f, -2f, 4f, 12f, 4f, d, true, w, h)));
        parts.put("right_leg", part(-1.9f, 12f, 0f, 0f, 0f, 0f, box(0, 16, -2f, 0f, -2f, 4f, 12f, 4f, d, false, w, h)));
        parts.put("left_leg", part(1.9f, 12f, 0f, 0f, 0f, 0f, box(0, 16, -2f, 0f, -2f, 4f, 12f, 4f, d, true, w, h)));
        return new class_630(List.of(), parts);
    }

    /** The two elytra wings on a 64x32 texture, tilted back and out. */
    private static class_630 elytra() {
        float w = 64f, h = 32f;
        float tilt = (float) Math.toRadians(15.0);
        Map<String, class_630> parts = new LinkedHashMap<>();
        parts.put("left_wing", part(5f, 0f, 0f, tilt, 0f, -tilt, box(22, 0, -10f, 0f, 0f, 10f, 20f, 2f, 1f, false, w, h)));
        parts.put("right_wing", part(-5f, 0f, 0f, tilt, 0f, tilt, box(22, 0, 0f, 0f, 0f, 10f, 20f, 2f, 1f, true, w, h)));
        return new class_630(List.of(), parts);
    }

    private static class_630 part(float px, float py, float pz, float pitch, float yaw, float roll, class_630.class_628 cuboid) {
        class_630 p = new class_630(List.of(cuboid), Map.of());
        class_5603 t = new class_5603(px, py, pz, pitch, yaw, roll);
        p.method_41918(t);
        p.method_32085(t);
        return p;
    }

    private static class_630.class_628 box(int u, int v, float x, float y, float z, float sx, float sy, float sz,
                                           float dilation, boolean mirror, float texW, float texH) {
        return new class_630.class_628(u, v, x, y, z, sx, sy, sz, dilation, dilation, dilation, mirror, texW, texH);
    }
}
