// Stand-in for Minecraft's ParticleTypes (class_2398); not served by any registry. Only the particles the mod names.
package net.minecraft;

public final class class_2398 {
    public static final class_2394 field_11216 = of("dragon_breath");
    public static final class_2394 field_11204 = of("cloud");
    public static final class_2394 field_11203 = of("poof");
    public static final class_2394 field_11236 = of("explosion");
    public static final class_2394 field_17430 = of("campfire_cosy_smoke");
    public static final class_2394 field_22246 = of("soul_fire_flame");
    public static final class_2394 field_11240 = of("flame");

    private class_2398() {
    }

    /** A particle type with no parameters: the effect is the type itself. */
    private record Simple(class_2960 id) implements class_2394 {
        @Override
        public String toString() {
            return id.toString();
        }
    }

    private static class_2394 of(String path) {
        return new Simple(class_2960.method_60656(path));
    }
}
