// Stand-in for Fabric Loader's ModInitializer; not served by any registry. Only what the mod calls.
package net.fabricmc.api;

/** The "main" entrypoint: the host calls onInitialize() once, before any client entrypoint. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
