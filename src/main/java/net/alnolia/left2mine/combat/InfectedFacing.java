/*
 * Turns an infected's head. followRoute looks two blocks ahead along a horizontal heading taken
 * from the next path point, else the move control's wanted position, else the current yaw. pursue
 * looks straight at the target when it is within eight blocks, or near the path's end with line of
 * sight, and otherwise follows the route.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Decides where an infected looks: along its route, or at its target when close or in sight. */
final class InfectedFacing {
    static void followRoute(Mob mob) {
        Vec3 direction = Vec3.ZERO;
        Path path = mob.getNavigation().getPath();
        if (path != null && !path.isDone()) {
            direction = path.getNextEntityPos(mob).subtract(mob.position())
                    .multiply(1, 0, 1);
        }
        // A heading under 0.01 squared, about 0.1 block, is too short to normalize, so the next
        // source is tried.
        if (direction.horizontalDistanceSqr() < 0.01 && mob.getMoveControl().hasWanted()) {
            direction = new Vec3(mob.getMoveControl().getWantedX() - mob.getX(), 0,
                    mob.getMoveControl().getWantedZ() - mob.getZ());
        }
        if (direction.horizontalDistanceSqr() < 0.01) {
            direction = Vec3.directionFromRotation(0, mob.getYRot());
        }
        direction = direction.normalize();
        mob.getLookControl().setLookAt(mob.getX() + direction.x * 2,
                mob.getEyeY(), mob.getZ() + direction.z * 2, 45, 45);
    }

    static void pursue(Mob mob, LivingEntity target) {
        Path path = mob.getNavigation().getPath();
        boolean finalApproach = path == null || path.isDone()
                || path.getNodeCount() - path.getNextNodeIndex() <= 2;
        // && binds tighter than ||, so the close-range case needs no line of sight.
        if (mob.distanceToSqr(target) <= 64 || finalApproach && mob.getSensing().hasLineOfSight(target)) {
            mob.getLookControl().setLookAt(target, 90, 90);
        } else {
            followRoute(mob);
        }
    }

    private InfectedFacing() {
    }
}
