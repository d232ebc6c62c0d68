// Stand-in for Minecraft's Util (class_156); not served by any registry. Only what the mod calls.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class class_156 {
    private class_156() {
    }

    /** A function that computes each result once per argument and keeps it. */
    public static <T, R> Function<T, R> method_34866(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return arg -> cache.computeIfAbsent(arg, function);
    }
}
