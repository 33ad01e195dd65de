// Stand-in for Minecraft Explosion: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    public static float getSeenPercent(Vec3 explosion, Entity entity) {
        AABB box = entity.getBoundingBox();
        double stepX = 1.0D / ((box.maxX - box.minX) * 2.0D + 1.0D);
        double stepY = 1.0D / ((box.maxY - box.minY) * 2.0D + 1.0D);
        double stepZ = 1.0D / ((box.maxZ - box.minZ) * 2.0D + 1.0D);
        double offsetX = (1.0D - Math.floor(1.0D / stepX) * stepX) / 2.0D;
        double offsetZ = (1.0D - Math.floor(1.0D / stepZ) * stepZ) / 2.0D;
        if (stepX < 0.0D || stepY < 0.0D || stepZ < 0.0D) return 0.0F;
        int seen = 0;
        int total = 0;
        for (double x = 0.0D; x <= 1.0D; x += stepX) {
            for (double y = 0.0D; y <= 1.0D; y += stepY) {
                for (double z = 0.0D; z <= 1.0D; z += stepZ) {
                    Vec3 point = new Vec3(box.minX + x * (box.maxX - box.minX) + offsetX, box.minY + y * (box.maxY - box.minY),
                            box.minZ + z * (box.maxZ - box.minZ) + offsetZ);
                    if (entity.level().clip(new ClipContext(point, explosion, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                            entity)).getType() == HitResult.Type.MISS) seen++;
                    total++;
                }
            }
        }
        return (float) seen / (float) total;
    }
}
