/*
 * Common-side setup: onInitialize registers DragonStatePayload's ID and CODEC for both play
 * directions and logs its channel, and id() builds identifiers in the votivedragons namespace held
 * by MOD_ID.
 */
package daldelin.dragons;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DaldelinDragons — мод драконов Daldelin.
 */
public class DaldelinDragons implements ModInitializer {

    public static final String MOD_ID = "votivedragons";
    public static final Logger LOGGER = LoggerFactory.getLogger("DaldelinDragons");

    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // Регистрируем payload-тип состояния дракона в обоих направлениях (c2s и s2c).
        PayloadTypeRegistry.playC2S().register(
                daldelin.dragons.net.DragonStatePayload.ID, daldelin.dragons.net.DragonStatePayload.CODEC);
        // The same codec is registered for server-to-client as well, since the payload travels
        // both ways and each direction keeps its own registry.
        PayloadTypeRegistry.playS2C().register(
                daldelin.dragons.net.DragonStatePayload.ID, daldelin.dragons.net.DragonStatePayload.CODEC);
        LOGGER.info("[DaldelinDragons] common init — payload {} зарегистрирован",
                daldelin.dragons.net.DragonStatePayload.CHANNEL);
    }
}
