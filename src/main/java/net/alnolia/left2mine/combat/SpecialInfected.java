/*
 * Drives every special infected kind as one server-side mob whose per-tick AI branches on its kind
 * and on a small integer action code. tick picks or keeps a target, then sends control to exactly
 * one handler: the captive hold, the charger run, the jockey leap, the spitter windup, the witch
 * idle or flee logic, or the general approach-and-attack switch. Hold state is shared between
 * capture, the per-kind hold handlers and release, and release is the only path that clears it.
 * Synced entity data carries action, victim, angles, anger and climb pose so clients can animate
 * without running the AI. Save and load persist the round seed, style, anger, cooldowns and the
 * witch's chase or flee state.
 */
package net.alnolia.left2mine.combat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotSpeech;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;
import net.alnolia.left2mine.session.GameFeed;
import net.alnolia.left2mine.session.SpecialDirector;
import net.alnolia.left2mine.survival.SurvivorState;

import org.joml.Vector3f;

/**
 * Action codes by kind, as used below: 0 is idle for every kind. Hunter 1 windup, 2 pounce or
 * hold. Smoker 1 windup, 2 hold. Charger 1 windup, 2 run, 3 pound, 4 recovery. Jockey 1 windup, 2
 * leap, 3 ride, 4 recovery. Spitter 1 spit cycle, Boomer 1 vomit, Witch 2 chase, 3 flee.
 */
public final class SpecialInfected extends Monster {
	/**
	 * The spray range is one block longer than the start range, so a survivor who steps back after
	 * the vomit begins can still be hit.
	 */
	private static final double VOMIT_START_RANGE = 5;
	private static final double VOMIT_SPRAY_RANGE = 6;
	/**
	 * 260 ticks, which is 13 seconds at the standard 20 ticks per second.
	 */
	private static final int BILE_DURATION_TICKS = 13 * 20;
	/**
	 * Smoker grace countdown: capture sets it for a standing victim and tickCaptive lowers it by
	 * one each tick. While it is above zero the victim is pulled but not yet restrained.
	 */
	private static final EntityDataAccessor<Integer> GRACE = SynchedEntityData.defineId(SpecialInfected.class, EntityDataSerializers.INT);
	/**
	 * Horizontal carry vector for the current ride tick. tickJockeyRide writes it and release
	 * zeroes it; y is always 0.
	 */
	private static final EntityDataAccessor<Vector3f> JOCKEY_DRIVE = SynchedEntityData.defineId(SpecialInfected.class, EntityDataSerializers.VECTOR3);

	public Vec3 jockeyDrive() {
		// Copies the synced float vector into a Vec3 so client code can read the ride motion.
		Vector3f value = entityData.get(JOCKEY_DRIVE);
		return new Vec3(value.x, value.y, value.z);
	}

