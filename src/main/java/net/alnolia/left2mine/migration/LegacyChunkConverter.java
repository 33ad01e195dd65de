/*
 * Upgrades one chunk tag, sending chunks with a data version above 1343 straight to the vanilla
 * upgrader. Older chunks are copied, and each Left 2 Mine block's modern state is stored by
 * absolute position (section Y × 4096 + index) and replaced by air in the copy. Mod block entities
 * are renamed and held back, and entities carrying any mod ID are set aside, before the vanilla
 * upgrade runs on the masked copy. The stored states are then written into the upgraded sections,
 * light-gray blocks are queued for post-processing, stale heightmaps and light are dropped, and
 * the held-back entities go into a NeoForge attachment along with their original version.
 */
package net.alnolia.left2mine.migration;

import com.mojang.serialization.Dynamic;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.BlockStateData;
import net.minecraft.util.datafix.fixes.References;
import net.alnolia.left2mine.map.MapBlocks;

/** Runs before Mojang DataFixers and converts modded content without mutating the source tag. */
public final class LegacyChunkConverter {
    private LegacyChunkConverter() { }

    public static CompoundTag upgrade(CompoundTag original, LegacyImportSession.Context context,
            UnaryOperator<CompoundTag> vanilla) throws IOException {
        // A chunk with no DataVersion gets -1, which is accepted as legacy; anything below -1 is
        // rejected.
        int version = NbtUtils.getDataVersion(original, -1);
        if (version > 1343) return vanilla.apply(original);
        if (version < -1) throw new IOException("Unsupported legacy chunk version " + version);

        CompoundTag input = original.copy();
        CompoundTag level = input.getCompound("Level");
        // Source sections come from the untouched original while edits go to the copy; index s
        // lines up in both lists because the copy has the same order.
        ListTag oldSections = LegacyNbt.compoundList(original.getCompound("Level"), "Sections");
        Map<Integer, CompoundTag> sectionsByY = new HashMap<>();
        for (var value : oldSections) {
            CompoundTag section = (CompoundTag) value;
            // Y is read unsigned, so heights above 15 and repeated heights both throw.
            int y = section.getByte("Y") & 255;
            if (y > 15 || sectionsByY.put(y, section) != null) {
                throw new IOException("Invalid legacy section height " + y);
            }
            validateArrays(section);
        }

        Map<Integer, CompoundTag> modBlocks = new HashMap<>();
        Map<Integer, String> blockNames = new HashMap<>();
        ListTag maskedSections = level.getList("Sections", Tag.TAG_COMPOUND);
        for (int s = 0; s < oldSections.size(); s++) {
            CompoundTag source = oldSections.getCompound(s);
            CompoundTag masked = maskedSections.getCompound(s);
            int sectionY = source.getByte("Y") & 255;
            // A legacy section holds 4096 blocks indexed as y*256 + z*16 + x, the same order as
            // the tile-entity positions worked out below.
            for (int i = 0; i < 4096; i++) {
                int id = blockId(source, i);
                int meta = nibble(source.getByteArray("Data"), i);
                String name = context.blocks().get(id);
                if (name == null) throw new IOException("Unmapped legacy block ID " + id);
                if (name.startsWith("left2mine:")) {
                    // Example: section 2, index 300 gives position 8492, so a position's section
                    // is position >> 12 and its index is position & 4095.
                    int position = sectionY * 4096 + i;
                    int other = -1;
                    if (MapBlocks.DOORS.contains(name.substring("left2mine:".length()))) {
                        // A lower half (bit 3 clear) looks one level up (+256), and an upper half
                        // looks one level down. Example: position 12037 (section 2, index 3845) +
                        // 256 = 12293, which is section 3, index 5, so halves that cross a section
                        // boundary are still found.
                        int otherPosition = position + ((meta & 8) == 0 ? 256 : -256);
                        CompoundTag otherSection = sectionsByY.get(otherPosition >> 12);
                        // A neighbour counts as the other half only if it has the same numeric ID;
                        // otherwise -1 stays and convert throws.
                        if (otherSection != null && blockId(otherSection, otherPosition & 4095) == id) {
                            other = nibble(otherSection.getByteArray("Data"), otherPosition & 4095);
                        }
                    }
                    modBlocks.put(position, LegacyBlockStates.convert(name, meta, other));
                    blockNames.put(position, name.substring("left2mine:".length()));
                    // Blocks, Data and Add are all cleared, so the vanilla upgrader reads this
                    // spot as air (ID 0, meta 0) with no stray high bits.
                    masked.getByteArray("Blocks")[i] = 0;
                    setNibble(masked.getByteArray("Data"), i, 0);
                    if (masked.contains("Add")) setNibble(masked.getByteArray("Add"), i, 0);
                } else if (!name.startsWith("minecraft:")
                        || !BlockStateData.upgradeBlock(name).equals(BlockStateData.upgradeBlock(id << 4))) {
                    // Any non-mod name must be a minecraft ID whose upgraded state matches the one
                    // vanilla derives from the raw ID with meta 0 (id << 4), because the vanilla
                    // upgrader reads only the numeric ID.
                    throw new IOException("Unsupported remapped/external block " + id + " -> " + name);
                }
            }
        }

        ListTag modTiles = new ListTag();
        ListTag vanillaTiles = new ListTag();
        for (var value : LegacyNbt.compoundList(level, "TileEntities")) {
            CompoundTag tile = (CompoundTag) value;
            if (tile.getString("id").toLowerCase(Locale.ROOT).startsWith("left2mine:")) {
                // Absolute y with chunk-local x and z gives the same position key that the block
                // loop used.
                int position = tile.getInt("y") * 256 + (tile.getInt("z") & 15) * 16 + (tile.getInt("x") & 15);
                String block = blockNames.get(position);
                // The wooden door becomes a vanilla oak door, so its mod block entity is dropped.
                if ("gamedoor1".equals(block)) continue;
                String type = block == null ? null : MapBlocks.entityType(block);
                if (type == null) throw new IOException("Legacy block entity has no matching modern block: " + tile);
                tile = tile.copy();
                tile.putString("id", "left2mine:" + type);
                // A doorType of -1 means no door; any other value is resolved through the block
                // map, and the original number is kept as legacyDoorType.
                if (tile.contains("doorType", Tag.TAG_INT) && tile.getInt("doorType") != -1) {
                    String door = context.blocks().get(tile.getInt("doorType"));
                    if (door == null) throw new IOException("Unmapped door restoration ID " + tile.getInt("doorType"));
                    tile.putString("doorBlock", LegacyBlockStates.modernDoorId(door));
                    tile.putInt("legacyDoorType", tile.getInt("doorType"));
                    tile.remove("doorType");
                }
                if (tile.contains("customSpawn", Tag.TAG_COMPOUND)) {
                    CompoundTag stack = tile.getCompound("customSpawn");
                    tile.put("legacyCustomSpawn", stack.copy());
                    // The spawn item is upgraded from this chunk's own data version, and the
                    // untouched stack is kept alongside as legacyCustomSpawn.
                    tile.put("customSpawn", upgradeItem(stack, context, version));
                }
                modTiles.add(tile);
            } else {
                // Vanilla block entities are edited in the copy: nested mod items are renamed, and
                // any other embedded mod data throws.
                prepareContainerItems(tile, context);
                vanillaTiles.add(tile);
            }
        }
        level.put("TileEntities", vanillaTiles);

        ListTag pendingEntities = new ListTag();
        ListTag vanillaEntities = new ListTag();
        for (var value : LegacyNbt.compoundList(level, "Entities")) {
            // An entity whose tag tree contains a mod ID anywhere is held back whole, as a copy.
            if (containsModId(value)) pendingEntities.add(value.copy());
            else vanillaEntities.add(value);
        }
        level.put("Entities", vanillaEntities);

        CompoundTag upgraded = vanilla.apply(input);
        // The section and block-entity edits below assume the current format, so a partial upgrade
        // is refused.
        if (upgraded.getInt("DataVersion") != SharedConstants.getCurrentVersion().getDataVersion().getVersion()) {
            throw new IOException("Vanilla chunk upgrade did not reach the current version");
        }

        ListTag outputSections = LegacyNbt.compoundList(upgraded, "sections");
        Map<Integer, ModernSection> modern = new HashMap<>();
        for (var value : outputSections) {
            CompoundTag section = (CompoundTag) value;
            // Modern section Y values are signed bytes; legacy heights 0–15 map onto them
            // directly.
            modern.put((int) section.getByte("Y"), new ModernSection(section));
        }
        for (var entry : modBlocks.entrySet()) {
            int y = entry.getKey() >> 12;
            // When the upgraded chunk has no section at this height, a bare one is created and
            // added to the output list.
            if (!modern.containsKey(y)) {
                CompoundTag section = new CompoundTag();
                section.putByte("Y", (byte) y);
                outputSections.add(section);
                modern.put(y, new ModernSection(section));
            }
            modern.get(y).set(entry.getKey() & 4095, entry.getValue());
        }
        // Each section is saved only after all its set calls, so several mod blocks in one section
        // are all written out.
        modern.values().forEach(ModernSection::save);

        ListTag postProcessing = upgraded.getList("PostProcessing", Tag.TAG_LIST);
        // The lowest section that has biomes is taken as entry 0 of the per-section PostProcessing
        // list.
        int minSection = outputSections.stream().map(CompoundTag.class::cast)
                .filter(tag -> tag.contains("biomes"))
                .mapToInt(tag -> tag.getByte("Y")).min().orElse(0);
        for (var entry : blockNames.entrySet()) {
            if (!entry.getValue().startsWith("lightgray")) continue;
            int p = entry.getKey();
            // Example: with minSection -4, legacy section 2 becomes list index 6; the while loop
            // below pads the list with empty lists up to that index.
            int sectionIndex = (p >> 12) - minSection;
            if (sectionIndex < 0) throw new IOException("Invalid post-processing section height");
            while (postProcessing.size() <= sectionIndex) postProcessing.add(new ListTag());
            ((ListTag) postProcessing.get(sectionIndex)).add(net.minecraft.nbt.ShortTag.valueOf(
                    (short) ((p & 15) | ((p >> 8 & 15) << 4) | ((p >> 4 & 15) << 8))));
        }
        upgraded.put("PostProcessing", postProcessing);
        // Heightmaps and stored light came from the masked copy, where these positions were air,
        // so they are removed once mod blocks have been inserted.
        if (!modBlocks.isEmpty()) {
            upgraded.remove("Heightmaps");
            upgraded.putBoolean("isLightOn", false);
            for (var value : outputSections) {
                ((CompoundTag) value).remove("BlockLight");
                ((CompoundTag) value).remove("SkyLight");
            }
        }
        ListTag outputTiles = upgraded.getList("block_entities", Tag.TAG_COMPOUND);
        outputTiles.addAll(modTiles);
        upgraded.put("block_entities", outputTiles);
        if (!pendingEntities.isEmpty()) {
            CompoundTag pending = new CompoundTag();
            pending.put("Entities", pendingEntities);
            // The legacy version is kept so the held-back entities can later be upgraded from the
            // right starting point.
            pending.putInt("DataVersion", version);
            CompoundTag attachments = upgraded.getCompound("neoforge:attachments");
            attachments.put("left2mine:pending_legacy_content", pending);
            upgraded.put("neoforge:attachments", attachments);
        }
        return upgraded;
    }

