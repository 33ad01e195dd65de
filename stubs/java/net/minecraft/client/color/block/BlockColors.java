// Stand-in for Minecraft BlockColors: only the members this mod calls.
package net.minecraft.client.color.block;

public class BlockColors {
    /**
     * Registers no block tints, unlike the game's default set.
     */
    public static BlockColors createDefault() { return new BlockColors(); }
}
