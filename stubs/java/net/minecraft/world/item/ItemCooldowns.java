// Stand-in for Minecraft ItemCooldowns: only the members this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(final Item item) {
        return getCooldownPercent(item, 0.0F) > 0.0F;
    }

    /** Fraction of the cooldown left; slot 0 is the start tick, slot 1 the end tick. */
    public float getCooldownPercent(final Item item, final float partialTick) {
        final int[] cooldown = cooldowns.get(item);
        if (cooldown == null) {
            return 0.0F;
        }
        final float total = cooldown[1] - cooldown[0];
        final float left = cooldown[1] - (tickCount + partialTick);
        return Math.clamp(left / total, 0.0F, 1.0F);
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(cooldown -> cooldown[1] <= tickCount);
    }

    public void addCooldown(final Item item, final int ticks) {
        cooldowns.put(item, new int[] {tickCount, tickCount + ticks});
    }

    public void removeCooldown(final Item item) {
        cooldowns.remove(item);
    }
}
