package net.alnolia.left2mine.migration;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

/** Writes small saves as Minecraft 1.12.2 with Forge and the old mod left them. */
final class LegacyWorlds {
    /**
     * Numeric ids as the 1.12 save stored them; chunk() writes these numbers, and any id above 255
     * needs the Add nibble. Map.of has no fixed order, so the registry list order in level.dat
     * varies.
     */
    static final Map<Integer, String> BLOCKS = Map.of(0, "minecraft:air", 1, "minecraft:stone", 54, "minecraft:chest",
            3000, "left2mine:doorspawn", 3001, "left2mine:light1", 3002, "left2mine:lightgraypole",
            3003, "left2mine:gamedoor1");
    /**
     * Item ids are used by number in the chest, the node's customSpawn and the registry, so these
     * must match the numbers in chunk().
     */
    static final Map<Integer, String> ITEMS = Map.of(1, "minecraft:stone", 4567, "left2mine:gamedoor1item",
            4568, "left2mine:nodelinker");

    private LegacyWorlds() { }

    /** An empty folder of that name under the test root, with nothing beside it from earlier runs. */
    static Path folder(String name) throws IOException {
        // The root can be moved with the left2mine.testRoot system property; it defaults to
        // target/test-run.
        Path root = Path.of(System.getProperty("left2mine.testRoot", "target/test-run"), "legacy").toAbsolutePath();
        Files.createDirectories(root);
        try (var files = Files.walk(root)) {
            // Reverse order visits children before their folders, so each directory is empty when
            // deleted. Any entry whose relative path starts with the name goes, so "old" also
            // clears "older".
            for (Path file : files.sorted(Comparator.reverseOrder()).toList())
                if (!file.equals(root) && root.relativize(file).toString().startsWith(name)) Files.delete(file);
        }
        return Files.createDirectories(root.resolve(name));
    }

    /** The old map: its level.dat and a region file holding {@link #chunk()} at (0, 0). */
    static Path oldMap(String name) throws IOException {
        Path world = folder(name);
        // 1343 matches the DataVersion written into the chunk.
        levelDat(world, 1343, BLOCKS, ITEMS);
        // Key 0 is chunk index x + z * 32 for chunk (0, 0).
        region(Files.createDirectories(world.resolve("region")).resolve("r.0.0.mca"), Map.of(0, chunk()));
        return world;
    }

    /** level.dat with Forge 1.12's registry data (FML/Registries/minecraft:blocks|items/ids). */
    static void levelDat(Path world, int dataVersion, Map<Integer, String> blocks, Map<Integer, String> items)
            throws IOException {
        CompoundTag data = new CompoundTag();
        data.putInt("DataVersion", dataVersion);
        CompoundTag version = new CompoundTag();
        version.putString("Name", "1.12.2");
        data.put("Version", version);
        CompoundTag registries = new CompoundTag();
        registries.put("minecraft:blocks", ids(blocks));
        registries.put("minecraft:items", ids(items));
        CompoundTag fml = new CompoundTag();
        fml.put("Registries", registries);
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        root.put("FML", fml);
        NbtIo.writeCompressed(root, world.resolve("level.dat"));
    }

