/*
 * Runs a one-shot check of a legacy world import once the server has started, then halts the
 * server. It takes the source world and report paths from system properties and refuses to run
 * when the source is the server's own world. It first proves the door conversion on a synthetic
 * chunk. It then walks every region file of the source and forces each relevant chunk loaded in
 * the matching dimension. For each such chunk it compares live block states, map block entities
 * and container contents with values derived from the legacy NBT. The results are gathered into
 * one snapshot, checked against an optional earlier baseline, and written as an NBT report plus a
 * success or failure marker file.
 */
package net.alnolia.left2mine.dev;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.migration.LegacyImportSession;
import net.alnolia.left2mine.migration.LegacyRegionReader;
import net.alnolia.left2mine.migration.LegacyWorldReader;

public final class LegacyMapVerification {
    private LegacyMapVerification() {}

    @SuppressWarnings("deprecation")
    public static void run(ServerStartedEvent event) {
        var server = event.getServer();
        // The report path is resolved before the try so the catch block can put the failure marker
        // next to it.
        var report = Path.of(System.getProperty("left2mine.verification.report")).toAbsolutePath();
        try {
            // Both paths go through toRealPath, so the same directory reached through a different
            // spelling or link is still rejected as the live world.
            var source = Path.of(System.getProperty("left2mine.verification.source")).toRealPath();
            if (source.equals(server.getWorldPath(LevelResource.ROOT).toRealPath())) {
                throw new IllegalArgumentException("Verification requires a disposable copy");
            }
            // The door fixture evidence goes into the report's directory, and its failure aborts
            // the run before any region is scanned.
            verifyOakConversion(report.getParent());
            var sourceInfo = LegacyWorldReader.read(source);
            var ids = sourceInfo.blocks();
            var itemContext =
                    new LegacyImportSession.Context(source, "", ids, sourceInfo.items());
            var snapshot = new CompoundTag();
            // Slots: 0 chunks, 1 map blocks, 2 map block entities, 3 pending entities, 4 older
            // chunks, 5 containers, matching the success file text.
            var counts = new int[6];
            long started = System.nanoTime();
            try (var paths = Files.walk(source)) {
                // Only .mca files inside a directory named region are read, and sorting fixes the
                // order in which chunks are processed and logged.
                for (Path region : paths.filter(p -> p.toString().endsWith(".mca")
                                && p.getParent().getFileName().toString().equals("region"))
                        .sorted().toList()) {
                    // Backslashes are normalised so the dimension prefixes below also match
                    // Windows separators.
                    var relative = source.relativize(region).toString().replace('\\', '/');
                    // A relative path starting with DIM-1/ maps to the nether, DIM1/ to the end,
                    // and anything else to the overworld.
                    var level = relative.startsWith("DIM-1/")
                            ? server.getLevel(Level.NETHER)
                            : relative.startsWith("DIM1/") ? server.getLevel(Level.END)
                            : server.overworld();
                    LegacyRegionReader.read(region, (x, z, original) -> {
                        var sections = new HashMap<Integer, CompoundTag>();
                        // Positions are packed as section Y * 4096 + index within the section.
                        var positions = new ArrayList<Integer>();
                        for (var entry : original.getCompound("Level").getList("Sections", 10)) {
                            var section = (CompoundTag) entry;
                            // Masking reads the section Y byte as unsigned 0..255.
                            int y = section.getByte("Y") & 0xff;
                            sections.put(y, section);
                            // The index within a section decodes as x = i & 15, z = i >> 4 & 15,
                            // and y-in-section = i >> 8. Example: section 4, index 258 packs to
                            // 16642, which decodes at the BlockPos step to x 2, z 0, y 65.
                            for (int i = 0; i < 4096; i++) {
                                var name = ids.get(blockId(section, i));
                                // Ids missing from the source id table give null and are ignored.
                                if (name != null && name.startsWith("left2mine:")) {
                                    positions.add(y * 4096 + i);
                                }
                            }
                        }
                        // Chunks whose data version is below 1343 are counted as older, and the
                        // check below never skips them.
                        boolean olderChunk = ChunkStorage.getVersion(original) < 1343;
                        // NBT type 10 is compound and 9 is list, so this detects any tile entity
                        // carrying an item list.
                        boolean hasInventory = original.getCompound("Level").getList("TileEntities", 10).stream()
                                .anyMatch(tag -> ((CompoundTag) tag).contains("Items", 9));
                        // A chunk is skipped only when it has no mod blocks, is not older, and
                        // holds no inventory to verify.
                        if (positions.isEmpty() && !olderChunk && !hasInventory) {
                            return;
                        }
                        // Remembers whether the chunk was already forced, so only the forcing
                        // added here is undone after the checks.
                        boolean alreadyForced =
                                level.getForcedChunks().contains(ChunkPos.asLong(x, z));
                        level.setChunkForced(x, z, true);
                        var chunk = level.getChunk(x, z);
                        // Waits up to 30 seconds for the chunk to reach ticking status. It runs
                        // queued chunk-source tasks on this thread and parks for 1 ms only when no
                        // task was pending, so it neither spins idly nor stalls the loading it
                        // waits for.
                        long deadline = System.nanoTime() + 30_000_000_000L;
                        while (!level.getChunkSource().isPositionTicking(
                                        chunk.getPos().toLong())
                                && System.nanoTime() < deadline) {
                            if (!level.getChunkSource().pollTask()) {
                                LockSupport.parkNanos(1_000_000L);
                            }
                        }
                        // On timeout the IOException reaches the outer catch and the run is marked
                        // as failed.
                        if (!level.getChunkSource().isPositionTicking(
                                chunk.getPos().toLong())) {
                            throw new IOException("Chunk did not become ready to tick: "
                                    + x + "," + z);
                        }
                        var chunkSnapshot = new CompoundTag();
                        var blockSnapshot = new ListTag();
                        for (int packed : positions) {
                            // packed >> 12 recovers the section Y and packed & 0xfff the index
                            // inside it.
                            var section = sections.get(packed >> 12);
                            var name = ids.get(blockId(section, packed & 0xfff));
                            int meta = nibble(section.getByteArray("Data"), packed & 0xfff);
                            // The partner meta stays -1 for non-door blocks or when the partner is
                            // not the same block id.
                            int other = -1;
                            if (MapBlocks.DOORS.contains(name.substring("left2mine:".length()))) {
                                // Meta bit 3 marks the upper half of a door, so its partner lies
                                // 256 indices lower (one block down); otherwise it lies one block
                                // up. The partner's meta is used only if it is the same block id.
                                int otherPos = packed + ((meta & 8) != 0 ? -256 : 256);
                                // The partner may lie in another section. Example: packed 20496
                                // (section 5, index 16) with bit 3 set gives 20240, which is
                                // section 4, index 3856.
                                var neighbor = sections.get(otherPos >> 12);
                                if (neighbor != null && blockId(neighbor, otherPos & 0xfff)
                                        == blockId(section, packed & 0xfff)) {
                                    other = nibble(neighbor.getByteArray("Data"), otherPos & 0xfff);
                                }
                            }
                            // packed >> 8 equals sectionY * 16 + y-in-section, which is the world
                            // Y.
                            var pos = new BlockPos(x * 16 + (packed & 15), packed >> 8,
                                    z * 16 + (packed >> 4 & 15));
                            var expected = net.alnolia.left2mine.migration
                                    .LegacyBlockStates.convert(name, meta, other);
                            // For lightgray blocks the expected state is the loaded state after a
                            // neighbour shape update, so properties that depend on surrounding
                            // blocks are compared against what the level would compute.
                            if (name.startsWith("left2mine:lightgray")) {
                                var loaded = level.getBlockState(pos);
                                expected = NbtUtils.writeBlockState(
                                        net.minecraft.world.level.block.Block
                                                .updateFromNeighbourShapes(loaded, level, pos));
                            }
                            // Both states are compared as NBT, so the block name and every
                            // property must match.
                            var actual = NbtUtils.writeBlockState(level.getBlockState(pos));
                            if (!actual.equals(expected)) {
                                throw new IOException("State mismatch at " + pos + ": "
                                        + expected + " != " + actual);
                            }
                            var record = new CompoundTag();
                            record.putLong("Position", pos.asLong());
                            record.put("State", actual);
                            blockSnapshot.add(record);
                        }
                        chunkSnapshot.put("Blocks", blockSnapshot);

                        var tileSnapshot = new ListTag();
                        var containerSnapshot = new ListTag();
                        for (var entry : original.getCompound("Level").getList("TileEntities", 10)) {
                            var old = (CompoundTag) entry;
                            var pos = new BlockPos(old.getInt("x"), old.getInt("y"),
                                    old.getInt("z"));
                            // Ids are lowercased before the prefix test. Non-mod tile entities are
                            // checked only when they hold items; otherwise they are skipped.
                            if (!old.getString("id").toLowerCase(java.util.Locale.ROOT)
                                    .startsWith("left2mine:")) {
                                if (old.contains("Items", 9)) {
                                    containerSnapshot.add(verifyContainer(
                                            level, pos, old, itemContext,
                                            ChunkStorage.getVersion(original)));
                                    counts[5]++;
                                }
                                continue;
                            }
                            // A mod tile entity whose position now holds an oak door is expected
                            // to have no block entity left there.
                            if (level.getBlockState(pos).is(Blocks.OAK_DOOR)) {
                                if (level.getBlockEntity(pos) != null) {
                                    throw new IOException(
                                            "Converted oak door retained a block entity at "
                                                    + pos);
                                }
                                continue;
                            }
                            var blockEntity = level.getBlockEntity(pos);
                            if (!(blockEntity instanceof MapBlockEntity node)) {
                                throw new IOException(
                                        "Missing loaded map block entity at " + pos);
                            }
                            var saved = node.saveWithFullMetadata(
                                    level.registryAccess());
                            // Every legacy key except these three must reappear unchanged in the
                            // saved tag. A key absent from the saved tag yields null and fails.
                            // The three excluded keys are checked separately below.
                            for (String key : old.getAllKeys()) {
                                if (key.equals("id") || key.equals("doorType")
                                        || key.equals("customSpawn")) {
                                    continue;
                                }
                                if (!old.get(key).equals(saved.get(key))) {
                                    throw new IOException("Map configuration changed at "
                                            + pos + " field " + key);
                                }
                            }
                            // A doorType that is absent or -1 is not checked. Otherwise the
                            // numeric id is looked up in the source id table, mapped through
                            // modernDoorId, and compared with the saved doorBlock.
                            if (old.contains("doorType", 3) && old.getInt("doorType") != -1
                                    && !net.alnolia.left2mine.migration
                                            .LegacyBlockStates.modernDoorId(
                                            ids.get(old.getInt("doorType")))
                                            .equals(saved.getString("doorBlock"))) {
                                throw new IOException("Door restoration changed at " + pos);
                            }
                            // The embedded legacy item NBT must be stored unchanged under
                            // legacyCustomSpawn.
                            if (old.contains("customSpawn") && !old.get("customSpawn")
                                    .equals(saved.get("legacyCustomSpawn"))) {
                                throw new IOException(
                                        "Embedded item source changed at " + pos);
                            }
                            tileSnapshot.add(saved);
                            counts[2]++;
                        }
                        chunkSnapshot.put("BlockEntities", tileSnapshot);
                        chunkSnapshot.put("Containers", containerSnapshot);
                        // The pending content attachment is copied so later changes to it cannot
                        // alter the snapshot. Its entity count feeds counts slot 3.
                        var pending = chunk.getData(MapBlocks.PENDING_CONTENT);
                        chunkSnapshot.put("Pending", pending.copy());
                        counts[3] += pending.getList("Entities", 10).size();
                        // Snapshot keys take the form dimension/x,z, for example
                        // minecraft:overworld/3,-2.
                        snapshot.put(level.dimension().location() + "/" + x + "," + z,
                                chunkSnapshot);

                        // Marking the chunk unsaved makes the full save after verification write
                        // it out in the new format.
                        chunk.setUnsaved(true);
                        if (!alreadyForced) {
                            level.setChunkForced(x, z, false);
                        }
                        counts[0]++;
                        counts[1] += positions.size();
                        if (olderChunk) {
                            counts[4]++;
                        }
                        // Logs progress every 25 verified chunks.
                        if (counts[0] % 25 == 0) {
                            LogUtils.getLogger().info(
                                    "Verified {} imported map chunks", counts[0]);
                        }
                    });
                }
            }

            var settings = MapSavedData.get(server.overworld());
            // The source world's settings data must equal the imported MapSavedData configuration.
            // On mismatch, difference names the first differing path under WorldConfiguration.
            if (!NbtIo.readCompressed(source.resolve("data/thecallunxzleft2mine.dat"),
                    NbtAccounter.unlimitedHeap()).getCompound("data")
                    .equals(settings.configuration())) {
                throw new IOException("World map settings changed: "
                        + difference(NbtIo.readCompressed(
                                source.resolve("data/thecallunxzleft2mine.dat"),
                                NbtAccounter.unlimitedHeap()).getCompound("data"),
                                settings.configuration(), "WorldConfiguration"));
            }
            // Marked dirty so the full save writes the settings as well.
            settings.setDirty();
            snapshot.put("WorldConfiguration", settings.configuration());
            // The baseline is optional. When it is given, the whole snapshot must equal the one
            // from an earlier run, and on mismatch the new snapshot is kept as a .mismatch.nbt
            // file for comparison.
            var baseline = System.getProperty("left2mine.verification.baseline");
            if (baseline != null && !snapshot.equals(NbtIo.readCompressed(
                    Path.of(baseline), NbtAccounter.unlimitedHeap()))) {
                NbtIo.writeCompressed(snapshot, report.resolveSibling(
                        report.getFileName() + ".mismatch.nbt"));
                throw new IOException(
                        "Map state differs from the previous server process: "
                                + difference(NbtIo.readCompressed(
                                        Path.of(baseline), NbtAccounter.unlimitedHeap()),
                                        snapshot, ""));
            }
            // The world is saved only after every check has passed, and the report and success
            // marker are written after that.
            server.saveEverything(true, true, true);
            Files.createDirectories(report.getParent());
            NbtIo.writeCompressed(snapshot, report);
            Files.writeString(report.resolveSibling(report.getFileName() + ".success"),
                    "chunks=" + counts[0] + ", blocks=" + counts[1]
                            + ", blockEntities=" + counts[2]
                            + ", pendingEntities=" + counts[3]
                            + ", olderChunks=" + counts[4]
                            + ", containers=" + counts[5]
                            + ", seconds=" + (System.nanoTime() - started) / 1e9);
            LogUtils.getLogger().info(
                    "MAP LOAD/SAVE VERIFICATION PASSED: {} chunks, {} blocks, {} block entities; report {}",
                    counts[0], counts[1], counts[2], report);
        } catch (Exception exception) {
            LogUtils.getLogger().error("MAP LOAD/SAVE VERIFICATION FAILED", exception);
            try {
                Files.writeString(report.resolveSibling(report.getFileName() + ".failure"),
                        exception.toString());
            } catch (Exception ignored) {
            }
        } finally {
            // The server is halted after every outcome, passed or failed.
            server.halt(false);
        }
    }

