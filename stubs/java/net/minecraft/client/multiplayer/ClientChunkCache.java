// Stand-in for Minecraft ClientChunkCache: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** The chunks the server sent; the client level has no others. */
public class ClientChunkCache extends ChunkSource {
    final ClientLevel level;

    /**
     * viewDistance is ignored here; Minecraft sizes its chunk storage by it and drops chunks
     * outside that range.
     */
    public ClientChunkCache(final ClientLevel level, final int viewDistance) { this.level = level; }

    @Override
    public ClientLevel getLevel() { return level; }

    /** A chunk from the server: its sections, then its block entities, each loaded from its update tag. */
    public LevelChunk replaceWithPacketData(final int x, final int z, final LevelChunkSection[] sections,
            final List<ClientboundLevelChunkWithLightPacket.BlockEntityInfo> blockEntities) {
        final LevelChunk chunk = new LevelChunk(level, new ChunkPos(x, z));
        chunk.replaceWithPacketData(sections);
        for (final ClientboundLevelChunkWithLightPacket.BlockEntityInfo info : blockEntities) {
            final BlockPos pos = info.pos();
            final BlockState state = chunk.getBlockState(pos);
            if (!state.hasBlockEntity()) continue;
            final BlockEntity blockEntity = info.type().create(pos, state);
            if (blockEntity == null) continue;
            blockEntity.setLevel(level);
            blockEntity.handleUpdateTag(info.tag(), level.registryAccess());
            chunk.setBlockEntity(blockEntity);
        }
        level.addChunk(chunk);
        return chunk;
    }

    public void drop(final ChunkPos pos) { level.dropChunk(pos); }
}
