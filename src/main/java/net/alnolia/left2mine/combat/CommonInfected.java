/*
 * Defines the common infected mob: a melee monster whose outfit, panic, alert, bile and climb
 * state are synced to clients, and whose movement is handled by an InfectedNavigation that several
 * methods cast to and query. When spawned during a running game it is tied to that session's seed,
 * and each server tick discards it once the session ends or its seed changes. Goals run by
 * priority, from fleeing while burning through lure goals and melee to idle strolling while
 * unalerted. Target goals only take survivors a path reaches, and alerted mobs also rescan for the
 * nearest survivor. Hits scale with difficulty against survivors, and death sends one ragdoll.
 */
package net.alnolia.left2mine.combat;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;
import net.alnolia.left2mine.survival.Adrenaline;
import net.alnolia.left2mine.survival.SurvivorState;

public final class CommonInfected extends Monster {
	/** Subtracted from the punch reach. */
	private static final double PUNCH_REACH_REDUCTION = 0.5;

	/** Outfit index, 0 to 7. */
	private static final EntityDataAccessor<Integer> SKIN = SynchedEntityData.defineId(CommonInfected.class, EntityDataSerializers.INT);
	/**
	 * Synced panic flag; setting it true also sets ALERTED.
	 */
	private static final EntityDataAccessor<Boolean> PANIC = SynchedEntityData.defineId(CommonInfected.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced alert flag. In this class it is only set true, or loaded from a save; it gates idle
	 * strolling, the nearest-survivor rescan and louder, more frequent sounds.
	 */
	private static final EntityDataAccessor<Boolean> ALERTED = SynchedEntityData.defineId(CommonInfected.class, EntityDataSerializers.BOOLEAN);
	/** Mirrors the bile status effect for clients. */
	private static final EntityDataAccessor<Boolean> BILED = SynchedEntityData.defineId(CommonInfected.class, EntityDataSerializers.BOOLEAN);
	/** Climb phase; 0 when not climbing. */
	private static final EntityDataAccessor<Integer> CLIMB = SynchedEntityData.defineId(CommonInfected.class, EntityDataSerializers.INT);
	/**
	 * Synced crouch amount for the climb, written through the package-private setter.
	 */
	private static final EntityDataAccessor<Float> CLIMB_CROUCH = SynchedEntityData.defineId(CommonInfected.class, EntityDataSerializers.FLOAT);
	/** Seed of the owning game session, or 0 when unmanaged. */
	private int sessionSeed;
	/** Random value from 20 to 79, fixed at construction. */
	private final int recycleCheck;
	/**
	 * Game time before which no punch is thrown; each landed punch attempt pushes it 20 ticks
	 * ahead.
	 */
	private long nextAttack;
	/** Last damage amount, passed to the ragdoll on death. */
	private float killingDamage = 1f;
	/** Ensures the ragdoll is sent only once. */
	private boolean corpseSent;

	/**
	 * Skin is rolled only on the server because clients receive it through synced data. A mob
	 * created while a game is running is claimed for that game's seed at once.
	 */
	public CommonInfected(EntityType<? extends CommonInfected> type, Level level) {
		super(type, level);
		// Gives a value from 20 to 79 inclusive.
		recycleCheck = 20 + random.nextInt(60);
		xpReward = 0;
		if (!level.isClientSide) entityData.set(SKIN, random.nextInt(8));
		if (level instanceof ServerLevel server && MapSavedData.get(server).inGame()) {
			manage(MapSavedData.get(server).seed());
		}
	}

	public static AttributeSupplier.Builder attributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 50.0)
				.add(Attributes.MOVEMENT_SPEED, 0.34)
				.add(Attributes.FOLLOW_RANGE, 50.0)
				.add(Attributes.STEP_HEIGHT, 1.1);
	}

	/**
	 * Every accessor used by set or get must get a default here.
	 */
	@Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SKIN, 0);
		builder.define(PANIC, false);
		builder.define(ALERTED, false);
		builder.define(BILED, false);
		builder.define(CLIMB, 0);
		builder.define(CLIMB_CROUCH, 0F);
	}

	public int climbPose() { return entityData.get(CLIMB); }
	public float climbCrouch() { return entityData.get(CLIMB_CROUCH); }
	void climbCrouch(float crouch) { entityData.set(CLIMB_CROUCH, crouch); }
	void climbPose(int pose) { entityData.set(CLIMB, pose); }
	public boolean climbing() { return climbPose() != 0; }

	/**
	 * Relies on createNavigation returning an InfectedNavigation; the same cast is used by
	 * climbEntry, travel and knockback.
	 */
	public BlockPos climbDestination() {
		return ((InfectedNavigation) navigation).destination();
	}

	public CommonClimbing.Entry climbEntry() {
		return ((InfectedNavigation) navigation).entry();
	}

	/** On the server the navigation may take over movement for this tick. */
	@Override public void travel(Vec3 input) {
		// A true result means the navigation already moved the mob this tick, so vanilla travel is
		// skipped.
		if (!level().isClientSide && ((InfectedNavigation) navigation).travel()) return;
		super.travel(input);
	}

	/**
	 * A climber cannot be pushed, so crowding does not shove it off its climb.
	 */
	@Override public boolean isPushable() {
		return !climbing() && super.isPushable();
	}

	/** Knockback during a climb cancels it. */
	@Override public void knockback(double strength, double x, double z) {
		// Also cancels when the mob is on an ordinary climbable block rather than in its own climb
		// pose.
		if (climbing() || onClimbable()) ((InfectedNavigation) navigation).cancel();
		super.knockback(strength, x, z);
	}

	public boolean biled() { return entityData.get(BILED); }

	public boolean panic() { return entityData.get(PANIC); }

	/**
	 * Clearing panic leaves the mob alerted.
	 */
	public void setPanic(boolean panic) {
		entityData.set(PANIC, panic);
		if (panic) alert();
	}

	public boolean alerted() { return entityData.get(ALERTED); }

	public void alert() { entityData.set(ALERTED, true); }

	/** Invincible bots are never targeted. */
	@Override public void setTarget(LivingEntity target) {
		// The target is nulled before super, so alert is not raised for an invincible bot.
		if (target instanceof SurvivorBot bot && bot.invincible()) target = null;
		super.setTarget(target);
		if (target != null) alert();
	}

	public int skin() { return entityData.get(SKIN); }

	/** Claims this mob for a game session and keeps it from despawning. */
	public void manage(int sessionSeed) {
		this.sessionSeed = sessionSeed;
		setPersistenceRequired();
	}

	public boolean managed() { return sessionSeed != 0; }

	public int recycleCheck() { return recycleCheck; }

	/**
	 * Not alerted, dead, removed or burning means false. Otherwise the first running lure goal
	 * found decides: a bile lure defers to its own check and a pipe bomb lure gives false. With no
	 * lure running, an alerted mob with no live target still counts as attacking survivors.
	 */
	public boolean attackingSurvivors() {
		if (!alerted() || !isAlive() || isRemoved() || isOnFire()) return false;
		// A running lure goal decides whether this mob still counts as attacking survivors.
		for (var goal : goalSelector.getAvailableGoals()) {
			if (!goal.isRunning()) continue;
			if (goal.getGoal() instanceof BileLureGoal bile) return bile.targetingSurvivor();
			if (goal.getGoal() instanceof PipeBombLureGoal) return false;
		}
		return getTarget() == null || !getTarget().isAlive() || SurvivorActor.is(getTarget());
	}

	/**
	 * Same lure precedence as attackingSurvivors, but asks whether this particular entity is the
	 * one being pressured.
	 */
	public boolean pressuring(LivingEntity entity) {
		if (!attackingSurvivors()) return false;
		for (var goal : goalSelector.getAvailableGoals()) {
			if (goal.isRunning() && goal.getGoal() instanceof BileLureGoal bile) return bile.targeting(entity);
		}
		return getTarget() == entity;
	}

	/**
	 * Lower numbers have higher priority, so the burning flee goal at 0 can preempt swimming and
	 * everything else using MOVE or LOOK.
	 */
	@Override protected void registerGoals() {
		goalSelector.addGoal(1, new FloatGoal(this));
		// Burning infected run to a random nearby spot.
		goalSelector.addGoal(0, new Goal() {
			{ setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
			private Vec3 destination;
			@Override public boolean canUse() {
				if (!isOnFire()) return false;
				// Picks a spot up to 3 blocks away horizontally and 3 vertically; with no spot
				// found the goal does not start.
				destination = DefaultRandomPos.getPos(CommonInfected.this, 3, 3);
				return destination != null;
			}
			@Override public boolean canContinueToUse() {
				// Ends when the fire goes out or the path finishes; while still burning, canUse
				// can then choose a fresh spot.
				return isOnFire() && !getNavigation().isDone();
			}
			@Override public void start() {
				getNavigation().moveTo(destination.x, destination.y, destination.z, 1.1);
			}
			@Override public boolean requiresUpdateEveryTick() { return true; }
			@Override public void tick() {
				InfectedFacing.followRoute(CommonInfected.this);
			}
		});
		goalSelector.addGoal(2, new InfectedDoorGoal(this));
		goalSelector.addGoal(3, new BileLureGoal(this));
		goalSelector.addGoal(4, new PipeBombLureGoal(this));
		goalSelector.addGoal(5, new MeleeAttackGoal(this, 1d, true) {
			@Override public void tick() {
				super.tick();
				var target = CommonInfected.this.getTarget();
				if (target != null && target.isAlive()) {
					// Facing is steered only while not mid-swing, so the swing keeps its
					// direction.
					if (!CommonInfected.this.swinging) InfectedFacing.pursue(CommonInfected.this, target);
					// Once the path is done, step the last bit toward a visible target just out of reach.
					if (!CommonInfected.this.getNavigation().isDone()) return;
					double distance = CommonInfected.this.punchDistanceSqr(target);
					// 6.25 is 2.5 squared, so the nudge only happens between punch reach and 2.5
					// blocks with sight of the target.
					if (distance <= punchReachSqr(target) || distance > 6.25
							|| !CommonInfected.this.getSensing().hasLineOfSight(target)) return;
					CommonInfected.this.getMoveControl().setWantedPosition(target.getX(),
							target.getY(), target.getZ(), 1d);
				}
			}

			@Override protected void checkAndPerformAttack(LivingEntity target) {
				// While climbing, punches are allowed only in climb pose 3; doHurtTarget keeps the
				// same rule.
				if (CommonInfected.this.level().getGameTime() < CommonInfected.this.nextAttack
						|| CommonInfected.this.climbing() && CommonInfected.this.climbPose() != 3) return;
				double distance = CommonInfected.this.punchDistanceSqr(target);
				if (distance <= punchReachSqr(target)
						&& CommonInfected.this.getSensing().hasLineOfSight(target)
						&& FenceMelee.clear(CommonInfected.this, target)) {
					// Limits punches to one per 20 ticks; a failed range or sight check does not
					// start the cooldown.
					CommonInfected.this.nextAttack = CommonInfected.this.level().getGameTime() + 20L;
					CommonInfected.this.swing(CommonInfected.this.random.nextBoolean()
							? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
					CommonInfected.this.doHurtTarget(target);
				}
			}
		});
		// Strolls at a quarter speed and only while unalerted; canContinueToUse stops a stroll as
		// soon as the mob is alerted.
		RandomStrollGoal idle = new RandomStrollGoal(this, 0.25) {
			{ setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
			@Override public boolean canUse() {
				return !CommonInfected.this.alerted() && super.canUse();
			}

			@Override public boolean canContinueToUse() {
				return !CommonInfected.this.alerted() && super.canContinueToUse();
			}

			@Override public boolean requiresUpdateEveryTick() { return true; }

			@Override public void tick() {
				InfectedFacing.followRoute(CommonInfected.this);
			}
		};
		// Lowers the stroll interval from the vanilla default of 120, so idle wandering starts far
		// more often.
		idle.setInterval(5);
		goalSelector.addGoal(6, idle);
		goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8f));
		goalSelector.addGoal(8, new RandomLookAroundGoal(this));
		targetSelector.addGoal(1, new HurtByTargetGoal(this));
		// Scans every 10 ticks for entities the survivor predicate accepts, requiring sight but
		// not vanilla reachability.
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class,
				10, true, false, SurvivorActor::targetable) {
			@Override public void start() {
				super.start();
				if (!CommonInfected.this.panic() && CommonInfected.this.getTarget() != null) {
					// Panicking infected take targets silently.
					CommonInfected.this.playSound(CombatContent.RAGE.get(), 1.25f, 1.0f);
				}
			}

			@Override public boolean canUse() {
				// Only take a target that a path actually reaches.
				if (getTarget() != null || !super.canUse() || target == null
						|| !(level() instanceof ServerLevel level)) return false;
				// target is the candidate found by super.canUse; the goal only acts when the mob
				// has no target, and accepts the candidate only if the common path search reaches
				// it.
				return InfectedPaths.findCommon(level, blockPosition(), target).reaches();
			}

			// Keeps the target regardless of distance or sight, dropping it only once it stops
			// being targetable or changes level.
			@Override public boolean canContinueToUse() {
				LivingEntity target = CommonInfected.this.getTarget();
				return target != null && SurvivorActor.targetable(target)
						&& target.level() == CommonInfected.this.level();
			}
		});
	}

	private double punchDistanceSqr(LivingEntity target) {
		// Off ladders, use the vertical gap between the boxes instead of the height difference.
		if (onClimbable() || target.onClimbable()) return distanceToSqr(target);
		net.minecraft.world.phys.AABB self = getBoundingBox();
		net.minecraft.world.phys.AABB other = target.getBoundingBox();
		// Vertical gap between the boxes, 0 when they overlap. Example: own box y 64 to 66 and
		// target 67 to 68.8 give max(0, max(1, -4.8)) = 1.
		double y = Math.max(0, Math.max(other.minY - self.maxY, self.minY - other.maxY));
		double x = getX() - target.getX();
		double z = getZ() - target.getZ();
		return x * x + y * y + z * z;
	}

	static double punchReachSqr(LivingEntity target) {
		// Example with target width 0.6: sqrt(3.6 × 0.75) = sqrt(2.7) ≈ 1.643, minus 0.5 gives ≈
		// 1.143, so the squared reach is ≈ 1.307.
		double reach = Math.sqrt((3f + target.getBbWidth()) * 0.75) - PUNCH_REACH_REDUCTION;
		return reach * reach;
	}

	@Override protected PathNavigation createNavigation(Level level) {
		return new InfectedNavigation(this, level);
	}

	@Override public boolean doHurtTarget(Entity target) {
		// Non-living targets and climb poses other than 3 deal nothing and report failure.
		if (climbing() && climbPose() != 3 || !(level() instanceof ServerLevel server) || !(target instanceof LivingEntity living)) return false;

		// Non-survivors always take 5; survivors take an amount from the balance table by map
		// difficulty, whether hit from behind and whether they are down.
		float damage = !SurvivorActor.is(living) ? 5f : L4D2Balance.commonAttack(
				MapSavedData.get(server).difficulty(), L4D2Balance.behind(this, living), SurvivorState.down(living));
		// Looks up the maul damage type, throwing if it is not registered.
		DamageSource source = new DamageSource(server.registryAccess()
				.registryOrThrow(Registries.DAMAGE_TYPE)
				.getHolderOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, CombatContent.id("maul"))), this);
		boolean accepted = living.hurt(source, damage);
		if (accepted) {
			// Survivors without adrenaline are briefly slowed.
			if (SurvivorActor.is(living)
					&& !Adrenaline.active(living))
				living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, true, false));
			// After every accepted hit the target's invulnerability window is set to 10 ticks.
			living.invulnerableTime = 10;
		}
		return accepted;
	}

	/**
	 * Sight is traced eye to eye through CombatSight, and is always false across levels.
	 */
	@Override public boolean hasLineOfSight(Entity entity) {
		return entity.level() == level() && CombatSight.visible(
				level(), getEyePosition(), entity.getEyePosition(), this);
	}

	@Override public boolean hurt(DamageSource source, float amount) {
		// Recorded even when the hit is then refused, so die uses the most recent amount.
		killingDamage = amount;
		return super.hurt(source, amount);
	}

	@Override public void die(DamageSource source) {
		super.die(source);
		// die may run more than once; the dead check and corpseSent flag send the ragdoll exactly
		// once, on the server.
		if (dead && !corpseSent && level() instanceof ServerLevel) {
			corpseSent = true;
			RagdollNetwork.death(this, source, killingDamage);
		}
	}

	@Override public void tick() {
		// The profiling property switches AI off for good on this mob; it is not turned back on
		// when the property changes.
		if (!level().isClientSide && Boolean.getBoolean("left2mine.profile.freezeNavigation")) setNoAi(true);
		// A managed mob whose session ended or changed is removed, and the rest of the tick is
		// skipped.
		if (level() instanceof ServerLevel server && managed()
				&& (!MapSavedData.get(server).inGame()
					|| sessionSeed != MapSavedData.get(server).seed())) {
			discard();
			return;
		}
		// Drops a bot that became invincible after being targeted and halts its path.
		if (getTarget() instanceof SurvivorBot bot && bot.invincible()) {
			setTarget(null);
			getNavigation().stop();
		}
		super.tick();
		// Clients lock body and head to the yaw while climbing so the climb pose faces the wall.
		if (level().isClientSide && climbing()) {
			yBodyRot = getYRot();
			yHeadRot = getYRot();
		}
		// Mirrored every server tick, so clients see the flag clear as soon as the effect ends.
		if (!level().isClientSide) entityData.set(BILED, hasEffect(SpecialContent.INFECTED_BILE));
		if (!level().isClientSide && isOnFire()) alert();
		// Runs once a second in a slot set by entity id: id 43 rescans when tickCount % 20 is 3.
		// It only replaces a missing, untargetable or cross-level target; with no targetable
		// survivor it sets null.
		if (level() instanceof ServerLevel server && alerted() && !isNoAi()
				// Rescans for the nearest survivor once a second, staggered by entity id.
				&& tickCount % 20 == Math.floorMod(getId(), 20)
				&& (getTarget() == null || !SurvivorActor.targetable(getTarget())
				|| getTarget().level() != server)) {
			LivingEntity target = SurvivorActor.team(server).stream()
					.filter(SurvivorActor::targetable)
					.min(java.util.Comparator.comparingDouble(this::distanceToSqr))
					.orElse(null);
			setTarget(target);
		}
		// Called every tick on both sides.
		MolotovFire.burn(this);
		if (level().isClientSide && isOnFire() && isAlive()) {
			// Ten fire particles per tick, spread inside the bounding box, replacing the vanilla
			// fire overlay.
			for (int i = 0; i < 10; i++) {
				level().addParticle(CombatEffects.FIRE.get(),
						getX() + (random.nextDouble() - 0.5) * getBbWidth(),
						getY() + random.nextDouble() * getBbHeight(),
						getZ() + (random.nextDouble() - 0.5) * getBbWidth(), 0, 0.05, 0);
			}
		}
	}

	/** Burning is shown with custom particles instead. */
	@Override public boolean displayFireAnimation() { return false; }

	/** Managed infected never despawn by distance. */
	@Override public boolean removeWhenFarAway(double distance) {
		return !managed() && super.removeWhenFarAway(distance);
	}

	/**
	 * Pathing may accept drops of up to 100 blocks, since fall damage is always refused below.
	 */
	@Override public int getMaxFallDistance() { return 100; }

	@Override public boolean causeFallDamage(float fallDistance, float multiplier,
			DamageSource source) {
		return false;
	}

	@Override protected net.minecraft.sounds.SoundEvent getAmbientSound() {
		return alerted() ? CombatContent.RAGE.get() : CombatContent.AMBIENT.get();
	}
	/**
	 * Hits make no sound.
	 */
	@Override protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource s) { return null; }
	@Override protected net.minecraft.sounds.SoundEvent getDeathSound() { return CombatContent.DEATH.get(); }

	/**
	 * Dead or unalerted mobs use the quieter volume.
	 */
	@Override protected float getSoundVolume() { return getHealth() > 0f && alerted() ? 1.25f : 0.6f; }

	/**
	 * Alerted mobs may roar every 5 ticks rather than every 40.
	 */
	@Override public int getAmbientSoundInterval() { return alerted() ? 5 : 40; }

	@Override public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("Skin", skin());
		// Saving the seed lets a reloaded mob still be checked against the running session.
		tag.putInt("gameSeed", sessionSeed);
		tag.putBoolean("Panic", panic());
		tag.putBoolean("Alerted", alerted());
	}

	@Override public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// floorMod keeps any saved skin in 0 to 7, for example -1 becomes 7 and 9 becomes 1.
		entityData.set(SKIN, Math.floorMod(tag.getInt("Skin"), 8));
		sessionSeed = tag.getInt("gameSeed");
		entityData.set(ALERTED, tag.getBoolean("Alerted"));
		// Applied after Alerted so a saved panic also forces the alert flag on.
		setPanic(tag.getBoolean("Panic"));
	}

}
