/*
 * A plain fence block, which MapBlocks builds for names starting with lightgray.
 */
package net.alnolia.left2mine.map;

import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class MapFenceBlock extends FenceBlock {
    public MapFenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
