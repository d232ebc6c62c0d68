// Stand-in for Minecraft's KeyBinding (class_304); not served by any registry. Only what the mod calls.
// Holds whether the key is down and a count of presses not yet consumed: setPressed(true) on a key that
// was up adds one press (what vanilla's keyboard handler does on a key-down), wasPressed consumes one.
package net.minecraft;

public class class_304 {
    private static final java.util.List<class_304> ALL = new java.util.ArrayList<>();
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        ALL.add(this);
    }

    /** isPressed: whether the key is held down now. */
    public boolean method_1434() {
        return pressed;
    }

    /** wasPressed: consumes one queued press; false when none is left. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** A press is queued on the transition from up to down. */
    public void setPressed(boolean pressed) {
        if (pressed && !this.pressed) timesPressed++;
        this.pressed = pressed;
    }

    // ---- host side ----

    /** unpressAll: every key binding up, its queued presses dropped (the client does it when a screen opens). */
    public static void unpressAll() {
        for (class_304 key : ALL) {
            key.pressed = false;
            key.timesPressed = 0;
        }
    }
}
