package net.alnolia.left2mine.migration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/**
 * Reads an old save's level.dat: whether it is a legacy Left 2 Mine map, and the numeric block
 * and item ids its chunks were written with, from Forge's registry data.
 */
public final class LegacyWorldReader {
    /** The last data version (1.12.2) whose chunks still store numeric block ids. */
    private static final int LAST_LEGACY_VERSION = 1343;

    private LegacyWorldReader() { }

    /** version is the game version named in level.dat, empty when the save predates it. */
    public record Info(String version, Map<Integer, String> blocks, Map<Integer, String> items) { }

    /**
     * True for a save from 1.12.2 or older that knows Left 2 Mine content; false for newer saves
     * and for folders without level.dat.
     */
    public static boolean isCandidate(Path world) throws IOException {
        Path file = world.resolve("level.dat");
        if (!Files.isRegularFile(file)) return false;
        CompoundTag root = level(file);
        CompoundTag data = root.getCompound("Data");
        if (data.contains("DataVersion", Tag.TAG_ANY_NUMERIC) && data.getInt("DataVersion") > LAST_LEGACY_VERSION) return false;
        Map<Integer, String> blocks = new HashMap<>();
        Map<Integer, String> items = new HashMap<>();
        registries(root.getCompound("FML"), blocks, items);
        return blocks.values().stream().anyMatch(LegacyWorldReader::modded)
                || items.values().stream().anyMatch(LegacyWorldReader::modded)
                || Files.isRegularFile(world.resolve("data/thecallunxzleft2mine.dat"));
    }

    private static boolean modded(String name) {
        return name.startsWith("left2mine:");
    }

    public static Info read(Path world) throws IOException {
        CompoundTag root = level(world.resolve("level.dat"));
        Map<Integer, String> blocks = new HashMap<>();
        Map<Integer, String> items = new HashMap<>();
        registries(root.getCompound("FML"), blocks, items);
        if (blocks.isEmpty()) throw new IOException("level.dat holds no Forge block registry: " + world);
        // Air is id 0 in every version, even when a registry dump leaves it out.
        blocks.putIfAbsent(0, "minecraft:air");
        return new Info(root.getCompound("Data").getCompound("Version").getString("Name"), Map.copyOf(blocks),
                Map.copyOf(items));
    }

    private static CompoundTag level(Path file) throws IOException {
        try {
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException | RuntimeException exception) {
            throw new IOException("Damaged level.dat: " + file, exception);
        }
    }

    /**
     * Forge 1.8 to 1.12 keeps one id list per registry under Registries; Forge 1.7.10 keeps a
     * single ItemData list whose names are prefixed with \u0001 for blocks and \u0002 for items.
     */
    private static void registries(CompoundTag fml, Map<Integer, String> blocks, Map<Integer, String> items)
            throws IOException {
        CompoundTag registries = fml.getCompound("Registries");
        for (Tag entry : registries.getCompound("minecraft:blocks").getList("ids", Tag.TAG_COMPOUND)) {
            put(blocks, (CompoundTag) entry, ((CompoundTag) entry).getString("K"));
        }
        for (Tag entry : registries.getCompound("minecraft:items").getList("ids", Tag.TAG_COMPOUND)) {
            put(items, (CompoundTag) entry, ((CompoundTag) entry).getString("K"));
        }
        for (Tag entry : fml.getList("ItemData", Tag.TAG_COMPOUND)) {
            String key = ((CompoundTag) entry).getString("K");
            if (key.startsWith("\u0001")) put(blocks, (CompoundTag) entry, key.substring(1));
            else if (key.startsWith("\u0002")) put(items, (CompoundTag) entry, key.substring(1));
        }
    }

    /** Names are lower-cased, and a name without namespace is a vanilla one. */
    private static void put(Map<Integer, String> ids, CompoundTag entry, String key) throws IOException {
        String name = key.toLowerCase(Locale.ROOT);
        if (!name.contains(":")) name = "minecraft:" + name;
        String previous = ids.put(entry.getInt("V"), name);
        if (previous != null && !previous.equals(name)) {
            throw new IOException("Legacy id " + entry.getInt("V") + " names both " + previous + " and " + name);
        }
    }
}
