// Stand-in for Minecraft WorldBorder: only the members this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    /**
     * Fixed at the origin; Minecraft's border can move and resize.
     */
    private final double size = 5.9999968E7D;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1.0D, pos.getZ() + 1.0D);
    }

    public boolean isWithinBounds(AABB box) {
        return isWithinBounds(box.minX, box.minZ, box.maxX - 1.0E-5F, box.maxZ - 1.0E-5F);
    }

    private boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        double half = size / 2.0D;
        return minX >= -half && minZ >= -half && maxX < half && maxZ < half;
    }

}
