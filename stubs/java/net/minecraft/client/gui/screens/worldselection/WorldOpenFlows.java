// Stand-in for Minecraft WorldOpenFlows: only the members this mod calls.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;
import org.slf4j.Logger;

public class WorldOpenFlows {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(final Minecraft minecraft, final LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /** Opens a world of the saves folder by its folder name; onCancel runs when it can't be opened. */
    public void openWorld(final String levelId, final Runnable onCancel) {
        final LevelStorageSource.LevelStorageAccess access;
        try {
            access = levelSource.validateAndCreateAccess(levelId);
        } catch (final IOException exception) {
            LOGGER.warn("Failed to read level {} data", levelId, exception);
            failed(onCancel, exception);
            return;
        }
        openWorldLoadLevelData(access, onCancel);
    }

    // Reads the level data (falling back to level.dat_old), then loads the world through the integrated server.
    private void openWorldLoadLevelData(final LevelStorageSource.LevelStorageAccess access, final Runnable onCancel) {
        try {
            try {
                access.getDataTag();
            } catch (final IOException | RuntimeException exception) {
                LOGGER.warn("Failed to load level data of {}, trying its backup", access.getLevelId(), exception);
                // Minecraft asks the player on a recovery screen before using the backup; this
                // stub reads level.dat_old without asking.
                access.getDataTag(true);
            }
        } catch (final IOException | RuntimeException exception) {
            LOGGER.error("Failed to load level data of {}", access.getLevelId(), exception);
            access.safeClose();
            failed(onCancel, exception);
            return;
        }
        // The stand-in's integrated server opens the world by its folder name with an access of its own.
        access.safeClose();
        try {
            minecraft.startSingleplayer(access.getLevelId(), minecraft.getUser().getName());
        } catch (final IOException | RuntimeException exception) {
            LOGGER.error("Failed to load world {}", access.getLevelId(), exception);
            failed(onCancel, exception);
        }
    }

    private void failed(final Runnable onCancel, final Exception exception) {
        minecraft.setScreen(new AlertScreen(onCancel, Component.translatable("selectWorld.access_failure"),
                Component.literal(String.valueOf(exception.getMessage()))));
    }
}
