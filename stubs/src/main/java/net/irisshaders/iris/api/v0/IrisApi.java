// Stand-in for Iris's public API (net.irisshaders.iris.api.v0.IrisApi); Iris is another mod, not served by
// any registry. Only what the mod reflects on: getInstance and isShaderPackInUse. No shader pack is in use
// until the host's console turns one on (iris on|off).
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private volatile boolean shaderPackInUse;

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }

    // ---- host side ----

    public void setShaderPackInUse(boolean inUse) {
        shaderPackInUse = inUse;
    }
}
