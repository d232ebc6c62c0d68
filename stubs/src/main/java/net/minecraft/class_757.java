// Stand-in for Minecraft's GameRenderer (class_757); not served by any registry. Only what the mod calls
// plus the mixin target getFov. Holds the camera; getFov is 70 degrees, or the options' field of view when
// the FOV option applies (no speed / effect multipliers here). loadPrograms fires Fabric's core shader
// registration (Fabric hooks it into GameRenderer's program loading). The "rendertype_eyes" shader program that
// the static getter returns is set by the host once it has loaded it.
package net.minecraft;

import java.io.IOException;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;

public class class_757 {
    private static volatile class_5944 eyesProgram;

    private final class_310 client;
    private final class_4184 camera = new class_4184();

    public class_757(class_310 client) {
        this.client = client;
    }

    /** getCamera */
    public class_4184 method_19418() {
        return camera;
    }

    /** getFov(camera, tickDelta, changingFov), in degrees. */
    public double method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        double fov = 70.0;
        if (changingFov) fov = client.field_1690.fov;
        return fov;
    }

    /** getRenderTypeEyesProgram (null until the host has set it). */
    public static class_5944 method_34515() {
        return eyesProgram;
    }

    // ---- host side ----

    /** loadPrograms: the core shaders are (re)loaded; Fabric's callback builds the ones mods register. */
    public void loadPrograms(class_3300 resources) throws IOException {
        CoreShaderRegistrationCallback.EVENT.invoker().registerShaders(
                (id, format, onLoad) -> onLoad.accept(class_5944.load(resources, id, format)));
    }

    public static void setEyesProgram(class_5944 program) {
        eyesProgram = program;
    }
}
