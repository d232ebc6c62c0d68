/*
 * Gives code that casts a model part to this interface its private cuboid list and its child-part
 * map, so it can walk a part tree.
 */
package daldelin.dragons.client.mixin;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Model part access: its cuboids and its {@code children} map. */
@Mixin(class_630.class)
@Environment(EnvType.CLIENT)
public interface ModelPartAccessor {
    @Accessor("cuboids")
    List<class_630.class_628> votivedragons$cuboids();

    /**
     * Keys are Strings and each value is another model part, so this accessor applies at every
     * level.
     */
    @Accessor("children")
    Map<String, class_630> votivedragons$children();
}
