// Stand-in for Minecraft's ArmorMaterials (class_1740); not served by any registry. Only the material the
// host's items use: iron, with its one texture layer (minecraft:iron, not dyeable).
package net.minecraft;

import java.util.List;

public final class class_1740 {
    private static final class_1741 IRON = new class_1741(
            List.of(new class_1741.class_9196(class_2960.method_60656("iron"), "", false)));
    /** IRON */
    public static final class_6880<class_1741> field_7892 = () -> IRON;

    private class_1740() {
    }
}
