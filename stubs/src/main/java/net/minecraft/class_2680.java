// Stand-in for Minecraft's BlockState (class_2680); not served by any registry. Only what the mod calls.
package net.minecraft;

import java.util.Map;

/**
 * States compare by block and values, where Minecraft keeps one instance per combination.
 */
public class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public boolean method_27852(class_2248 block) {
        return this.block == block;
    }

    public boolean method_26215() {
        return block == class_2246.field_10124;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }

    /**
     * World and pos are ignored here; Minecraft passes them to the block.
     */
    public class_265 method_26220(class_1922 world, class_2338 pos) {
        return block.collisionShape(this);
    }

    public class_265 method_26218(class_1922 world, class_2338 pos) {
        return block.outlineShape(this);
    }

    public class_3610 method_26227() {
        return block.fluidState(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof class_2680 s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return block.id() + (values.isEmpty() ? "" : values.toString());
    }
}
