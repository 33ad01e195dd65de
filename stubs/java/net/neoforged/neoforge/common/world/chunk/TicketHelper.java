// Stand-in for NeoForge TicketHelper: only the members this mod calls.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** One controller's saved tickets, handed to its validation callback before they are reinstated. */
public class TicketHelper {
    private final ForcedChunkManager.TicketTracker<BlockPos> blockTickets;
    private final ResourceLocation controllerId;

    TicketHelper(ForcedChunkManager.TicketTracker<BlockPos> blockTickets, ResourceLocation controllerId) {
        this.blockTickets = blockTickets;
        this.controllerId = controllerId;
    }

    public Map<BlockPos, TicketSet> getBlockTickets() {
        Map<BlockPos, TicketSet> tickets = new HashMap<>();
        for (boolean ticking : new boolean[] {false, true}) {
            (ticking ? blockTickets.tickingChunks : blockTickets.chunks).forEach((owner, chunks) -> {
                if (!owner.id().equals(controllerId)) return;
                TicketSet set = tickets.computeIfAbsent(owner.owner(), o -> new TicketSet(new LongOpenHashSet(), new LongOpenHashSet()));
                (ticking ? set.ticking() : set.nonTicking()).addAll(chunks);
            });
        }
        return tickets;
    }

    public void removeAllTickets(BlockPos owner) {
        ForcedChunkManager.TicketOwner<BlockPos> key = new ForcedChunkManager.TicketOwner<>(controllerId, owner);
        for (Map<ForcedChunkManager.TicketOwner<BlockPos>, LongSet> map : List.of(blockTickets.chunks, blockTickets.tickingChunks))
            map.remove(key);
    }
}
