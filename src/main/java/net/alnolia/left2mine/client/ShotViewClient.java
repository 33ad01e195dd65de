/*
 * Captures the local player's aim for the held weapon as a ShotView: eye point, rotation and up to
 * ShotView.MAX_TARGETS living entities near the aim line, nearest first. A coarse box query
 * gathers candidates, then a line-distance test keeps those inside the spread radius.
 */
package net.alnolia.left2mine.client;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.FirearmSpread;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.ShotView;
import net.alnolia.left2mine.combat.WeaponSpec;

final class ShotViewClient {
    static ShotView capture(Minecraft mc) {
        LocalPlayer player = mc.player;
        WeaponSpec weapon = GunItem.spec(player.getMainHandItem());
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 eye = player.getEyePosition(partialTick).add(0, -0.1, 0);
        float pitch = player.getXRot();
        float yaw = player.getYRot();
        Vec3 direction = Vec3.directionFromRotation(pitch, yaw);
        double range = weapon.shot.range() / 40.0;
        FirearmSpread.Cone cone = FirearmSpread.cone(weapon, GunItem.spread(player.getMainHandItem()));
        double angle = Math.min(89.0F, Math.max(cone.horizontalDegrees(), cone.verticalDegrees()));
        // The radius is 3 plus the spread's sideways reach at full range, so range 20 and angle 30
        // give 3 + 20 × 0.5 = 13.
        double radius = 3.0 + range * Math.sin(Math.toRadians(angle));
        List<ShotView.Target> targets = mc.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, eye.add(direction.scale(range))).inflate(radius),
                entity -> entity != player && entity.isAlive() && !entity.isSpectator()).stream()
                // keep entities along the aim line and within the spread radius of it
                .filter(entity -> {
                    Vec3 offset = entity.getPosition(partialTick).subtract(eye);
                    // The dot product gives the distance along the aim line, which may run from 3
                    // behind the eye to 3 past the range. Squared lengths are compared, which
                    // avoids a square root.
                    double distance = offset.dot(direction);
                    return distance >= -3.0 && distance <= range + 3.0
                            && offset.subtract(direction.scale(distance)).lengthSqr() <= radius * radius;
                })
                .sorted(Comparator.comparingDouble(entity -> entity.getPosition(partialTick).distanceToSqr(eye)))
                .limit(ShotView.MAX_TARGETS)
                .map(entity -> new ShotView.Target(entity.getId(), entity.getPosition(partialTick)))
                .toList();
        // Pitch and yaw are the current rotation, not interpolated like the eye and target
        // positions.
        return new ShotView(pitch, yaw, eye, targets);
    }

    private ShotViewClient() {}
}