    private static CompoundTag ids(Map<Integer, String> ids) {
        ListTag list = new ListTag();
        ids.forEach((id, name) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("K", name);
            entry.putInt("V", id);
            list.add(entry);
        });
        CompoundTag registry = new CompoundTag();
        registry.put("ids", list);
        return registry;
    }

    /**
     * An old chunk at (0, 0). Section 4 (y 64 to 79), z 0: stone at x 0, a chest at x 1 holding a
     * node linker by numeric id, a door spawn node facing north at x 2 with its block entity, a
     * wall light facing south at x 3, a light gray pole at x 4, and at x 5 the lower half of an
     * open wooden door (y 79) whose upper half lies in section 5. An item entity carries a node
     * linker; a zombie is plain vanilla.
     */
    static CompoundTag chunk() {
        CompoundTag level = new CompoundTag();
        level.putInt("xPos", 0);
        level.putInt("zPos", 0);
        // A section holds 16 block rows, so Y 4 is y 64 to 79 and Y 5 is y 80 to 95.
        CompoundTag four = section(4), five = section(5);
        block(four, 0, 1, 0);
        block(four, 1, 54, 0);
        block(four, 2, 3000, 2);
        block(four, 3, 3001, 3);
        block(four, 4, 3002, 0);
        // Index is y * 256 + z * 16 + x in the section: 15 * 256 + 5 is local y 15, so world y 79,
        // at x 5, z 0.
        block(four, 15 * 256 + 5, 3003, 5);
        // Index 5 in section 5 is local y 0, world y 80, directly above the lower half.
        block(five, 5, 3003, 9);
        ListTag sections = new ListTag();
        sections.add(four);
        sections.add(five);
        level.put("Sections", sections);
        ListTag tiles = new ListTag();
        // Block entities use world coordinates; this one matches block index 1 of section 4, which
        // is (1, 64, 0).
        CompoundTag chest = tile("minecraft:chest", 1, 64);
        ListTag items = new ListTag();
        CompoundTag linker = item(4568);
        linker.putByte("Slot", (byte) 0);
        items.add(linker);
        chest.put("Items", items);
        tiles.add(chest);
        CompoundTag node = tile("left2mine:doorspawn", 2, 64);
        // The door type is stored as the numeric block id 3003, and customSpawn as item id 4567,
        // both resolved through the registry.
        node.putInt("doorType", 3003);
        node.putInt("doorSeed", 7);
        node.put("customSpawn", item(4567));
        tiles.add(node);
        // Each door half gets its own block entity, at y 79 and y 80.
        tiles.add(tile("left2mine:gamedoor", 5, 79));
        tiles.add(tile("left2mine:gamedoor", 5, 80));
        level.put("TileEntities", tiles);
        ListTag entities = new ListTag();
        CompoundTag dropped = new CompoundTag();
        dropped.putString("id", "minecraft:item");
        CompoundTag stack = new CompoundTag();
        // This stack names its item by string while the chest's stack uses a number, so both forms
        // appear.
        stack.putString("id", "left2mine:nodelinker");
        stack.putByte("Count", (byte) 1);
        dropped.put("Item", stack);
        entities.add(dropped);
        CompoundTag zombie = new CompoundTag();
        zombie.putString("id", "minecraft:zombie");
        entities.add(zombie);
        level.put("Entities", entities);
        CompoundTag chunk = new CompoundTag();
        chunk.putInt("DataVersion", 1343);
        chunk.put("Level", level);
        return chunk;
    }

    private static CompoundTag section(int y) {
        CompoundTag section = new CompoundTag();
        section.putByte("Y", (byte) y);
        // Blocks has one byte per block; Add and Data pack two 4-bit values per byte.
        section.putByteArray("Blocks", new byte[4096]);
        section.putByteArray("Add", new byte[2048]);
        section.putByteArray("Data", new byte[2048]);
        return section;
    }

    /** Old block id: the Blocks byte plus the Add nibble above it; metadata in the Data nibble. */
    private static void block(CompoundTag section, int index, int id, int meta) {
        section.getByteArray("Blocks")[index] = (byte) id;
        // Even indices use the low nibble and odd ones the high nibble. For id 3000 (0xBB8) at
        // index 2, Blocks gets 0xB8 and the low nibble of add[1] gets 0xB.
        int shift = index % 2 * 4;
        byte[] add = section.getByteArray("Add"), data = section.getByteArray("Data");
        // These ORs assume the nibble is still zero, so each index may be written only once.
        add[index / 2] |= (byte) ((id >> 8) << shift);
        data[index / 2] |= (byte) (meta << shift);
    }

    private static CompoundTag tile(String id, int x, int y) {
        CompoundTag tile = new CompoundTag();
        tile.putString("id", id);
        tile.putInt("x", x);
        tile.putInt("y", y);
        tile.putInt("z", 0);
        return tile;
    }

    private static CompoundTag item(int id) {
        CompoundTag item = new CompoundTag();
        item.putShort("id", (short) id);
        item.putByte("Count", (byte) 1);
        item.putShort("Damage", (short) 0);
        return item;
    }

    /** An Anvil region file: chunk index (x + z * 32) to root tag, each zlib-compressed as the game writes them. */
    static void region(Path file, Map<Integer, CompoundTag> chunks) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first 8192 bytes are the 4096-byte location table and the 4096-byte timestamp table;
        // timestamps stay zero.
        out.write(new byte[8192]);
        ByteBuffer header = ByteBuffer.allocate(4096);
        for (var entry : chunks.entrySet()) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (DataOutputStream data = new DataOutputStream(new DeflaterOutputStream(packed))) {
                NbtIo.write(entry.getValue(), data);
            }
            // The 4-byte length and 1-byte compression type share the sectors with the data,
            // rounded up. For 1000 packed bytes, (1005 + 4095) / 4096 = 1 sector.
            int sectors = (packed.size() + 5 + 4095) / 4096;
            // The offset in sectors fills the upper three bytes and the count the low byte; the
            // first chunk starts at sector 2. Keys must be 0 to 1023 to fit the table.
            header.putInt(entry.getKey() * 4, (out.size() / 4096) << 8 | sectors);
            // The length counts the type byte plus the data. Type 2 means zlib, which
            // DeflaterOutputStream writes by default. The rest of the last sector stays zero.
            ByteBuffer chunk = ByteBuffer.allocate(sectors * 4096).putInt(packed.size() + 1).put((byte) 2).put(packed.toByteArray());
            out.write(chunk.array());
        }
        byte[] bytes = out.toByteArray();
        // The location table is filled only now, over the zeros written first.
        System.arraycopy(header.array(), 0, bytes, 0, 4096);
        Files.write(file, bytes);
    }
}
