// Stand-in for Minecraft ClientboundLevelChunkWithLightPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** A whole chunk for a client: copies of its sections, and each block entity with its update tag. */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;
    private final LevelChunkSection[] sections;
    private final List<BlockEntityInfo> blockEntities = new ArrayList<>();

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk) {
        this.x = chunk.getPos().x;
        this.z = chunk.getPos().z;
        LevelChunkSection[] source = chunk.getSections();
        this.sections = new LevelChunkSection[source.length];
        // Each section is copied so later server edits stay out; the game writes sections to bytes
        // instead.
        for (int i = 0; i < source.length; i++) sections[i] = source[i].copy();
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            if (blockEntity.isRemoved()) continue;
            blockEntities.add(new BlockEntityInfo(blockEntity.getBlockPos(), blockEntity.getType(),
                    blockEntity.getUpdateTag(chunk.getLevel().registryAccess()).copy()));
        }
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleLevelChunkWithLight(this);
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    /** Host-internal: the block states, a section each (the client keeps these copies). */
    public LevelChunkSection[] sections() {
        return sections;
    }

    /** Host-internal: the chunk's block entities. */
    public List<BlockEntityInfo> blockEntities() {
        return blockEntities;
    }

    public record BlockEntityInfo(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
    }
}
