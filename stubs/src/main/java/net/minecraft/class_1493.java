// Stand-in for Minecraft's WolfEntity (class_1493); not served by any registry. The host spawns wolves with it.
package net.minecraft;

public class class_1493 extends class_1309 {
    public class_1493(class_1937 world) {
        super(class_1299.field_6055, world);
    }
}
