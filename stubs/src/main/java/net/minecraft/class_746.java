// Stand-in for Minecraft's ClientPlayerEntity (class_746); not served by any registry. Only what the mod calls: the
// local player, moved by its Input (field_3913), which the host sets from its keys; as in the game, its head follows
// its look, and flight ends when it is on the ground (not in spectator) and the abilities are sent.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public class_744 field_3913 = new class_744();

    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /**
     * Takes this tick's input: sneaking, jumping, walking (slowed while crouching) and, when flying, rising or sinking;
     * after the move, flying on the ground (not in spectator) stops and the abilities are sent.
     */
    @Override
    public void method_6007() {
        // The local player's head follows its look (PlayerEntity.tickNewAi).
        field_6241 = method_36454();
        class_744 in = field_3913;
        method_5660(in.field_3903);
        boolean flying = method_31549().field_7479;
        float slow = method_18376() == class_4050.field_18081 && !flying ? 0.3F : 1.0F;
        field_6212 = in.field_3907 * slow;
        field_6250 = in.field_3905 * slow;
        method_6100(in.field_3904 && !flying);
        if (flying && !method_5765()) {
            int dir = (in.field_3904 ? 1 : 0) - (in.field_3903 ? 1 : 0);
            if (dir != 0) {
                class_243 v = method_18798();
                method_18800(v.field_1352, v.field_1351 + dir * method_31549().method_7252() * 3.0F, v.field_1350);
            }
        }
        super.method_6007();
        class_310 mc = class_310.method_1551();
        if (method_24828() && method_31549().field_7479 && mc.field_1761.method_2920() != class_1934.field_9219) {
            method_31549().field_7479 = false;
            mc.method_1562().method_52787(new class_2842(method_31549()));
        }
    }
}
