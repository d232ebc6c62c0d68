// Stand-in for Fabric API's CoreShaderRegistrationCallback; not served by any registry. Only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.io.IOException;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_5944;

/**
 * The host fires EVENT when it (re)loads its core shaders, passing a RegistrationContext that
 * loads each requested program and hands it to the load callback.
 */
@FunctionalInterface
public interface CoreShaderRegistrationCallback {
    Event<CoreShaderRegistrationCallback> EVENT = Event.create(listeners -> context -> {
        for (CoreShaderRegistrationCallback l : listeners) {
            l.registerShaders(context);
        }
    });

    void registerShaders(RegistrationContext context) throws IOException;

    @FunctionalInterface
    interface RegistrationContext {
        /** Loads the core shader id (assets/ns/shaders/core/path.json) with this vertex format. */
        void register(class_2960 id, class_293 vertexFormat, Consumer<class_5944> loadCallback) throws IOException;
    }
}
