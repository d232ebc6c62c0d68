// Stand-in for Minecraft's ClientPlayerInteractionManager (class_636); not served by any registry. Only
// what the mod calls: the current game mode, which the host sets (as the server would).
package net.minecraft;

public class class_636 {
    private class_1934 gameMode;

    public class_636(class_1934 gameMode) {
        this.gameMode = gameMode;
    }

    /** getCurrentGameMode */
    public class_1934 method_2920() {
        return gameMode;
    }

    public void setGameMode(class_1934 gameMode) {
        this.gameMode = gameMode;
    }
}
