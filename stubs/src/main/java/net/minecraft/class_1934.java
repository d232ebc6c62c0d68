// Stand-in for Minecraft's GameMode (class_1934); not served by any registry. Only what the mod calls, plus the
// other modes so the host can switch between them.
package net.minecraft;

public enum class_1934 {
    field_9215("survival"),
    field_9220("creative"),
    field_9216("adventure"),
    field_9219("spectator");

    private final String name;

    class_1934(String name) {
        this.name = name;
    }

    /** The mode with this name, or null. */
    public static class_1934 byName(String name) {
        for (class_1934 m : values()) if (m.name.equalsIgnoreCase(name)) return m;
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
