// Stand-in for Minecraft Projectile: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    private boolean leftOwner;
    private boolean hasBeenShot;

    protected Projectile(final EntityType<? extends Projectile> type, final Level level) {
        super(type, level);
    }

    public void setOwner(final Entity owner) {
        ownerUUID = owner == null ? null : owner.getUUID();
        cachedOwner = owner;
    }

    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) {
            return cachedOwner;
        }
        if (ownerUUID != null && level() instanceof ServerLevel server) {
            cachedOwner = server.getEntity(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    @Override
    public void tick() {
        // Minecraft also emits the projectile-shoot game event, with the owner, the first time
        // this runs; this stub only sets the flag.
        if (!hasBeenShot) {
            hasBeenShot = true;
        }
        if (!leftOwner) {
            leftOwner = checkLeftOwner();
        }
        super.tick();
    }

    private boolean checkLeftOwner() {
        final Entity owner = getOwner();
        if (owner == null) {
            return true;
        }
        return level().getEntities(this, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0),
                entity -> !entity.isSpectator() && entity.isPickable()).stream().noneMatch(entity -> entity == owner);
    }

    /** Sends the projectile along (x, y, z) at the velocity, spread by the inaccuracy, facing its flight. */
    public void shoot(final double x, final double y, final double z, final float velocity, final float inaccuracy) {
        final Vec3 direction = new Vec3(x, y, z).normalize().add(spread(inaccuracy), spread(inaccuracy),
                spread(inaccuracy)).scale(velocity);
        setDeltaMovement(direction);
        hasImpulse = true;
        final double horizontal = direction.horizontalDistance();
        setYRot((float) Math.toDegrees(Math.atan2(direction.x, direction.z)));
        setXRot((float) Math.toDegrees(Math.atan2(direction.y, horizontal)));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    private double spread(final float inaccuracy) {
        return (random.nextDouble() - random.nextDouble()) * 0.0172275 * inaccuracy;
    }

    protected boolean canHitEntity(final Entity target) {
        if (!target.canBeHitByProjectile()) {
            return false;
        }
        final Entity owner = getOwner();
        return owner == null || leftOwner || root(owner) != root(target);
    }

    private static Entity root(Entity entity) {
        while (entity.getVehicle() != null) {
            entity = entity.getVehicle();
        }
        return entity;
    }

    @Override
    protected void addAdditionalSaveData(final CompoundTag tag) {
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
        if (leftOwner) {
            tag.putBoolean("LeftOwner", true);
        }
        tag.putBoolean("HasBeenShot", hasBeenShot);
    }

    @Override
    protected void readAdditionalSaveData(final CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            cachedOwner = null;
        }
        leftOwner = tag.getBoolean("LeftOwner");
        hasBeenShot = tag.getBoolean("HasBeenShot");
    }
}
