/*
 * Routes old chunk data through a legacy converter before the game's own chunk upgrade. Each chunk
 * storage looks up an import context for its region directory once, when it is built. During
 * upgrade, chunks below the version cutoff are converted and then passed on to the original
 * upgrade.
 */
package net.alnolia.left2mine.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.alnolia.left2mine.migration.LegacyChunkConverter;
import net.alnolia.left2mine.migration.LegacyImportFailure;
import net.alnolia.left2mine.migration.LegacyImportSession;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkStorage.class)
public abstract class ChunkStorageMixin {
	/**
	 * Null when the region directory has no legacy import session; every chunk then takes the
	 * normal upgrade path.
	 */
	@Unique
	private LegacyImportSession.Context left2mine$legacy;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void left2mine$readRegistry(
			RegionStorageInfo info,
			Path directory,
			DataFixer fixer,
			boolean sync,
			CallbackInfo callback
	) throws IOException {
		// An IOException from the lookup propagates out of the constructor.
		left2mine$legacy = LegacyImportSession.forRegionDirectory(directory);
	}

	@WrapMethod(method = "upgradeChunkTag")
	private CompoundTag left2mine$upgradeModData(
			ResourceKey<Level> level,
			Supplier<DimensionDataStorage> storage,
			CompoundTag tag,
			Optional<ResourceKey<MapCodec<? extends ChunkGenerator>>> generator,
			Operation<CompoundTag> original
	) {
		// The cutoff is inclusive: a DataVersion of 1343 goes to the converter, and 1344 goes
		// straight to the original upgrade. A tag with no DataVersion reads as 0 and is converted.
		if (left2mine$legacy == null || tag.getInt("DataVersion") > 1343) {
			return original.call(level, storage, tag, generator);
		}
		try {
			// The lambda gives the converter the original upgrade as a continuation, so the
			// converted tag still gets the normal data fixes.
			return LegacyChunkConverter.upgrade(
					tag,
					left2mine$legacy,
					upgraded -> original.call(level, storage, upgraded, generator)
			);
		} catch (Exception exception) {
			// Any failure, checked or not, is rethrown wrapped, so a failed conversion stops the
			// chunk load instead of returning a partial tag.
			throw new LegacyImportFailure(exception);
		}
	}
}
