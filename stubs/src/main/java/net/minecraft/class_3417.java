// Stand-in for Minecraft's SoundEvents (class_3417); not served by any registry. Only the sounds the mod names.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_15119 = of("block.enchantment_table.use");
    public static final class_3414 field_14858 = of("entity.evoker.cast_spell");
    public static final class_3414 field_14550 = of("entity.ender_dragon.flap");
    public static final class_3414 field_14671 = of("entity.ender_dragon.growl");
    public static final class_3414 field_14929 = of("entity.ravager.step");

    private class_3417() {
    }

    private static class_3414 of(String path) {
        return class_3414.method_47908(class_2960.method_60656(path));
    }
}
