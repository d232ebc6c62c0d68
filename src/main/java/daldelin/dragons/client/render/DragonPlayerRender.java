/*
 * Declares one hook that draws a player's dragon form from the player, yaw, tick delta, matrices,
 * consumers and light, and returns a boolean result.
 */
package daldelin.dragons.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public interface DragonPlayerRender {
    boolean votivedragons$renderForm(
            class_742 player,
            float yaw,
            float tickDelta,
            class_4587 matrices,
            class_4597 consumers,
            int light
    );
}
