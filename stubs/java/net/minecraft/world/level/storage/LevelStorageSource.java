// Stand-in for Minecraft LevelStorageSource: only the members this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.Util;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.DirectoryLock;
import net.minecraft.world.level.Level;

public class LevelStorageSource {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(LevelStorageSource.class);
    private final Path baseDir;

    /**
     * Both the backup folder and the data fixer are ignored, so nothing read through this source
     * is upgraded, unlike Minecraft.
     */
    public LevelStorageSource(Path baseDir, Path backupDir, DataFixer fixerUpper) {
        this.baseDir = baseDir;
    }

    public static LevelStorageSource createDefault(Path savesDir) {
        return new LevelStorageSource(savesDir, savesDir.resolve("../backups"), null);
    }

    /** The folders of the saves folder that hold a level.dat (or its backup); none while there is no saves folder. */
    public LevelCandidates findLevelCandidates() throws LevelStorageException {
        if (!Files.isDirectory(baseDir)) return new LevelCandidates(List.of());
        try (Stream<Path> folders = Files.list(baseDir)) {
            return new LevelCandidates(folders.filter(Files::isDirectory).map(LevelDirectory::new)
                    .filter(level -> Files.isRegularFile(level.dataFile()) || Files.isRegularFile(level.oldDataFile())).toList());
        } catch (IOException exception) {
            throw new LevelStorageException(Component.translatable("selectWorld.load_folder_access"));
        }
    }

    /** Reads each candidate's level.dat on the IO pool; the summaries come sorted, latest played first. */
    public CompletableFuture<List<LevelSummary>> loadLevelSummaries(LevelCandidates candidates) {
        return CompletableFuture.supplyAsync(() -> candidates.levels().stream().map(LevelStorageSource::readSummary).sorted().toList(),
                Util.ioPool());
    }

    private static LevelSummary readSummary(LevelDirectory level) {
        Exception failure = null;
        for (Path file : List.of(level.dataFile(), level.oldDataFile())) {
            if (!Files.isRegularFile(file)) continue;
            try {
                return new LevelSummary(level.directoryName(), NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("Data"));
            } catch (IOException | RuntimeException exception) {
                if (failure == null) failure = exception;
            }
        }
        LOGGER.warn("Failed to read {}: {}", level.dataFile(), String.valueOf(failure));
        long modified;
        try {
            modified = Files.getLastModifiedTime(level.path()).toMillis();
        } catch (IOException exception) {
            modified = 0L;
        }
        return new LevelSummary(level.directoryName(), modified, Component.literal(failure == null ? "level.dat" : String.valueOf(failure.getMessage())));
    }

    /** Opens a world of the saves folder by its folder name; a name that would leave the saves folder is refused. */
    public LevelStorageAccess validateAndCreateAccess(String levelId) throws IOException {
        Path folder = baseDir.resolve(levelId).normalize();
        if (levelId.isBlank() || !baseDir.normalize().equals(folder.getParent()) || Files.isSymbolicLink(folder)) {
            throw new IOException("Invalid world folder: " + levelId);
        }
        return createAccess(levelId);
    }

    public LevelStorageAccess createAccess(String levelId) throws IOException {
        return new LevelStorageAccess(levelId, baseDir.resolve(levelId));
    }

    public record LevelCandidates(List<LevelDirectory> levels) {
    }

    public record LevelDirectory(Path path) {
        public String directoryName() {
            return path.getFileName().toString();
        }

        public Path dataFile() {
            return path.resolve(LevelResource.LEVEL_DATA_FILE.getId());
        }

        public Path oldDataFile() {
            return path.resolve("level.dat_old");
        }

        public Path resourcePath(LevelResource resource) {
            return path.resolve(resource.getId());
        }
    }

    public class LevelStorageAccess implements AutoCloseable {
        final DirectoryLock lock;
        final LevelDirectory levelDirectory;
        private final String levelId;

        LevelStorageAccess(String levelId, Path levelDir) throws IOException {
            this.levelId = levelId;
            this.levelDirectory = new LevelDirectory(levelDir);
            this.lock = DirectoryLock.create(levelDir);
        }

