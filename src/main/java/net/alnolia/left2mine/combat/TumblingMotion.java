/*
 * Keeps a thrown entity's pose consistent between a server-side ThrownBody simulation and client
 * rendering. On the server, tick builds the body on demand, steps it against a collision world,
 * and writes position, bounding box, velocity, contact flags, rotation and the resting flag back
 * onto the entity and its synched data. On clients, clientTick moves the synched rotation into a
 * previous/current pair for slerping, and eases the position toward the target that lerpTo set.
 * load restores orientation through place and keeps a copy of the tag until the next tick can hand
 * it to a newly built body.
 */
package net.alnolia.left2mine.combat;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.ragdoll.RagdollCollisions;

import org.joml.Quaternionf;

/**
 * Network motion state shared by dynamic thrown entities.
 *
 * <p>Server bodies are authoritative. Clients interpolate the synched-data rotation
 * and ease toward received positions, snapping when the jump is large.
 */
final class TumblingMotion {
    private final Entity entity;
    private final EntityDataAccessor<Quaternionf> rotationData;
    private final EntityDataAccessor<Boolean> restingData;
    /**
     * Client-only pair: the rotation read on the latest client tick and the one before it, blended
     * by rotation(partialTick).
     */
    private final Quaternionf renderRotation = new Quaternionf();
    private final Quaternionf previousRotation = new Quaternionf();

    /**
     * Null until the first server tick, and again after place, so that tick rebuilds it.
     */
    private ThrownBody body;
    /**
     * Position and velocity as written by the last successful tick; a difference on the next tick
     * means something else moved the entity.
     */
    private Vec3 lastPosition;
    private Vec3 lastVelocity;
    private Vec3 target;
    /**
     * Client ticks left to reach target; zero means no easing is in progress.
     */
    private int interpolation;
    /**
     * Set by place so a rebuilt body starts from the synched rotation instead of the caller's
     * initial rotation.
     */
    private boolean oriented;
    /**
     * Copy of the loaded tag, held until the next body build or save consumes it.
     */
    private CompoundTag restored;

    TumblingMotion(Entity entity,
                   EntityDataAccessor<Quaternionf> rotationData,
                   EntityDataAccessor<Boolean> restingData) {
        this.entity = entity;
        this.rotationData = rotationData;
        this.restingData = restingData;
    }

    /**
     * On the client partialTick blends the last two received rotations; the server ignores it and
     * returns the synched value. Both paths return a new instance, so callers may modify it.
     */
    Quaternionf rotation(float partialTick) {
        if (entity.level().isClientSide) {
            return new Quaternionf(previousRotation).slerp(renderRotation, partialTick);
        }
        return new Quaternionf(entity.getEntityData().get(rotationData));
    }

    /**
     * Clearing body and lastPosition forces the next tick to rebuild the body from this rotation.
     * It also clears restored, so load must set restored after calling this.
     */
    void place(Quaternionf rotation) {
        entity.getEntityData().set(rotationData, new Quaternionf(rotation));
        entity.getEntityData().set(restingData, false);
        previousRotation.set(rotation);
        renderRotation.set(rotation);
        oriented = true;
        body = null;
        lastPosition = null;
        restored = null;
    }

    void clientTick(ThrownBody.Profile profile) {
        // Shifting before reading makes the slerp span exactly one tick of change.
        previousRotation.set(renderRotation);
        renderRotation.set(entity.getEntityData().get(rotationData));
        if (interpolation > 0) {
            // The fraction 1/interpolation finishes on time: with 2 steps, from 0 toward 4 the
            // entity moves to 2, then 1/1 lands on 4.
            entity.setPos(entity.position().lerp(target, 1.0 / interpolation));
            interpolation--;
        }
        refreshBounds(profile);
    }

    void lerpTo(double x, double y, double z) {
        target = new Vec3(x, y, z);
        interpolation = 2;
        // Jumps longer than 8 blocks (64 squared) snap instead of easing.
        if (entity.position().distanceToSqr(target) > 64.0) {
            entity.setPos(target);
            interpolation = 0;
        }
    }

