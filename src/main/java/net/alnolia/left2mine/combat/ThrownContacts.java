/*
 * Builds the collision world for one thrown entity by passing block queries to the terrain world
 * of its level and adding bodies, which turns each nearby MapLoot or TumblingProjectile into an
 * oriented ThrownBox. The entity itself and removed entities are skipped. The declared return type
 * is RagdollCollisions.World, so callers need a cast to ThrownContacts.World to use bodies.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.alnolia.left2mine.ragdoll.RagdollCollisions;

import org.joml.Quaternionf;

/**
 * Collision world for thrown bodies: the terrain, plus the oriented boxes of
 * nearby loot and tumbling projectiles.
 */
final class ThrownContacts {
    interface World extends RagdollCollisions.World {
        List<ThrownBox> bodies(AABB area);
    }

    static RagdollCollisions.World in(Entity body) {
        RagdollCollisions.World terrain = RagdollCollisions.in(body.level());
        return new World() {
            @Override public List<VoxelShape> blocks(AABB area) { return terrain.blocks(area); }
            @Override public boolean loaded(AABB area) { return terrain.loaded(area); }
            @Override public List<AABB> boxes(AABB area) { return terrain.boxes(area); }
            @Override public List<ThrownBox> bodies(AABB area) {
                var result = new ArrayList<ThrownBox>();
                for (Entity other : body.level().getEntities(body, area, entity ->
                        !entity.isRemoved() && (entity instanceof MapLoot || entity instanceof TumblingProjectile))) {
                    Vec3 half = other instanceof MapLoot loot ? loot.bodyProfile().half()
                            : ((TumblingProjectile) other).bodyProfile().half();
                    Quaternionf pose = other instanceof MapLoot loot ? loot.bodyRotation(1) : ((TumblingProjectile) other).bodyRotation(1);
                    // The centre is raised by extent.y, the same extent ThrownBox uses for its
                    // bounds, so the bottom of that bound sits at the entity's position.
                    Vec3 centre = other.position().add(0.0D, ThrownBody.extent(half, pose).y, 0.0D);
                    result.add(new ThrownBox(centre, half, pose));
                }
                return result;
            }
        };
    }

    private ThrownContacts() {
    }
}
