package daldelin.dragons;

import java.lang.reflect.Field;

import host.Host;

/** Reads the mod's state by reflection through the game's class loader, where printed output can't show it. */
final class Peek {

    private Peek() { }

    static Class<?> type(String name) throws Exception {
        return Host.boot().loadClass(name);
    }

    /** A field of an object, or a static field when {@code of} is a Class. */
    static Object get(Object of, String name) throws Exception {
        Class<?> c = of instanceof Class<?> k ? k : of.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of instanceof Class<?> ? null : of);
    }
}
