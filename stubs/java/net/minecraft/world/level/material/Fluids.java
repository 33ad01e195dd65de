// Stand-in for Minecraft Fluids: only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Fluids {
    public static final Fluid EMPTY = new Simple(null);
    public static final Fluid WATER = new Simple("water");
    public static final Fluid LAVA = new Simple("lava");

    private static final class Simple extends Fluid {
        private final String block;

        Simple(String block) {
            this.block = block;
        }

        @Override
        protected boolean isEmpty() {
            return block == null;
        }

        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            Block legacy = block == null ? Blocks.AIR : block.equals("water") ? Blocks.WATER : Blocks.LAVA;
            return legacy.defaultBlockState();
        }
    }
}
