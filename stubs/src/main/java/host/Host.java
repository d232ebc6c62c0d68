// The host: stand-in for Fabric Loader starting the Minecraft client (not served by any registry). Boots
// sponge-mixin with the host's own service, applies the mod's mixin configs, then runs the game side
// (host.game.Game) through the transforming class loader.
package host;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Host {

    private static HostClassLoader loader;
    private static Method exec;
    private static String bootLog = "";

    private Host() { }

    static ClassLoader loader() {
        return loader;
    }

    /** Reads fabric.mod.json from the class path. */
    public static JsonObject modJson() {
        try (Reader r = new InputStreamReader(Host.class.getClassLoader().getResourceAsStream("fabric.mod.json"),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("fabric.mod.json not readable", e);
        }
    }

    /** Boots Mixin and the game once; later calls return the same class loader. */
    public static synchronized ClassLoader boot() throws Exception {
        if (loader != null) return loader;
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        loader = new HostClassLoader(Host.class.getClassLoader());
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        for (JsonElement config : modJson().getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        Class<?> game = Class.forName("host.game.Game", true, loader);
        exec = game.getMethod("exec", String.class);
        bootLog = (String) exec.invoke(null, "start");
        return loader;
    }

    /** What the game printed while it started (the entrypoints' log lines). */
    public static String bootLog() {
        return bootLog;
    }

    /** Runs one console line in the game and returns what it printed. */
    public static String exec(String line) throws Exception {
        boot();
        return (String) exec.invoke(null, line);
    }

    public static void main(String[] args) throws Exception {
        boot();
        Class.forName("host.game.Game", true, loader).getMethod("console").invoke(null);
    }
}
