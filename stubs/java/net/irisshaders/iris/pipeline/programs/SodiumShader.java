// Stand-in for Iris SodiumShader: only the members this mod calls.
package net.irisshaders.iris.pipeline.programs;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public class SodiumShader {
    public void setupState(TerrainRenderPass pass) {
    }
}
