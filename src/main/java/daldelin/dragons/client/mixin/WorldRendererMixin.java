package daldelin.dragons.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_761;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import daldelin.dragons.client.render.DragonReplacedRenderer;
import daldelin.dragons.client.render.DragonSeats;
import daldelin.dragons.client.state.DragonClientState;
import daldelin.dragons.client.state.DragonGrabView;
import daldelin.dragons.client.transform.TransformController;

/**
 * 1. In first-person, render the local player's entity when it shows as a dragon.
 *
 * 2. When a player rides a dragon, render them at their seat position on the
 *    dragon's model. Grab victims are left to the vanilla render.
 */
@Mixin(class_761.class)
@Environment(EnvType.CLIENT)
public abstract class WorldRendererMixin {

    // Report the camera as third-person while the local player shows as a dragon,
    // so the world render draws the local player entity.
    @ModifyExpressionValue(
            method = "render(Lnet/minecraft/client/render/RenderTickCounter;ZLnet/minecraft/client/render/Camera;Lnet/minecraft/client/render/GameRenderer;Lnet/minecraft/client/render/LightmapTextureManager;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/Camera;isThirdPerson()Z")
    )
    private boolean votivedragons$renderSelfDragonInFirstPerson(boolean original) {
        // Real third-person passes straight through; only first-person is overridden.
        if (original) return true; // real third-person already covers it
        class_310 mc = class_310.method_1551();
        // This applies to every isThirdPerson call in render, so all of them see third-person
        // while the dragon shows.
        return TransformController.isDragonVisual(mc.field_1724);
    }

    /**
     * Shifts a seated player rider's render origin onto its dragon seat, with the
     * dragon's body yaw temporarily set to its render yaw during the call.
     */
    @WrapOperation(
            method = "renderEntity(Lnet/minecraft/entity/Entity;DDDFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/entity/EntityRenderDispatcher;render(Lnet/minecraft/entity/Entity;DDDFFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V"))
    private void votivedragons$renderPassengerOnSeat(class_898 dispatcher,
                                                     class_1297 entity, double x, double y, double z,
                                                     float yaw, float tickDelta,
                                                     class_4587 matrices,
                                                     class_4597 vcp, int light,
                                                     Operation<Void> original) {
        // Only a class_742 riding a dragon player, and not held as a grab victim, is moved.
        // Everything else renders unchanged.
        if (!(entity instanceof class_742 p)
                || !(p.method_5854() instanceof class_742 dragon)
                || !DragonClientState.isDragon(dragon.method_5667())
                || DragonGrabView.isGrabVictim(dragon.method_5667(), p.method_5667())) {
            original.call(dispatcher, entity, x, y, z, yaw, tickDelta, matrices, vcp, light);
            return;
        }
        // Seat index counts passengers before this one, skipping grab victims.
        int idx = 0; boolean found = false;
        // Same counting as in LivingEntityPassengerSeatMixin, so both give a rider the same seat
        // index.
        for (class_1297 pas : dragon.method_5685()) {
            if (pas == p) { found = true; break; }
            if (!DragonGrabView.isGrabVictim(dragon.method_5667(), pas.method_5667())) idx++;
        }
        // A rider missing from the passenger list renders at its vanilla position.
        if (!found) { original.call(dispatcher, entity, x, y, z, yaw, tickDelta, matrices, vcp, light); return; }
        // Interpolated dragon render position.
        class_243 dragonRender = new class_243(
                class_3532.method_16436(tickDelta, dragon.field_6038, dragon.method_23317()),
                class_3532.method_16436(tickDelta, dragon.field_5971, dragon.method_23318()),
                class_3532.method_16436(tickDelta, dragon.field_5989, dragon.method_23321()));
        // The seat is computed from the interpolated render position, so it follows the dragon
        // smoothly between ticks.
        class_243 seatAbs = DragonSeats.seatWorld(dragon.method_5667(), idx, dragonRender);
        if (seatAbs == null) { original.call(dispatcher, entity, x, y, z, yaw, tickDelta, matrices, vcp, light); return; }
        // Shift the render origin by the difference between seat and interpolated rider position.
        double entX = class_3532.method_16436(tickDelta, entity.field_6038, entity.method_23317());
        double entY = class_3532.method_16436(tickDelta, entity.field_5971, entity.method_23318());
        double entZ = class_3532.method_16436(tickDelta, entity.field_5989, entity.method_23321());
        // Both current and previous body yaw are saved so the real values return after the render.
        float savedBody = dragon.field_6283, savedPrevBody = dragon.field_6220;
        float dyaw = DragonReplacedRenderer.getRenderBodyYaw(
                dragon.method_5667(), dragon.method_43078());
        dragon.field_6283 = dyaw;
        // With both set to dyaw, interpolating between them yields dyaw at any tickDelta.
        dragon.field_6220 = dyaw;
        original.call(dispatcher, entity, x + (seatAbs.field_1352 - entX), y + (seatAbs.field_1351 - entY), z + (seatAbs.field_1350 - entZ), yaw, tickDelta, matrices, vcp, light);
        // Restored immediately after the call, so the dragon's real body yaw is back once the
        // render returns.
        dragon.field_6283 = savedBody;
        dragon.field_6220 = savedPrevBody;
    }
}
