/*
 * Projectile base that drives a TumblingMotion through the entity lifecycle. It registers the
 * synched rotation and resting flag, forwards client ticks and incoming position updates to the
 * motion, and saves or loads the motion with the entity. Subclasses supply the body profile, may
 * change the starting yaw, and call tickBody from their own server logic to advance the
 * simulation.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.alnolia.left2mine.ragdoll.RagdollCollisions;

import org.joml.Quaternionf;

/**
 * Server/client shell for projectiles modeled as authoritative rigid bodies.
 *
 * <p>The server owns the body state and step loop. Clients interpolate position
 * while orientation is delivered through synched data.</p>
 */
public abstract class TumblingProjectile extends Projectile {
    /**
     * Defined on this class, so every subclass shares the same two synched-data slots.
     */
    private static final EntityDataAccessor<Quaternionf> ROTATION = SynchedEntityData.defineId(
            TumblingProjectile.class, EntityDataSerializers.QUATERNION);
    private static final EntityDataAccessor<Boolean> RESTING = SynchedEntityData.defineId(
            TumblingProjectile.class, EntityDataSerializers.BOOLEAN);

    /**
     * Created on the first server tickBody and reused for the entity's lifetime.
     */
    private RagdollCollisions.World collisionWorld;
    private final TumblingMotion motion = new TumblingMotion(this, ROTATION, RESTING);

    protected TumblingProjectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public abstract ThrownBody.Profile bodyProfile();

    /**
     * Read only when a body is built for an entity that was never placed or loaded.
     */
    protected float initialBodyYaw() {
        return getYRot();
    }

    public boolean settled() {
        return entityData.get(RESTING);
    }

    public Quaternionf bodyRotation(float partialTick) {
        return motion.rotation(partialTick);
    }

    /**
     * The vertical half-extent of the rotated box, the same value TumblingMotion adds to the
     * position to find the centre.
     */
    public double bodyHeight(float partialTick) {
        return ThrownBody.extent(bodyProfile().half(), bodyRotation(partialTick)).y;
    }

    @Override
    public void tick() {
        // Client easing runs after the base tick, so the motion's position and box are the last
        // word for the frame.
        super.tick();
        if (level().isClientSide) {
            motion.clientTick(bodyProfile());
        }
    }

    /**
     * Clients drop the yaw, pitch and step count; motion uses its own two-tick ease and snaps on
     * jumps over 8 blocks.
     */
    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        if (!level().isClientSide) {
            super.lerpTo(x, y, z, yaw, pitch, steps);
            return;
        }
        motion.lerpTo(x, y, z);
    }

    /**
     * Returns false on the client or when the body step fails, so callers can stop their server
     * logic for that tick.
     */
    protected final boolean tickBody() {
        if (level().isClientSide) return false;
        if (collisionWorld == null) collisionWorld = ThrownContacts.in(this);
        if (!motion.tick(
                bodyProfile(),
                new Quaternionf().rotationY((float) Math.toRadians(initialBodyYaw())),
                collisionWorld)) return false;
        // Block-contact effects are checked only after a successful step has moved the entity.
        checkInsideBlocks();
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults are identity rotation and not resting.
        builder.define(ROTATION, new Quaternionf());
        builder.define(RESTING, false);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        motion.save(tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        motion.load(tag);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Culling uses a box 0.1 larger on each side than the collision box.
        return getBoundingBox().inflate(0.1);
    }
}
