// Stand-in for Minecraft BlockAndTintGetter: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    /**
     * Light is computed here by scanning blocks, with no spread around walls, unlike Minecraft,
     * which reads stored values from its light engine.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++)
                if (getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).canOcclude()) return 0;
            return 15;
        }
        int light = getBlockState(pos).getLightEmission();
        for (int dx = -14; dx <= 14 && light < 15; dx++) {
            for (int dy = -14 + Math.abs(dx); dy <= 14 - Math.abs(dx); dy++) {
                int rest = 14 - Math.abs(dx) - Math.abs(dy);
                for (int dz = -rest; dz <= rest; dz++) {
                    int distance = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (15 - distance <= light) continue;
                    int emission = getBlockState(pos.offset(dx, dy, dz)).getLightEmission();
                    light = Math.max(light, emission - distance);
                }
            }
        }
        return Math.max(0, light);
    }

    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }
}
