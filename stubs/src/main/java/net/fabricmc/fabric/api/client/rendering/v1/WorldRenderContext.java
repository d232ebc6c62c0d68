// Stand-in for Fabric API's WorldRenderContext; not served by any registry. Only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import org.joml.Matrix4f;

import net.minecraft.class_4184;
import net.minecraft.class_4587;

/** What a world render event listener sees of the frame; the host implements it. */
public interface WorldRenderContext {
    class_4184 camera();

    /** May be null (the mod then falls back to positionMatrix()). */
    class_4587 matrixStack();

    Matrix4f projectionMatrix();

    /** The view (position) matrix of this frame. */
    Matrix4f positionMatrix();
}
