/*
 * Intercepts world opening so that saves flagged as legacy candidates are prepared before vanilla
 * loads them. If a saved import session is found, or the directory is not a candidate, vanilla
 * proceeds untouched. Otherwise vanilla is cancelled and a message screen is shown.
 * LegacyImportCoordinator.prepareLocked then runs on the IO pool, and the outcome is handed back
 * to the client thread. There the client either calls openWorldLoadLevelData again or closes the
 * storage access and shows an alert.
 */
package net.alnolia.left2mine.mixin.client;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.alnolia.left2mine.migration.LegacyImportCoordinator;
import net.alnolia.left2mine.migration.LegacyImportSession;
import net.alnolia.left2mine.migration.LegacyWorldReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Interposes before Mojang's world-load screen. Any failure cancels the launch,
 * so unsupported or corrupt legacy maps cannot be handed to normal loading.
 */
@Mixin(WorldOpenFlows.class)
public abstract class WorldOpenFlowsMixin {
    /**
     * Shadowing lets the injected code call the real method. This body is never executed.
     */
    @Shadow private void openWorldLoadLevelData(LevelStorageSource.LevelStorageAccess access, Runnable onCancelled) {
        throw new AssertionError();
    }

    @Inject(method = "openWorldLoadLevelData", at = @At("HEAD"), cancellable = true)
    private void left2mine$prepareOldMap(LevelStorageSource.LevelStorageAccess access, Runnable onCancelled,
                                         CallbackInfo callback) {
        Minecraft minecraft = Minecraft.getInstance();
        try {
            // Returning here without cancelling lets vanilla loading continue.
            if (LegacyImportSession.read(access.getLevelDirectory().path()) != null) return;
            if (!LegacyWorldReader.isCandidate(access.getLevelDirectory().path())) return;
        } catch (IOException exception) {
            callback.cancel();
            // Vanilla is cancelled and will not use the storage access, so it is closed here.
            access.safeClose();
            minecraft.setScreen(new AlertScreen(onCancelled,
                Component.translatable("left2mine.import.failed"),
                Component.translatable("left2mine.import.failed_detail")));
            LogUtils.getLogger().error("Unable to inspect legacy map", exception);
            return;
        }

        callback.cancel();
        minecraft.setScreen(new GenericMessageScreen(Component.translatable("left2mine.import.preparing")));
        // The preparation runs on the IO pool, off the client thread. Exceptions are turned into
        // false, so the next stage always gets a value.
        CompletableFuture.supplyAsync(() -> {
            try {
                LegacyImportCoordinator.prepareLocked(access.getLevelDirectory().path());
                return true;
            } catch (Exception prepareFailure) {
                LogUtils.getLogger().error("Legacy map preparation failed; original save not upgraded", prepareFailure);
                return false;
            }
        }, Util.ioPool()).thenAccept(success -> minecraft.execute(() -> {
            // This call runs the HEAD injection again, so the session and candidate checks are
            // repeated before vanilla can load.
            if (success) openWorldLoadLevelData(access, onCancelled);
            else {
                // On failure the storage access is closed before the alert is shown, matching the
                // inspection-failure path above.
                access.safeClose();
                minecraft.setScreen(new AlertScreen(onCancelled,
                    Component.translatable("left2mine.import.failed"),
                    Component.translatable("left2mine.import.failed_detail")));
            }
        }));
    }
}