        public String getLevelId() {
            return levelId;
        }

        public LevelDirectory getLevelDirectory() {
            return levelDirectory;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resourcePath(resource).normalize();
        }

        public Path getDimensionPath(ResourceKey<Level> dimension) {
            Path root = levelDirectory.path();
            if (dimension == Level.OVERWORLD) return root;
            if (dimension == Level.NETHER) return root.resolve("DIM-1");
            if (dimension == Level.END) return root.resolve("DIM1");
            return root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        }

        private void checkLock() {
            if (!lock.isValid()) throw new IllegalStateException("Lock is no longer valid");
        }

        public boolean hasWorldData() {
            // Only level.dat counts here; Minecraft also accepts level.dat_old.
            return Files.exists(levelDirectory.dataFile());
        }

        public Dynamic<?> getDataTag() throws IOException {
            return getDataTag(false);
        }

        public Dynamic<?> getDataTag(boolean fallback) throws IOException {
            checkLock();
            Path file = fallback ? levelDirectory.oldDataFile() : levelDirectory.dataFile();
            // The whole file comes back as read, so getSummary picks out Data itself; Minecraft
            // returns the Data compound after running it through the data fixer.
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return new Dynamic<Tag>(NbtOps.INSTANCE, root);
        }

        /** The world as the list shows it, from a level.dat read through {@link #getDataTag()}. */
        public LevelSummary getSummary(Dynamic<?> dataTag) {
            CompoundTag root = dataTag.getValue() instanceof CompoundTag tag ? tag : new CompoundTag();
            return new LevelSummary(levelId, root.getCompound("Data"));
        }

        public void saveDataTag(RegistryAccess registries, WorldData data, CompoundTag playerTag) {
            checkLock();
            CompoundTag root = new CompoundTag();
            root.put("Data", data.createTag(registries, playerTag));
            try {
                writeDataTag(root);
            } catch (IOException exception) {
                // A failed write throws here, where Minecraft logs the error and goes on.
                throw new UncheckedIOException("Failed to save level " + levelDirectory.path(), exception);
            }
        }

        // Writes level.dat through a temporary file, keeping the one before as level.dat_old.
        private void writeDataTag(CompoundTag root) throws IOException {
            Path dir = levelDirectory.path();
            Path temp = Files.createTempFile(dir, "level", ".dat");
            NbtIo.writeCompressed(root, temp);
            Path current = levelDirectory.dataFile();
            if (Files.exists(current)) Files.copy(current, levelDirectory.oldDataFile(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp, current, StandardCopyOption.REPLACE_EXISTING);
        }

        /** Sets the world's name (level.dat's {@code LevelName}); the folder keeps its name. */
        public void renameLevel(String name) throws IOException {
            checkLock();
            CompoundTag root = NbtIo.readCompressed(levelDirectory.dataFile(), NbtAccounter.unlimitedHeap());
            if (!root.contains("Data", Tag.TAG_COMPOUND)) root.put("Data", new CompoundTag());
            root.getCompound("Data").putString("LevelName", name.trim());
            writeDataTag(root);
        }

        /** Deletes the world's folder: every file but the lock first, then the lock once released, then the folder. */
        public void deleteLevel() throws IOException {
            checkLock();
            Path dir = levelDirectory.path();
            Path lockFile = dir.resolve(DirectoryLock.LOCK_FILE);
            LOGGER.info("Deleting level {}", levelId);
            try (Stream<Path> files = Files.walk(dir)) {
                // Each file is tried once and the first failure stops the delete; Minecraft
                // retries the whole delete a few times before giving up.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    if (!file.equals(lockFile) && !file.equals(dir)) Files.delete(file);
                }
            }
            lock.close();
            Files.deleteIfExists(lockFile);
            Files.delete(dir);
        }

        @Override
        public void close() throws IOException {
            lock.close();
        }

        public void safeClose() {
            try {
                close();
            } catch (IOException exception) {
                org.slf4j.LoggerFactory.getLogger(LevelStorageSource.class).warn("Failed to unlock access to level {}", levelId, exception);
            }
        }
    }
}
