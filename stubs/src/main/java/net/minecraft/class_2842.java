// Stand-in for Minecraft's UpdatePlayerAbilitiesC2SPacket (class_2842); not served by any registry. Like
// vanilla it carries only the flying flag of the abilities it was made from.
package net.minecraft;

public class class_2842 implements class_2596 {
    private final boolean flying;

    public class_2842(class_1656 abilities) {
        this.flying = abilities.field_7479;
    }

    @Override
    public String toString() {
        return "UpdatePlayerAbilitiesC2SPacket{flying=" + flying + "}";
    }
}
