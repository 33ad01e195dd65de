// Stand-in for Minecraft ChunkStorage: only the members this mod calls.
package net.minecraft.world.level.chunk.storage;

import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.MapCodec;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ChunkStorage implements AutoCloseable {
    private final RegionStorageInfo info;
    private final Path directory;
    private final boolean sync;
    /**
     * Minecraft caps its cache of open region files; this stub keeps every region it opens until
     * close.
     */
    private final Map<Long, RegionFile> regions = new HashMap<>();

    public ChunkStorage(RegionStorageInfo info, Path directory, DataFixer fixerUpper, boolean sync) {
        this.info = info;
        this.directory = directory;
        this.sync = sync;
    }

    public static int getVersion(CompoundTag tag) {
        return tag.contains("DataVersion", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC) ? tag.getInt("DataVersion") : -1;
    }

    public CompoundTag upgradeChunkTag(ResourceKey<Level> level, Supplier<DimensionDataStorage> storage, CompoundTag tag,
            Optional<ResourceKey<MapCodec<? extends ChunkGenerator>>> generator) {
        // Minecraft runs the data fixer here to upgrade older chunk data; this stub returns the
        // tag unchanged.
        return tag;
    }

    private RegionFile region(ChunkPos pos) throws IOException {
        long key = ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ());
        RegionFile region = regions.get(key);
        if (region == null) {
            region = new RegionFile(info, directory.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca"), directory, sync);
            regions.put(key, region);
        }
        return region;
    }

    /**
     * Minecraft does chunk I/O on a background worker; this stub works on the calling thread and
     * returns completed futures.
     */
    public synchronized CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        try {
            if (!java.nio.file.Files.exists(directory.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca")))
                return CompletableFuture.completedFuture(Optional.empty());
            try (DataInputStream input = region(pos).getChunkDataInputStream(pos)) {
                return CompletableFuture.completedFuture(input == null ? Optional.empty() : Optional.of(NbtIo.read(input)));
            }
        } catch (IOException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    public synchronized CompletableFuture<Void> write(ChunkPos pos, CompoundTag tag) {
        try (DataOutputStream output = region(pos).getChunkDataOutputStream(pos)) {
            NbtIo.write(tag, output);
            return CompletableFuture.completedFuture(null);
        } catch (IOException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    public synchronized void flushWorker() {
        for (RegionFile region : regions.values()) {
            try {
                region.flush();
            } catch (IOException exception) {
                throw new java.io.UncheckedIOException(exception);
            }
        }
    }

    @Override
    public synchronized void close() throws IOException {
        for (RegionFile region : regions.values()) region.close();
        regions.clear();
    }
}
