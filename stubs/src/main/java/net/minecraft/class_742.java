// Stand-in for Minecraft's AbstractClientPlayerEntity (class_742); not served by any registry. Only what the mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {
    private final class_8685 skinTextures = new class_8685(class_2960.method_60656("textures/entity/player/wide/steve.png"),
            null, null, class_8685.class_7920.field_41123);

    public class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    public class_8685 method_52814() {
        return skinTextures;
    }
}