    boolean tick(ThrownBody.Profile profile,
                 Quaternionf initialRotation,
                 RagdollCollisions.World world) {
        // Rebuild when there is no body, no record of the last write, or the entity is more than
        // 1e-4 blocks (the root of 1e-8) from where this class last put it.
        if (body == null || lastPosition == null
                || entity.position().distanceToSqr(lastPosition) > 1.0e-8) {
            // The caller's initial rotation is used only for a new entity that was never placed or
            // loaded; otherwise the synched rotation keeps orientation across rebuilds.
            Quaternionf source = body == null && restored == null && !oriented
                    ? initialRotation
                    : entity.getEntityData().get(rotationData);
            // Seeding from the UUID gives an entity the same spin on every rebuild. Spin is zero
            // below a squared speed of 0.005; otherwise x falls in [0.4, 0.6), y in [-0.1, 0.1)
            // and z in [-0.175, 0.175).
            Random random = new Random(entity.getUUID().getLeastSignificantBits());
            Vec3 spin = entity.getDeltaMovement().lengthSqr() < 0.005
                    ? Vec3.ZERO
                    : new Vec3(
                    0.4 + random.nextDouble() * 0.2,
                    (random.nextDouble() - 0.5) * 0.2,
                    (random.nextDouble() - 0.5) * 0.35);
            // Entity position is the box bottom, so the body centre is raised by the rotated
            // half-height.
            body = new ThrownBody(
                    profile,
                    entity.position().add(0, ThrownBody.extent(profile.half(), source).y, 0),
                    source,
                    entity.getDeltaMovement(),
                    spin);
            // Restore runs after construction so saved body state overrides the fresh values.
            if (restored != null) {
                body.restore(restored);
                restored = null;
            }
        } else if (lastVelocity != null
                && entity.getDeltaMovement().distanceToSqr(lastVelocity) > 1.0e-8) {
            body.velocity(entity.getDeltaMovement());
        }
        // On a failed step the entity is left untouched and the caller sees false.
        if (!body.tick(world)) {
            return false;
        }

        Quaternionf rotation = body.rotation();
        Vec3 center = body.center();
        Vec3 half = ThrownBody.extent(profile.half(), rotation);
        // Converts the body centre back to the bottom-centre entity position.
        entity.setPos(center.x, center.y - half.y, center.z);
        entity.setBoundingBox(new AABB(center.subtract(half), center.add(half)));
        entity.setDeltaMovement(body.velocity());
        // Recorded after the write-back so the next tick's checks catch only outside changes.
        lastPosition = entity.position();
        lastVelocity = entity.getDeltaMovement();
        entity.setOnGround(body.floorContact);
        entity.horizontalCollision = body.wallContact;
        entity.verticalCollision = body.verticalContact;
        entity.getEntityData().set(rotationData, rotation);
        entity.getEntityData().set(restingData, body.sleeping());
        return true;
    }

    /**
     * Rebuilds the box from the synched rotation by the reverse of tick's conversion: position
     * plus half-height gives the centre.
     */
    void refreshBounds(ThrownBody.Profile profile) {
        Quaternionf rotation = entity.getEntityData().get(rotationData);
        Vec3 half = ThrownBody.extent(profile.half(), rotation);
        Vec3 center = entity.position().add(0, half.y, 0);
        entity.setBoundingBox(new AABB(center.subtract(half), center.add(half)));
    }

    void save(CompoundTag tag) {
        Quaternionf rotation = entity.getEntityData().get(rotationData);
        tag.putFloat("bodyQx", rotation.x);
        tag.putFloat("bodyQy", rotation.y);
        tag.putFloat("bodyQz", rotation.z);
        tag.putFloat("bodyQw", rotation.w);
        // Without a live body, such as a save before the first tick after load, the stored body
        // compound is carried over so it is not lost.
        if (body != null) {
            body.save(tag);
        } else if (restored != null && restored.contains("tumblingBody")) {
            tag.put("tumblingBody", restored.getCompound("tumblingBody").copy());
        }
    }

    void load(CompoundTag tag) {
        Quaternionf rotation = new Quaternionf(
                tag.getFloat("bodyQx"),
                tag.getFloat("bodyQy"),
                tag.getFloat("bodyQz"),
                tag.contains("bodyQw") ? tag.getFloat("bodyQw") : 1.0f);
        // Non-finite or near-zero rotations fall back to identity; others are normalised to unit
        // length.
        if (!rotation.isFinite() || rotation.lengthSquared() < 1.0e-3) {
            rotation.identity();
        } else {
            rotation.normalize();
        }
        place(rotation);
        // Must follow place, which clears restored.
        restored = tag.copy();
    }
}
