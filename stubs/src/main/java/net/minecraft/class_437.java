// Stand-in for Minecraft's Screen (class_437); not served by any registry. The mod only tests whether the
// client's currentScreen is set; the host opens one with a title and closes it by setting null.
package net.minecraft;

public class class_437 {
    private final String title;

    public class_437(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "Screen[" + title + "]";
    }
}
