/*
 * Mixin interface that GeckoLib attaches to every AnimationController, so casting a controller to
 * it lets client code read or replace its tick offset.
 */
package daldelin.dragons.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import software.bernie.geckolib.animation.AnimationController;

/**
 * Read/write access to GeckoLib's private {@code tickOffset} on an AnimationController.
 */
@Mixin(AnimationController.class)
@Environment(EnvType.CLIENT)
public interface AnimationControllerAccessor {
    /**
     * The getter and setter bind the same field, so a value written here is what the controller
     * reads next.
     */
    @Accessor("tickOffset")
    double votivedragons$getTickOffset();

    @Accessor("tickOffset")
    void votivedragons$setTickOffset(double value);
}
