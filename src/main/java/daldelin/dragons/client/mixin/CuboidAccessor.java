/*
 * Exposes the private sides array of a model part's cuboid, reached by casting a cuboid to this
 * interface.
 */
package daldelin.dragons.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_630.class_628.class)
@Environment(EnvType.CLIENT)
public interface CuboidAccessor {
    @Accessor("sides")
    class_630.class_593[] votivedragons$sides();
}
