/*
 * A grenade projectile that the server launches from the shooter's eye along a spread direction,
 * moves by hand each tick under a constant gravity, and explodes at the first block or entity its
 * movement crosses. It is removed without exploding after 200 ticks, when the chunks along its
 * step are not loaded, or when the map game it was fired in has ended or changed. That game link
 * is a seed copied at launch, stored with the entity and compared on every tick.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.map.MapSavedData;

public final class LauncherGrenade extends Projectile {
    public static final double SPEED = 1.5D;
    public static final double GRAVITY = 0.025D;

    private int age;
    private int seed;

    public LauncherGrenade(EntityType<? extends LauncherGrenade> type, Level level) {
        super(type, level);
    }

    /**
     * Must run on the server, because the shooter's level is cast to ServerLevel. The aim comes
     * from view rather than the shooter's current rotation. Only the shooter's horizontal velocity
     * is added, so jumping or falling does not tilt the shot.
     */
    public static void fire(LivingEntity shooter, float sway, ShotLagCompensation.View view) {
        ServerLevel level = (ServerLevel) shooter.level();
        LauncherGrenade round = CombatContent.LAUNCHER_GRENADE.get().create(level);
        round.setOwner(shooter);
        round.setPos(shooter.getEyePosition());
        round.setDeltaMovement(
                FirearmSpread
                        .direction(
                                WeaponSpec.GRENADE_LAUNCHER,
                                sway,
                                0,
                                view.pitch(),
                                view.yaw(),
                                shooter.getRandom())
                        .scale(SPEED)
                        .add(
                                shooter.getDeltaMovement()
                                        .multiply(
                                                1,
                                                0,
                                                1)));
        // 0 means no game was running, and such rounds are never tied to a game by the check in
        // tick.
        round.seed =
                MapSavedData.get(level).inGame()
                        ? MapSavedData.get(level).seed()
                        : 0;
        ProjectileUtil.rotateTowardsMovement(round, 1);
        // Sets the previous rotation equal to the current one, so the first frame does not
        // interpolate from a zero rotation.
        round.xRotO = round.getXRot();
        round.yRotO = round.getYRot();
        level.addFreshEntity(round);
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Excludes the shooter, which the round starts inside at eye height.
        return entity != getOwner() && super.canHitEntity(entity);
    }

    @Override
    public void tick() {
        super.tick();
        age++;
        // Rounds from a different or finished game are removed.
        if (level() instanceof ServerLevel serverLevel
                && seed != 0
                && (!MapSavedData.get(serverLevel).inGame()
                || seed != MapSavedData.get(serverLevel).seed())) {
            discard();
            return;
        }
        Vec3 next = position().add(getDeltaMovement());
        // Flies only while age is at most 200 and the chunks at both ends of this step are loaded.
        // Otherwise the server discards the round and the client leaves it for the server to
        // remove.
        if (age <= 200 && CombatSight.chunksLoaded(level(), position(), next)) {
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) {
                if (!level().isClientSide) {
                    // Moves back 0.025 along the flight direction from the hit point before
                    // detonating, and passes the struck entity, or null for a block.
                    setPos(hit.getLocation().subtract(getDeltaMovement().normalize().scale(0.025D)));
                    ExplosiveBlast.detonate(this, true,
                            hit instanceof EntityHitResult entityHit ? entityHit.getEntity() : null);
                    discard();
                }
                // On the client a hit just ends the tick without moving the round.
                return;
            }
            // The position is moved before gravity is added, so gravity first changes the next
            // step, and there is no drag.
            setPos(next);
            setDeltaMovement(getDeltaMovement().add(0.0D, -GRAVITY, 0.0D));
            ProjectileUtil.rotateTowardsMovement(this, 1.0F);
        } else if (!level().isClientSide) {
            discard();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 96.0D * 96.0D;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // age and the seed are saved, so a reloaded round keeps its remaining life and its game
        // link.
        super.addAdditionalSaveData(tag);
        tag.putInt("age", age);
        tag.putInt("gameSeed", seed);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        age = tag.getInt("age");
        seed = tag.getInt("gameSeed");
    }
}
