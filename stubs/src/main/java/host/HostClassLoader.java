// Part of the host (stand-in for Fabric Loader's class loader): defines the stand-in Minecraft, Fabric and
// GeckoLib classes, the mod's classes and the host's game side itself, passing each through the Mixin
// transformer (the mod's GL draws also through GlDraws); everything else (libraries, the launcher) comes
// from the parent.
package host;

import java.io.IOException;
import java.io.InputStream;

final class HostClassLoader extends ClassLoader {

    private static final String[] OWN = {"net.minecraft.", "com.mojang.", "net.fabricmc.", "software.bernie.",
            "daldelin.", "net.irisshaders.", "host.game."};

    static { registerAsParallelCapable(); }

    HostClassLoader(ClassLoader parent) {
        super("host", parent);
    }

    static byte[] bytesOf(String name) throws IOException {
        try (InputStream in = HostClassLoader.class.getClassLoader()
                .getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        boolean own = false;
        for (String p : OWN) own |= name.startsWith(p);
        if (!own) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try {
                    bytes = bytesOf(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                if (MixinHostService.transformer != null) {
                    bytes = MixinHostService.transformer.transformClassBytes(name, name, bytes);
                }
                if (name.startsWith("daldelin.")) bytes = GlDraws.redirect(bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
