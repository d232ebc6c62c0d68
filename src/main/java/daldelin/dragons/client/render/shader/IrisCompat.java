package daldelin.dragons.client.render.shader;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dragons.DaldelinDragons;

/**
 * Reflective, fully-optional access to the Iris shader API.
 *
 * <p>Iris is not a compile-time dependency and is never touched at class-load; every call resolves
 * through reflection guarded by {@code try/catch(Throwable)} that degrades to "no Iris /
 * shaders off".
 *
 * <p>{@link #isIrisLoaded} reflects only on class presence; {@link #areShadersActive} resolves the
 * API reflectively on first use and queries it on every call.
 */
@Environment(EnvType.CLIENT)
public final class IrisCompat {

    private IrisCompat() {}

    /**
     * Boxed so that null means "not probed yet"; once set, the result is kept for the life of the
     * process.
     */
    private static Boolean irisLoaded = null;

    private static Method apiGetInstance;
    private static Method apiIsShaderPackInUse;

    /** Whether the Iris API class is present. Reflection on class presence only (lazy, cached); never touches {@code IrisApi.getInstance()}. */
    public static boolean isIrisLoaded() {
        if (irisLoaded == null) {
            try {
                // Only presence is tested here; no API method is looked up or invoked.
                Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisLoaded = true;
                DaldelinDragons.LOGGER.info("[Dragon] Iris detected.");
            } catch (ClassNotFoundException e) {
                irisLoaded = false;
            }
        }
        return irisLoaded;
    }

    /** Whether a shader pack is currently active. Always Throwable-guarded. */
    public static boolean areShadersActive() {
        if (!isIrisLoaded()) return false;
        try {
            resolveApi();
            // Set only when resolution succeeded. If isShaderPackInUse alone failed to resolve,
            // the null invoke below throws and the catch returns false.
            if (apiGetInstance == null) return false;
            Object instance = apiGetInstance.invoke(null);
            // A null or non-Boolean result throws here and is caught, giving false.
            return (Boolean) apiIsShaderPackInUse.invoke(instance);
        } catch (Throwable t) {
            DaldelinDragons.LOGGER.warn("[Dragon] Iris API call failed: {}", t.getMessage());
            return false;
        }
    }

    private static void resolveApi() {
        // Returns early only after a successful lookup. After a failure apiGetInstance stays null,
        // so the lookup and its warning repeat on every call.
        if (apiGetInstance != null) return;
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            apiGetInstance         = apiClass.getMethod("getInstance");
            apiIsShaderPackInUse   = apiClass.getMethod("isShaderPackInUse");
        } catch (Throwable t) {
            DaldelinDragons.LOGGER.warn("[Dragon] Iris API resolve failed: {}", t.getMessage());
        }
    }
}
