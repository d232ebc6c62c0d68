// Stand-in for Minecraft's WorldView (class_4538); not served by any registry. Only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public interface class_4538 extends class_1922 {
    /** The collision boxes (world coordinates) of the blocks that overlap the given box. */
    default List<class_238> blockCollisions(class_238 box) {
        List<class_238> out = new ArrayList<>();
        int x0 = class_3532.method_15357(box.field_1323) - 1, x1 = class_3532.method_15357(box.field_1320);
        int y0 = class_3532.method_15357(box.field_1322) - 1, y1 = class_3532.method_15357(box.field_1325);
        int z0 = class_3532.method_15357(box.field_1321) - 1, z1 = class_3532.method_15357(box.field_1324);
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    pos.method_10103(x, y, z);
                    class_265 shape = method_8320(pos).method_26220(this, pos);
                    for (class_238 local : shape.boxes()) {
                        class_238 b = local.method_989(x, y, z);
                        if (b.intersects(box)) out.add(b);
                    }
                }
            }
        }
        return out;
    }

    /** True when no block collision box overlaps the box. */
    default boolean method_8587(class_1297 entity, class_238 box) {
        return blockCollisions(box).isEmpty();
    }
}
