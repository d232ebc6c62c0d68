// Stand-in for Fabric Loader's EnvType; not served by any registry. Only what the mod calls.
package net.fabricmc.api;

public enum EnvType {
    CLIENT
}
