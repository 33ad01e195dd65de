/*
 * Checks the legacy chunk converter, the modern section codec and the region reader against chunks
 * built by LegacyWorlds. The converter takes the vanilla upgrade as a function, and vanilla() here
 * plays that step for the test chunk, so the test can see what the converter hands it and what the
 * converter does with the result. Each refusal is an IOException with a fixed message, and each
 * refusal check confirms the input tag is left unchanged. Helpers build block-state tags, find a
 * section by height and list the ids of tag lists.
 */
package net.alnolia.left2mine.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.alnolia.left2mine.TestServer;
import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.Test;

class LegacyChunkConversionTest {
    /**
     * Every upgrade in this class runs with this one context: a backup path, the version string
     * and the legacy block and item tables from LegacyWorlds.
     */
    private static final LegacyImportSession.Context CONTEXT =
            new LegacyImportSession.Context(Path.of("backup.zip"), "1.12.2", LegacyWorlds.BLOCKS, LegacyWorlds.ITEMS);
    /**
     * vanilla() looks up each nonzero legacy id here, and an id missing from this map has no name
     * to give.
     */
    private static final Map<Integer, String> VANILLA = Map.of(1, "minecraft:stone", 54, "minecraft:chest");

    @Test
    void convertsTheOldMapsChunkAroundTheVanillaUpgrade() throws Exception {
        try (TestServer ignored = TestServer.open("legacy-conversion")) {
            CompoundTag original = LegacyWorlds.chunk();
            // The copy is taken first so the test can show the converter left its input unchanged.
            CompoundTag untouched = original.copy();
            CompoundTag[] seen = new CompoundTag[1];
            // The lambda stores in seen[0] exactly what the converter passed to the vanilla step,
            // then runs that step.
            CompoundTag chunk = LegacyChunkConverter.upgrade(original, CONTEXT, old -> vanilla(seen[0] = old));
            assertEquals(untouched, original);

            // The vanilla step saw only vanilla content: mod blocks were masked to air (an unknown
            // id would have failed it), mod block entities and entities were held back.
            CompoundTag level = seen[0].getCompound("Level");
            assertEquals(List.of("minecraft:chest"), ids(level.getList("TileEntities", Tag.TAG_COMPOUND)));
            assertEquals(List.of("minecraft:zombie"), ids(level.getList("Entities", Tag.TAG_COMPOUND)));

            ModernSection four = section(chunk, 4), five = section(chunk, 5);
            // The first five entries of section 4 hold stone, the chest, the door spawn node, a
            // light and a pole; the mod blocks keep their facing.
            assertEquals(state("minecraft:stone"), four.get(0));
            assertEquals("minecraft:chest", four.get(1).getString("Name"));
            assertEquals(state("left2mine:doorspawn", "facing", "north"), four.get(2));
            assertEquals(state("left2mine:light1", "facing", "south"), four.get(3));
            assertEquals("left2mine:lightgraypole", four.get(4).getString("Name"));
            // The wooden door became an oak door; its upper half lies in a section vanilla left out.
            assertEquals(state("minecraft:oak_door", "facing", "south", "half", "lower", "hinge", "right", "open", "true",
                    "powered", "false"), four.get(15 * 256 + 5));
            assertEquals(state("minecraft:oak_door", "facing", "south", "half", "upper", "hinge", "right", "open", "true",
                    "powered", "false"), five.get(5));
            // Index 4 of section 5, above the pole, is air.
            assertEquals(state("minecraft:air"), five.get(4));
            // The pole joins its neighbours once placed; the light is rebuilt.
            assertEquals(ShortTag.valueOf((short) 4), ((ListTag) chunk.getList("PostProcessing", Tag.TAG_LIST).get(0)).get(0));
            // The heightmaps and the lit flag that the vanilla step set are both gone from the
            // result.
            assertFalse(chunk.contains("Heightmaps") || chunk.getBoolean("isLightOn"));

            ListTag entities = chunk.getList("block_entities", Tag.TAG_COMPOUND);
            // The chest and the door spawn node both come through as block entities, in that
            // order, and the chest's item now carries the modern nodelinker id.
            assertEquals(List.of("minecraft:chest", "left2mine:doorspawn"), ids(entities));
            assertEquals("left2mine:nodelinker", entities.getCompound(0).getList("Items", Tag.TAG_COMPOUND).getCompound(0).getString("id"));
            CompoundTag node = entities.getCompound(1);
            CompoundTag oldNode = untouched.getCompound("Level").getList("TileEntities", Tag.TAG_COMPOUND).getCompound(1);
            // The node keeps the converted door block and holds the old door type under
            // legacyDoorType, with no doorType key; its old customSpawn is kept as
            // legacyCustomSpawn, next to a new customSpawn that names the oak door.
            assertEquals("minecraft:oak_door", node.getString("doorBlock"));
            assertEquals(3003, node.getInt("legacyDoorType"));
            assertFalse(node.contains("doorType"));
            assertEquals(7, node.getInt("doorSeed"));
            assertEquals("minecraft:oak_door", node.getCompound("customSpawn").getString("id"));
            assertEquals(oldNode.get("customSpawn"), node.get("legacyCustomSpawn"));

            // Content held back from the vanilla step is stored in a chunk attachment along with
            // the data version it was written in; here it is one item entity holding a nodelinker.
            CompoundTag pending = chunk.getCompound("neoforge:attachments").getCompound("left2mine:pending_legacy_content");
            assertEquals(1343, pending.getInt("DataVersion"));
            assertEquals(List.of("minecraft:item"), ids(pending.getList("Entities", Tag.TAG_COMPOUND)));
            assertEquals("left2mine:nodelinker", pending.getList("Entities", Tag.TAG_COMPOUND).getCompound(0)
                    .getCompound("Item").getString("id"));
        }
    }

