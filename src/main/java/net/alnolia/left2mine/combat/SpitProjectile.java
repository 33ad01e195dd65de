/*
 * Moves a spit by hand each tick, hit-tests the path, and on a hit leaves an acid pool on the
 * server. Gravity of 0.04 and then 0.99 drag are applied after each move. The spit is dropped
 * after 100 ticks, in water, across unloaded chunks, or once the map game it was fired in has
 * ended or changed seed.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.map.MapSavedData;

/** Spitter's lobbed spit. Leaves an acid pool where it hits. */
public final class SpitProjectile extends Projectile {
	private int age;
	private int seed;

	public SpitProjectile(EntityType<? extends SpitProjectile> type, Level level) {
		super(type, level);
		if (level instanceof ServerLevel serverLevel) {
			// A seed of 0, from a spit created outside a running game, turns off the game-session
			// check in tick.
			seed = MapSavedData.get(serverLevel).inGame() ? MapSavedData.get(serverLevel).seed() : 0;
		}
	}

	@Override
	public void tick() {
		super.tick();
		age++;
		// A spit from an earlier game is discarded once that game ends or a game with a different
		// seed starts.
		if (level() instanceof ServerLevel serverLevel && seed != 0
				&& (!MapSavedData.get(serverLevel).inGame() || MapSavedData.get(serverLevel).seed() != seed)) {
			discard();
			return;
		}
		Vec3 next = position().add(getDeltaMovement());
		// Only the server discards; the client just stops updating and waits for the server
		// removal.
		if (age > 100 || !CombatSight.chunksLoaded(level(), position(), next) || isInWater()) {
			if (!level().isClientSide) {
				discard();
			}
			return;
		}
		HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
		if (hit.getType() != HitResult.Type.MISS) {
			if (level() instanceof ServerLevel serverLevel) {
				// The pool is placed 0.05 blocks back along the travel direction, so it sits on
				// the near side of the surface that was hit.
				AcidPool.create(serverLevel, hit.getLocation().subtract(getDeltaMovement().normalize().scale(0.05)), false, getOwner());
				discard();
			}
			return;
		}
		setPos(next);
		// Gravity is added before drag: a vertical speed of 0 becomes (0 - 0.04) * 0.99 = -0.0396.
		setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0).scale(0.99));
		if (level().isClientSide) {
			level().addParticle(ParticleTypes.ITEM_SLIME, getX(), getY(), getZ(), 0.35, 0.65, 0.05);
		}
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// Saving age and seed lets a reloaded spit keep its 100-tick limit and its game-session
		// check.
		tag.putInt("age", age);
		tag.putInt("seed", seed);
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		age = tag.getInt("age");
		seed = tag.getInt("seed");
	}
}
