// Stand-in for Minecraft ProjectileUtil: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The first block or entity (boxes grown by 0.3) on this tick's motion. */
    public static HitResult getHitResultOnMoveVector(final Entity projectile, final Predicate<Entity> filter) {
        final Vec3 motion = projectile.getDeltaMovement();
        final Level level = projectile.level();
        final Vec3 from = projectile.position();
        Vec3 to = from.add(motion);
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) {
            to = hit.getLocation();
        }
        final HitResult entityHit = getEntityHitResult(level, projectile, from, to,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter, 0.3F);
        return entityHit != null ? entityHit : hit;
    }

    public static EntityHitResult getEntityHitResult(final Level level, final Entity projectile, final Vec3 from,
            final Vec3 to, final AABB area, final Predicate<Entity> filter, final float margin) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (final Entity entity : level.getEntities(projectile, area, filter)) {
            final Optional<Vec3> clip = entity.getBoundingBox().inflate(margin).clip(from, to);
            if (clip.isPresent()) {
                final double distance = from.distanceToSqr(clip.get());
                if (distance < best) {
                    hit = entity;
                    at = clip.get();
                    best = distance;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }

    public static void rotateTowardsMovement(final Entity entity, final float amount) {
        final Vec3 motion = entity.getDeltaMovement();
        if (motion.lengthSqr() == 0.0) {
            return;
        }
        final double horizontal = motion.horizontalDistance();
        entity.setYRot((float) Math.toDegrees(Math.atan2(motion.z, motion.x)) + 90.0F);
        entity.setXRot((float) Math.toDegrees(Math.atan2(horizontal, motion.y)) - 90.0F);
        while (entity.getXRot() - entity.xRotO < -180.0F) {
            entity.xRotO -= 360.0F;
        }
        while (entity.getXRot() - entity.xRotO >= 180.0F) {
            entity.xRotO += 360.0F;
        }
        while (entity.getYRot() - entity.yRotO < -180.0F) {
            entity.yRotO -= 360.0F;
        }
        while (entity.getYRot() - entity.yRotO >= 180.0F) {
            entity.yRotO += 360.0F;
        }
        entity.setXRot(entity.xRotO + (entity.getXRot() - entity.xRotO) * amount);
        entity.setYRot(entity.yRotO + (entity.getYRot() - entity.yRotO) * amount);
    }
}