    @Test
    void refusesChunksItCannotConvertAndLeavesThemAlone() throws Exception {
        UnaryOperator<CompoundTag> vanilla = LegacyChunkConversionTest::vanilla;
        CompoundTag modern = new CompoundTag();
        modern.putInt("DataVersion", 3955);
        // A chunk with a modern data version comes back as the very same object, and the identity
        // step passed here is never needed.
        assertSame(modern, LegacyChunkConverter.upgrade(modern, CONTEXT, UnaryOperator.identity()));

        CompoundTag broken = LegacyWorlds.chunk(), noUpper = LegacyWorlds.chunk(), unknown = LegacyWorlds.chunk();
        // These are three damaged copies of the same chunk: a 100-byte Data array in the first
        // section, the second section removed, and block 7 of the first section set to id 99. Each
        // must be refused with its message.
        sections(broken).getCompound(0).putByteArray("Data", new byte[100]);
        sections(noUpper).remove(1);
        sections(unknown).getCompound(0).getByteArray("Blocks")[7] = 99;
        Map<CompoundTag, String> refusals = Map.of(broken, "Malformed legacy section arrays",
                noUpper, "Missing or invalid other half of left2mine:gamedoor1", unknown, "Unmapped legacy block ID 99");
        for (var refusal : refusals.entrySet()) {
            // The copy is taken before the attempt, so any partial change made before the refusal
            // would show.
            CompoundTag untouched = refusal.getKey().copy();
            assertEquals(refusal.getValue(), assertThrows(IOException.class,
                    () -> LegacyChunkConverter.upgrade(refusal.getKey(), CONTEXT, vanilla)).getMessage());
            assertEquals(untouched, refusal.getKey());
        }
    }

    @Test
    void modernSectionsPackAndUnpackTheirStates() {
        CompoundTag tag = new CompoundTag();
        tag.putByte("Y", (byte) -2);
        ModernSection section = new ModernSection(tag);
        // The loop below overwrites index 0, so this state ends up used by no block, and save must
        // drop it from the palette: 32 is the 31 loop states plus air.
        section.set(0, state("minecraft:unused"));
        // Thirty-one states and air need five bits: twelve entries a long, none split across two.
        for (int i = 0; i < 31; i++) section.set(i * 130, state("minecraft:state_" + i));
        section.save();
        CompoundTag states = tag.getCompound("block_states");
        assertEquals(32, states.getList("palette", Tag.TAG_COMPOUND).size());
        // At twelve entries a long, 4096 entries need 342 longs, since 4096 / 12 is 341 and a
        // third, rounded up.
        assertEquals(342, states.getLongArray("data").length);
        // A new ModernSection over the same tag reads back what save wrote, and entries never set,
        // such as index 4095, are air.
        ModernSection read = new ModernSection(tag);
        for (int i = 0; i < 31; i++) assertEquals(state("minecraft:state_" + i), read.get(i * 130));
        assertEquals(state("minecraft:air"), read.get(4095));

        // Overwriting all 4096 entries leaves stone as the only used state, so the earlier palette
        // entries must be dropped on this save too.
        for (int i = 0; i < 4096; i++) read.set(i, state("minecraft:stone"));
        read.save();
        // One state needs no data.
        assertEquals(List.of(state("minecraft:stone")), tag.getCompound("block_states").getList("palette", Tag.TAG_COMPOUND));
        assertFalse(tag.getCompound("block_states").contains("data"));
    }