	@Override
	public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
		// A jockey on a survivor takes the survivor's own passenger seat point, relative to the
		// survivor, and drops it by the seat height. Any other vehicle or kind falls back to the
		// default attachment.
		if (kind == SpecialKind.JOCKEY && SurvivorActor.is(vehicle)) {
			return vehicle.getPassengerRidingPosition(this).subtract(vehicle.position()).subtract(0, JockeyRules.SEAT_HEIGHT, 0);
		}
		return super.getVehicleAttachmentPoint(vehicle);
	}
	/**
	 * Current action code; see the table on the class line. Changing it only through action(int)
	 * keeps actionTicks in step.
	 */
	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(SpecialInfected.class, EntityDataSerializers.INT);
	/**
	 * Game time at which an animation clock last restarted. The charger sets it on entering pound
	 * or recovery, the spitter on starting a spit, and poundPhase, spitPhase and chargeRecovery
	 * measure from it.
	 */
	private static final EntityDataAccessor<Long> POUND_START = SynchedEntityData.defineId(SpecialInfected.class, EntityDataSerializers.LONG);
	/**
	 * Entity id of the held survivor, or -1 when nothing is held, so clients can find the victim.
	 */
	private static final EntityDataAccessor<Integer> VICTIM = SynchedEntityData.defineId(SpecialInfected.class, EntityDataSerializers.INT);
	/**
	 * Yaw at which the victim is held or the charger faces during its run. Capture, the charge
	 * launch and the ride and smoker hold update it.
	 */
	private static final EntityDataAccessor<Float> RESTRAINT_ANGLE = SynchedEntityData.defineId(SpecialInfected.class, EntityDataSerializers.FLOAT);
	/**
	 * Witch anger. It is above 500 when she watches, above 600 when agitated, below 850 when
	 * seated, and reaching 1000 startles her; startle itself sets 2000.
	 */
	private static final EntityDataAccessor<Integer> ANGER = SynchedEntityData.defineId(SpecialInfected.class, EntityDataSerializers.INT);
	/**
	 * Set once a Tank wakes; it changes the Tank's ambient sound, interval and volume, and is
	 * saved under "Attacking".
	 */
	private static final EntityDataAccessor<Boolean> ALERTED = SynchedEntityData.defineId(SpecialInfected.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Mirrors the INFECTED_BILE effect each server tick so clients can show it.
	 */
	private static final EntityDataAccessor<Boolean> BILED = SynchedEntityData.defineId(SpecialInfected.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Climb phase, with 0 meaning not climbing. Phase 3 is the one in which tick lets the special
	 * claw its target.
	 */
	private static final EntityDataAccessor<Integer> CLIMB = SynchedEntityData.defineId(SpecialInfected.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> CLIMB_CROUCH = SynchedEntityData.defineId(SpecialInfected.class, EntityDataSerializers.FLOAT);
	public final SpecialKind kind;
	public boolean climbing() { return climbPose() != 0; }
	public int climbPose() { return entityData.get(CLIMB); }
	public float climbCrouch() { return entityData.get(CLIMB_CROUCH); }

	/**
	 * Package-private setter; the value reaches clients through the CLIMB entry.
	 */
	void climbPose(int phase) { entityData.set(CLIMB, phase); }

	void climbCrouch(float amount) { entityData.set(CLIMB_CROUCH, amount); }

	/**
	 * The cast holds because createNavigation always builds an InfectedNavigation.
	 */
	public CommonClimbing.Entry climbEntry() { return ((InfectedNavigation) navigation).entry(); }

	@Override
	public void travel(Vec3 intent) {
		// On the server the navigation may drive movement itself this tick; when its travel()
		// returns true the vanilla movement step is skipped. Clients always use vanilla travel.
		if (!level().isClientSide && ((InfectedNavigation) navigation).travel()) return;
		super.travel(intent);
	}

	@Override
	public void knockback(double strength, double x, double z) {
		// Knockback interrupts a climb in progress
		if (climbing() || onClimbable()) ((InfectedNavigation) navigation).cancel();
		super.knockback(strength, x, z);
	}
	/**
	 * Client-readable form of the bile state mirrored in tick.
	 */
	public boolean biled() { return entityData.get(BILED); }

	/** Approach behaviours used by the ambusher and stalker AI styles. */
	public final AmbushMovement ambush = new AmbushMovement(this);
	public final StalkerMovement stalker = new StalkerMovement(this);
	/**
	 * Starts as the kind's default style and changes only through setAiStyle or on load, both of
	 * which check that the kind supports the style.
	 */
	private SpecialAiStyle aiStyle;
	/**
	 * seed is the round seed, with 0 meaning not managed; charge counts smoker windup ticks;
	 * cooldown blocks special attacks while above zero; attackDelay spaces melee swings;
	 * actionTicks counts ticks since the action code last changed.
	 */
	private int seed, charge, cooldown, attackDelay, actionTicks;
	/**
	 * Fixed per entity at 200 to 259 ticks, chosen in the constructor and only exposed through
	 * recycleCheck().
	 */
	private final int recycleCheck;
	/**
	 * pounceTicks is the hunter's windup counter and may be negative after a pounce or release,
	 * which delays the next one. warningTicks keeps warning sounds from repeating. agitationTicks
	 * paces the witch's angry cry.
	 */
	private int pounceTicks, warningTicks, agitationTicks;
	/**
	 * True while a retreat path is being followed; retreat() only plans a new path when this is
	 * false or the current path is done.
	 */
	private boolean retreating;
	/**
	 * seatedDimensions holds the seated state the witch hitbox was last built for. corpseSent
	 * makes the death effects in die run once.
	 */
	private boolean seatedDimensions, corpseSent;
	/** Game time of the last audible cue, read by audibleTo. */
	private long lastAudibleCueAt = Long.MIN_VALUE;
	/**
	 * Counter bumped on every audible cue and exposed by audibleCue(), so a listener can tell a
	 * new cue from one it already heard.
	 */
	private int audibleCueSequence;
	/** Damage of the most recent hit, passed to the ragdoll on death. */
	private float killingDamage = 1;
	/**
	 * Posture handed to the ragdoll: 1 for a hunter mid-action, 2 for a seated witch, 0 otherwise.
	 */
	private int killingPosture;
	/**
	 * The held survivor. While it is non-null, tick hands every AI tick to tickCaptive, and only
	 * release() sets it back to null.
	 */
	private LivingEntity captive;
	/** Game time the tongue attached; the victim's own melee can break it only right after. */
	private long tongueAttachedAt = Long.MIN_VALUE;
	/**
	 * Unit run direction fixed at launch; also used to place the carried victim and as a fallback
	 * shove direction.
	 */
	private Vec3 chargeDirection = Vec3.ZERO;
	private Vec3 chargeLastPosition = Vec3.ZERO;
	/**
	 * Horizontal distance covered so far in the current run, compared against ChargerRules.RANGE.
	 */
	private double chargeDistance;
	/** Consecutive run ticks with almost no progress. */
	private int chargeStallTicks;
	/** Set once the run has stopped, so it stays stopped. */
	private boolean chargeStopped;
	/**
	 * jockeyHeading is the unit direction the ridden survivor is steered. jockeyResistance is the
	 * victim's last bounded input, and jockeyInputAt is its game time; -100 keeps the ten-tick
	 * input window closed at the start.
	 */
	private Vec3 jockeyHeading = Vec3.ZERO;
	private Vec3 jockeyResistance = Vec3.ZERO;
	private long jockeyInputAt = -100;
	/**
	 * UUIDs of survivors and commons already struck in the current run. It is cleared at launch,
	 * so each entity is hit at most once per charge.
	 */
	private final Set<UUID> chargeHits = new HashSet<>();

	public SpecialInfected(EntityType<? extends SpecialInfected> type, Level level, SpecialKind kind) {
		super(type, level);
		this.kind = kind;
		this.aiStyle = SpecialAiStyle.of(kind);
		// Random offset of 0 to 59 ticks, so specials do not all share the same check period.
		this.recycleCheck = 200 + random.nextInt(60);
		// Specials drop no experience.
		xpReward = 0;
		if (level instanceof ServerLevel server) {
			// Only a live round makes a special permanent; lobby spawns remain eligible for cleanup
			if (MapSavedData.get(server).inGame()) {
				// Stores the round seed. tick discards the special when the round ends or a
				// different seed is running.
				seed = MapSavedData.get(server).seed();
				setPersistenceRequired();
			}
			if (kind == SpecialKind.TANK) {
				// Tank health depends on difficulty
				getAttribute(Attributes.MAX_HEALTH).setBaseValue(L4D2Balance.tankHealth(difficulty()));
				// The max health attribute was just raised, so health is refilled to start the
				// Tank at full.
				setHealth(getMaxHealth());
			}
		}
	}

	/** Whether this special belongs to a running round. */
	public boolean managed() { return seed != 0; }

	public int recycleCheck() { return recycleCheck; }

	public SpecialAiStyle aiStyle() { return aiStyle; }

	/** Attacking, pounce windup, and a grapple in progress all demand pursuit rather than intercept. */
	public boolean directAttackMode(boolean eventAggression) {
		// Any nonzero action, meaning a windup, attack or hold in progress, forces pursuit. DIRECT
		// and RANGED styles always pursue; stalker and ambusher only once their movement has
		// reached COMMIT.
		return eventAggression || action() != 0 || switch (aiStyle) {
			case DIRECT, RANGED -> true;
			case STALKER -> stalker.state() == StalkerMovement.State.COMMIT;
			case AMBUSHER -> ambush.state() == AmbushMovement.State.COMMIT;
		};
	}

	/** Switching mid-fight must clear stale stalk state; each strategy owns independent timers/assignments. */
	public void setAiStyle(SpecialAiStyle style) {
		// Rejects a style the kind cannot use with an exception, before any state changes.
		if (!SpecialAiStyle.supports(kind, style))
			throw new IllegalArgumentException(kind + " does not support " + style + " AI");
		// Both movement helpers are reset whichever style is chosen, and the current path is
		// dropped so the new style starts from scratch.
		aiStyle = style; ambush.reset(); stalker.reset(); getNavigation().stop();
	}
	public int action() { return entityData.get(ACTION); }
	/**
	 * True only for a smoker whose grace countdown is still running.
	 */
	public boolean smokeGrace() { return kind == SpecialKind.SMOKER && entityData.get(GRACE) > 0; }
	public int victimId() { return entityData.get(VICTIM); }

	/**
	 * Someone other than the victim can always cut the tongue. The victim can cut it only with a
	 * swing that started no earlier than the attach time and no more than
	 * SMOKER_SELF_MELEE_CUT_TICKS after it.
	 */
	boolean meleeCanBreakTongue(LivingEntity attacker, long swingStartedAt) {
		return kind == SpecialKind.SMOKER && captive != null
				&& (captive != attacker || (swingStartedAt - tongueAttachedAt >= 0
						&& swingStartedAt - tongueAttachedAt <= SpecialAiRules.SMOKER_SELF_MELEE_CUT_TICKS));
	}
	public float restraintAngle() { return entityData.get(RESTRAINT_ANGLE); }
	public int anger() { return entityData.get(ANGER); }
	/**
	 * Uses the same anger-below-850 test as tick, hurt and getDefaultDimensions, so the hitbox,
	 * ragdoll posture and sounds agree on when the witch sits.
	 */
	public boolean seated() { return kind == SpecialKind.WITCH && action() == 0 && anger() < 850; }

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// The witch keeps the walking box size in both states, while the eye height follows the
		// seated state; other kinds use the type's default dimensions.
		return kind == SpecialKind.WITCH
			? EntityDimensions.scalable(InfectedHitboxes.WALK_WIDTH, InfectedHitboxes.WALK_HEIGHT).withEyeHeight(InfectedHitboxes.eyeHeight(kind, seated()))
			: super.getDefaultDimensions(pose);
	}

	@Override
	public AABB getBoundingBoxForCulling() {
		// Grows the culling box to take in the body hitbox, so the model is not culled while parts
		// of the body reach outside the collision box.
		return getBoundingBox().minmax(InfectedHitboxes.body(this));
	}
	public boolean alerted() { return entityData.get(ALERTED); }

	/**
	 * Within 70 blocks (4900 squared), the player sees the special if either the line from its
	 * eyes to the special's feet or the line to the top of the body box is clear.
	 */
	public boolean visibleTo(LivingEntity player) {
		return distanceToSqr(player) < 70 * 70
				&& (CombatSight.visible(level(), player.getEyePosition(), position(), player)
				|| CombatSight.visible(level(), player.getEyePosition(),
						new Vec3(getX(), InfectedHitboxes.body(this).maxY, getZ()), player));
	}

	/**
	 * Only a Tank can be alerted, and only once, so the angry sound plays a single time per wake.
	 */
	private void alert() {
		if (kind == SpecialKind.TANK && !alerted()) {
			entityData.set(ALERTED, true);
			sound("angry");
		}
	}

	/** Phase of the 30-tick pound animation loop. */
	public float poundPhase(float partial) {
		// Modulo the interval gives the position within the current pound loop. For an interval of
		// 30, a start at 100 and time 145 with partial 0.5 gives 45.5 % 30 = 15.5.
		return ((level().getGameTime() - entityData.get(POUND_START) + partial) % ChargerRules.POUND_INTERVAL);
	}

	/** Ticks since the spit windup began. */
	public float spitPhase(float partial) {
		return level().getGameTime() - entityData.get(POUND_START) + partial;
	}

	/**
	 * Writes only on a real change. Setting the same action again does not restart actionTicks,
	 * which the per-action timers rely on.
	 */
	private void action(int action) {
		if (action() != action) {
			entityData.set(ACTION, action);
			actionTicks = 0;
			// Pound and recovery restart the synced animation clock
			if (kind == SpecialKind.CHARGER && (action == 3 || action == 4))
				entityData.set(POUND_START, level().getGameTime());
		}
	}

	/** Progress of the 10-tick charge recovery animation. */
	public float chargeRecovery(float partial) {
		// Divides the elapsed ticks by ChargerRules.RECOVERY and clamps the result to 0..1, so it
		// holds at 1 after recovery ends.
		return Mth.clamp((level().getGameTime() - entityData.get(POUND_START) + partial) / ChargerRules.RECOVERY, 0, 1);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(JOCKEY_DRIVE, new Vector3f());
		builder.define(GRACE, 0);
		builder.define(ACTION, 0);
		builder.define(POUND_START, 0L);
		builder.define(VICTIM, -1);
		builder.define(RESTRAINT_ANGLE, 0f);
		builder.define(ANGER, 0);
		builder.define(ALERTED, false);
		builder.define(BILED, false);
		builder.define(CLIMB, 0);
		builder.define(CLIMB_CROUCH, 0f);
	}

	@Override
	protected void registerGoals() {
		// Only swimming and door handling run as goals; all targeting and attacking is done by
		// hand in tick.
		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(1, new InfectedDoorGoal(this));
	}

	@Override
	protected PathNavigation createNavigation(Level level) {
		return new InfectedNavigation(this, level);
	}

	private int difficulty() {
		// The server reads the map difficulty and clamps it to 1..4; the client, which has no map
		// data, uses 2.
		return level() instanceof ServerLevel server ? Math.clamp(MapSavedData.get(server).difficulty(), 1, 4) : 2;
	}

	/**
	 * Picks the tier for the current difficulty, so the caller must supply at least as many tiers
	 * as the difficulty value.
	 */
	private float damage(float... tiers) { return tiers[difficulty() - 1]; }

	@Override
	public void setTarget(LivingEntity target) {
		// An invincible bot is turned into no target at all rather than being chased.
		if (target instanceof SurvivorBot bot && bot.invincible()) target = null;
		super.setTarget(target);
	}

	private static boolean valid(LivingEntity player) {
		return SurvivorActor.targetable(player);
	}

	/**
	 * Records the cue for audibleTo before sending it, so bots can hear the special only when it
	 * actually made a sound.
	 */
	private void sound(String suffix) {
		rememberAudibleCue();
		SpecialSoundNetwork.send(this, suffix, SpecialSoundRules.volume(suffix));
	}

	/**
	 * Server only; the client never updates the cue time or counter.
	 */
	private void rememberAudibleCue() {
		if (!level().isClientSide) {
			lastAudibleCueAt = level().getGameTime();
			// Wraps back to 1 so every new cue gets a fresh number
			audibleCueSequence = audibleCueSequence == Integer.MAX_VALUE ? 1 : audibleCueSequence + 1;
		}
	}

	public int audibleCue() { return audibleCueSequence; }

	/** Whether a cue was made in the last 24 ticks within 32 blocks of the listener. */
	public boolean audibleTo(LivingEntity listener) {
		// A special that never made a cue keeps Long.MIN_VALUE, and the subtraction then wraps to
		// a negative age, which the age >= 0 test rejects.
		long age = level().getGameTime() - lastAudibleCueAt;
		return listener.level() == level() && age >= 0 && age <= 24
				&& distanceToSqr(listener) <= 1024;
	}

	/** Eye-to-eye sight check through CombatSight. */
	@Override
	public boolean hasLineOfSight(Entity target) {
		// Entities in another level are never visible; otherwise the check runs eye to eye through
		// CombatSight with this special as the context entity.
		return target.level() == level() && CombatSight.visible(level(), getEyePosition(), target.getEyePosition(), this);
	}

	@Override
	public void baseTick() {
		super.baseTick();
		// These specials play their ambient sound on their own interval
		if ((kind == SpecialKind.SMOKER || kind == SpecialKind.BOOMER || kind == SpecialKind.CHARGER || kind == SpecialKind.JOCKEY || kind == SpecialKind.SPITTER) && isAlive() && 1 < ambientSoundTime++) {
			ambientSoundTime = -getAmbientSoundInterval();
			playAmbientSound();
		}
	}

	@Override
	public void tick() {
		// When the JVM system property is set, the server turns NoAi on, which stops the AI part
		// of tick below.
		if (!level().isClientSide && Boolean.getBoolean("left2mine.profile.freezeNavigation")) setNoAi(true);
		// A managed special is discarded once the round is over or a new round with a different
		// seed has begun; unmanaged ones are left alone.
		if (level() instanceof ServerLevel server && (managed()
				&& (!MapSavedData.get(server).inGame() || MapSavedData.get(server).seed() != seed))) {
			discard();
			return;
		}
		// Invincible bots are never targeted
		if (getTarget() instanceof SurvivorBot bot && bot.invincible()) { setTarget(null); getNavigation().stop(); }
		// Vanilla tick runs after the discard and target checks, so a removed or retargeted
		// special does not move this tick.
		super.tick();
		if (level().isClientSide && climbing()) {
			// Keep body and head aligned with the climb direction
			yBodyRot = getYRot();
			yHeadRot = getYRot();
		}
		// Copied every server tick so the client flag never lags behind the effect by more than a
		// tick.
		if (!level().isClientSide) entityData.set(BILED, hasEffect(SpecialContent.INFECTED_BILE));
		if (kind == SpecialKind.WITCH) {
			boolean seated = action() == 0 && anger() < 850;
			// Refresh the hitbox only when the seated state changes
			if (seated != seatedDimensions) {
				seatedDimensions = seated;
				refreshDimensions();
			}
		}
		// Runs on both sides and before the AI guard, so fire applies even to dead or AI-less
		// specials.
		MolotovFire.burn(this);
		// Everything below is server AI for living specials with AI enabled.
		if (level().isClientSide || !isAlive() || isNoAi()) return;
		// A jockey still riding without a captive dismounts
		if (kind == SpecialKind.JOCKEY && captive == null && isPassenger()) {
			stopRiding();
			setNoGravity(false);
		}
		// All timers count down or up once per AI tick and never below zero.
		cooldown = Math.max(0, cooldown - 1);
		attackDelay = Math.max(0, attackDelay - 1);
		actionTicks++;
		warningTicks = Math.max(0, warningTicks - 1);
		// Climbing replaces the whole AI tick; only the crest-phase claw below can happen.
		if (climbing()) {
			LivingEntity target = getTarget();
			// At the crest of a climb the special can still claw its target
			if (climbPose() == 3 && target != null && valid(target)) {
				float damage = switch (kind) {
					case JOCKEY -> JockeyRules.clawDamage(difficulty());
					case CHARGER -> ChargerRules.punchDamage(difficulty());
					case TANK -> SurvivorState.down(target)
						? L4D2Balance.tankDowned(difficulty()) : L4D2Balance.specialClaw(kind, difficulty());
					case WITCH -> SurvivorState.down(target) || SpecialContent.restrained(target)
						? L4D2Balance.witchDowned(difficulty()) : L4D2Balance.specialClaw(kind, difficulty());
					default -> L4D2Balance.specialClaw(kind, difficulty());
				};
				// Swing delay in ticks: 30 for the Tank, 10 for the Witch, 20 for others.
				melee(target, distanceTo(target), visibleTo(target), damage,
						kind == SpecialKind.TANK ? 30 : kind == SpecialKind.WITCH ? 10 : 20);
			}
			return;
		}
		// The hunter's windup counter only advances while it is free.
		if (kind == SpecialKind.HUNTER && captive == null) pounceTicks++;
		var region = MapSavedData.get((ServerLevel) level());
		// Event aggression is true during survival play or a panic event, as
		// SpecialAiStyle.pressure combines them.
		boolean eventAggression = SpecialAiStyle.pressure(
				region.booleanValue("survivalInGame"), region.booleanValue("inPanicEvent"));

		// Handlers are checked in priority order, and each returns so that only one runs per tick.
		if (captive != null) {
			tickCaptive();
			return;
		}
		if (kind == SpecialKind.CHARGER && action() != 0) {
			tickCharger();
			return;
		}
		if (kind == SpecialKind.JOCKEY && action() != 0) {
			tickJockeyLeap();
			return;
		}
		if (kind == SpecialKind.SPITTER && action() != 0) {
			tickSpitter();
			return;
		}
		// An idle Tank wakes on event aggression or once a survivor can see it
		if (kind == SpecialKind.TANK && !alerted()) {
			if (eventAggression || SurvivorActor.team((ServerLevel) level()).stream()
					.anyMatch(player -> valid(player) && visibleTo(player))) alert();
			else { getNavigation().stop(); return; }
		}

		if (kind == SpecialKind.WITCH && action() == 0) {
			witchIdle();
			// agitationTicks starts at 0, so the first agitated tick cries at once and then every
			// 60 ticks; calming down resets it.
			if (action() == 0 && anger() > 600) {
				// An agitated Witch cries angrily every 60 ticks
				if (agitationTicks % 60 == 0) sound("cryangry");
				agitationTicks++;
			} else agitationTicks = 0;
			return;
		}
		if (kind == SpecialKind.WITCH && action() == 3) {
			// A fleeing Witch vanishes once no player can see her
			if (tickCount % 10 == 0 && level().players().stream()
					.filter(SpecialInfected::valid).noneMatch(this::visibleTo)) {
				discard();
				return;
			}
			// She flees from any valid survivor within 10 blocks. With none near and her path
			// done, retreating is cleared so the next retreat plans a fresh route.
			LivingEntity survivor = SurvivorActor.nearest((ServerLevel) level(), this, 10,
					SpecialInfected::valid);
			if (survivor != null) retreat(survivor, 0.9, 1.0);
			else if (getNavigation().isDone()) retreating = false;
			InfectedFacing.followRoute(this);
			return;
		}

		LivingEntity nearest = getTarget();
		boolean grab = kind == SpecialKind.HUNTER || kind == SpecialKind.SMOKER
				|| kind == SpecialKind.CHARGER || kind == SpecialKind.JOCKEY;
		// A new target is picked when the current one is missing or invalid, when a grabbing
		// kind's target is already pinned, or when a non-witch's target is more than 50 blocks
		// away (2500 squared).
		if (getTarget() == null || !valid(getTarget()) || !valid(nearest)
				|| grab && SpecialContent.restrained(nearest)
				|| kind != SpecialKind.WITCH && getTarget() != null && distanceToSqr(getTarget()) > 2500) {
			// A chasing witch that loses her target turns to flee instead of picking a new one.
			if (kind == SpecialKind.WITCH && action() == 2) {
				action(3);
				sound("flee");
				return;
			}
			nearest = SurvivorActor.nearest((ServerLevel) level(), this, 50,
					player -> valid(player) && (!grab || !SpecialContent.restrained(player)));
			// Fall back to restrained survivors when no free one is near
			if (nearest == null && grab) nearest = SurvivorActor
					.nearest((ServerLevel) level(), this, 50, SpecialInfected::valid);
			setTarget(nearest);
		}

		if (cooldown == 0 && (kind == SpecialKind.SPITTER || kind == SpecialKind.BOOMER)) {
			// Ranged specials prefer survivors that are already pinned
			LivingEntity victim = SurvivorActor.nearest((ServerLevel) level(), this, 50,
					player -> valid(player) && SpecialContent.restrained(player));
			if (victim != null) setTarget(victim);
		}
		LivingEntity target = getTarget();
		// With nothing to chase, every attack counter and approach state is reset and the special
		// stands still.
		if (target == null) {
			charge = 0;
			pounceTicks = 0;
			retreating = false;
			ambush.reset();
			stalker.reset();
			getNavigation().stop();
			return;
		}
		// Tank footstep every 10 ticks, only on the ground and only while moving.
		if (kind == SpecialKind.TANK && tickCount % 10 == 0 && onGround()
			&& getDeltaMovement().horizontalDistanceSqr() > 1.0E-3) sound("step");
		boolean canSee = hasLineOfSight(target);
		double distance = distanceTo(target);
		boolean restrained = SpecialContent.restrained(target);
		// Ranged kinds may back away from a close target; starting a retreat drops any ambush or
		// stalk progress.
		boolean retreat = SpecialAiStyle.rangedRetreat(kind, aiStyle, distance, cooldown, tickCount, charge);
		// Retreating drops any ambush or stalk in progress
		if (retreat) { ambush.reset(); stalker.reset(); }
		// Counts as fleeing only if retreat() actually found a path. The near-threat speed is 1.2
		// for the RANGED style and 1.1 otherwise.
		boolean fleeing = retreat && retreat(target, 1.1, aiStyle == SpecialAiStyle.RANGED ? 1.2 : 1.1);
		if (!retreat) retreating = false;
		// Event aggression skips ambushing and stalking
		boolean ambushing = false;
		if (!fleeing) {
			if (eventAggression) { ambush.reset(); stalker.reset(); }
			else {
				// Both helpers tick every time and their results are OR'd, so either one can own
				// movement. The hunter is ready once pounceTicks is at least -10; other kinds once
				// their cooldown is 0.
				ambushing = ambush.tick(target, canSee, distance);
				ambushing |= stalker.tick(target, distance,
						kind == SpecialKind.HUNTER ? pounceTicks >= -10 : cooldown == 0);
			}
		}
		// Repath toward the target once a second
		if (tickCount % 20 == 0 && action() != 1
				&& !fleeing && !ambushing) {
			Path path = getNavigation().createPath((Entity) target, 0);
			if (path != null) getNavigation().moveTo(path, 1);
		}

		switch (kind) {
			case HUNTER -> {
				// Someone already holds the target; just claw it
				if (restrained) {
					action(0);
					if (!fleeing) melee(target, distance, canSee,
							L4D2Balance.specialClaw(kind, difficulty()), 20);
				} else if (action() == 2) {
					// Mid-pounce: latch on once close enough
					if (Math.min(distanceToSqr(target.position()),
								distanceToSqr(target.position().add(0, target.getBbHeight(), 0))) < 1.5) {
						capture(target);
					} else {
						// A landed miss ends the pounce
						if (onGround() && actionTicks > 2) action(0);
					}
				} else {
					// Below -10, set after a pounce or release, the hunter claws instead of
					// winding up.
					if (pounceTicks < -10) {
						action(0);
						if (!fleeing) melee(target, distance, canSee,
								L4D2Balance.specialClaw(kind, difficulty()), 20);
					} else if (mayStartSpecialAttack(eventAggression) && !fleeing
							&& clearPounce(target) && (distance < 20 || action() == 1)) {
						action(1);
						movementAttackStarted();
						// Two-tick slowness refreshed every windup tick keeps the hunter almost
						// still while crouched.
						addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 2, 2, true, false));
						// warningTicks limits the stalk cue to once per 60 ticks.
						if (warningTicks == 0) {
							sound("stalk");
							warningTicks = 60;
						}
						// Leaps only from the ground once the windup is long enough, aiming at a
						// point within half a block of the target's feet.
						if (pounceTicks >= SpecialAiRules.hunterWindup(difficulty()) && onGround()) {
							Vec3 jumpTarget = target.position().add(random.nextDouble() - 0.5, 0, random.nextDouble() - 0.5);
							setDeltaMovement(SpecialAiRules.pounce(position(), jumpTarget));
							getNavigation().stop();
							setOnGround(false);
							hasImpulse = true;
							action(2);
							// Restarts the counter at -10 to 19. Since it keeps counting during
							// the pounce, the random start varies how soon the next windup
							// completes.
							pounceTicks = -10 + random.nextInt(30);
							sound("pounce");
						}
					} else {
						// Leaving the windup early loses all progress.
						if (action() == 1) action(0);
						pounceTicks = 0;
					}
				}
			}
			case BOOMER -> {
				// Keep vomiting until the spray has run its course
				if (action() == 1) {
					getNavigation().stop();
					bileSpray(target);
					if (actionTicks >= 40) {
						action(0);
						cooldown = 600;
					}
					break;
				}
				boolean abilityReady = cooldown == 0;
				// Vomit starts only within 5 blocks with sight. Claws are used only while the
				// cooldown runs, so a ready boomer out of range just approaches.
				boolean boomerVomit = distance < VOMIT_START_RANGE && canSee && cooldown == 0;
				if (mayStartSpecialAttack(eventAggression) && boomerVomit) {
					action(1);
					sound("vomit");
				} else if (!abilityReady) melee(target, distance, canSee,
						L4D2Balance.specialClaw(kind, difficulty()), 20);
			}
			case CHARGER -> {
				// Claws only while the charge is unavailable. A charge is considered every 5 ticks
				// and starts only when ChargerMovement confirms a clear intercept.
				boolean abilityReady = cooldown == 0 && !restrained;
				boolean chargeReady = !restrained && ChargerRules.canStart(
						target.position().subtract(position()).horizontalDistance(),
						canSee, onGround(), cooldown);
						boolean mayCharge = mayStartSpecialAttack(eventAggression)
								&& chargeReady && tickCount % 5 == 0;
						boolean ready = mayCharge && ChargerMovement.canIntercept(this, target);
						if (ready) {
					action(1);
					movementAttackStarted();
					sound("warn");
				} else if (!abilityReady) melee(target, distance, canSee,
						ChargerRules.punchDamage(difficulty()), 20);
			}
			case SMOKER -> {
				boolean abilityReady = cooldown == 0 && !restrained;
				// charge counts windup ticks. The first tick sends the warning and enters action
				// 1, navigation stays stopped, and the tongue fires once the count reaches the
				// windup.
				boolean tongueReady = !restrained && canSee && canLaunchTongue(target) && cooldown == 0;
				if (mayStartSpecialAttack(eventAggression) && tongueReady) {
					if (++charge == 1) {
						if (warningTicks == 0) {
							sound("warn");
							warningTicks = SpecialAiRules.smokerWindup(difficulty());
						}
						action(1);
					}
					getNavigation().stop();
					if (charge >= SpecialAiRules.smokerWindup(difficulty())) {
						// The count resets after the attempt even when capture fails, so a failed
						// tongue starts a new windup.
						if (capture(target)) sound("launchtongue");
						charge = 0;
					}
				} else {
					// Losing the shot resets the windup
					charge = 0;
					action(0);
				}
				// Claw while the tongue is not available
				if (captive == null && !abilityReady && !fleeing) melee(target, distance, canSee,
						L4D2Balance.specialClaw(kind, difficulty()), 20);
			}
			case SPITTER -> {
				// The spit start time is written to POUND_START, which spitPhase reads for the
				// windup animation.
				boolean abilityReady = cooldown == 0;
				boolean spit = SpitterRules.canSpit(distance, canSee, cooldown);
				if (mayStartSpecialAttack(eventAggression) && spit) {
					action(1);
					entityData.set(POUND_START, level().getGameTime());
					getNavigation().stop();
					sound("warn");
				} else if (!abilityReady) melee(target, distance, canSee,
						L4D2Balance.specialClaw(kind, difficulty()), 20);
			}
			case JOCKEY -> {
				// The leap needs the target free and JockeyRules.canLeap satisfied; without it the
				// jockey claws only while its cooldown runs.
				boolean abilityReady = cooldown == 0 && !restrained;
				boolean leapReady = !restrained && JockeyRules.canLeap(distance, canSee, onGround(), cooldown);
				if (mayStartSpecialAttack(eventAggression) && leapReady) {
					action(1);
					getNavigation().stop();
					sound("warn");
				} else if (!abilityReady) melee(target, distance, canSee,
						JockeyRules.clawDamage(difficulty()), 20);
			}
			// A Tank deals its downed-survivor damage when the target is down and its normal claw
			// otherwise.
			case TANK -> melee(target, distance, canSee,
					SurvivorState.down(target) ? L4D2Balance.tankDowned(difficulty())
						: L4D2Balance.specialClaw(SpecialKind.TANK, difficulty()), 30);
			// A Witch uses her downed damage against downed or restrained survivors and her normal
			// claw otherwise.
			case WITCH -> melee(target, distance, canSee, !SurvivorState.down(target)
					&& !SpecialContent.restrained(target) ? L4D2Balance.specialClaw(kind, difficulty())
					: L4D2Balance.witchDowned(difficulty()), 10);
		}
		// While idle and not swinging it pursues or follows its route; during any action it only
		// turns to face the target.
		if (action() == 0 && !swinging) {
			if (!fleeing && directAttackMode(eventAggression)) InfectedFacing.pursue(this, target);
			else InfectedFacing.followRoute(this);
		} else getLookControl().setLookAt(target, 90, 90);
	}

	/** Whether the current AI style lets a special attack begin. */
	private boolean mayStartSpecialAttack(boolean eventAggression) {
		// DIRECT and RANGED styles may always attack; stalker and ambusher wait for their movement
		// helpers to allow it.
		return eventAggression || (aiStyle == SpecialAiStyle.STALKER ? stalker.mayAttack()
				: aiStyle != SpecialAiStyle.AMBUSHER || ambush.mayAttack());
	}

	private void movementAttackStarted() {
		// Only the stalker helper is told that an attack began.
		if (aiStyle == SpecialAiStyle.STALKER) stalker.attackStarted();
	}

	/** Tank and Witch reach further than the other specials. */
	double meleeReachSqr(LivingEntity target) {
		// Compared against squared distance. A Tank against a 0.6-wide target gives (8 + 0.6) *
		// 0.75 = 6.45, about 2.54 blocks; the default gives 1.95, about 1.40 blocks.
		float reach = switch (kind) {
			case TANK -> 8f;
			case WITCH -> 5f;
			default -> 2f;
		};
		return (reach + target.getBbWidth()) * 0.75;
	}

	private void melee(LivingEntity target, double distance, boolean canSee, float damage, int delay) {
		// A swing needs reach, sight, an expired delay and no fence in the way; otherwise nothing
		// happens, including no sound.
		if (distance * distance <= meleeReachSqr(target) && canSee && attackDelay == 0
			// Never swing through a solid fence
			&& FenceMelee.clear(this, target)) {
			// The delay starts whether or not the hit lands.
			attackDelay = delay;
			// Chargers always swing the main hand; others pick a hand at random
			swing(kind != SpecialKind.CHARGER && !random.nextBoolean() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
			if (kind == SpecialKind.HUNTER) {
				// Claw sound, distinct from the pounce
				sound("shred");
			}
			boolean hit = hit(target, damage);
			if (kind == SpecialKind.CHARGER) {
				sound("melee");
				// Impact sound only on a landed hit
				if (hit) sound("punch");
			}
			// A landed hit from a non-boss slows the victim for 40 ticks at amplifier 1.
			if (hit && !kind.boss()) target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 2 * 20, 1, true, false));
			// A Tank hit knocks a free survivor away
			if (hit && kind == SpecialKind.TANK && target.isAlive() && !target.isSpectator()
				&& !SpecialContent.restrained(target)) {
				BotSpeech.tankPound(target);
				// Amplifier 99 for 30 ticks keeps the victim from walking against the push.
				target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 99, true, false));
				Vec3 away = target.position().subtract(position()).multiply(1, 0, 1);
				// If the two stand on the same spot, the push follows the Tank's facing instead.
				if (away.lengthSqr() < 1.0E-8) away = Vec3.directionFromRotation(0, getYRot());
				// The push is 2 blocks per tick away from the Tank plus half the victim's own
				// horizontal motion.
				Vec3 delta = target.getDeltaMovement().multiply(0.5, 0, 0.5)
					.add(away.normalize().scale(2.0));
				// Small lift that never pulls the victim down
				target.setDeltaMovement(delta.x, Mth.clamp(getY() - target.getY() + 0.3, 0, 0.3), delta.z);
				target.hasImpulse = true;
				target.hurtMarked = true;
				// Marks the victim as being pushed for 30 ticks; capture sets it back to 0.
				SurvivorState.data(target).putInt("tankPushTicks", 30);
			}
			if (kind == SpecialKind.TANK) {
				sound("hit");
			}
		}
	}

	/** Clear eye-to-eye line for a pounce. */
	private boolean clearPounce(LivingEntity target) {
		// Unloaded chunks count as blocked, so no clip is run across them.
		if (!CombatSight.chunksLoaded(level(), getEyePosition(), target.getEyePosition())) return false;
		return level().clip(new ClipContext(getEyePosition(), target.getEyePosition(),
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
	}

	/**
	 * Returns false and leaves retreating unchanged when no spot farther from the threat than this
	 * special exists or no path reaches it; while a path is running it only updates the speed.
	 */
	private boolean retreat(LivingEntity threat, double far, double near) {
		if (!retreating || getNavigation().isDone()) {
			// Pick a random spot away from the threat
			Vec3 target = DefaultRandomPos.getPosAway(this, 16, 7, threat.position());
			// Rejects spots that would bring the special closer to the threat.
			if (target == null || threat.distanceToSqr(target) <= threat.distanceToSqr(this)) return false;
			Path path = getNavigation().createPath(target.x, target.y, target.z, 0);
			if (path == null) return false;
			getNavigation().moveTo(path, far);
			retreating = true;
		}
		// Run faster while the threat is within 7 blocks
		getNavigation().setSpeedModifier(distanceToSqr(threat) < 49 ? near : far);
		return true;
	}

	private boolean hit(LivingEntity player, float amount) {
		// Damage uses the mod's "maul" damage type, and the lookup throws if the registry lacks
		// it.
		Registry<DamageType> types = level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
		boolean hit = player.hurt(new DamageSource(
				types.getHolderOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, CombatContent.id("maul"))), this),
				amount);
		// Sets a 10-tick immunity after every call. Hold handlers zero invulnerableTime before
		// calling so their periodic damage always lands.
		player.invulnerableTime = 10;
		return hit;
	}

	/** Latches or restrains a survivor; returns whether this attempt actually took a hold. */
	public boolean capture(LivingEntity target) {
		// Only the four grabbing kinds capture, on the server, in the same level, against a valid
		// and unrestrained survivor, and only while nothing else is held.
		if ((kind != SpecialKind.HUNTER && kind != SpecialKind.SMOKER && kind != SpecialKind.CHARGER && kind != SpecialKind.JOCKEY)
				|| level().isClientSide || target.level() != level() || !valid(target)
				|| SpecialContent.restrained(target) || captive != null) return false;
		// A jockey can grab only mid-leap, within 2 blocks (4 squared), a standing survivor in
		// sight.
		if (kind == SpecialKind.JOCKEY && (action() != 2
				|| distanceToSqr(target) > 4 || SurvivorState.down(target)
				|| !hasLineOfSight(target))) return false;
		// A charger can grab only mid-run, within 2 blocks, with sight.
		if (kind == SpecialKind.CHARGER && (action() != 2
				|| distanceToSqr(target) > 4 || !hasLineOfSight(target))) return false;
		// The tongue needs a clear line at attach time too
		if (kind == SpecialKind.SMOKER && !canLaunchTongue(target)) return false;
		// Grace ticks before the tongue restrains a standing victim
		entityData.set(GRACE, kind == SpecialKind.SMOKER && !SurvivorState.down(target) ? SpecialAiRules.SMOKER_CONTROL_WINDOW : 0);
		// From here on the hold is taken; every later failure path must go through release to undo
		// it.
		captive = target;
		entityData.set(VICTIM, target.getId());
		// The attach time feeds meleeCanBreakTongue.
		if (kind == SpecialKind.SMOKER) tongueAttachedAt = level().getGameTime();
		// Action 2 marks the hold for hunter and smoker; the charger is already in 2, and the
		// jockey moves on to 3 below.
		action(2);
		getNavigation().stop();
		// Angle the victim is held at, taken from this special's own yaw
		if (kind != SpecialKind.CHARGER) {
			// The hunter holds the victim at its own yaw; smoker and jockey use the reverse of
			// their head yaw, wrapped to -180..180. The charger's angle was already set at launch.
			entityData.set(RESTRAINT_ANGLE, kind == SpecialKind.HUNTER
				? getYRot() : Mth.wrapDegrees(yHeadRot + 180));
		}
		// Ten-tick effects; the hold handlers refresh them each tick, so they lapse soon after a
		// hold ends.
		if (!smokeGrace()) target.addEffect(new MobEffectInstance(restraintEffect(), 10, 0, true, false));
		if (!smokeGrace()) {
			Pose restrainedPose = kind == SpecialKind.CHARGER || kind == SpecialKind.JOCKEY
					? Pose.STANDING : Pose.SWIMMING;
			SurvivorActor.pose(target, restrainedPose);
		}
		SurvivorState.data(target).putInt("tankPushTicks", 0);
		if (kind == SpecialKind.JOCKEY) {
			action(3);
			setNoGravity(true);
			jockeyHeading = Vec3.directionFromRotation(0, target.getYRot());
			jockeyResistance = Vec3.ZERO;
			jockeyInputAt = -100;
			// If mounting fails, release undoes the hold and cooldowns apply, and the capture
			// reports failure.
			if (!startRiding(target, true)) {
				release();
				return false;
			}
			if (target instanceof ServerPlayer player) {
				// Tell the client about the new passenger right away
				player.connection.send(new ClientboundSetPassengersPacket(target));
			}
			// Snap into the saddle now rather than on the next movement tick
			target.positionRider(this);
			setDeltaMovement(Vec3.ZERO);
			sound("ride");
		}
		// During smoker grace the victim may keep using an item; the hold stops it once grace
		// ends.
		if (!smokeGrace()) target.stopUsingItem();
		BotSpeech.captured(this, target);
		return true;
	}

	private Holder<MobEffect> restraintEffect() {
		// The same mapping is used to remove the effect on release and handover, so the applied
		// and removed effects always match.
		return kind == SpecialKind.JOCKEY ? SpecialContent.JOCKEYED
			: kind == SpecialKind.CHARGER ? SpecialContent.CHARGED
			: kind == SpecialKind.HUNTER ? SpecialContent.PINNED : SpecialContent.SMOKED;
	}

	/** Stands still through the windup, then spits one projectile. */
	private void tickSpitter() {
		LivingEntity target = getTarget();
		int windup = SpitterRules.windup(difficulty());
		getNavigation().stop();
		setDeltaMovement(0, getDeltaMovement().y, 0);
		if (actionTicks <= windup) {
			// The windup is cancelled if the target is lost, out of sight, or beyond 24 blocks
			// (576 squared).
			if (getTarget() == null || !valid(getTarget()) || !valid(target)
				|| !hasLineOfSight(target) || distanceToSqr(target) > 576) {
				// A lost target cancels the windup
				action(0);
				// A cancelled windup waits 20 ticks before trying again.
				cooldown = 20;
				return;
			}
			getLookControl().setLookAt(target, 90, 90);
			// Fires on exactly the last windup tick, from just in front of the eyes toward a point
			// 0.1 above the target's feet.
			if (actionTicks == windup) {
				SpitProjectile spit = new SpitProjectile(CombatContent.SPIT_ENTITY.get(), level());
				spit.setOwner(this);
				spit.setPos(getEyePosition().add(getLookAngle().scale(0.35)));
				spit.setDeltaMovement(SpitterRules.launch(spit.position(), target.position().add(0, 0.1, 0)));
				((ServerLevel) level()).addFreshEntity(spit);
				cooldown = SpitterRules.COOLDOWN;
				sound("spit");
			}
		}
		// The spit cycle ends after the windup plus the recovery time, even if the windup was
		// never reached.
		if (actionTicks >= windup + SpitterRules.RECOVERY) action(0);
	}

	/** Jockey windup, leap and landing recovery. */
	private void tickJockeyLeap() {
		LivingEntity target = getTarget();
		getNavigation().stop();
		if (action() == 1) {
			// Horizontal motion is zeroed during the windup so the jockey crouches in place.
			setDeltaMovement(0, getDeltaMovement().y, 0);
			// A lost or already pinned target sends the jockey into recovery instead of idle, so
			// the miss cooldown still applies.
			if (getTarget() == null || !valid(getTarget()) || !valid(target) || SpecialContent.restrained(target)) {
				action(4);
				return;
			}
			if (actionTicks >= JockeyRules.windup(difficulty())) {
				if (!hasLineOfSight(target)) {
					// No sight at launch: recover instead of leaping
					action(4);
					return;
				}
				setDeltaMovement(JockeyRules.leap(position(), target.position()));
				setOnGround(false);
				hasImpulse = true;
				action(2);
				sound("leap");
			}
		} else if (action() == 2) {
			// Grab any survivor touched in flight
			for (LivingEntity player : level().getEntitiesOfClass(LivingEntity.class,
					getBoundingBox().inflate(0.3), SpecialInfected::valid)) {
				if (capture(player)) return;
			}
			// The leap counts as a miss once it lands after more than 4 ticks or has lasted more
			// than 40.
			if ((actionTicks > 4 && onGround()) || actionTicks > 40) {
				action(4);
				sound("miss");
			}
		} else if (action() == 4 && actionTicks >= JockeyRules.MISS_RECOVERY) {
			action(0);
			cooldown = JockeyRules.MISS_COOLDOWN;
		}
	}

	/** Records the ridden victim's steering input, at most once per tick. */
	public void resistJockey(LivingEntity player, float strafe, float forward) {
		// Input counts only from the ridden player while riding, and at most once per game tick;
		// later calls in the same tick are ignored.
		if (kind != SpecialKind.JOCKEY || captive != player || action() != 3
			|| level().isClientSide || jockeyInputAt == level().getGameTime()) return;
		jockeyResistance = JockeyRules.boundedInput(strafe, forward);
		jockeyInputAt = level().getGameTime();
	}

	private void chooseJockeyHeading() {
		// Tries 16 directions 22.5 degrees apart. Directions where a test carry of 0.55 moves the
		// victim less than 0.45 are skipped; if all are skipped the old heading stays.
		Vec3 best = jockeyHeading;
		double bestScore = -Double.MAX_VALUE;
		List<LivingEntity> teammates = SurvivorActor.team((ServerLevel) level()).stream()
				.filter(p -> p != captive && valid(p) && !SurvivorState.down(p)).toList();
		for (int i = 0; i < 16; i++) {
			double yaw = i * Math.PI / 8;
			Vec3 candidate = new Vec3(Math.sin(yaw), 0, Math.cos(yaw));
			Vec3 moved = ChargerMovement.carry(captive, candidate.scale(.55).add(0, -.08, 0), 1.1);
			if (moved.horizontalDistance() < .45) continue;
			double opening = teammates.stream().mapToDouble(p -> p.distanceToSqr(
					captive.position().add(candidate.scale(3)))).min().orElse(0);
			// Score is the squared distance from the nearest standing teammate to a point 3 blocks
			// ahead, capped at 400 (20 blocks), plus twice the alignment with the current heading.
			// A teammate 10 blocks off gives 100 plus up to 2.
			double score = Math.min(opening, 400) + candidate.dot(jockeyHeading) * 2;
			if (score > bestScore) { bestScore = score; best = candidate; }
		}
		jockeyHeading = best;
	}

	/** Steers the ridden survivor and claws it every second. */
	private void tickJockeyRide() {
		// A downed victim or a lost mount ends the ride
		if (SurvivorState.down(captive) || getVehicle() != captive) { release(); return; }
		getNavigation().stop();
		setDeltaMovement(Vec3.ZERO);
		captive.addEffect(new MobEffectInstance(SpecialContent.JOCKEYED, 10, 0, true, false));
		SurvivorActor.pose(captive, Pose.STANDING);
		captive.stopUsingItem();
		// actionTicks is already 1 on the first ride tick, so a heading is chosen at once and then
		// every 10 ticks.
		if (actionTicks % 10 == 1) chooseJockeyHeading();
		// Victim input counts for 10 ticks after it arrives
		Vec3 input = level().getGameTime() - jockeyInputAt <= 10 ? jockeyResistance : Vec3.ZERO;
		Vec3 carried = JockeyRules.rideMotion(jockeyHeading, input);
		// Motion is dropped if it would cross into unloaded chunks or take the victim's box
		// outside the world border.
		if (!CombatSight.chunksLoaded(level(), captive.position(), captive.position().add(carried))
			|| !level().getWorldBorder().isWithinBounds(captive.getBoundingBox().move(carried)))
			carried = Vec3.ZERO;
		Vec3 moved = ChargerMovement.carry(captive, carried, 1.1);
		// If the carry moved the victim more than 0.01 blocks off the intended step, the way is
		// blocked: the tick's motion is dropped and a new heading is chosen.
		if (moved.subtract(carried).horizontalDistanceSqr() > 1.0E-4) {
			carried = Vec3.ZERO;
			moved = Vec3.ZERO;
			chooseJockeyHeading();
		}
		// Synced so clients can follow the ride
		entityData.set(JOCKEY_DRIVE, new Vector3f((float) carried.x, 0, (float) carried.z));
		// Only bots are moved here. For player victims this method just publishes JOCKEY_DRIVE.
		if (captive instanceof SurvivorBot) {
			captive.move(MoverType.SELF, moved);
			captive.setDeltaMovement(0, captive.getDeltaMovement().y, 0);
			captive.hasImpulse = true;
		}
		// Turns the heading into a Minecraft yaw; a heading of (0, 0, 1) gives 90 - 90 = 0.
		float yaw = (float) (Math.atan2(jockeyHeading.z, jockeyHeading.x) * 180 / Math.PI) - 90;
		setYRot(yaw);
		yBodyRot = yaw;
		yHeadRot = yaw;
		entityData.set(RESTRAINT_ANGLE, yaw);
		if (captive == null) return;
		if (!valid(captive) || SurvivorState.down(captive)) { release(); return; }
		// The periodic claw zeroes immunity first so it always lands; the ride sound plays only on
		// claws that fall on a multiple of 60 ticks.
		if (actionTicks % JockeyRules.DAMAGE_INTERVAL == 0) {
			captive.invulnerableTime = 0;
			hit(captive, L4D2Balance.jockeyRide(difficulty()));
			swing(InteractionHand.MAIN_HAND);
			if (actionTicks % 60 == 0) sound("ride");
		}
	}

	/** Charger windup, run, carry, pound and recovery. */
	private void tickCharger() {
		LivingEntity target = getTarget();
		// Outside the windup the charger and its body keep the fixed angle stored at launch.
		if (action() != 1) {
			getNavigation().stop();
			setYRot(restraintAngle());
			yBodyRot = restraintAngle();
			yHeadRot = restraintAngle();
		}
		if (action() == 1) {
			// The windup is abandoned with a 10-tick pause if the target is lost or pinned, or
			// ChargerRules no longer allows continuing.
			if (getTarget() == null || !valid(getTarget()) || !valid(target) || SpecialContent.restrained(target)
					|| !ChargerRules.canContinueWindup(target.position().subtract(position()).horizontalDistance(),
						hasLineOfSight(target))) {
				getNavigation().stop();
				// Short pause before trying again
				action(0);
				cooldown = 10;
				return;
			}
			getLookControl().setLookAt(target, 360, 360);
			// During the windup the charger re-aims its approach every 5 ticks (action ticks 1, 6,
			// 11 and so on).
			if (actionTicks % 5 == 1) getNavigation().moveTo(target, 1);
			if (actionTicks >= ChargerRules.windup(difficulty())) {
				getNavigation().stop();
				// Only launch from the ground with a clear run
				if (!onGround() || !ChargerMovement.canIntercept(this, target)) {
					action(0);
					cooldown = 10;
					return;
				}
				// Fixes direction, hit set, stall count, angle and distance for the whole run;
				// nothing re-aims after this.
				chargeDirection = ChargerRules.direction(position(), target.position());
				chargeHits.clear();
				chargeStallTicks = 0;
				entityData.set(RESTRAINT_ANGLE,
						(float) (Math.atan2(chargeDirection.z, chargeDirection.x) * 180 / Math.PI) - 90);
				chargeLastPosition = position();
				chargeDistance = 0;
				chargeStopped = false;
				setDeltaMovement(chargeDirection.x * ChargerRules.SPEED, getDeltaMovement().y, chargeDirection.z * ChargerRules.SPEED);
				hasImpulse = true;
				action(2);
				sound("charge");
			}
		} else if (action() == 2) {
			// The contact box is stretched back over the last tick's motion and padded by 0.25, so
			// a fast run does not skip over survivors it passed between ticks.
			Vec3 delta = position().subtract(chargeLastPosition);
			AABB contactBox = getBoundingBox().expandTowards(delta.scale(-1)).inflate(.25);
			chargeDistance += delta.horizontalDistance();
			chargeLastPosition = position();
			// Count ticks without real progress
			chargeStallTicks = actionTicks > 2 && delta.horizontalDistanceSqr() < 0.0004
					? chargeStallTicks + 1 : 0;
			boolean timeout = actionTicks >= ChargerRules.MAX_CHARGE_TICKS;
			// The run stops on a wall hit while moving less than 0.425, on reaching RANGE, in
			// water, on timeout or on a long stall, and chargeStopped keeps it stopped.
			boolean stop = chargeStopped || (horizontalCollision && delta.horizontalDistance() < .425)
				|| chargeDistance >= ChargerRules.RANGE || isInWater() || timeout || chargeStallTicks >= ChargerRules.STALL_TICKS;
			if (!stop) {
				// The last step is shortened so the run ends exactly at RANGE.
				Vec3 step = chargeDirection.scale(Math.min(ChargerRules.SPEED, ChargerRules.RANGE - chargeDistance));
				AABB swept = getBoundingBox().move(step);
				stop = !level().getWorldBorder().isWithinBounds(swept)
						|| !CombatSight.chunksLoaded(level(), position(), position().add(step));
				if (!stop) {
					setDeltaMovement(step.x, getDeltaMovement().y, step.z);
					hasImpulse = true;
				}
			}
			// Survivors must be in sight, unpinned and hit for the first time this run; they are
			// added to the hit set even when the pinned check then skips them.
			for (LivingEntity player : level().getEntitiesOfClass(LivingEntity.class, contactBox, SpecialInfected::valid)) {
				if (hasLineOfSight(player) && chargeHits.add(player.getUUID())
						&& !SpecialContent.restrained(player)) {
					// The first survivor hit is grabbed and takes the charge damage
					if (captive == null && capture(player)) {
						hit(player, ChargerRules.chargeDamage(difficulty()));
						sound("hit");
						continue;
					}
					// Everyone else is knocked aside
					hit(player, ChargerRules.collisionDamage());
					Vec3 away = ChargerRules.direction(position(), player.position());
					player.setDeltaMovement(away.scale(1.1).add(0, .25, 0));
					player.hurtMarked = true;
					player.hasImpulse = true;
				}
			}
			// Common infected in the way are flung aside
			for (CommonInfected common : level().getEntitiesOfClass(CommonInfected.class,
					contactBox, CommonInfected::isAlive)) {
				if (!chargeHits.add(common.getUUID())) continue;
				Vec3 away = ChargerRules.direction(position(), common.position());
				// A common standing on the charger's spot is flung sideways, perpendicular to the
				// run.
				if (away.lengthSqr() < 1.0E-3) away = new Vec3(chargeDirection.z, 0, -chargeDirection.x);
				common.setDeltaMovement(away.scale(1.1).add(0, .25, 0));
				common.hasImpulse = true;
			}
			if (stop) {
				chargeStopped = true;
				setDeltaMovement(0, getDeltaMovement().y, 0);
				// On landing it pounds if holding someone and recovers otherwise. In the air it
				// keeps waiting, except that a timeout with nobody held forces recovery.
				if (onGround() || isInWater()) {
					// Without a victim the charger recovers; with one it starts pounding
					action(captive == null ? 4 : 3);
					sound("hit");
				} else if (timeout && captive == null) action(4);
			}
		} else if (action() == 4) {
			setDeltaMovement(0, getDeltaMovement().y, 0);
			if (actionTicks >= ChargerRules.RECOVERY) {
				action(0);
				// The full charge cooldown follows only a recovery that runs its course.
				cooldown = ChargerRules.COOLDOWN;
			}
		}
		if (captive != null) {
			// Refreshed every tick while held
			captive.addEffect(new MobEffectInstance(SpecialContent.CHARGED, 10, 0, true, false));
			Pose chargerPose = action() == 2 ? Pose.STANDING : Pose.SWIMMING;
			SurvivorActor.pose(captive, chargerPose);
			captive.stopUsingItem();
			// The carried victim is kept 0.8 blocks ahead along the run; a victim more than 8
			// blocks (64 squared) off is placed there at once.
			Vec3 want = position().add(chargeDirection.scale(.8));
			Vec3 delta = want.subtract(captive.position());
			// Teleport instead of carrying when the victim is far behind
			if (delta.lengthSqr() > 64) { placeCaptive(want); delta = Vec3.ZERO; }
			Vec3 moved = ChargerMovement.carry(captive, delta, 1.1);
			// If the carry is blocked the run is ended, and pounding starts when the charger is on
			// the ground.
			if (moved.subtract(delta).horizontalDistanceSqr() > 1.0E-4) {
				chargeStopped = true;
				setDeltaMovement(0, getDeltaMovement().y, 0);
				if (onGround()) action(3);
			}
			// Move only as far as the carry allowed
			placeCaptive(captive.position().add(moved));
			captive.setDeltaMovement(Vec3.ZERO);
			captive.fallDistance = 0;
			captive.hurtMarked = true;
			if (action() == 3 && onGround()) {
				setDeltaMovement(0, getDeltaMovement().y, 0);
				// actionTicks restarts on entering pound, so blows land every POUND_INTERVAL ticks
				// after it, never on its first tick.
				if (actionTicks > 0 && actionTicks % ChargerRules.POUND_INTERVAL == 0) {
					captive.invulnerableTime = 0;
					hit(captive, ChargerRules.poundDamage(difficulty()));
					swing(InteractionHand.MAIN_HAND);
					sound("pound");
					sound("punch");
				}
			}
		}
	}

	/** Moves the captive; players are teleported so their client follows. */
	private void placeCaptive(Vec3 position) {
		// Player positions are owned by the client, so they are teleported; the relative rotation
		// flag leaves their view angles as they were.
		if (captive instanceof ServerPlayer player) {
			player.connection.teleport(position.x, position.y, position.z,
				player.getYRot(), player.getXRot(), RelativeMovement.ROTATION);
		} else captive.setPos(position);
	}

	/** Clear line from the smoker's eyes to the target's upper body. */
	public boolean canLaunchTongue(LivingEntity target) {
		if (target.level() != level()) return false;
		// Aims at 70 percent of the target's height, and treats unloaded chunks as blocked.
		Vec3 head = target.position().add(0, target.getBbHeight() * 0.7, 0);
		if (!CombatSight.chunksLoaded(level(), getEyePosition(), head)) return false;
		return level().clip(new ClipContext(getEyePosition(), head,
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, this))
			.getType() == HitResult.Type.MISS;
	}

	private void tickCaptive() {
		// A victim that became invalid, changed level or was removed ends the hold first.
		if (!valid(captive) || captive.level() != level() || captive.isRemoved()) {
			release();
			return;
		}
		// The charger does the 40-block check itself through its own carry, so it branches off
		// before that check.
		if (kind == SpecialKind.CHARGER) {
			tickCharger();
			return;
		}
		// Too far away: let go
		if (distanceToSqr(captive) > 40 * 40) {
			release();
			return;
		}
		if (kind == SpecialKind.JOCKEY) {
			tickJockeyRide();
			return;
		}
		getNavigation().stop();
		setDeltaMovement(Vec3.ZERO);
		if (kind == SpecialKind.HUNTER) captive.addEffect(new MobEffectInstance(SpecialContent.PINNED, 10, 0, true, false));
		if (smokeGrace()) {
			// Count down the smoker's grace ticks
			entityData.set(GRACE, entityData.get(GRACE) - 1);
			// During grace the pull starts after two ticks
			if (smokeGrace()) {
				// GRACE starts at the window and drops by one per tick, so this is the number of
				// grace ticks elapsed; the return skips the restraint effect and pose during
				// grace.
				if (SpecialAiRules.SMOKER_CONTROL_WINDOW - entityData.get(GRACE) >= SpecialAiRules.SMOKER_PULL_DELAY) pullSmokerVictim();
				return;
			}
		}
		if (kind == SpecialKind.SMOKER) captive.addEffect(new MobEffectInstance(SpecialContent.SMOKED, 10, 0, true, false));
		SurvivorActor.pose(captive, Pose.SWIMMING);
		captive.stopUsingItem();
		// Marks the hunter's victim every tick so its zeroed horizontal motion is sent to its
		// client.
		if (kind == SpecialKind.HUNTER) captive.hurtMarked = true;
		if (kind == SpecialKind.HUNTER) {
			setYRot(restraintAngle());
			yHeadRot = restraintAngle();
			yBodyRot = restraintAngle();
			// The hunter sits on the victim's position for the whole hold.
			setPos(captive.getX(), captive.getY(), captive.getZ());
			captive.setDeltaMovement(0, captive.getDeltaMovement().y, 0);
			// Damage every 10 ticks with immunity cleared; the shred cue plays on every second
			// blow.
			if (tickCount % 10 == 0) {
				if (tickCount % 20 == 0) sound("shred");
				// Claw every 10 ticks, alternating hands
				captive.invulnerableTime = 0;
				hit(captive, L4D2Balance.hunterPounce(difficulty()));
				swing(tickCount % 20 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
			}
		} else {
			// Look at the victim while pulling
			getLookControl().setLookAt(captive.getX(), captive.getY() + (SurvivorState.down(captive) ? 1 : 0),
				captive.getZ(), 90, 90);
			// Swing at a close victim every 8 ticks
			if (distanceTo(captive) < 2 && tickCount % 8 == 0) {
				swing(tickCount % 16 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
			}
			// Update the hold angle once a second
			if (tickCount % 20 == 0) entityData.set(RESTRAINT_ANGLE, Mth.wrapDegrees(yHeadRot + 180));
			pullSmokerVictim();
			// Constriction damage lands once a second, only while the victim is within 2 blocks.
			if (tickCount % 20 == 0 && distanceTo(captive) <= 2) hit(captive, L4D2Balance.smokerConstrict(difficulty()));
		}
	}

	/** Drags the victim toward the smoker, capping horizontal speed at 0.2. */
	private void pullSmokerVictim() {
		// Within one block the pull stops.
		if (distanceToSqr(captive) <= 1) return;
		Vec3 toward = position().subtract(captive.position()).multiply(1, 0, 1);
		if (toward.lengthSqr() < 1.0E-6) return;
		Vec3 motion = captive.getDeltaMovement();
		// Adds 0.04 per tick toward the smoker to the victim's own motion and caps the result at
		// 0.2, so a still victim reaches full pull speed after about five ticks, less any
		// friction.
		Vec3 horizontal = new Vec3(motion.x, 0, motion.z).add(toward.normalize().scale(0.04));
		if (horizontal.lengthSqr() > 0.2 * 0.2) horizontal = horizontal.normalize().scale(0.2);
		captive.setDeltaMovement(horizontal.x, motion.y, horizontal.z);
		captive.hurtMarked = true;
	}

	public void release() { release(null); }

	public void release(LivingEntity rescuer) {
		// Both are read before captive is cleared, because the cooldown and dismount below depend
		// on them.
		boolean jockeyDismount = kind == SpecialKind.JOCKEY && captive != null;
		LivingEntity released = captive;
		if (captive != null) {
			// A downed victim's position is stored as an anchor in the survivor data.
			if ((kind == SpecialKind.SMOKER || kind == SpecialKind.CHARGER) && SurvivorState.down(captive)) {
				// Remember where the downed victim was dropped
				CompoundTag data = SurvivorState.data(captive);
				data.putDouble("anchorX", captive.getX());
				data.putDouble("anchorY", captive.getY());
				data.putDouble("anchorZ", captive.getZ());
			}
			captive.removeEffect(restraintEffect());
			if (kind == SpecialKind.JOCKEY) {
				stopRiding();
				entityData.set(JOCKEY_DRIVE, new Vector3f());
				if (captive instanceof ServerPlayer player) {
					player.connection.send(new ClientboundSetPassengersPacket(captive));
				}
			}
			// A victim dropped mid-air keeps the charger's momentum and fall
			if (kind == SpecialKind.CHARGER && !onGround()) {
				captive.fallDistance = fallDistance;
				captive.setDeltaMovement(getDeltaMovement());
				captive.hurtMarked = true;
			}
			// The survivor state gets its post-release protection before the pose is reset.
			if (SurvivorActor.is(captive)) SurvivorState.protectAfterSpecialRelease(captive);
			// A downed victim keeps its downed pose.
			if (!SurvivorState.down(captive)) SurvivorActor.pose(captive, null);
			captive = null;
		}
		// These resets run even when nothing was held, so release also cancels any windup or
		// attack.
		tongueAttachedAt = Long.MIN_VALUE;
		entityData.set(GRACE, 0);
		entityData.set(VICTIM, -1);
		action(0);
		// Cooldown after any release: charger COOLDOWN, jockey INCAP_COOLDOWN for a downed victim
		// and SHOVED_COOLDOWN otherwise, smoker 300, others 100.
		cooldown = kind == SpecialKind.CHARGER ? ChargerRules.COOLDOWN
				: kind == SpecialKind.JOCKEY ? released != null && SurvivorState.down(released) ? JockeyRules.INCAP_COOLDOWN : JockeyRules.SHOVED_COOLDOWN
				: kind == SpecialKind.SMOKER ? 300 : 100;
		charge = 0;
		// At -20 the hunter claws until the counter climbs past -10 and it can wind up again.
		pounceTicks = -20;
		if (jockeyDismount) {
			// Hop back off the victim
			setNoGravity(false);
			// The jockey hops back 0.25 against its ride heading and up 0.2.
			setDeltaMovement(jockeyHeading.scale(-0.25).add(0, 0.2, 0));
			hasImpulse = true;
		}
		// Speech only when a different survivor caused the release.
		if (released != null && rescuer != null && released != rescuer && SurvivorActor.is(rescuer))
			BotSpeech.helped(rescuer, released, true);
	}

	/** Moves the hold from one survivor to another. */
	public void handoverVictim(LivingEntity from, LivingEntity to) {
		// Ignored unless the given survivor is the current captive and the new one is in the same
		// level; cooldowns and action stay as they are.
		if (captive != from || to.level() != level()) return;
		from.removeEffect(restraintEffect());
		SurvivorActor.pose(from, null);
		captive = to;
		entityData.set(VICTIM, to.getId());
		to.addEffect(new MobEffectInstance(restraintEffect(), 10, 0, true, false));
		if (kind == SpecialKind.JOCKEY) {
			stopRiding();
			// The jockey remounts the new victim; a failed remount is not checked here.
			startRiding(to, true);
		}
	}

	/** Shoving interrupts an attack or frees the captive; a shoved Witch is startled instead. */
	public boolean shove(LivingEntity player) {
		if (!SpecialAiRules.shoveAffects(kind)) return false;
		// A shoved spitter always gets a fresh cooldown, even when no spit was under way.
		if (kind == SpecialKind.SPITTER) cooldown = SpitterRules.COOLDOWN;
		if (kind == SpecialKind.WITCH) {
			startle(player);
			return false;
		}
		if (captive != null) {
			release(player);
		} else {
			action(0);
			charge = 0;
			// A shoved hunter's counter is lowered to at most -20, giving the same delay as a
			// release.
			if (kind == SpecialKind.HUNTER) pounceTicks = Math.min(pounceTicks, -20);
		}
		return true;
	}

	/** Sprays bile at survivors in range in front of the boomer. */
	private void bileSpray(LivingEntity target) {
		if (!(level() instanceof ServerLevel server)) return;
		// The boomer turns toward the target's eyes each tick of the vomit.
		Vec3 toTarget = target.getEyePosition().subtract(getEyePosition()).normalize();
		setYRot((float) (Math.atan2(toTarget.z, toTarget.x) * 180 / Math.PI) - 90);
		yHeadRot = getYRot();
		for (LivingEntity player : SurvivorActor.team(server)) {
			// Hits the target and any survivor in front of the boomer, each within 6 blocks and in
			// sight; it runs every tick of the 40-tick vomit.
			if (valid(player) && distanceTo(player) < VOMIT_SPRAY_RANGE && hasLineOfSight(player)
				&& (player == target || SpecialAiRules.facing(this, player))) {
				bile(player);
			}
		}
		server.sendParticles(CombatEffects.BILE.get(),
			getX(), getEyeY(), getZ(), 2, toTarget.x * .3, toTarget.y * .3, toTarget.z * .3, .2);
	}

	/** Applies bile unless the survivor is already biled. */
	private void bile(LivingEntity player) {
		// Existing bile is not refreshed, so repeated spray ticks do not extend it.
		if (!player.hasEffect(SpecialContent.BILE)) player.addEffect(new MobEffectInstance(
				SpecialContent.BILE, BILE_DURATION_TICKS, 0, true, false));
	}

	public void startle(LivingEntity player) {
		// Only an idle witch reacts. Anger jumps to 2000, above every threshold, and the chase
		// starts at once.
		if (kind == SpecialKind.WITCH && action() == 0) {
			entityData.set(ANGER, 2000);
			setTarget(player);
			action(2);
			sound("angry");
			BotSpeech.witchChasing(this, player);
			if (level() instanceof ServerLevel server) {
				// Every player on the server gets the startle message naming the survivor.
				for (ServerPlayer viewer : server.players()) viewer.sendSystemMessage(Component.translatable(
					"message.left2mine.witch_startled", player.getDisplayName()));
			}
		}
	}

	/** Fire fully angers an idle Witch. */
	public void angerFromFire() {
		// Sets full anger without startling; witchIdle then startles her at the next check that
		// finds a visible survivor.
		if (!level().isClientSide && isAlive() && kind == SpecialKind.WITCH && action() == 0) {
			entityData.set(ANGER, 2000);
		}
	}

	private void witchIdle() {
		getNavigation().stop();
		// Anger is updated every 5 ticks, so each amount below is per check.
		if (tickCount % 5 != 0) return;
		LivingEntity nearest = null;
		int delta = 0;
		for (LivingEntity player : SurvivorActor.team((ServerLevel) level())) {
			if (valid(player) && visibleTo(player) && distanceTo(player) < 20) {
				if (nearest == null || distanceToSqr(player) < distanceToSqr(nearest)) nearest = player;
				double distance = distanceTo(player);
				boolean facing = SpecialAiRules.facing(player, this);
				// Points per visible survivor within 20 blocks: proximity, extra when the survivor
				// faces her, and more for a lit flashlight. At 4 blocks, facing her with a light
				// on: 25 + 25 + 100 = 150.
				delta += distance < 2 ? 50 : distance < 5 ? 25 : distance < 10 ? 10 : 0;
				if (facing) {
					delta += (distance < 2 ? 75 : distance < 5 ? 25 : distance < 10 ? 10 : 0)
						+ (player instanceof Player human && Flashlight.on(human)
							? (distance < 2 ? 150 : distance < 5 ? 100 : distance < 10 ? 75 : 50) : 0);
				}
			}
		}
		int old = anger();
		// Without visible survivors anger decays by 10 above 600 and by 2 otherwise. At 150 per
		// check she goes from 0 past 1000 in 7 checks, about 35 ticks.
		int next = Math.max(0, old + (nearest != null ? delta : (old > 600 ? -10 : -2)));
		entityData.set(ANGER, next);
		// Bots call out the Witch once she turns angry
		if (old <= 600 && next > 600) BotSpeech.witchAngry(this);
		// Watch the nearest survivor when angry; attack at full anger
		if (nearest != null && anger() > 500) getLookControl().setLookAt(nearest);
		if (nearest != null && anger() >= 1000) startle(nearest);
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// A riding Jockey takes no suffocation damage
		if (kind == SpecialKind.JOCKEY && captive != null && source.is(DamageTypes.IN_WALL)) return false;
		// Damage and posture are recorded before the hit is applied, so a killing blow already has
		// them set when die runs.
		killingDamage = amount;
		killingPosture = kind == SpecialKind.HUNTER && action() != 0
				? 1
				: kind == SpecialKind.WITCH && action() == 0 && anger() < 850
					? 2 : 0;
		// A crowning shot skips the startle up front; if the witch survives it, she is startled
		// below once the hit is applied.
		boolean crown = source instanceof ShotDamage shot && shot.crowningHit();
		// Any survivor hit except a crown startles the Witch
		if (kind == SpecialKind.WITCH && source.getEntity() instanceof LivingEntity witchAttacker
				&& SurvivorActor.is(witchAttacker) && !crown) startle(witchAttacker);
		boolean hurt = super.hurt(source, amount);
		if (hurt && source.getEntity() instanceof LivingEntity survivor && SurvivorActor.is(survivor) && valid(survivor)) {
			// A Witch that survives a crown shot is startled after all
			if (kind == SpecialKind.WITCH && crown && isAlive()) startle(survivor);
			if (kind == SpecialKind.TANK && level() instanceof ServerLevel server)
				SpecialDirector.tankHit(server);
			// A free non-witch special turns on the survivor who hurt it, which also wakes a Tank.
			if (isAlive() && kind != SpecialKind.WITCH && captive == null) {
				setTarget(survivor);
				alert();
			}
		}
		return hurt;
	}

	@Override
	public void die(DamageSource source) {
		super.die(source);
		// corpseSent makes the death effects run once even if die is called again.
		if (!dead || corpseSent) return;
		corpseSent = true;
		if (kind == SpecialKind.TANK || kind == SpecialKind.WITCH) SpecialSoundNetwork.bossMusicEnd(this);
		BotSpeech.specialKilled(this, source);
		// The killer, if living, is passed as rescuer so the victim's release can trigger speech.
		release(source.getEntity() instanceof LivingEntity rescuer ? rescuer : null);
		GameFeed.specialKilled(this, source);
		if (kind == SpecialKind.SPITTER && level() instanceof ServerLevel server) {
			// A dead Spitter leaves an acid pool
			AcidPool.create(server, position().add(0, 0.1, 0), true, this);
		}
		if (level() instanceof ServerLevel server) {
			if (kind == SpecialKind.BOOMER) {
				for (LivingEntity player : SurvivorActor.team(server)) {
					if (valid(player) && distanceTo(player) <= 3.6f
						&& hasLineOfSight(player)) {
						// Knockback scales with distance and exposure
						double exposure = Explosion.getSeenPercent(position(), player);
						// Push falls off with distance and sight exposure, and is reduced by
						// knockback resistance. At 1.8 blocks with full exposure and no
						// resistance: (1 - 0.5) * 1 * 5 = 2.5.
						double push = (1 - distanceTo(player) / 3.6f) * exposure * 5
								* (1 - player.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE));
						Vec3 direction = player.getEyePosition().subtract(position()).normalize();
						player.setDeltaMovement(player.getDeltaMovement().add(direction.x * push, 0, direction.z * push));
						player.hasImpulse = true;
						player.hurtMarked = true;
						bile(player);
					}
				}
			}
			// The ragdoll gets the damage and posture recorded in hurt.
			RagdollNetwork.death(this, source, killingDamage, killingPosture);
		}
	}

	@Override
	public void remove(RemovalReason reason) {
		// Free the captive when removed
		if (!level().isClientSide) release();
		super.remove(reason);
	}

	@Override
	public boolean isPushable() {
		// Climbing or holding a victim cannot be pushed out of place by other entities.
		return !climbing() && captive == null && super.isPushable();
	}

	/** Only a running or pounding Charger takes fall damage, and its captive shares it. */
	@Override
	public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
		if (kind == SpecialKind.CHARGER && (action() == 2 || action() == 3)) {
			if (captive != null) {
				captive.invulnerableTime = 0;
				captive.causeFallDamage(distance, multiplier, source);
			}
			// The captive takes the same fall with its immunity cleared, then the charger takes
			// its own.
			return super.causeFallDamage(distance, multiplier, source);
		}
		return false;
	}

	@Override
	public int getMaxFallDistance() {
		// Allow paths over long drops
		return 100;
	}

	@Override
	protected SoundEvent getAmbientSound() {
		// Returning null silences the ambient cue; the hunter relies on its stalk sound from tick.
		if (kind == null || kind == SpecialKind.HUNTER
			|| kind == SpecialKind.SMOKER && captive != null) return null;
		// An agitated idle Witch cries from her own idle loop instead
		if (kind == SpecialKind.WITCH && action() == 0 && anger() > 600) return null;
		if ((kind == SpecialKind.CHARGER || kind == SpecialKind.JOCKEY || kind == SpecialKind.SPITTER)
				&& action() != 0) return null;
		// Prey means a valid target in line of sight
		boolean spotted = getTarget() != null && valid(getTarget()) && hasLineOfSight(getTarget());
		String state = switch (kind) {
			case JOCKEY, CHARGER, SPITTER -> spotted ? "warn" : "idle";
			case TANK -> alerted() ? "angry" : "idle";
			case WITCH -> action() == 3 ? "flee"
					: action() == 2 ? "angry"
					: anger() > 600 ? "cryangry" : "cry";
			case SMOKER -> spotted ? "spotprey" : "lurk";
			case BOOMER -> spotted ? "alert" : "idle";
			case HUNTER -> "stalk";
		};
		// Sound ids are built as the kind id, an underscore and the state.
		return CombatContent.weaponSound(kind.id() + "_" + state);
	}

	@Override
	public int getAmbientSoundInterval() {
		if (kind == null) return 80;
		// Shorter intervals while the special is worked up
		return switch (kind) {
			case HUNTER -> 20;
			case TANK -> alerted() ? 40 : 80;
			case WITCH -> (action() == 2 || anger() >= 500) ? 20 : 60;
			case SMOKER, BOOMER, CHARGER, JOCKEY, SPITTER -> 140;
		};
	}

	@Override
	protected SoundEvent getDeathSound() {
		// Built the same way as ambient ids, from the kind id and a cue name.
		String cue = switch (kind) {
			case WITCH -> "die";
			case BOOMER -> "explode";
			case HUNTER, SMOKER, TANK, CHARGER, JOCKEY, SPITTER -> "death";
		};
		return CombatContent.weaponSound(kind.id() + "_" + cue);
	}

	// Specials play no hurt sound of their own
	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return null;
	}

	@Override
	public void playAmbientSound() {
		// Takes the path of the ambient sound and strips the kind id and underscore, then sends
		// the remaining suffix. Witch volume is 1 while fleeing, 1.75 when calm and idle, 2
		// otherwise.
		SoundEvent ambient = getAmbientSound();
		if (ambient != null) {
			rememberAudibleCue();
			SpecialSoundNetwork.send(this, ambient.getLocation().getPath()
					.substring(kind.id().length() + 1),
					kind == SpecialKind.WITCH
							? (action() == 3 ? 1.0f : action() == 0 && anger() <= 600 ? 1.75f : 2.0f)
							: 2.0f);
		}
	}

	@Override
	protected float getSoundVolume() {
		// Tank is quieter until alerted; the Witch is quieter while fleeing.
		if (kind == SpecialKind.TANK) return alerted() ? 2f : 1f;
		if (kind == SpecialKind.WITCH) return action() == 3 ? 1f : 3f;
		return 8f;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("gameSeed", seed);
		tag.putString("AiStyle", aiStyle.name());
		tag.putInt("AngerLevel", anger());
		tag.putInt("SpecialCooldown", cooldown);
		tag.putBoolean("Attacking", alerted());
		tag.putInt("PounceTicks", pounceTicks);
		// Only the witch's action is saved; other kinds load idle.
		tag.putInt("AttackState", kind == SpecialKind.WITCH ? action() : 0);
		tag.putInt("AudibleCueSequence", audibleCueSequence);
		// Marks Tanks saved with uncapped health
		if (kind == SpecialKind.TANK) tag.putBoolean("UncappedTankHealth", true);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Older saves stored Tank health against a 1024 cap; rescale it to the current maximum
		if (kind == SpecialKind.TANK && !tag.getBoolean("UncappedTankHealth")
				&& tag.contains("gameSeed") && tag.contains("attributes", 9) && tag.contains("Health")
				&& getMaxHealth() > 1024 && tag.getFloat("Health") <= 1024)
			setHealth(Math.max(0, tag.getFloat("Health")) * getMaxHealth() / 1024);
		// A missing seed reads as 0, which leaves the special unmanaged.
		seed = tag.getInt("gameSeed");
		// Starts from the kind's default style and keeps a saved style only if it parses and the
		// kind supports it.
		aiStyle = SpecialAiStyle.of(kind);
		if (tag.contains("AiStyle")) try {
			var restored = SpecialAiStyle.valueOf(tag.getString("AiStyle"));
			if (SpecialAiStyle.supports(kind, restored)) aiStyle = restored;
		} catch (IllegalArgumentException ignored) {
			// Unknown style names keep the default style
		}
		entityData.set(ANGER, tag.getInt("AngerLevel"));
		// Negative saved cooldowns are clamped to 0.
		cooldown = Math.max(0, tag.getInt("SpecialCooldown"));
		entityData.set(ALERTED, tag.getBoolean("Attacking"));
		// Older saves derive the pounce timer from the cooldown
		pounceTicks = tag.contains("PounceTicks") ? tag.getInt("PounceTicks") : -cooldown;
		// Negative saved counters are clamped to 0.
		audibleCueSequence = Math.max(0, tag.getInt("AudibleCueSequence"));
		if (kind == SpecialKind.WITCH) {
			int state = tag.getInt("AttackState");
			// Only the chase and flee states are restored
			action(state == 2 || state == 3 ? state : 0);
		}
	}
}
