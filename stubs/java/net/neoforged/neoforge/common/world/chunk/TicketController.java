// Stand-in for NeoForge TicketController: only the members this mod calls.
package net.neoforged.neoforge.common.world.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public record TicketController(ResourceLocation id, LoadingValidationCallback callback) {
    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return ForcedChunkManager.forceChunk(level, this, owner, chunkX, chunkZ, add, ticking);
    }
}
