// Stand-in for Minecraft LevelChunkSection: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
    private BlockState[] states;
    private int nonEmptyBlockCount;

    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? Blocks.AIR.defaultBlockState() : states[index(x, y, z)];
    }

    public FluidState getFluidState(int x, int y, int z) {
        return getBlockState(x, y, z).getFluidState();
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state.isAir()) return state;
            states = new BlockState[4096];
            java.util.Arrays.fill(states, Blocks.AIR.defaultBlockState());
        }
        int index = index(x, y, z);
        BlockState old = states[index];
        states[index] = state;
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    /**
     * Minecraft checks the section's palette, which can still hold states no longer placed, so it
     * may answer true for them; this stub tests only states present.
     */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        if (states == null) return predicate.test(Blocks.AIR.defaultBlockState());
        Set<BlockState> seen = new HashSet<>();
        for (BlockState state : states) if (seen.add(state) && predicate.test(state)) return true;
        return false;
    }

    public LevelChunkSection copy() {
        LevelChunkSection copy = new LevelChunkSection();
        copy.states = states == null ? null : states.clone();
        copy.nonEmptyBlockCount = nonEmptyBlockCount;
        return copy;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }
}
