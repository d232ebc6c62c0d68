// Stand-in for Fabric Loader's ClientModInitializer; not served by any registry. Only what the mod calls.
package net.fabricmc.api;

/** The "client" entrypoint: the host calls onInitializeClient() once, after every main entrypoint. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
