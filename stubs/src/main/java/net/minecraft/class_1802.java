// Stand-in for Minecraft's Items (class_1802); not served by any registry. Only the items the mod names, plus
// air and the four iron armor pieces for the host's console, which looks them up by id.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_1802 {
    private static final Map<String, class_1792> BY_ID = new LinkedHashMap<>();

    public static final class_1792 field_8162 = add(new class_1792(class_2960.method_60656("air")));
    public static final class_1792 field_8833 = add(new class_1792(class_2960.method_60656("elytra")));
    /** IRON_HELMET */
    public static final class_1792 field_8743 = add(armor("iron_helmet", class_1304.field_6169));
    /** IRON_CHESTPLATE */
    public static final class_1792 field_8523 = add(armor("iron_chestplate", class_1304.field_6174));
    /** IRON_LEGGINGS */
    public static final class_1792 field_8396 = add(armor("iron_leggings", class_1304.field_6172));
    /** IRON_BOOTS */
    public static final class_1792 field_8660 = add(armor("iron_boots", class_1304.field_6166));

    private class_1802() {
    }

    private static class_1792 armor(String id, class_1304 slot) {
        return new class_1738(class_2960.method_60656(id), class_1740.field_7892, slot);
    }

    private static class_1792 add(class_1792 item) {
        BY_ID.put(item.toString(), item);
        return item;
    }

    /** The item with this id ("elytra" or "minecraft:elytra"), or null. */
    public static class_1792 byId(String id) {
        return BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
    }
}
