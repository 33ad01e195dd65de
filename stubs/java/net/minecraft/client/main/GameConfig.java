// Stand-in for Minecraft GameConfig: only the members this mod calls.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.DisplayData;
import java.io.File;

public class GameConfig {
    public final DisplayData display;
    public final GameConfig.FolderData location;

    public GameConfig(final DisplayData display, final GameConfig.FolderData location) {
        this.display = display;
        this.location = location;
    }

    public static class FolderData {
        public final File gameDirectory;

        public FolderData(final File gameDirectory) { this.gameDirectory = gameDirectory; }
    }
}
