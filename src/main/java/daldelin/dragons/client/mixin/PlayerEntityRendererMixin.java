package daldelin.dragons.client.mixin;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import daldelin.dragons.client.render.DragonReplacedRenderer;
import daldelin.dragons.client.render.dissolve.DissolveShaders;
import daldelin.dragons.client.state.DragonClientState;
import daldelin.dragons.client.transform.TransformController;

/**
 * When a player is in dragon form (active transform or remembered shape), render
 * them with {@link DragonReplacedRenderer} and suppress the humanoid mesh once
 * it is fully dissolved.
 */
@Mixin(class_1007.class)
@Environment(EnvType.CLIENT)
public abstract class PlayerEntityRendererMixin {

    @Unique
    private DragonReplacedRenderer votivedragons$dragonRenderer;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void votivedragons$initDragonRenderer(class_5617.class_5618 ctx, boolean slim, CallbackInfo ci) {
        // Each player renderer instance gets its own dragon renderer, built from the same context.
        votivedragons$dragonRenderer = new DragonReplacedRenderer(ctx);
    }

    @Inject(
            method = "render(Lnet/minecraft/client/network/AbstractClientPlayerEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void votivedragons$renderDragonForm(class_742 player, float entityYaw, float partialTicks,
                                                class_4587 matrices, class_4597 vertexConsumers, int light,
                                                CallbackInfo ci) {
        UUID id = player.method_5667();
        // An active transform takes precedence, so the remembered-shape branch below never runs
        // while one is active.
        boolean active = TransformController.active(id);

        if (active) {
            // Mid-transform: draw the dragon while it is (partly) visible; the vanilla
            // player render continues unless the forward dissolve is complete.
            boolean reverse = TransformController.isReverse(id);
            // Reverse: draw until the dragon has fully dissolved. Forward: draw once the reveal has begun.
            boolean drawDragon = reverse
                    ? TransformController.dragonDissolveAmount(id, partialTicks) < 1.0
                    : TransformController.revealAmount(id, partialTicks) > 0.0;
            if (drawDragon) {
                votivedragons$dragonRenderer.method_3936(player, entityYaw, partialTicks, matrices, vertexConsumers, light);
            }
            // Forward: suppress the humanoid mesh once it has fully dissolved.
            if (!reverse) {
                double dissolve = TransformController.dissolveAmount(id, partialTicks);
                // While the dissolve is below 1, the dragon and the humanoid draw in the same
                // frame.
                if (dissolve >= 1.0) ci.cancel();
            }
            // Returning without cancel lets the vanilla player render continue, on the dissolve
            // layer (PlayerDissolveLayerMixin) with these values.
            DissolveShaders.setDissolve((float) TransformController.dissolveAmount(id, partialTicks),
                    (float) TransformController.scaleAmount(id, partialTicks));
            return;
        }

        // No transform in progress — render dragon only, fully suppress humanoid mesh.
        if (DragonClientState.isDragon(player)) {
            votivedragons$dragonRenderer.method_3936(player, entityYaw, partialTicks, matrices, vertexConsumers, light);
            // Cancelling skips the whole vanilla render for this player, not just the body mesh.
            ci.cancel();
        }
    }

}
