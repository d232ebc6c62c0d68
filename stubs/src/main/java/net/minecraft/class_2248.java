// Stand-in for Minecraft's Block (class_2248); not served by any registry. Only what the mod calls.
package net.minecraft;

import java.util.Map;

public class class_2248 {
    private final String id;
    private final class_265 collision;
    private final class_265 outline;
    private final class_3610 fluid;
    private final class_2680 defaultState;

    public class_2248(String id, class_265 collision, class_265 outline, class_3610 fluid) {
        this.id = id;
        this.collision = collision;
        this.outline = outline;
        this.fluid = fluid;
        this.defaultState = new class_2680(this, defaultProperties());
    }

    /** The properties of the default state (none for a plain block). */
    protected Map<class_2769<?>, Comparable<?>> defaultProperties() {
        return Map.of();
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    /** Block id, e.g. "minecraft:stone". */
    public String id() {
        return id;
    }

    protected class_265 collisionShape(class_2680 state) {
        return collision;
    }

    protected class_265 outlineShape(class_2680 state) {
        return outline;
    }

    protected class_3610 fluidState(class_2680 state) {
        return fluid;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
