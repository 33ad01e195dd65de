// Stand-in for Minecraft LevelStorageSource: only the members this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.DirectoryLock;
import net.minecraft.world.level.Level;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir, Path backupDir, DataFixer fixerUpper) {
        this.baseDir = baseDir;
    }

    public static LevelStorageSource createDefault(Path savesDir) {
        return new LevelStorageSource(savesDir, savesDir.resolve("../backups"), null);
    }

    public LevelStorageAccess createAccess(String levelId) throws IOException {
        return new LevelStorageAccess(levelId, baseDir.resolve(levelId));
    }

    public record LevelDirectory(Path path) {
        public Path dataFile() {
            return path.resolve(LevelResource.LEVEL_DATA_FILE.getId());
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
            return Files.exists(levelDirectory.dataFile());
        }

        public Dynamic<?> getDataTag() throws IOException {
            return getDataTag(false);
        }

        public Dynamic<?> getDataTag(boolean fallback) throws IOException {
            checkLock();
            Path file = fallback ? levelDirectory.path().resolve("level.dat_old") : levelDirectory.dataFile();
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return new Dynamic<Tag>(NbtOps.INSTANCE, root);
        }

        public void saveDataTag(RegistryAccess registries, WorldData data, CompoundTag playerTag) {
            checkLock();
            CompoundTag root = new CompoundTag();
            root.put("Data", data.createTag(registries, playerTag));
            try {
                Path dir = levelDirectory.path();
                Path temp = Files.createTempFile(dir, "level", ".dat");
                NbtIo.writeCompressed(root, temp);
                Path current = levelDirectory.dataFile();
                if (Files.exists(current)) Files.copy(current, dir.resolve("level.dat_old"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                Files.move(temp, current, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                throw new UncheckedIOException("Failed to save level " + levelDirectory.path(), exception);
            }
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
