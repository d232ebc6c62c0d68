package daldelin.dragons.client.mixin;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import daldelin.dragons.client.net.DragonSubscriptionState;
import daldelin.dragons.client.state.DragonClientState;

/**
 * Mount interaction by clicking the dragon's model.
 * <p>
 * Takes over at MinecraftClient.doItemUse: before the vanilla flow, raycast
 * along the look ray against a box around every known dragon and, on a hit,
 * cancel and send the mount request. The nearest hit wins if two dragons
 * overlap on the look ray.
 */
@Mixin(class_310.class)
@Environment(EnvType.CLIENT)
public abstract class DragonMountInteractMixin {

    /**
     * Look ray length in blocks from the eye; the ray ends exactly this far out.
     */
    private static final double MOUNT_REACH = 7.0;

    // Footprint around the dragon root: half-width and height of the click box.
    private static final double HALF_W = 1.4;
    /**
     * The box rises 3.6 blocks from the dragon's feet and is 2.8 wide on X and Z, regardless of
     * the entity's own hitbox.
     */
    private static final double HEIGHT = 3.6;

    @Inject(method = "doItemUse", at = @At("HEAD"), cancellable = true)
    private void votivedragons$mountByModelClick(CallbackInfo ci) {
        class_310 mc = (class_310) (Object) this;
        class_746 self = mc.field_1724;
        if (self == null || self.method_5765()) return;
        // Sneak-clicks are left to vanilla; mounting takes a plain right-click.
        if (self.method_5715()) return;
        // A player in dragon form doesn't mount other dragons.
        if (DragonClientState.isDragon(self.method_5667())) return;

        class_243 eye = self.method_33571();
        // End point = eye + look vector × MOUNT_REACH.
        class_243 end = eye.method_1019(self.method_5828(1.0f).method_1021(MOUNT_REACH));
        UUID best = null;
        double bestDist = Double.MAX_VALUE;
        // Only players are candidates, since a dragon here is a player in dragon form.
        for (class_1657 e : self.method_37908().method_18456()) {
            if (e == self || !DragonClientState.isDragon(e.method_5667())) continue;
            class_243 p = e.method_19538();
            class_238 zone = new class_238(p.field_1352 - HALF_W, p.field_1351, p.field_1350 - HALF_W,
                    p.field_1352 + HALF_W, p.field_1351 + HEIGHT, p.field_1350 + HALF_W);
            Optional<class_243> hit = zone.method_992(eye, end);
            if (hit.isEmpty()) continue;
            // The value is only compared against bestDist, never used as a length.
            double d = eye.method_1025(hit.get());
            if (d < bestDist) { bestDist = d; best = e.method_5667(); }
        }
        if (best != null) {
            DragonSubscriptionState.sendMount(best);
            // Cancels only on a hit; a miss falls through to vanilla item use.
            ci.cancel();
        }
    }
}
