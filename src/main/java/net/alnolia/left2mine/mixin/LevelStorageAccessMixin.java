/*
 * Runs the legacy import coordinator on the save directory before the level data tag is read and
 * data-fixed. The hook sits at the head of getDataTag, so any IOException it raises propagates to
 * that method's caller.
 */
package net.alnolia.left2mine.mixin;

import com.mojang.serialization.Dynamic;

import java.io.IOException;

import net.minecraft.world.level.storage.LevelStorageSource;
import net.alnolia.left2mine.migration.LegacyImportCoordinator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelStorageSource.LevelStorageAccess.class)
public abstract class LevelStorageAccessMixin {
	@Shadow
	private void checkLock() {
		// The mixin replaces this body with the target's own method, so it never runs.
		throw new AssertionError();
	}

	@Inject(method = "getDataTag(Z)Lcom/mojang/serialization/Dynamic;", at = @At("HEAD"))
	private void left2mine$beforeDataFix(boolean fallback, CallbackInfoReturnable<Dynamic<?>> callback)
			throws IOException {
		// The lock is checked before the coordinator runs, so if the check throws, the coordinator
		// is never reached.
		checkLock();
		// The cast through Object is needed because the mixin class is not a subtype of the target
		// class at compile time.
		LevelStorageSource.LevelStorageAccess access = (LevelStorageSource.LevelStorageAccess) (Object) this;
		LegacyImportCoordinator.beforeDataFix(access.getLevelDirectory().path());
	}
}
