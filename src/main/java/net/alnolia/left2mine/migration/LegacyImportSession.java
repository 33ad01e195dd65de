package net.alnolia.left2mine.migration;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * The record of a legacy map import, kept in the world folder: where the untouched copy of the
 * original save lies, and the old numeric ids its chunks need. Chunks convert lazily as they
 * load, long after level.dat has been rewritten, so the ids are kept here rather than read again.
 */
public final class LegacyImportSession {
    /**
     * The record lives inside the world folder, so it follows the world wherever the folder is
     * moved.
     */
    private static final String FILE = "left2mine_import.dat";

    private LegacyImportSession() { }

    /**
     * backup is the zip of the original save; version is the game version that wrote it (empty
     * when unknown); blocks and items map old numeric ids to registry names.
     */
    public record Context(Path backup, String version, Map<Integer, String> blocks, Map<Integer, String> items) { }

    /** The world's import record, or null when the world was never prepared for import. */
    public static Context read(Path world) throws IOException {
        Path file = world.resolve(FILE);
        if (!Files.isRegularFile(file)) return null;
        // Read with no size cap on the NBT heap.
        CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        Map<Integer, String> blocks = ids(tag.getCompound("Blocks"));
        // Every record that prepareLocked writes holds at least air at id 0. An empty block table
        // or a missing backup path therefore means the file is damaged, not that an import was
        // never started.
        if (tag.getString("Backup").isEmpty() || blocks.isEmpty()) throw new IOException("Damaged import record: " + file);
        // Items and Version may legitimately be empty.
        return new Context(Path.of(tag.getString("Backup")), tag.getString("Version"), blocks, ids(tag.getCompound("Items")));
    }

    /**
     * Backs the save up and records the import; the caller holds the world's lock. A world that
     * already has a record keeps it and its first backup; any other save must be a legacy candidate.
     */
    public static Context prepareLocked(Path world) throws IOException {
        // Returning the existing record keeps repeated calls from zipping a save that level.dat
        // has already been rewritten in.
        Context existing = read(world);
        if (existing != null) return existing;
        if (!LegacyWorldReader.isCandidate(world)) {
            throw new IOException("Not an old Left 2 Mine map (Minecraft 1.12.2 or older with its content): " + world);
        }
        LegacyWorldReader.Info info = LegacyWorldReader.read(world);
        // The zip is made before the record is written. A crash between the two leaves an orphan
        // backup, and the next call makes a second one.
        Context context = new Context(backup(world), info.version(), info.blocks(), info.items());
        CompoundTag tag = new CompoundTag();
        tag.putString("Backup", context.backup().toString());
        tag.putString("Version", context.version());
        tag.put("Blocks", tag(context.blocks()));
        tag.put("Items", tag(context.items()));
        // Written beside and then moved, so a crash never leaves half a record.
        Path temporary = world.resolve(FILE + ".tmp");
        NbtIo.writeCompressed(tag, temporary);
        // ATOMIC_MOVE throws where the file system cannot move atomically, rather than falling
        // back to a copy.
        Files.move(temporary, world.resolve(FILE), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return context;
    }

    /**
     * The import a chunk folder (world/region, world/DIM-1/region, ...) belongs to, or null when
     * its world has none.
     */
    public static Context forRegionDirectory(Path directory) throws IOException {
        Path folder = directory.toAbsolutePath().normalize();
        Path dimension = folder.getParent();
        // Only a folder named region qualifies: world/region reads world itself.
        if (dimension == null || !folder.getFileName().toString().equals("region")) return null;
        Context context = read(dimension);
        // Old saves keep the Nether and the End in DIM-1 and DIM1 inside the world folder.
        if (context == null && dimension.getParent() != null && dimension.getFileName().toString().matches("DIM-?\\d+")) {
            context = read(dimension.getParent());
        }
        return context;
    }

    /** Zips the whole save beside the world folder, except the lock file. */
    private static Path backup(Path world) throws IOException {
        Path folder = world.toAbsolutePath().normalize();
        // The folder name plus the local time to the second, as yyyy-MM-dd_HH-mm-ss.
        String name = folder.getFileName() + "_left2mine_backup_"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        Path backup = folder.resolveSibling(name + ".zip");
        // Two backups in the same second become name_2.zip, name_3.zip and so on.
        for (int copy = 2; Files.exists(backup); copy++) backup = folder.resolveSibling(name + "_" + copy + ".zip");
        // The zip is built under a .tmp name beside the folder, so Files.walk never sees it, and a
        // partial zip never carries the final name.
        Path temporary = folder.resolveSibling(backup.getFileName() + ".tmp");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            // The file list is sorted, so repeated backups store entries in the same order. The
            // list is collected before any writing starts.
            files = walk.filter(Files::isRegularFile).filter(path -> !path.getFileName().toString().equals("session.lock"))
                    .sorted().toList();
        }
        try (OutputStream out = Files.newOutputStream(temporary); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                // Entries sit under the world's own folder name, as in the game's own backups.
                zip.putNextEntry(new ZipEntry(folder.getFileName() + "/" + folder.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        // No REPLACE_EXISTING here: if a file took the chosen name in the meantime, the move fails
        // rather than overwrite it.
        Files.move(temporary, backup, StandardCopyOption.ATOMIC_MOVE);
        return backup;
    }

    private static CompoundTag tag(Map<Integer, String> ids) {
        CompoundTag tag = new CompoundTag();
        // Compound keys are strings, so ids are stored as decimal text, and ids() parses them
        // back. For example, 35 is stored under the key "35".
        ids.forEach((id, name) -> tag.putString(Integer.toString(id), name));
        return tag;
    }

    private static Map<Integer, String> ids(CompoundTag tag) throws IOException {
        Map<Integer, String> ids = new HashMap<>();
        for (String key : tag.getAllKeys()) {
            try {
                // A key holding something other than a string reads as an empty name.
                ids.put(Integer.parseInt(key), tag.getString(key));
            } catch (NumberFormatException exception) {
                throw new IOException("Damaged import record id " + key, exception);
            }
        }
        // The copy is immutable, so a Context cannot be changed by whoever reads it.
        return Map.copyOf(ids);
    }
}
