/*
 * Cancels the shadow draw at its start whenever the entity being drawn is a player that SnakeView
 * reports as in snake form, while every other entity keeps its normal shadow.
 */
package daldelin.dragons.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_4538;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import daldelin.dragons.client.render.SnakeView;

/**
 * Players in snake form cast no entity shadow.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public abstract class SnakeShadowMixin {

    /**
     * Injecting at HEAD with cancellation lets the whole shadow pass be skipped before anything is
     * drawn.
     */
    @Inject(method = "renderShadow", at = @At("HEAD"), cancellable = true)
    private static void votivedragons$noSnakeShadow(class_4587 stack, class_4597 buffers, class_1297 entity,
            float weight, float partialTick, class_4538 level, float radius, CallbackInfo ci) {
        if (entity instanceof class_1657 player && SnakeView.isSnakeForm(player)) ci.cancel();
    }
}
