// Stand-in for Minecraft's InputUtil (class_3675); not served by any registry. Only what the mod calls.
// isKeyPressed does not ask GLFW (glfwGetKey sees nothing on the host's hidden window): it reads a set
// of pressed GLFW key codes that the host changes with setKeyPressed (e.g. 345 = Right Ctrl).
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class class_3675 {
    private static final Set<Integer> PRESSED = ConcurrentHashMap.newKeySet();

    private class_3675() {
    }

    /** Whether the GLFW key code is held down (the window handle is not consulted). */
    public static boolean method_15987(long handle, int code) {
        return PRESSED.contains(code);
    }

    // ---- host side ----

    public static void setKeyPressed(int code, boolean pressed) {
        if (pressed) PRESSED.add(code);
        else PRESSED.remove(code);
    }
}
