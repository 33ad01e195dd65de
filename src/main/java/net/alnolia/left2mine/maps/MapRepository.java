/*
 * Downloads the map catalogue, world icons and map archives over HTTP, caches the catalogue and
 * icons under the game folder, and installs a chosen release as a new save. Every download goes
 * through transfer, which follows redirects by hand and registers its open connection on the
 * caller's Cancellation so another thread can abort it. fetch buffers small bodies in memory,
 * while install streams the archive into a staging folder. install then checks the SHA-256,
 * extracts one world, rewrites its NBT data for a fresh start, writes a receipt and moves the
 * folder into saves.
 */
package net.alnolia.left2mine.maps;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.GameType;

public final class MapRepository {
    /**
     * Size caps: a catalogue may be at most 4 MiB and an icon 1 MiB, applied both to cached files
     * and to downloads.
     */
    private static final long CATALOGUE_LIMIT = 4 * 1024 * 1024L;
    private static final long IMAGE_LIMIT = 1024 * 1024L;
    /**
     * Cap on the sum of uncompressed entry sizes in one archive, 8 GiB, which is why it is a long.
     */
    private static final long EXPANDED_LIMIT = 8L * 1024 * 1024 * 1024;
    private static final String RECEIPT = MapSaveStorage.RECEIPT;

    private final Path saves;
    private final Path cache;
    private final URI catalogue;
    private final boolean localTesting;

    /**
     * The catalogue URI is resolved and checked first; the saves folder and the
     * left2mine/map-browser cache folder are created here because later methods write into both
     * without creating them.
     */
    public MapRepository(Path game, URI catalogue, boolean localTesting) throws IOException {
        this.catalogue = MapCatalogue.url(catalogue, localTesting);
        this.localTesting = localTesting;
        this.saves = MapSaveStorage.directory(game);
        Files.createDirectories(saves);
        this.cache = game.resolve("left2mine/map-browser").toAbsolutePath().normalize();
        Files.createDirectories(cache);
    }

    public Catalogue load(boolean refresh, Cancellation cancel) throws IOException {
        // The cache file is named by the SHA-256 of the catalogue URI, so each catalogue address
        // keeps its own copy.
        Path cached = cache.resolve("catalogue-" + hash(catalogue.toString().getBytes(StandardCharsets.UTF_8)) + ".json");
        // A cached copy younger than 15 minutes (15 × 60,000 = 900,000 ms) is used without
        // touching the network unless refresh is set.
        if (!refresh && Files.isRegularFile(cached) &&
                System.currentTimeMillis() - Files.getLastModifiedTime(cached).toMillis() < 15 * 60_000L) {
            try {
                return new Catalogue(MapCatalogue.parse(read(cached, CATALOGUE_LIMIT), catalogue, localTesting), false);
            } catch (IOException ignored) {
                // A damaged cache is replaced by the canonical download.
            }
        }
        try {
            var bytes = fetch(catalogue, CATALOGUE_LIMIT, cancel);
            var parsed = MapCatalogue.parse(bytes, catalogue, localTesting);
            // The cache is written only after the bytes parse, so a download that fails to parse
            // never replaces a good copy.
            writeCache(cached, bytes);
            return new Catalogue(parsed, false);
        } catch (IOException failure) {
            // A cancel disconnects the connection, which shows up here as an IOException; checking
            // first turns it into a CancellationException instead of falling back to the cache.
            cancel.check();
            if (Files.isRegularFile(cached)) {
                try {
                    // The stale copy is returned with offline set to true whatever its age, so the
                    // caller can show that the list may be out of date.
                    return new Catalogue(MapCatalogue.parse(read(cached, CATALOGUE_LIMIT), catalogue, localTesting), true);
                } catch (IOException ignored) {
                    // Preserve the network failure for the player.
                }
            }
            throw failure;
        }
    }

    /**
     * Returns null when the release has no icon. A cached icon is used only if it still matches
     * the release hash and passes the PNG check; otherwise it is downloaded, checked the same way
     * and cached.
     */
    public byte[] icon(MapCatalogue.Release release, Cancellation cancel) throws IOException {
        cancel.check();
        if (release.icon() == null) return null;
        // Cache files are named by the expected hash, so a changed icon in a later release gets a
        // new file.
        Path cached = cache.resolve(release.iconHash() + ".png");
        byte[] bytes = null;
        if (Files.isRegularFile(cached)) {
            try {
                bytes = read(cached, IMAGE_LIMIT);
                checkImage(bytes, release.iconHash());
            } catch (IOException ignored) {
                bytes = null;
            }
        }
        if (bytes == null) {
            bytes = fetch(release.icon(), IMAGE_LIMIT, cancel);
            checkImage(bytes, release.iconHash());
            writeCache(cached, bytes);
        }
        return bytes;
    }

