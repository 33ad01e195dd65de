// Stand-in for Sodium DefaultTerrainRenderPasses: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public class DefaultTerrainRenderPasses {
    public static final TerrainRenderPass SOLID = new TerrainRenderPass("solid", false);
    public static final TerrainRenderPass CUTOUT = new TerrainRenderPass("cutout", true);
}
