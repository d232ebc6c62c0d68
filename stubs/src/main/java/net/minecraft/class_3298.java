// Stand-in for Minecraft's Resource (class_3298); not served by any registry. Only what the mod calls: a
// fresh input stream over the resource's bytes (here a class-path URL).
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class class_3298 {
    private final URL url;

    public class_3298(URL url) {
        this.url = url;
    }

    /** getInputStream */
    public InputStream method_14482() throws IOException {
        return url.openStream();
    }
}
