// Stand-in for Minecraft ChunkSerializer: only the members this mod calls.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ChunkSerializer {
    private static final Map<String, Block> PLACEHOLDERS = new HashMap<>();
    private static final Map<Block, CompoundTag> PLACEHOLDER_TAGS = new IdentityHashMap<>();

    public static LevelChunk read(ServerLevel level, ChunkPos pos, CompoundTag tag) {
        LevelChunk chunk = new LevelChunk(level, pos);
        for (Tag entry : tag.getList("sections", Tag.TAG_COMPOUND)) {
            CompoundTag section = (CompoundTag) entry;
            int index = section.getByte("Y") - chunk.getMinSection();
            if (index < 0 || index >= chunk.getSections().length || !section.contains("block_states", Tag.TAG_COMPOUND)) continue;
            CompoundTag states = section.getCompound("block_states");
            ListTag palette = states.getList("palette", Tag.TAG_COMPOUND);
            if (palette.isEmpty()) continue;
            BlockState[] decoded = new BlockState[palette.size()];
            for (int i = 0; i < decoded.length; i++) {
                CompoundTag state = palette.getCompound(i);
                decoded[i] = readState(state.getString("Name"), state.contains("Properties", Tag.TAG_COMPOUND)
                        ? state.getCompound("Properties") : null);
            }
            long[] data = states.getLongArray("data");
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(decoded.length - 1));
            int perLong = 64 / bits;
            long mask = (1L << bits) - 1L;
            LevelChunkSection target = chunk.getSection(index);
            for (int i = 0; i < 4096; i++) {
                int id = decoded.length == 1 || i / perLong >= data.length ? 0 : (int) (data[i / perLong] >>> (i % perLong) * bits & mask);
                BlockState state = id < decoded.length ? decoded[id] : Blocks.AIR.defaultBlockState();
                if (!state.isAir()) target.setBlockState(i & 15, i >> 8 & 15, i >> 4 & 15, state);
            }
        }
        // Minecraft keeps block entity data pending until the chunk loads and warns when the block
        // allows none; this stub builds block entities here and skips such entries silently.
        for (Tag entry : tag.getList("block_entities", Tag.TAG_COMPOUND)) {
            CompoundTag data = (CompoundTag) entry;
            BlockPos at = new BlockPos(data.getInt("x"), data.getInt("y"), data.getInt("z"));
            BlockState state = chunk.getBlockState(at);
            if (!state.hasBlockEntity()) continue;
            BlockEntity blockEntity = BlockEntity.loadStatic(at, state, data, level.registryAccess());
            if (blockEntity != null) chunk.setBlockEntity(blockEntity);
        }
        if (tag.contains("neoforge:attachments", Tag.TAG_COMPOUND))
            chunk.readAttachmentsFromNBT(level.registryAccess(), tag.getCompound("neoforge:attachments"));
        return chunk;
    }

    public static CompoundTag write(ServerLevel level, LevelChunk chunk) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", 3955);
        tag.putInt("xPos", chunk.getPos().x);
        tag.putInt("yPos", chunk.getMinSection());
        tag.putInt("zPos", chunk.getPos().z);
        tag.putLong("LastUpdate", level.getGameTime());
        // Unlike Minecraft, which stores the chunk's real inhabited time, lighting, heightmaps,
        // scheduled ticks and structures, this stub writes fixed values and leaves those out.
        tag.putLong("InhabitedTime", 0L);
        tag.putString("Status", "minecraft:full");
        tag.putBoolean("isLightOn", false);
        ListTag sections = new ListTag();
        LevelChunkSection[] all = chunk.getSections();
        for (int index = 0; index < all.length; index++) {
            LevelChunkSection section = all[index];
            if (section.hasOnlyAir()) continue;
            Map<BlockState, Integer> ids = new LinkedHashMap<>();
            int[] values = new int[4096];
            for (int i = 0; i < 4096; i++) {
                BlockState state = section.getBlockState(i & 15, i >> 8 & 15, i >> 4 & 15);
                Integer id = ids.get(state);
                if (id == null) ids.put(state, id = ids.size());
                values[i] = id;
            }
            ListTag palette = new ListTag();
            for (BlockState state : ids.keySet()) palette.add(writeState(state));
            CompoundTag states = new CompoundTag();
            states.put("palette", palette);
            if (ids.size() > 1) {
                int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(ids.size() - 1));
                int perLong = 64 / bits;
                long[] data = new long[(4096 + perLong - 1) / perLong];
                for (int i = 0; i < 4096; i++) data[i / perLong] |= (long) values[i] << (i % perLong) * bits;
                states.put("data", new LongArrayTag(data));
            }
            ListTag biomePalette = new ListTag();
            // Every section's biome is written as plains, whatever the chunk held; Minecraft
            // stores the actual biomes.
            biomePalette.add(StringTag.valueOf("minecraft:plains"));
            CompoundTag biomes = new CompoundTag();
            biomes.put("palette", biomePalette);
            CompoundTag entry = new CompoundTag();
            entry.putByte("Y", (byte) (chunk.getMinSection() + index));
            entry.put("block_states", states);
            entry.put("biomes", biomes);
            sections.add(entry);
        }
        tag.put("sections", sections);
        ListTag blockEntities = new ListTag();
        for (BlockEntity blockEntity : new ArrayList<>(chunk.getBlockEntities().values()))
            if (!blockEntity.isRemoved()) blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
        tag.put("block_entities", blockEntities);
        CompoundTag attachments = chunk.writeAttachmentsToNBT(level.registryAccess());
        if (attachments != null) tag.put("neoforge:attachments", attachments);
        return tag;
    }

    public static BlockState readState(String name, CompoundTag properties) {
        ResourceLocation id = ResourceLocation.tryParse(name);
        if (id == null) return Blocks.AIR.defaultBlockState();
        // Unlike Minecraft, where a block name missing from the registry loads as air, this stub
        // maps it to a placeholder block that writes the original name and properties back.
        if (!BuiltInRegistries.BLOCK.containsKey(id)) return placeholder(id.toString(), properties);
        Block block = BuiltInRegistries.BLOCK.get(id);
        BlockState state = block.defaultBlockState();
        if (properties == null) return state;
        for (String key : properties.getAllKeys()) {
            Property<?> property = block.getStateDefinition().getProperty(key);
            if (property != null) state = withValue(state, property, properties.getString(key));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
    }

    private static BlockState placeholder(String name, CompoundTag properties) {
        CompoundTag original = new CompoundTag();
        original.putString("Name", name);
        if (properties != null && !properties.isEmpty()) original.put("Properties", properties.copy());
        Block block = PLACEHOLDERS.computeIfAbsent(original.toString(), key -> new Block(BlockBehaviour.Properties.of()));
        PLACEHOLDER_TAGS.putIfAbsent(block, original);
        return block.defaultBlockState();
    }

    private static CompoundTag writeState(BlockState state) {
        CompoundTag original = PLACEHOLDER_TAGS.get(state.getBlock());
        if (original != null) return original.copy();
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            state.getValues().forEach((property, value) -> properties.putString(property.getName(), name(property, value)));
            tag.put("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private ChunkSerializer() {
    }
}
