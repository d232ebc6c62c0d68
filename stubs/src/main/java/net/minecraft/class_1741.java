// Stand-in for Minecraft's ArmorMaterial (class_1741, with Layer class_9196); not served by any registry.
// Only what the mod calls: the texture layers.
package net.minecraft;

import java.util.List;

public record class_1741(List<class_9196> comp_2302) {
    public class_1741 {
        comp_2302 = List.copyOf(comp_2302);
    }

    /** One texture layer of the armor: textures/models/armor/<name>_layer_<1|2><suffix>.png. */
    public static final class class_9196 {
        private final class_2960 id;
        private final String suffix;
        private final boolean dyeable;

        public class_9196(class_2960 id, String suffix, boolean dyeable) {
            this.id = id;
            this.suffix = suffix;
            this.dyeable = dyeable;
        }

        public boolean method_56692() {
            return dyeable;
        }

        /** The outer sheet (layer 1), or with {@code inner} the leggings sheet (layer 2). */
        public class_2960 method_56693(boolean inner) {
            return class_2960.method_60655(id.method_12836(),
                    "textures/models/armor/" + id.method_12832() + "_layer_" + (inner ? 2 : 1) + suffix + ".png");
        }
    }
}
