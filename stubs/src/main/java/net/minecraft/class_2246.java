// Stand-in for Minecraft's Blocks (class_2246); not served by any registry. Only the blocks the mod names, plus
// air and stone for the host's world.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2246 {
    private static final Map<String, class_2248> BY_ID = new LinkedHashMap<>();

    public static final class_2248 field_10124 = add(new class_2248("minecraft:air", class_259.method_1073(), class_259.method_1073(), class_3610.EMPTY));
    public static final class_2248 field_10340 = add(new class_2248("minecraft:stone", class_259.method_1077(), class_259.method_1077(), class_3610.EMPTY));
    public static final class_2248 field_10477 = add(new class_2488("minecraft:snow"));
    public static final class_2248 field_27879 = add(new class_2248("minecraft:powder_snow", class_259.method_1073(), class_259.method_1077(), class_3610.EMPTY));
    public static final class_2248 field_10382 = add(new class_2248("minecraft:water", class_259.method_1073(), class_259.method_1073(), class_3610.STILL_WATER));

    private class_2246() {
    }

    private static class_2248 add(class_2248 block) {
        BY_ID.put(block.id(), block);
        return block;
    }

    /** The block with this id ("stone" or "minecraft:stone"), or null. */
    public static class_2248 byId(String id) {
        return BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
    }
}
