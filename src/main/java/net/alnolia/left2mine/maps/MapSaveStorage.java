/*
 * Manages the game's saves folder for downloaded maps: it locates the folder, lists installed
 * downloads by reading the receipt each install writes into its world, moves worlds out of two
 * older folders into saves, and checks icon files. installed and migrate accept only real
 * directories holding a level.dat, without following symbolic links for those checks;
 * MapRepository writes the receipt with the same keys installed reads back.
 */
package net.alnolia.left2mine.maps;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.DirectoryLock;

public final class MapSaveStorage {
    public static final String RECEIPT = "left2mine-map.json";

    private MapSaveStorage() {
    }

    public record Download(String id, String version, String sha256, String folder, long installedAt) {
    }

    /**
     * Takes the game directory, not the saves folder, which is why MapRepository passes
     * saves.getParent() to installed.
     */
    public static Path directory(Path game) {
        return game.resolve("saves").toAbsolutePath().normalize();
    }

    /**
     * Returns one Download per world whose receipt is a regular file of at most 8192 bytes holding
     * id, version, sha256 and installed_at; a missing, oversized or malformed receipt just leaves
     * that folder out. The folder name comes from the directory, not the receipt, and the list is
     * unmodifiable.
     */
    public static List<Download> installed(Path game) throws IOException {
        var result = new ArrayList<Download>();
        Path saves = directory(game);
        if (!Files.isDirectory(saves)) return List.of();
        try (var stream = Files.newDirectoryStream(saves)) {
            for (Path folder : stream) {
                if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS) ||
                        !Files.isRegularFile(folder.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                Path receipt = folder.resolve(RECEIPT);
                try {
                    if (!Files.isRegularFile(receipt, LinkOption.NOFOLLOW_LINKS) || Files.size(receipt) > 8192) continue;
                    JsonObject data = JsonParser.parseString(Files.readString(receipt)).getAsJsonObject();
                    result.add(new Download(
                            data.get("id").getAsString(),
                            data.get("version").getAsString(),
                            data.get("sha256").getAsString(),
                            folder.getFileName().toString(),
                            data.get("installed_at").getAsLong()));
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Synchronized so two migrations in one process do not race over the same folders.
     */
    public static synchronized void migrate(Path game) throws IOException {
        Path saves = directory(game);
        Files.createDirectories(saves);
        for (String oldRoot : List.of("left2mine/saves", "left2mine/maps")) {
            Path location = game.resolve(oldRoot).toAbsolutePath().normalize();
            if (!Files.isDirectory(location, LinkOption.NOFOLLOW_LINKS)) continue;
            try (var stream = Files.newDirectoryStream(location)) {
                for (Path source : stream) {
                    if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS) ||
                            !Files.isRegularFile(source.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS)) {
                        continue;
                    }
                    // The real-path comparison requires the world's resolved location to sit
                    // directly inside the old folder.
                    if (!location.equals(source.getParent()) ||
                            !location.toRealPath().equals(source.toRealPath().getParent())) {
                        throw new IOException("Invalid map folder: " + source.getFileName());
                    }
                    if (Files.isSymbolicLink(source.resolve("session.lock"))) {
                        throw new IOException("The map's session.lock must not be a symbolic link.");
                    }
                    // Taking and releasing the world lock tests whether it is in use; an
                    // OverlappingFileLockException, raised when this JVM already holds that lock,
                    // becomes a request to close the game.
                    try {
                        var lock = DirectoryLock.create(source);
                        if (lock != null) lock.close();
                    } catch (OverlappingFileLockException exception) {
                        throw new IOException("Close the game using " + source.getFileName() + ", then try again.", exception);
                    }
                    String name = source.getFileName().toString();
                    // Tries name, then name (2), name (3) and so on until a free target is found;
                    // a FileAlreadyExistsException from a concurrent creation just moves on to the
                    // next suffix.
                    for (int suffix = 1; ; suffix++) {
                        Path target = saves.resolve(suffix == 1 ? name : name + " (" + suffix + ")").normalize();
                        // Rejects a folder name that would normalise to a path outside saves.
                        if (!saves.equals(target.getParent())) throw new IOException("Invalid save folder.");
                        try {
                            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                                Files.move(source, target);
                                break;
                            }
                        } catch (FileAlreadyExistsException ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only 24 bytes to 1 MiB whose first eight bytes and the four at offset 12 equal fixed
     * header constants, and whose big-endian width and height at offsets 16 and 20 are both 64.
     */
    static void checkIcon(byte[] bytes) throws IOException {
        if (bytes.length < 24 || bytes.length > 1024 * 1024 ||
                ByteBuffer.wrap(bytes).getLong() != 0x89504E470D0A1A0AL ||
                ByteBuffer.wrap(bytes, 12, 4).getInt() != 0x49484452 ||
                ByteBuffer.wrap(bytes, 16, 4).getInt() != 64 ||
                ByteBuffer.wrap(bytes, 20, 4).getInt() != 64) {
            throw new IOException("The world's icon.png must be a 64 by 64 pixel PNG.");
        }
    }
}
