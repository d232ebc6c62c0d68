package daldelin.dragons.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_4050;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import daldelin.dragons.client.render.SnakeView;

/**
 * Client-side: a player in snake form who is not riding anything is forced into the swimming
 * (crawl) pose, and the vanilla pose update is skipped.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1657.class)
public abstract class SnakePoseMixin {

    @Inject(method = "updatePose", at = @At("HEAD"), cancellable = true)
    private void votivedragons$snakeCrawl(CallbackInfo ci) {
        class_1657 self = (class_1657) (Object) this;
        // Only the client-side world is affected; elsewhere the vanilla update runs unchanged.
        if (!self.method_37908().field_9236) return;
        // A riding player keeps the vanilla pose even in snake form.
        if (self.method_5765()) return;
        if (SnakeView.isSnakeForm(self)) {
            self.method_18380(class_4050.field_18079);
            // Cancelling keeps the vanilla update from overwriting the forced crawl pose.
            ci.cancel();
        }
    }
}
