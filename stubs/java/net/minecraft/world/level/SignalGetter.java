// Stand-in for Minecraft SignalGetter: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface SignalGetter extends BlockGetter {
    Direction[] DIRECTIONS = Direction.values();

    default int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    default int getDirectSignalTo(BlockPos pos) {
        int signal = 0;
        for (Direction direction : DIRECTIONS) {
            signal = Math.max(signal, getDirectSignal(pos.relative(direction), direction));
            if (signal >= 15) break;
        }
        return signal;
    }

    default int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    default boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : DIRECTIONS) if (getSignal(pos.relative(direction), direction) > 0) return true;
        return false;
    }

}
