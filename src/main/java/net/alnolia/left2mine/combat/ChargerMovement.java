/*
 * Predicts whether a Charger's charge would reach a target. It moves a copy of the Charger's box
 * tick by tick with gravity and collision against terrain only. The prediction gives up as soon as
 * it would need an unloaded chunk, cross the world border, or be blocked horizontally. resolve is
 * shared by this simulation and by carry. It tries a normal move first and, when blocked with a
 * step height, tries up, across and down, keeping whichever result goes farther horizontally.
 */
package net.alnolia.left2mine.combat;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shared Charger charge simulation and terrain collision. */
public final class ChargerMovement {
    /** Simulates a full Charge arc, including gravity and terrain, without loading missing chunks. */
    public static boolean canIntercept(SpecialInfected charger, Entity target) {
        AABB start = charger.getBoundingBox();
        // The 0.25 margin counts a near miss as a hit.
        AABB goal = target.getBoundingBox().inflate(0.25);
        if (start.intersects(goal)) return true;
        Vec3 direction = ChargerRules.direction(charger.position(), target.position());
        // A target straight above or below gives no usable horizontal heading.
        if (direction.lengthSqr() < 1.0E-3) return false;
        // The bottom centre of the box is used only for the loaded-chunk check.
        Vec3 position = new Vec3((start.minX + start.maxX) * .5, start.minY, (start.minZ + start.maxZ) * .5);
        AABB box = start;
        // -0.0784 is (0 - 0.08) * 0.98, the value one grounded tick produces in the update below.
        double distance = 0, vertical = -0.0784;
        boolean ground = charger.onGround();
        for (int tick = 0; tick < ChargerRules.MAX_CHARGE_TICKS; tick++) {
            // The last step is shortened to the remaining range; for example, at distance 19.5 it
            // moves 0.5 instead of 0.85.
            Vec3 desired = direction.scale(Math.min(ChargerRules.SPEED, ChargerRules.RANGE - distance)).add(0, vertical, 0);
            if (!CombatSight.chunksLoaded(charger.level(), position, position.add(desired))
                    || !charger.level().getWorldBorder().isWithinBounds(box.move(desired))) return false;
            Vec3 movement = resolve(charger, box, desired, ground ? ChargerRules.STEP_HEIGHT : 0);
            // Checks the path in sub-steps of at most 0.2 blocks so a fast move cannot skip past
            // the goal; a 0.85 move takes 5 parts and tests 6 positions.
            double interpolations = Math.max(1, Math.ceil(movement.length() / 0.2));
            for (int i = 0; i <= interpolations; i++) {
                if (box.move(movement.scale(i / interpolations)).intersects(goal)) return true;
            }
            // Any horizontal blocking ends the charge here.
            if (movement.subtract(desired).horizontalDistanceSqr() > 1.0E-4) return false;
            box = box.move(movement);
            position = position.add(movement);
            distance += movement.horizontalDistance();
            // The Charger counts as landed when it was falling and terrain stopped it short of the
            // full drop.
            ground = vertical < 0 && movement.y > vertical + 1.0E-4;
            vertical = ((ground ? 0 : vertical) - 0.08) * 0.98;
            // With the range used up and the Charger back on the ground, the charge ends without
            // contact.
            if (distance >= ChargerRules.RANGE - 1.0E-4 && ground) return false;
        }
        return false;
    }

    /** Resolves a desired move against terrain, trying a step-up and keeping the larger horizontal result. */
    public static Vec3 carry(Entity entity, Vec3 desired, double stepHeight) {
        return resolve(entity, entity.getBoundingBox(), desired, stepHeight);
    }

    private static Vec3 resolve(Entity entity, AABB box, Vec3 desired, double stepHeight) {
        Vec3 normal = collide(entity, box, desired);
        // Without a step height, or when nothing blocked the horizontal move, the plain collision
        // result is used.
        if (stepHeight <= 0 || normal.subtract(desired).horizontalDistanceSqr() < 1.0E-4) return normal;

        Vec3 up = collide(entity, box, new Vec3(0, Math.max(stepHeight, desired.y), 0));
        Vec3 horizontal = collide(entity, box.move(up), new Vec3(desired.x, 0, desired.z));
        // Drops back by desired.y - up.y, so the net vertical move returns to the desired one
        // where the terrain allows.
        Vec3 down = collide(entity, box.move(up).move(horizontal), new Vec3(0, desired.y - up.y, 0));
        Vec3 stepped = up.add(horizontal).add(down);
        return stepped.horizontalDistanceSqr() > normal.horizontalDistanceSqr() ? stepped : normal;
    }

    private static Vec3 collide(Entity entity, AABB box, Vec3 desired) {
        // Terrain only: no entity collision shapes are passed.
        return Entity.collideBoundingBox(entity, desired, box, entity.level(), List.of());
    }

    private ChargerMovement() {}
}
