// Stand-in for Minecraft's GameRenderer (class_757); not served by any registry. Only what the mod calls
// plus the mixin targets getFov and renderWorld. Holds the camera; getFov is 70 degrees, or the options'
// field of view when the FOV option applies (no speed / effect multipliers here). renderWorld draws the
// world through the world renderer with the frame's view and projection matrices, which the host sets.
// loadPrograms fires Fabric's core shader registration (Fabric hooks it into GameRenderer's program
// loading). The host loads no vanilla core shaders, so the static getter of the "rendertype_eyes" program
// returns null.
package net.minecraft;

import java.io.IOException;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import org.joml.Matrix4f;

public class class_757 {
    private final class_310 client;
    private final class_4184 camera = new class_4184();
    /** The frame's view (camera rotation) and projection matrices; set by the host before renderWorld. */
    public Matrix4f viewMatrix = new Matrix4f();
    public Matrix4f projectionMatrix = new Matrix4f();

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

    /** renderWorld(tickCounter): the world, drawn by the world renderer. */
    public void method_3188(class_9779 tickCounter) {
        client.field_1769.method_22710(tickCounter, false, camera, this, null, viewMatrix, projectionMatrix);
    }

    /** getRenderTypeEyesProgram: null here (see above). */
    public static class_5944 method_34515() {
        return null;
    }

    // ---- host side ----

    /** loadPrograms: the core shaders are (re)loaded; Fabric's callback builds the ones mods register. */
    public void loadPrograms(class_3300 resources) throws IOException {
        CoreShaderRegistrationCallback.EVENT.invoker().registerShaders(
                (id, format, onLoad) -> {
                    class_5944 program = class_5944.load(resources, id, format);
                    System.out.println("core shader " + id + " loaded, " + program.getUniforms().size() + " uniforms");
                    onLoad.accept(program);
                });
    }
}
