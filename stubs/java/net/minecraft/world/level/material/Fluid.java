// Stand-in for Minecraft Fluid: only the members this mod calls.
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultFluidState = new FluidState(this, Map.of());

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    protected boolean isEmpty() {
        return false;
    }

    protected abstract BlockState createLegacyBlock(FluidState state);
}
