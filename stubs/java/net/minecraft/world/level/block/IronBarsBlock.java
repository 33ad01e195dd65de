// Stand-in for Minecraft IronBarsBlock: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class IronBarsBlock extends CrossCollisionBlock {
    protected IronBarsBlock(BlockBehaviour.Properties properties) {
        super(1.0F, 1.0F, 16.0F, 16.0F, 16.0F, properties);
    }

    @Override
    protected boolean connects(BlockState neighbour, boolean sturdy, Direction direction) {
        // Only oak leaves and barriers are refused; Minecraft also refuses every kind of leaves
        // and shulker boxes.
        return neighbour.getBlock() instanceof IronBarsBlock || neighbour.is(BlockTags.WALLS)
                || sturdy && !neighbour.is(Blocks.OAK_LEAVES) && !neighbour.is(Blocks.BARRIER);
    }
}
