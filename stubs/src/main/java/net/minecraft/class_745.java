// Stand-in for Minecraft's OtherClientPlayerEntity (class_745); not served by any registry. The host spawns the
// other players with it; they move like any player with no input of their own.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_745 extends class_742 {
    public class_745(class_638 world, GameProfile profile) {
        super(world, profile);
    }
}
