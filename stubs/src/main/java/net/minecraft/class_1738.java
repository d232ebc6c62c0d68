// Stand-in for Minecraft's ArmorItem (class_1738); not served by any registry. Only what the mod calls.
package net.minecraft;

public class class_1738 extends class_1792 {
    private final class_6880<class_1741> material;
    private final class_1304 slot;

    public class_1738(class_2960 id, class_6880<class_1741> material, class_1304 slot) {
        super(id);
        this.material = material;
        this.slot = slot;
    }

    public class_1304 method_7685() {
        return slot;
    }

    public class_6880<class_1741> method_7686() {
        return material;
    }
}
