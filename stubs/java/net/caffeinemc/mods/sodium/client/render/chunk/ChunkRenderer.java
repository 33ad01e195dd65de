// Stand-in for Sodium ChunkRenderer: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;

public interface ChunkRenderer {
    void render(ChunkRenderMatrices matrices, CommandList commandList, ChunkRenderListIterable renderLists,
            TerrainRenderPass pass, CameraTransform camera, boolean indexedRenderingEnabled);

    void delete(CommandList commandList);
}