    public List<MapSaveStorage.Download> installed() throws IOException {
        return MapSaveStorage.installed(saves.getParent());
    }

    public MapSaveStorage.Download install(
            MapCatalogue.Entry entry,
            MapCatalogue.Release release,
            Cancellation cancel,
            Consumer<Progress> progress) throws IOException {
        cancel.check();
        // All work happens in a fresh temp folder inside the cache; the finally block deletes it,
        // so a failure or cancel leaves nothing behind, and after success only the archive is left
        // there to remove.
        var staging = Files.createTempDirectory(cache, "install-");
        try {
            var zip = staging.resolve("map.zip");
            var world = staging.resolve("world");
            var digest = digest();
            // The archive is hashed while it is written, so verification needs no second read of
            // the file.
            transfer(release.download(), release.size(), cancel, (input, ignored) -> {
                try (var output = Files.newOutputStream(zip, StandardOpenOption.CREATE_NEW)) {
                    var buffer = new byte[65536];
                    long total = 0;
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        cancel.check();
                        total += count;
                        // The catalogue size is a hard limit: the download stops as soon as it is
                        // exceeded and must equal it exactly at the end, so a short read fails
                        // before reaching the checksum.
                        if (total > release.size()) {
                            throw new IOException("The map download is larger than expected.");
                        }
                        digest.update(buffer, 0, count);
                        output.write(buffer, 0, count);
                        progress.accept(new Progress("downloading", total, release.size()));
                    }
                    if (total != release.size()) {
                        throw new IOException("The map download was interrupted. Please retry.");
                    }
                }
            });
            cancel.check();
            progress.accept(new Progress("verifying", 0, 1));
            // The digest is formatted as lowercase hex and compared as a plain string with the
            // catalogue value.
            if (!HexFormat.of().formatHex(digest.digest()).equals(release.sha256())) {
                throw new IOException("The map checksum does not match. Please retry.");
            }
            extract(zip, world, release.worldPath(), cancel, progress);
            cancel.check();

            JsonObject receipt = new JsonObject();
            receipt.addProperty("id", entry.id());
            receipt.addProperty("version", release.version());
            receipt.addProperty("sha256", release.sha256());
            receipt.addProperty("name", entry.name());
            receipt.addProperty("author", entry.author());
            // The first listed mode is stored as the default mode; all modes are kept in the modes
            // array too.
            receipt.addProperty("mode", entry.modes().getFirst());
            JsonArray modes = new JsonArray();
            entry.modes().forEach(modes::add);
            receipt.add("modes", modes);
            long installedAt = System.currentTimeMillis();
            // The same timestamp is written into level.dat as LastPlayed and into the receipt as
            // installed_at.
            prepareDownloadedWorld(world, entry.name(), installedAt);
            receipt.addProperty("installed_at", installedAt);
            Files.writeString(world.resolve(RECEIPT), receipt.toString());
            cancel.check();

            // Example: id harbor and version 1.2 give a folder such as L2M-harbor-1.2-3f9a1c2e;
            // the eight random UUID characters keep repeated installs of one release apart.
            String folder = "L2M-" + entry.id() + "-" + release.version() + "-" +
                    UUID.randomUUID().toString().substring(0, 8);
            // Files.move without options fails if the target already exists instead of overwriting
            // another save.
            Files.move(world, saves.resolve(folder));
            return new MapSaveStorage.Download(entry.id(), release.version(), release.sha256(), folder, installedAt);
        } finally {
            deleteStaging(staging);
        }
    }

    /**
     * The spawn is read once from level.dat; then level.dat and, when present, level.dat_old get
     * the map name, install time and adventure mode, and every player record, the embedded one and
     * each file in playerdata, is moved to that spawn with progress cleared. Survival times in the
     * mod's saved data are zeroed too. A missing Data compound in either level file aborts the
     * install.
     */
    private static void prepareDownloadedWorld(Path world, String mapName, long installedAt) throws IOException {
        CompoundTag level = readDownloadedData(world.resolve("level.dat"));
        if (!level.contains("Data", Tag.TAG_COMPOUND)) {
            throw new IOException("The map's level.dat is missing its world data.");
        }
        CompoundTag data = level.getCompound("Data");
        BlockPos spawn = new BlockPos(data.getInt("SpawnX"), data.getInt("SpawnY"), data.getInt("SpawnZ"));

        for (String name : List.of("level.dat", "level.dat_old")) {
            Path file = world.resolve(name);
            if (name.equals("level.dat_old") && !Files.exists(file)) continue;
            // level.dat reuses the compound already read for the spawn; only level.dat_old is read
            // again.
            CompoundTag root = name.equals("level.dat") ? level : readDownloadedData(file);
            if (!root.contains("Data", Tag.TAG_COMPOUND)) {
                throw new IOException("The map's " + name + " is missing its world data.");
            }
            CompoundTag worldData = root.getCompound("Data");
            worldData.putString("LevelName", mapName);
            worldData.putLong("LastPlayed", installedAt);
            worldData.putInt("GameType", GameType.ADVENTURE.getId());
            // When no Player tag exists, getCompound yields a new empty compound, which is why the
            // result is put back below.
            CompoundTag player = worldData.getCompound("Player");
            resetDownloadedPlayer(player, spawn);
            worldData.put("Player", player);
            NbtIo.writeCompressed(root, file);
        }

        Path players = world.resolve("playerdata");
        if (Files.isDirectory(players)) {
            try (var stream = Files.newDirectoryStream(players)) {
                for (Path file : stream) {
                    String name = file.getFileName().toString();
                    // Only regular files ending in .dat or .dat_old are rewritten; anything else
                    // in playerdata is left as it is.
                    if (!Files.isRegularFile(file) || (!name.endsWith(".dat") && !name.endsWith(".dat_old"))) continue;
                    CompoundTag player = readDownloadedData(file);
                    resetDownloadedPlayer(player, spawn);
                    NbtIo.writeCompressed(player, file);
                }
            }
        }

        for (String name : List.of("data/thecallunxzleft2mine.dat", "data/thecallunxzleft2mine.dat_old")) {
            Path file = world.resolve(name);
            if (!Files.exists(file)) continue;
            CompoundTag root = readDownloadedData(file);
            if (!root.contains("data", Tag.TAG_COMPOUND)) {
                throw new IOException("The map's Left 2 Mine settings are missing their data.");
            }
            CompoundTag progress = root.getCompound("data");
            for (String key : List.of("bestSurvivalTime", "lastSurvivalTime")) {
                // Only keys already present are reset, so no new settings are added to the file.
                if (progress.contains(key)) progress.putLong(key, 0L);
            }
            NbtIo.writeCompressed(root, file);
        }
    }

    /**
     * Puts a player in adventure mode at the centre of the spawn block in the overworld with no
     * XP, motion, fall distance or vehicle. Example: spawn (10, 64, -3) gives Pos (10.5, 64.0,
     * -2.5).
     */
    private static void resetDownloadedPlayer(CompoundTag player, BlockPos spawn) {
        player.putInt("playerGameType", GameType.ADVENTURE.getId());
        player.remove("previousPlayerGameType");
        player.putInt("XpLevel", 0);
        player.putInt("XpTotal", 0);
        player.putFloat("XpP", 0.0f);
        ListTag position = new ListTag();
        position.add(DoubleTag.valueOf(spawn.getX() + 0.5));
        position.add(DoubleTag.valueOf(spawn.getY()));
        position.add(DoubleTag.valueOf(spawn.getZ() + 0.5));
        player.put("Pos", position);
        player.putString("Dimension", "minecraft:overworld");
        ListTag motion = new ListTag();
        for (int axis = 0; axis < 3; axis++) motion.add(DoubleTag.valueOf(0.0));
        player.put("Motion", motion);
        player.putFloat("FallDistance", 0.0f);
        player.remove("RootVehicle");
    }

    private static CompoundTag readDownloadedData(Path file) throws IOException {
        try {
            // Reads gzip-compressed NBT under a 100 MiB accounting quota; runtime failures from
            // malformed data are wrapped so callers only handle an IOException that names the
            // file.
            return NbtIo.readCompressed(file, NbtAccounter.create(100L * 1024 * 1024));
        } catch (IOException | RuntimeException failure) {
            throw new IOException("Could not read the map's " + file.getFileName() + ".", failure);
        }
    }

    /**
     * Two passes over the archive: the first checks every name, rejects case-insensitive
     * duplicates, sums declared sizes against EXPANDED_LIMIT and requires exactly one level.dat,
     * located at prefix; the second copies only entries under prefix into world, counting real
     * bytes and checking each CRC. Nothing is written until the first pass succeeds.
     */
    private void extract(
            Path zip,
            Path world,
            String prefix,
            Cancellation cancel,
            Consumer<Progress> progress) throws IOException {
        try (var archive = new ZipFile(zip.toFile())) {
            // Taking at most 100,001 entries is enough to tell whether there are more than 100,000
            // without listing them all.
            var entries = archive.stream().limit(100_001).toList();
            if (entries.size() > 100_000) throw new IOException("The map contains too many files.");
            var names = new HashSet<String>();
            var levels = new ArrayList<String>();
            long total = 0;
            for (var entry : entries) {
                cancel.check();
                String name = entry.getName();
                // A directory entry's trailing slash is dropped so safePath accepts it and so
                // region/ and region count as duplicates.
                if (entry.isDirectory()) name = name.substring(0, name.length() - 1);
                safePath(name);
                if (!names.add(name.toLowerCase(Locale.ROOT))) {
                    throw new IOException("The map contains duplicate file paths.");
                }
                // Comparing against EXPANDED_LIMIT - total instead of adding first keeps the sum
                // from overflowing; a negative size means the entry declared none and is rejected.
                if (entry.getSize() < 0 || entry.getSize() > EXPANDED_LIMIT - total) {
                    throw new IOException("The expanded map is too large.");
                }
                total += entry.getSize();
                // Every level.dat anywhere counts, so an archive holding a second world in another
                // folder is rejected below.
                if (!entry.isDirectory() && (name.equals("level.dat") || name.endsWith("/level.dat"))) {
                    levels.add(name);
                }
            }
            // Example: prefix MyMap expects MyMap/level.dat, while an empty prefix expects
            // level.dat at the archive root.
            String expectedLevel = prefix.isEmpty() ? "level.dat" : prefix + "/level.dat";
            if (levels.size() != 1 || !levels.getFirst().equals(expectedLevel)) {
                throw new IOException("The download must contain one world in the expected folder.");
            }

            Files.createDirectory(world);
            long expanded = 0;
            String selectedPrefix = prefix.isEmpty() ? "" : prefix + "/";
            for (var entry : entries) {
                cancel.check();
                String name = entry.getName();
                // Skips entries outside the selected folder and that folder's own directory entry;
                // raw names are used here, so a directory entry keeps its slash in relative.
                if (!name.startsWith(selectedPrefix) || name.equals(selectedPrefix)) continue;
                String relative = name.substring(selectedPrefix.length());
                Path target = world.resolve(relative).normalize();
                // Normalising and checking that the target stays inside world is a second guard on
                // top of safePath.
                if (!target.startsWith(world)) throw new IOException("Unsafe map path.");
                // An archived session.lock or receipt is not copied; the receipt is written later
                // from catalogue data.
                if (relative.equals("session.lock") || relative.equals(RECEIPT)) continue;
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                var crc = new CRC32();
                long fileBytes = 0;
                try (var input = archive.getInputStream(entry);
                     var output = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
                    var buffer = new byte[65536];
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        cancel.check();
                        expanded += count;
                        fileBytes += count;
                        // Real bytes are counted because declared sizes come from the archive
                        // itself: a file may not pass its own declared size, nor the whole map the
                        // overall cap.
                        if (expanded > EXPANDED_LIMIT || fileBytes > entry.getSize()) {
                            throw new IOException("The expanded map is too large.");
                        }
                        crc.update(buffer, 0, count);
                        output.write(buffer, 0, count);
                        // The total is the sum of declared sizes over all entries, including those
                        // outside the selected folder.
                        progress.accept(new Progress("installing", expanded, total));
                    }
                }
                // Size and CRC must both match the entry header after copying, so truncated or
                // corrupted data fails the install.
                if (fileBytes != entry.getSize() || crc.getValue() != entry.getCrc()) {
                    throw new IOException("The map archive is damaged.");
                }
            }
        }
    }

    /**
     * Rejects names that are empty, over 1024 characters, absolute, or contain backslashes,
     * control characters or characters Windows forbids, and any segment that is empty, . or ..,
     * ends in a dot or space, or is a reserved device name with or without extension. Examples:
     * a//b and a/../b fail on a segment, NUL.txt as a device name.
     */
    static void safePath(String name) throws IOException {
        if (name.isEmpty() || name.length() > 1024 || name.startsWith("/") || name.contains("\\") ||
                name.matches(".*[\\x00-\\x1F<>:\"|?*].*")) {
            throw new IOException("The map contains an unsafe file path.");
        }
        // The -1 limit keeps trailing empty strings, so a name ending in a slash fails the
        // empty-segment check.
        for (String part : name.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.endsWith(".") ||
                    part.endsWith(" ") || part.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\..*)?")) {
                throw new IOException("The map contains an unsafe file path.");
            }
        }
    }

    /**
     * Reads a whole response into memory, stopping once more than limit bytes arrive even when the
     * server sent no length.
     */
    private byte[] fetch(URI uri, long limit, Cancellation cancel) throws IOException {
        var output = new ByteArrayOutputStream();
        transfer(uri, limit, cancel, (input, ignored) -> {
            var buffer = new byte[16384];
            long total = 0;
            for (int count; (count = input.read(buffer)) != -1; ) {
                cancel.check();
                total += count;
                if (total > limit) throw new IOException("The downloaded file is too large.");
                output.write(buffer, 0, count);
            }
        });
        return output.toByteArray();
    }

    /**
     * Makes at most six requests, following up to five redirects by hand; a sixth redirect
     * response ends the loop with an error.
     */
    private void transfer(URI uri, long limit, Cancellation cancel, Reader reader) throws IOException {
        for (int redirect = 0; redirect <= 5; redirect++) {
            cancel.check();
            // Each hop, redirect targets included, is passed to MapCatalogue.url before
            // connecting; its return value is not used here.
            MapCatalogue.url(uri, localTesting);
            var connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // Automatic redirects are off so every Location passes through the call above.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Left2Mine-MapBrowser");
            // Publishing the connection lets cancel() on another thread disconnect it and unblock
            // a pending read.
            cancel.connection = connection;
            try {
                cancel.check();
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP ||
                        status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("The download redirect is missing.");
                    // A relative Location is resolved against the current URI.
                    uri = uri.resolve(location);
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException(status == HttpURLConnection.HTTP_NOT_FOUND
                            ? "The map catalogue or file is not available yet."
                            : "The map host returned HTTP " + status + ".");
                }
                // getContentLengthLong returns -1 when no length is sent, which passes this check,
                // so readers still count bytes themselves.
                long declared = connection.getContentLengthLong();
                if (declared > limit) throw new IOException("The downloaded file is too large.");
                try (var input = connection.getInputStream()) {
                    reader.read(input, declared);
                }
                return;
            } finally {
                connection.disconnect();
                cancel.connection = null;
            }
        }
        throw new IOException("The download redirected too many times.");
    }

    private static void checkImage(byte[] bytes, String sha256) throws IOException {
        if (!hash(bytes).equals(sha256)) throw new IOException("The world icon checksum does not match.");
        MapSaveStorage.checkIcon(bytes);
    }

    /**
     * Rejects files over limit by reported size and again by reading at most limit + 1 bytes,
     * which catches a file that grew after the size check.
     */
    private static byte[] read(Path path, long limit) throws IOException {
        if (Files.size(path) > limit) throw new IOException("Cached file is too large.");
        try (var input = Files.newInputStream(path)) {
            byte[] bytes = input.readNBytes((int) limit + 1);
            if (bytes.length > limit) throw new IOException("Cached file is too large.");
            return bytes;
        }
    }

    /**
     * Writes a temp file in the same folder and moves it over the target, so readers see either
     * the old or the complete new file; after a successful move the temp file is gone and the
     * delete does nothing.
     */
    private static void writeCache(Path path, byte[] bytes) throws IOException {
        var temp = Files.createTempFile(path.getParent(), "cache-", ".tmp");
        try {
            Files.write(temp, bytes);
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Every Java platform must provide SHA-256, so a missing algorithm is treated as impossible.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    private static String hash(byte[] bytes) {
        return HexFormat.of().formatHex(digest().digest(bytes));
    }

    /**
     * Deletes in reverse path order, so each file and subfolder goes before the folder containing
     * it.
     */
    static void deleteStaging(Path path) throws IOException {
        try (var stream = Files.walk(path)) {
            for (Path file : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(file);
            }
        }
    }

    /**
     * Shared between the worker thread and the caller; volatile fields make cancel() on one thread
     * visible to check() and transfer on another.
     */
    public static final class Cancellation {
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public void cancel() {
            cancelled = true;
            var current = connection;
            // Disconnecting makes a blocked read on the worker fail with an IOException, which
            // load turns into a cancellation by calling check() in its handler.
            if (current != null) current.disconnect();
        }

        public void check() {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                // Thread interruption also counts as cancellation; the unchecked exception passes
                // through the IOException handlers.
                throw new CancellationException();
            }
        }
    }

    @FunctionalInterface
    private interface Reader {
        /**
         * declared is the server's Content-Length, or -1 when none was sent.
         */
        void read(InputStream input, long declared) throws IOException;
    }

    /**
     * offline is true only when the network failed and an older cached catalogue was returned.
     */
    public record Catalogue(List<MapCatalogue.Entry> maps, boolean offline) {
    }

    /**
     * phase is downloading, verifying or installing; completed and total are bytes, except the
     * single verifying step reported as 0 of 1.
     */
    public record Progress(String phase, long completed, long total) {
    }
}
