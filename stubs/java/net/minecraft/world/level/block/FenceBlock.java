// Stand-in for Minecraft FenceBlock: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(BlockBehaviour.Properties properties) {
        super(2.0F, 2.0F, 16.0F, 16.0F, 24.0F, properties);
    }

    @Override
    protected boolean connects(BlockState neighbour, boolean sturdy, Direction direction) {
        // Unlike Minecraft, wooden fences join nether brick ones; only oak leaves and barriers are
        // refused.
        return neighbour.is(BlockTags.FENCES)
                || neighbour.getBlock() instanceof FenceGateBlock && neighbour.getValue(FenceGateBlock.FACING).getAxis() == direction.getClockWise().getAxis()
                || sturdy && !neighbour.is(Blocks.OAK_LEAVES) && !neighbour.is(Blocks.BARRIER);
    }
}
