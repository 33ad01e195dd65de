// Stand-in for Minecraft GameConfig: only the members this mod calls.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.DisplayData;
import java.io.File;
import net.minecraft.client.User;

public class GameConfig {
    public final GameConfig.UserData user;
    public final DisplayData display;
    public final GameConfig.FolderData location;

    public GameConfig(final GameConfig.UserData user, final DisplayData display, final GameConfig.FolderData location) {
        this.user = user;
        this.display = display;
        this.location = location;
    }

    public static class UserData {
        public final User user;

        public UserData(final User user) { this.user = user; }
    }

    /**
     * Unlike Minecraft's, this FolderData holds only the game directory, no asset folders.
     */
    public static class FolderData {
        public final File gameDirectory;

        public FolderData(final File gameDirectory) { this.gameDirectory = gameDirectory; }
    }
}
