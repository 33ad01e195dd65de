/*
 * Shows a non-cancellable progress screen and runs MapSaveStorage.migrate on the game directory in
 * the IO pool. Back on the client thread, it opens either the world selector or an alert that
 * returns to parent.
 */
package net.alnolia.left2mine.client;

import com.mojang.logging.LogUtils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.alnolia.left2mine.maps.MapSaveStorage;

/** Migrates older map saves before opening the vanilla world selector. */
public final class SingleplayerWorlds {
    private SingleplayerWorlds() {}

    public static void open(Screen parent) {
        Minecraft minecraft = Minecraft.getInstance();
        ProgressScreen waiting = new ProgressScreen(false);
        waiting.progressStartNoAbort(Component.translatable("left2mine.maps.loading_saves"));
        minecraft.setScreen(waiting);
        CompletableFuture.runAsync(() -> {
            try {
                MapSaveStorage.migrate(minecraft.gameDirectory.toPath());
            } catch (Exception exception) {
                // Runnable cannot throw checked exceptions, so they are wrapped and then surface
                // as the failure in whenComplete.
                throw new CompletionException(exception);
            }
        }, Util.ioPool()).whenComplete((ignored, failure) -> minecraft.execute(() -> {
            // If another screen replaced the progress screen during migration, the result is
            // dropped.
            if (minecraft.screen != waiting) {
                return;
            }
            if (failure == null) {
                minecraft.setScreen(new SelectWorldScreen(parent));
            } else {
                // Unwraps the CompletionException so that the log and the alert show the
                // underlying error and its message.
                Throwable cause = failure.getCause() == null ? failure : failure.getCause();
                LogUtils.getLogger().error("Unable to recover older map saves", cause);
                minecraft.setScreen(new AlertScreen(
                        () -> minecraft.setScreen(parent),
                        Component.translatable("left2mine.maps.storage_failed"),
                        Component.translatable(
                                "left2mine.maps.storage_failed_detail",
                                cause.getMessage())));
            }
        }));
    }
}
