// Stand-in for Minecraft's SnowBlock (snow layers, class_2488); not served by any registry. Only what the mod calls.
package net.minecraft;

import java.util.Map;

public class class_2488 extends class_2248 {
    public static final class_2758 field_11518 = class_2758.method_11867("layers", 1, 8);

    public class_2488(String id) {
        super(id, class_259.method_1073(), class_259.method_1077(), class_3610.EMPTY);
    }

    @Override
    protected Map<class_2769<?>, Comparable<?>> defaultProperties() {
        return Map.of(field_11518, 1);
    }

    /** Outline: the layers' height (1/8 of a block each). */
    @Override
    protected class_265 outlineShape(class_2680 state) {
        return class_259.method_1081(0, 0, 0, 1, state.method_11654(field_11518) / 8.0, 1);
    }

    /** Collision: one layer lower than the outline (a single layer does not collide). */
    @Override
    protected class_265 collisionShape(class_2680 state) {
        return class_259.method_1081(0, 0, 0, 1, (state.method_11654(field_11518) - 1) / 8.0, 1);
    }
}
