// Stand-in for GeckoLib's DataTickets; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.constant;

import net.minecraft.class_1297;

import software.bernie.geckolib.constant.dataticket.DataTicket;
import software.bernie.geckolib.model.data.EntityModelData;

public final class DataTickets {
    private DataTickets() {}

    /** The entity being drawn. */
    public static final DataTicket<class_1297> ENTITY = new DataTicket<>("entity", class_1297.class);
    /** Head yaw (relative to the body) and pitch of the entity being drawn. */
    public static final DataTicket<EntityModelData> ENTITY_MODEL_DATA =
            new DataTicket<>("entity_model_data", EntityModelData.class);
}