    @Test
    void readsEveryChunkOfARegionFile() throws Exception {
        Path folder = LegacyWorlds.folder("region-reader");
        Path region = folder.resolve("r.-1.2.mca");
        // The first chunk sits at index 0 of the region's table, and the second, which carries
        // only a data version, sits at index 33.
        CompoundTag first = LegacyWorlds.chunk(), second = new CompoundTag();
        second.putInt("DataVersion", 1139);
        LegacyWorlds.region(region, Map.of(0, first, 33, second));
        Map<String, CompoundTag> read = new HashMap<>();
        LegacyRegionReader.read(region, (x, z, root) -> read.put(x + "," + z, root));
        // Region r.-1.2 starts at chunk x -32, z 64 (each region coordinate times 32); index 33 is
        // local x 33 % 32 = 1 and z 33 / 32 = 1, which gives chunk -31,65.
        assertEquals(Map.of("-32,64", first, "-31,65", second), read);

        // A region cut short after its header points at chunks that are not there.
        Path cut = folder.resolve("r.0.0.mca");
        // The 8192 bytes are the location and timestamp tables, 4096 bytes each; ten bytes more is
        // too few to hold chunk 0's data.
        Files.write(cut, java.util.Arrays.copyOf(Files.readAllBytes(region), 8192 + 10));
        assertTrue(assertThrows(IOException.class, () -> LegacyRegionReader.read(cut, (x, z, root) -> { }))
                .getMessage().startsWith("Chunk 0 points outside"));
    }

    /**
     * The game's vanilla upgrade, as far as this chunk needs it: old vanilla ids become modern
     * sections (only those holding a block, each with its biomes), tile entities become block
     * entities, and the chunk reaches the current data version.
     */
    private static CompoundTag vanilla(CompoundTag old) {
        CompoundTag level = old.getCompound("Level");
        ListTag sections = new ListTag();
        for (Tag value : level.getList("Sections", Tag.TAG_COMPOUND)) {
            byte[] blocks = ((CompoundTag) value).getByteArray("Blocks");
            ListTag palette = new ListTag();
            palette.add(state("minecraft:air"));
            // Each entry takes four bits and each long holds sixteen, so 256 longs cover the 4096
            // blocks; palette index 0 is air, so skipped zero bytes stay air.
            long[] data = new long[256];
            for (int i = 0; i < 4096; i++) {
                if (blocks[i] == 0) continue;
                // & 255 reads the signed byte as an id from 0 to 255.
                CompoundTag state = state(VANILLA.get(blocks[i] & 255));
                if (!palette.contains(state)) palette.add(state);
                // Block i goes in long i / 16 at bit (i % 16) * 4, so block 37 lands in long 2 at
                // bit 20.
                data[i / 16] |= (long) palette.indexOf(state) << (i % 16 * 4);
            }
            // A section whose palette holds only air gets no entry in the result.
            if (palette.size() == 1) continue;
            CompoundTag section = new CompoundTag();
            section.putByte("Y", ((CompoundTag) value).getByte("Y"));
            CompoundTag states = new CompoundTag();
            states.put("palette", palette);
            states.putLongArray("data", data);
            section.put("block_states", states);
            section.put("biomes", new CompoundTag());
            sections.add(section);
        }
        CompoundTag chunk = new CompoundTag();
        // The result is marked with the running game's data version.
        chunk.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        chunk.put("sections", sections);
        // Tile entities are copied into block_entities as they are, while entities are not carried
        // over.
        chunk.put("block_entities", level.getList("TileEntities", Tag.TAG_COMPOUND).copy());
        chunk.put("Heightmaps", new CompoundTag());
        chunk.putBoolean("isLightOn", true);
        return chunk;
    }

    private static CompoundTag state(String name, String... properties) {
        CompoundTag state = new CompoundTag();
        state.putString("Name", name);
        if (properties.length > 0) {
            CompoundTag values = new CompoundTag();
            // Properties come as name and value pairs, and with none given the tag has no
            // Properties key, as for air and stone above.
            for (int i = 0; i < properties.length; i += 2) values.putString(properties[i], properties[i + 1]);
            state.put("Properties", values);
        }
        return state;
    }

    private static ModernSection section(CompoundTag chunk, int y) {
        // Finds the section whose Y byte equals y, and orElseThrow fails the test if the converter
        // wrote none at that height.
        return new ModernSection(chunk.getList("sections", Tag.TAG_COMPOUND).stream().map(CompoundTag.class::cast)
                .filter(section -> section.getByte("Y") == y).findFirst().orElseThrow());
    }

    private static ListTag sections(CompoundTag chunk) {
        return chunk.getCompound("Level").getList("Sections", Tag.TAG_COMPOUND);
    }

    private static List<String> ids(ListTag tags) {
        return tags.stream().map(tag -> ((CompoundTag) tag).getString("id")).toList();
    }
}
