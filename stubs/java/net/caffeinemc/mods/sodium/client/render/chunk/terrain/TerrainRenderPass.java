// Stand-in for Sodium TerrainRenderPass: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public class TerrainRenderPass {
    private final String name;

    public TerrainRenderPass(String name, boolean fragmentDiscard) {
        // fragmentDiscard is dropped here. Sodium's pass keeps it for supportsFragmentDiscard().
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
