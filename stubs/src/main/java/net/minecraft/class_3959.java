// Stand-in for Minecraft's RaycastContext (class_3959, with FluidHandling class_242 and ShapeType class_3960);
// not served by any registry. Only what the mod calls.
package net.minecraft;

public class class_3959 {
    private final class_243 start;
    private final class_243 end;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
    }

    public class_243 method_17750() {
        return start;
    }

    public class_243 method_17747() {
        return end;
    }

    /** The shape the ray is tested against for a block: its collision shape (COLLIDER, the only shape type). */
    public class_265 method_17748(class_2680 state, class_1922 world, class_2338 pos) {
        return state.method_26220(world, pos);
    }

    /** Only COLLIDER. */
    public enum class_3960 {
        field_17558
    }

    /** Only NONE: the rays never stop at fluids. */
    public enum class_242 {
        field_1348
    }
}
