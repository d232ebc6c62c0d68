// Stand-in for Minecraft's Perspective (class_5498); not served by any registry. Only what the mod calls,
// plus the two constants the host switches between.
package net.minecraft;

public enum class_5498 {
    /** FIRST_PERSON */
    field_26664(true, false),
    /** THIRD_PERSON_BACK */
    field_26665(false, false);

    private final boolean firstPerson;
    private final boolean frontView;

    class_5498(boolean firstPerson, boolean frontView) {
        this.firstPerson = firstPerson;
        this.frontView = frontView;
    }

    /** isFirstPerson */
    public boolean method_31034() {
        return firstPerson;
    }

    /** isFrontView (camera looks back at the player). */
    public boolean isFrontView() {
        return frontView;
    }
}
