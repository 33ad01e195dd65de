// Stand-in for Minecraft TickRateManager: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class TickRateManager {
    protected int frozenTicksToRun;
    protected boolean runGameElements = true;
    protected boolean isFrozen;

    public void tick() {
        runGameElements = !isFrozen || frozenTicksToRun > 0;
        if (frozenTicksToRun > 0) {
            frozenTicksToRun--;
        }
    }

    public boolean runsNormally() {
        return runGameElements;
    }

    public void setFrozen(final boolean frozen) {
        isFrozen = frozen;
    }

    public boolean isEntityFrozen(final Entity entity) {
        return !runsNormally() && !(entity instanceof Player) && entity.getPassengers().stream().noneMatch(p -> p instanceof Player);
    }
}
