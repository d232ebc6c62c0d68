// Stand-in for Minecraft's BufferRenderer (class_286); not served by any registry. Only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;

public final class class_286 {
    private class_286() {
    }

    /** reset(): forgets the bound vertex array, so the next vanilla draw binds its own. */
    public static void method_43436() {
        GlStateManager._glBindVertexArray(0);
    }
}
