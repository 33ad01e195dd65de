/*
 * Runs a legacy map preparation step in the dedicated server's startup just before the level data
 * tag is read. It first asks whether the save looks like an old map. If it does not, startup goes
 * on unchanged. If the check or the preparation fails, startup is cancelled, the storage access is
 * closed and the error is logged.
 */
package net.alnolia.left2mine.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.server.Main;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.alnolia.left2mine.migration.LegacyImportCoordinator;
import net.alnolia.left2mine.migration.LegacyWorldReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Main.class)
public abstract class ServerMainMixin {
	@Inject(
			method = "main",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/level/storage/LevelStorageSource$LevelStorageAccess;getDataTag()Lcom/mojang/serialization/Dynamic;"
			),
			cancellable = true
	)
	private static void left2mine$prepareOldMap(
			String[] args,
			CallbackInfo callback,
			@Local LevelStorageSource.LevelStorageAccess access
	) {
		try {
			if (!LegacyWorldReader.isCandidate(access.getLevelDirectory().path())) return;
		} catch (IOException exception) {
			// Cancelling makes main return early, so the server never starts. Closing the access
			// releases it, since main no longer will.
			callback.cancel();
			access.safeClose();
			LogUtils.getLogger().error("Unable to inspect Left 2 Mine save. Server not started; save not upgraded.", exception);
			return;
		}
		try {
			// This runs while the storage access is still open and locked, before the data tag is
			// read.
			LegacyImportCoordinator.prepareLocked(access.getLevelDirectory().path());
		} catch (Exception exception) {
			// Every exception type takes this branch, so a failed preparation always stops startup
			// rather than loading a half-prepared save.
			callback.cancel();
			LogUtils.getLogger().error("Legacy map preparation failed. Server not started; original save not upgraded.", exception);
			access.safeClose();
		}
	}
}