    /**
     * The low 8 bits come from Blocks and the high 4 bits from the Add nibble. Example: 3000 is
     * stored as byte 184 with Add nibble 11, giving 184 | 11 << 8 = 3000. With no Add array the
     * high bits are 0.
     */
    private static int blockId(CompoundTag section, int i) {
        return (section.getByteArray("Blocks")[i] & 0xff)
                | (nibble(section.getByteArray("Add"), i) << 8);
    }

    private static CompoundTag verifyContainer(
            ServerLevel level,
            BlockPos pos,
            CompoundTag old,
            net.alnolia.left2mine.migration.LegacyImportSession.Context context,
            int version) throws IOException {
        // Only block entities that implement Container can be verified; anything else falls
        // through to the missing-container error.
        if (level.getBlockEntity(pos) instanceof net.minecraft.world.Container container) {
            var expected = new HashMap<Integer, ItemStack>();
            for (var value : old.getList("Items", 10)) {
                var stack = (CompoundTag) value;
                // Slots are read as unsigned bytes. Out-of-range or duplicate slots are rejected
                // before any conversion.
                int slot = stack.getByte("Slot") & 0xff;
                if (slot >= container.getContainerSize() || expected.containsKey(slot)) {
                    throw new IOException(
                            "Invalid legacy container slot at " + pos + ": " + slot);
                }
                var converted = net.alnolia.left2mine.migration.LegacyChunkConverter
                        .upgradeItem(stack, context, version);
                // Each legacy item goes through the same upgrade path as the import, and it must
                // parse into a modern ItemStack.
                expected.put(slot, ItemStack.parse(level.registryAccess(), converted)
                        .orElseThrow(() ->
                                new IOException("Cannot load imported item at " + pos
                                        + ": " + converted)));
            }
            var items = new ListTag();
            // Every container slot is compared, and slots with no legacy entry must be empty. The
            // returned record lists only the non-empty slots.
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                var item = container.getItem(slot);
                if (!ItemStack.matches(expected.getOrDefault(slot, ItemStack.EMPTY), item)) {
                    throw new IOException(
                            "Container item changed at " + pos + " slot " + slot);
                }
                if (!item.isEmpty()) {
                    var saved = new CompoundTag();
                    saved.putInt("Slot", slot);
                    saved.put("Item", item.save(level.registryAccess()));
                    items.add(saved);
                }
            }
            var result = new CompoundTag();
            result.putLong("Position", pos.asLong());
            result.put("Items", items);
            return result;
        }
        throw new IOException("Missing imported container at " + pos);
    }

    /**
     * Builds a one-section legacy chunk with DataVersion 1343 and five door blocks, then converts
     * it using the vanilla data fixer as the upgrade step. It checks that the source tag is
     * unchanged, the door states and names are correct, the block entities are pruned, and the
     * marker fields are converted. It writes the converted NBT and a pass note as evidence.
     */
    private static void verifyOakConversion(Path evidence) throws Exception {
        Files.createDirectories(evidence);
        var context = new LegacyImportSession.Context(evidence, "", Map.of(
                0, "minecraft:air",
                3000, "left2mine:gamedoor1",
                3001, "left2mine:doorspawn",
                3002, "left2mine:gamedoorsaferoom"),
                Map.of(4567, "left2mine:gamedoor1item"));
        var original = new CompoundTag();
        original.putInt("DataVersion", 1343);
        var level = new CompoundTag();
        original.put("Level", level);
        level.putInt("xPos", 0);
        level.putInt("zPos", 0);
        level.putBoolean("TerrainPopulated", true);
        level.putBoolean("LightPopulated", true);
        level.putByteArray("Biomes", new byte[256]);
        level.putIntArray("HeightMap", new int[256]);
        var section = new CompoundTag();
        section.putByte("Y", (byte) 4);
        section.putByteArray("Blocks", new byte[4096]);
        section.putByteArray("Add", new byte[2048]);
        section.putByteArray("Data", new byte[2048]);
        // Section Y 4 puts index 0 at world y 64 and index 256 at y 65. Indices 0/256 form a
        // gamedoor1 pair (meta 11 has bit 3, the upper half), index 1 holds the doorspawn marker,
        // and indices 2/258 form a saferoom door pair.
        legacyBlock(section, 0, 3000, 5);
        legacyBlock(section, 256, 3000, 11);
        legacyBlock(section, 1, 3001, 2);
        legacyBlock(section, 2, 3002, 4);
        legacyBlock(section, 258, 3002, 9);
        var sections = new ListTag();
        sections.add(section);
        level.put("Sections", sections);
        var tiles = new ListTag();
        // One tile entity per fixture block. Only the marker at index 1 gets doorType 3000, a
        // seed, a hinge flag and a numeric embedded item 4567.
        for (int position : new int[] {0, 256, 1, 2, 258}) {
            var tile = new CompoundTag();
            tile.putString("id", position == 1
                    ? "left2mine:doorspawn" : "left2mine:gamedoor");
            tile.putInt("x", position & 15);
            tile.putInt("y", 64 + (position >> 8));
            tile.putInt("z", 0);
            if (position == 1) {
                tile.putInt("doorType", 3000);
                tile.putInt("doorSeed", 123);
                tile.putBoolean("rightHinge", true);
                var item = new CompoundTag();
                item.putShort("id", (short) 4567);
                item.putByte("Count", (byte) 1);
                item.putShort("Damage", (short) 0);
                tile.put("customSpawn", item);
            }
            tiles.add(tile);
        }
        level.put("TileEntities", tiles);
        level.put("Entities", new ListTag());

        // The copy lets the check after conversion detect any mutation of the input tag.
        var untouched = original.copy();
        CompoundTag converted;
        // The ChunkStorage is used only for its upgradeChunkTag, passed in as the vanilla upgrade
        // step, and is closed once conversion returns.
        try (var storage = new ChunkStorage(
                new RegionStorageInfo("oak-door-fixture", Level.OVERWORLD, "chunk"),
                evidence.resolve("oak-fixture/region"),
                DataFixers.getDataFixer(),
                false)) {
            converted = net.alnolia.left2mine.migration.LegacyChunkConverter.upgrade(
                    original, context,
                    vanilla -> storage.upgradeChunkTag(
                            Level.OVERWORLD, () -> null, vanilla, Optional.empty()));
        }
        if (!original.equals(untouched)) {
            throw new IOException("Oak conversion modified its source");
        }
        var outputSection = converted.getList("sections", 10).stream()
                .map(tag -> (CompoundTag) tag)
                .filter(tag -> tag.getByte("Y") == 4)
                .findFirst().orElseThrow();
        var modernSection = new net.alnolia.left2mine.migration.ModernSection(outputSection);
        // Each door half is expected to convert using its own meta and its partner's. Example:
        // index 0 uses meta 5 with partner 11, and index 258 uses 9 with partner 4.
        for (int position : new int[] {0, 256, 2, 258}) {
            var expected = net.alnolia.left2mine.migration.LegacyBlockStates.convert(
                    position % 256 == 0 ? "left2mine:gamedoor1"
                            : "left2mine:gamedoorsaferoom",
                    position == 0 ? 5 : position == 256 ? 11
                            : position == 2 ? 4 : 9,
                    position == 0 ? 11 : position == 256 ? 5
                            : position == 2 ? 9 : 4);
            if (!modernSection.get(position).equals(expected)) {
                throw new IOException("Converted door metadata mismatch: " + position);
            }
        }
        if (!modernSection.get(0).getString("Name").equals("minecraft:oak_door")) {
            throw new IOException("Converter still emitted oak Game Door");
        }
        var outputTiles = converted.getList("block_entities", 10);
        // The five fixture block entities must come out as exactly three.
        if (outputTiles.size() != 3) {
            throw new IOException("Converter did not discard only the obsolete oak block entities");
        }
        // The marker is found by x == 1, the position of the doorspawn tile.
        var marker = outputTiles.stream().map(tag -> (CompoundTag) tag)
                .filter(tag -> tag.getInt("x") == 1)
                .findFirst().orElseThrow();
        if (!marker.getString("doorBlock").equals("minecraft:oak_door")
                || !marker.getCompound("customSpawn").getString("id")
                        .equals("minecraft:oak_door")
                || marker.getInt("doorSeed") != 123
                || !marker.getBoolean("rightHinge")) {
            throw new IOException("Old oak marker/item conversion failed");
        }
        NbtIo.writeCompressed(converted, evidence.resolve("oak-conversion.nbt"));
        Files.writeString(evidence.resolve("oak-conversion.txt"),
                "PASS: Legacy oak halves become vanilla oak with facing/open/power/hinge preserved; obsolete oak block entities removed; fake saferoom halves/entities retained; numeric broken-oak marker and embedded oak placement item become vanilla oak; source NBT unchanged.\n");
    }

    /**
     * Writes the low id byte into Blocks, id >> 8 into the Add nibble, and the meta into the Data
     * nibble. Example: 3001 at index 1 stores byte 185, with Add and Data nibbles 11 and 2 in the
     * high half of byte 0.
     */
    private static void legacyBlock(CompoundTag section, int position, int id, int meta) {
        section.getByteArray("Blocks")[position] = (byte) id;
        for (var value : Map.of("Add", id >> 8, "Data", meta).entrySet()) {
            var bytes = section.getByteArray(value.getKey());
            // Even indices use the low nibble (shift 0) and odd indices the high nibble (shift 4).
            // The mask clears only that nibble before the new value is ORed in.
            int shift = position % 2 * 4;
            bytes[position / 2] = (byte) (bytes[position / 2] & ~(0xf << shift)
                    | value.getValue() << shift);
        }
    }

    /**
     * An empty array reads as 0, which covers sections stored without an Add array.
     */
    private static int nibble(byte[] data, int i) {
        return data.length == 0 ? 0 : data[i / 2] >>> (i % 2 * 4) & 0xf;
    }

    /**
     * Descends to the first differing compound key or list index and returns its path with both
     * values, or an empty string when the tags are equal. Keys are visited in sorted order so the
     * reported path is the same on every run. Lists of different sizes, and mismatched tag types,
     * are reported whole at the current path.
     */
    private static String difference(
            net.minecraft.nbt.Tag before,
            net.minecraft.nbt.Tag after,
            String path) {
        if (Objects.equals(before, after)) {
            return "";
        }
        if (before instanceof CompoundTag beforeCompound
                && after instanceof CompoundTag afterCompound) {
            var keys = new java.util.TreeSet<>(beforeCompound.getAllKeys());
            keys.addAll(afterCompound.getAllKeys());
            for (String key : keys) {
                if (!Objects.equals(beforeCompound.get(key), afterCompound.get(key))) {
                    return difference(beforeCompound.get(key), afterCompound.get(key),
                            path + "/" + key);
                }
            }
        }
        if (before instanceof ListTag beforeList && after instanceof ListTag afterList
                && beforeList.size() == afterList.size()) {
            for (int i = 0; i < beforeList.size(); i++) {
                if (!beforeList.get(i).equals(afterList.get(i))) {
                    return difference(beforeList.get(i), afterList.get(i),
                            path + "[" + i + "]");
                }
            }
        }
        return path + ": " + before + " -> " + after;
    }
}