    static CompoundTag upgradeItem(CompoundTag source, LegacyImportSession.Context context) throws IOException {
        // Without a chunk version, 1343 is used as the starting data version.
        return upgradeItem(source, context, 1343);
    }

    public static CompoundTag upgradeItem(CompoundTag source, LegacyImportSession.Context context, int version)
            throws IOException {
        // An empty stack is returned as a copy and never goes through the data fixer.
        if (source.isEmpty()) return source.copy();
        CompoundTag item = source.copy();
        normalizeItemId(item, context);
        prepareContainerItems(item, context);
        // The item goes through the vanilla ITEM_STACK fix from the given version up to the
        // current one, after its IDs have been normalised.
        return (CompoundTag) DataFixers.getDataFixer()
                .update(References.ITEM_STACK, new Dynamic<>(NbtOps.INSTANCE, item), version,
                        SharedConstants.getCurrentVersion().getDataVersion().getVersion())
                .getValue();
    }

    private static void normalizeItemId(CompoundTag item, LegacyImportSession.Context context) throws IOException {
        // A numeric ID is first resolved through the item map, and unknown numbers throw.
        if (item.contains("id", Tag.TAG_ANY_NUMERIC)) {
            String name = context.items().get(item.getInt("id"));
            if (name == null) throw new IOException("Unmapped embedded item ID " + item.getInt("id"));
            item.putString("id", name);
        }
        String name = switch (item.getString("id")) {
            case "left2mine:gamedoor1", "left2mine:gamedoor1item" -> "minecraft:oak_door";
            case "left2mine:fakewallitem" -> "left2mine:fakewall";
            case "left2mine:saferoomdooritem" -> "left2mine:saferoomdoor";
            case "left2mine:gamedoorsaferoomitem" -> "left2mine:gamedoorsaferoom";
            default -> item.getString("id");
        };
        // A renamed or kept mod ID must exist in the item registry; non-mod names are left for the
        // data fixer.
        if (name.startsWith("left2mine:") && !BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(name))) {
            throw new IOException("No item conversion is available for " + name);
        }
        item.putString("id", name);
    }

    private static void prepareContainerItems(Tag value, LegacyImportSession.Context context) throws IOException {
        if (value instanceof CompoundTag compound) {
            // A compound with an id and a numeric Count is treated as an item stack; any other
            // compound with a mod id throws. Recursion then goes into every key, including those
            // of normalised stacks, so nested contents are covered.
            if (compound.contains("id") && compound.contains("Count", Tag.TAG_ANY_NUMERIC)) {
                normalizeItemId(compound, context);
            } else if (compound.getString("id").toLowerCase(Locale.ROOT).startsWith("left2mine:")) {
                throw new IOException("Unsupported embedded mod data: " + compound.getString("id"));
            }
            for (String key : compound.getAllKeys()) prepareContainerItems(compound.get(key), context);
        } else if (value instanceof ListTag list) {
            for (Tag element : list) prepareContainerItems(element, context);
        }
    }

    /**
     * Depth-first search that stops at the first match; the prefix check ignores case.
     */
    static boolean containsModId(Tag value) {
        if (value instanceof CompoundTag compound) {
            if (compound.getString("id").toLowerCase(Locale.ROOT).startsWith("left2mine:")) return true;
            for (String key : compound.getAllKeys())
                if (containsModId(compound.get(key))) return true;
        } else if (value instanceof ListTag list) {
            for (Tag element : list) if (containsModId(element)) return true;
        }
        return false;
    }

    private static void validateArrays(CompoundTag section) throws IOException {
        // Blocks needs one byte per block (4096), while Data and Add hold two nibbles per byte
        // (2048); Add is optional.
        if (section.getByteArray("Blocks").length != 4096 || section.getByteArray("Data").length != 2048
                || (section.contains("Add") && section.getByteArray("Add").length != 2048)) {
            throw new IOException("Malformed legacy section arrays");
        }
    }

    private static int blockId(CompoundTag section, int i) {
        // A missing Add array reads as empty, which nibble turns into 0, so the ID is just the
        // Blocks byte.
        return (section.getByteArray("Blocks")[i] & 255) | (nibble(section.getByteArray("Add"), i) << 8);
    }

    private static int nibble(byte[] data, int index) {
        // An even index takes the low nibble and an odd index the high one; the & 15 removes the
        // sign bits that the promoted byte carries.
        return data.length == 0 ? 0 : (data[index / 2] >>> ((index % 2) * 4)) & 15;
    }

    private static void setNibble(byte[] data, int index, int value) {
        int shift = (index % 2) * 4;
        // Only the target nibble is cleared and replaced, so its neighbour in the same byte is
        // kept.
        data[index / 2] = (byte) ((data[index / 2] & ~(15 << shift)) | (value << shift));
    }
}
