// Stand-in for Minecraft DefaultRandomPos: only the members this mod calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    public static Vec3 getPos(final PathfinderMob mob, final int horizontal, final int vertical) {
        return pick(mob, horizontal, vertical, null);
    }

    /** Like getPos, but only on the far side of the mob from the given point. */
    public static Vec3 getPosAway(final PathfinderMob mob, final int horizontal, final int vertical, final Vec3 away) {
        return pick(mob, horizontal, vertical, mob.position().subtract(away));
    }

    /** Ten random tries around the mob (along the direction, when given); the standable one the mob values most. */
    private static Vec3 pick(final PathfinderMob mob, final int horizontal, final int vertical, final Vec3 direction) {
        final RandomSource random = mob.getRandom();
        BlockPos best = null;
        float bestValue = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < 10; i++) {
            final int dx = random.nextInt(2 * horizontal + 1) - horizontal;
            final int dz = random.nextInt(2 * horizontal + 1) - horizontal;
            if (direction != null && dx * direction.x + dz * direction.z <= 0.0) {
                continue;
            }
            BlockPos pos = mob.blockPosition().offset(dx, random.nextInt(2 * vertical + 1) - vertical, dz);
            if (!mob.level().hasChunkAt(pos)) {
                continue;
            }
            int lift = 0;
            while (lift++ < vertical && !mob.level().getBlockState(pos).getCollisionShape(mob.level(), pos).isEmpty()) {
                pos = pos.above();
            }
            // Minecraft also rejects spots outside the mob's home restriction or with a
            // pathfinding malus; this stub only needs a solid floor and a WALKABLE type.
            if (mob.level().getBlockState(pos.below()).getCollisionShape(mob.level(), pos.below()).isEmpty()
                    || WalkNodeEvaluator.getPathTypeStatic(mob, pos) != PathType.WALKABLE) {
                continue;
            }
            final float value = mob.getWalkTargetValue(pos);
            if (value > bestValue) {
                bestValue = value;
                best = pos;
            }
        }
        return best == null ? null : Vec3.atBottomCenterOf(best);
    }
}
