// Stand-in for GeckoLib's GeoReplacedEntity; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.animatable;

import net.minecraft.class_1297;
import net.minecraft.class_1299;

/** A single animatable that draws in place of every entity of one vanilla type. */
public interface GeoReplacedEntity extends GeoAnimatable {
    class_1299<?> getReplacingEntityType();

    @Override
    default double getTick(Object entity) {
        return entity instanceof class_1297 e ? e.field_6012 : 0;
    }
}
