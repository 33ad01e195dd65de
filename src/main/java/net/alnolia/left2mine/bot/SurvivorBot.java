/*
 * A survivor teammate mob whose behavior runs on the server. Each server tick checks the session
 * and roaming lifetime, then either hands control to BotBrain or halts it, depending on recovery,
 * down, restraint and player presence. It then pushes state into synced entity data, which the
 * client tick copies back into SurvivorState and absorption. Movement goes through BotNavigation
 * and BotMoveControl, and a five-slot inventory feeds the main hand through the selected index.
 * Damage is filtered and scaled by difficulty, and a fatal blow incapacitates the bot while it has
 * more than one life.
 */
package net.alnolia.left2mine.bot;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.CarriedEquipment;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatSight;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.MeleeEquipment;
import net.alnolia.left2mine.combat.MolotovFire;
import net.alnolia.left2mine.combat.ShotDamage;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SurvivorGlow;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;
import net.alnolia.left2mine.session.GameFeed;
import net.alnolia.left2mine.survival.PlayerRules;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

public final class SurvivorBot extends PathfinderMob {
	/**
	 * These synced values are written on the server by syncState, action and healing, and read on
	 * the client; their defaults are set in defineSynchedData.
	 */
	private static final EntityDataAccessor<Integer> CHARACTER = SynchedEntityData.defineId(SurvivorBot.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> DOWN = SynchedEntityData.defineId(SurvivorBot.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> LIVES = SynchedEntityData.defineId(SurvivorBot.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> TEMP = SynchedEntityData.defineId(SurvivorBot.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<String> ACTION = SynchedEntityData.defineId(SurvivorBot.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Integer> PROGRESS = SynchedEntityData.defineId(SurvivorBot.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> HEAL_TARGET = SynchedEntityData.defineId(SurvivorBot.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> ROAMING = SynchedEntityData.defineId(SurvivorBot.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> INVINCIBLE = SynchedEntityData.defineId(SurvivorBot.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> BILED = SynchedEntityData.defineId(SurvivorBot.class, EntityDataSerializers.BOOLEAN);
	/**
	 * The five slots mirror into MAINHAND on each syncState through selected; slot 1 holds the
	 * pistol after equip.
	 */
	public final NonNullList<ItemStack> inventory = NonNullList.withSize(5, ItemStack.EMPTY);
	public int selected = 1;
	/**
	 * A value of -1 means the bot has no roster slot; this field and sessionSeed together decide
	 * managed().
	 */
	public int rosterSlot = -1;
	/**
	 * When nonzero, it binds the bot to one game, and tick discards the bot once the map's seed
	 * differs or no game is running.
	 */
	public int sessionSeed;
	/**
	 * The game time of the last accepted hit, starting well in the past at -1000.
	 */
	public long lastInjured = -1000L;
	/**
	 * Counts consecutive server ticks in which the bot looks restrained with no captor.
	 */
	private int orphanRestraintTicks;
	public final BotBrain brain = new BotBrain(this);
	public final BotRoaming roam = new BotRoaming(this);

	public boolean managed() {
		return rosterSlot >= 0 || sessionSeed != 0;
	}

	public boolean roaming() {
		// Roaming state lives on the server, so clients read the synced flag.
		return level().isClientSide ? entityData.get(ROAMING) : roam.enabled();
	}

	public boolean invincible() {
		return entityData.get(INVINCIBLE);
	}

	@Override
	public boolean canBeSeenAsEnemy() {
		// An invincible bot can't be taken as an enemy.
		return !invincible() && super.canBeSeenAsEnemy();
	}

	@Override
	public boolean isInvulnerableTo(DamageSource source) {
		return invincible() || super.isInvulnerableTo(source);
	}

	public SurvivorBot(EntityType<? extends SurvivorBot> type, Level level) {
		super(type, level);
		this.moveControl = new BotMoveControl(this);
		this.setPersistenceRequired();
		this.setCanPickUpLoot(false);
	}

	@Override protected void registerGoals() {}

	@Override
	protected PathNavigation createNavigation(Level level) {
		return new BotNavigation(this, level);
	}

	@Override
	public void travel(Vec3 input) {
		// A true result from BotNavigation.travel means it moved the bot itself this tick, so
		// vanilla travel is skipped; clients always use vanilla travel.
		if (!level().isClientSide && ((BotNavigation) navigation).travel()) return;
		super.travel(input);
	}

	@Override
	public void knockback(double strength, double x, double z) {
		// Navigation is told about the knockback before the vanilla impulse is applied.
		if (!level().isClientSide) ((BotNavigation) navigation).knockback();
		super.knockback(strength, x, z);
	}

	// A bot that is healing or being healed can't be pushed.
	@Override
	public boolean isPushable() {
		return !action().equals("heal") && !action().equals("being_healed") && super.isPushable();
	}

	// BotNavigation-owned climbing signals for the movement controller.
	boolean climbingRecently() {
		return ((BotNavigation) navigation).climbingRecently();
	}

	boolean leavingClimb() {
		return ((BotNavigation) navigation).leavingClimb();
	}

	// Paths may include drops of up to three blocks.
	@Override
	public int getMaxFallDistance() {
		return 3;
	}

	@Override
	public void aiStep() {
		updateSwingTime();
		super.aiStep();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// The swimming pose, used for downed bots in tick, shrinks the box to 0.6 by 0.6 with the
		// eyes at 0.4; crouching makes it 1.5 tall.
		return pose == Pose.SWIMMING ? EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F)
				: pose == Pose.CROUCHING ? EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F)
				: super.getDefaultDimensions(pose);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(CHARACTER, 0);
		builder.define(DOWN, false);
		// Bots start with 3 lives, the "follow" action and no heal target (-1).
		builder.define(LIVES, 3);
		builder.define(TEMP, 0F);
		builder.define(ACTION, "follow");
		builder.define(PROGRESS, 0);
		builder.define(HEAL_TARGET, -1);
		builder.define(BILED, false);
		builder.define(ROAMING, false);
		builder.define(INVINCIBLE, false);
	}

	public SurvivorCharacter character() {
		// byId clamps, so an out-of-range id becomes the first or last character.
		return SurvivorCharacter.byId(entityData.get(CHARACTER));
	}

	public void character(SurvivorCharacter value) {
		// The character is stored as its ordinal here and in saves, so reordering the enum changes
		// existing bots.
		entityData.set(CHARACTER, value.ordinal());
		setCustomName(Component.literal(value.displayName));
		setCustomNameVisible(true);
	}

	public String action() {
		return entityData.get(ACTION);
	}

	public int progress() {
		return entityData.get(PROGRESS);
	}

	public int healingTarget() {
		return entityData.get(HEAL_TARGET);
	}

	public boolean biled() {
		return entityData.get(BILED);
	}

	public void action(String action, int progress) {
		entityData.set(ACTION, action);
		// Progress is clamped to 0..100, so 140 becomes 100. Any action other than "heal" clears
		// the heal target.
		entityData.set(PROGRESS, Math.clamp(progress, 0, 100));
		if (!action.equals("heal")) {
			entityData.set(HEAL_TARGET, -1);
		}
	}

	public void healing(LivingEntity target, int progress) {
		action("heal", progress);
		// The target goes out as an entity id, and -1 means none.
		entityData.set(HEAL_TARGET, target.getId());
	}

	/**
	 * Copies server-side survivor state into synced data; ROAMING is written only on the server.
	 * The main hand is refreshed only when selected is a valid slot.
	 */
	public void syncState() {
		if (!level().isClientSide) entityData.set(ROAMING, roam.enabled());
		entityData.set(DOWN, SurvivorState.down(this));
		entityData.set(LIVES, SurvivorState.lives(this));
		entityData.set(TEMP, getAbsorptionAmount());
		entityData.set(BILED, hasEffect(SpecialContent.BILE));
		if (selected >= 0 && selected < inventory.size()) setItemSlot(EquipmentSlot.MAINHAND, inventory.get(selected));
	}

	public void equip() {
		// Wipes every slot, then puts an initialized pistol in slot 1 and selects it.
		inventory.clear();
		inventory.set(1, new ItemStack(CombatContent.PISTOL.get()));
		GunItem.initialize(inventory.get(1));
		SurvivorActor.select(this, 1);
	}

	@Override
	public void tick() {
		// When this JVM system property is true, AI is switched off; nothing in this class turns
		// it back on.
		if (!level().isClientSide && Boolean.getBoolean("left2mine.profile.freezeNavigation")) setNoAi(true);
		if (level().isClientSide) {
			super.tick();
			// Clients mirror the synced down, lives and temporary health into local state so that
			// client code reading SurvivorState sees the server's values.
			SurvivorState.data(this).putBoolean("down", entityData.get(DOWN));
			SurvivorState.data(this).putInt("lives", entityData.get(LIVES));
			setAbsorptionAmount(entityData.get(TEMP));
			return;
		}
		var level = (ServerLevel) level();
		var data = MapSavedData.get(level);
		// A session-bound bot is removed when the game ended, the seed changed, or BotRoster does
		// not treat this entity as canonical.
		if (sessionSeed != 0 && (!data.inGame() || data.seed() != sessionSeed || !BotRoster.canonical(this))) {
			discard();
			return;
		}
		// Roaming time is over: stop and remove the bot.
		if (roam.expired(data)) {
			brain.cancel();
			getNavigation().stop();
			discard();
			return;
		}
		if (roaming()) roam.home();
		super.tick();
		// The vanilla tick can kill the bot, so the rest is skipped.
		if (!isAlive()) return;
		reconcileRestraint();
		// While an invincible bot is downed or restrained, SurvivorRuntime.checkpoint runs on
		// every tick.
		if (invincible() && (SurvivorState.down(this) || SpecialContent.restrained(this))) {
			SurvivorRuntime.checkpoint(this);
		}
		BotSpeech.tick(this);
		for (int slot = 0; slot < inventory.size(); slot++) {
			// Guns in the bot's own slots get inventoryTick here, flagged as selected only for the
			// active slot.
			if (inventory.get(slot).getItem() instanceof GunItem gun) gun.inventoryTick(inventory.get(slot), level, this, slot, slot == selected);
		}
		// Sampled before tickSurvivor runs, so this tick's branch uses the recovery state from the
		// start of the tick.
		boolean recovering = SurvivorState.data(this).getInt("recoveryTicks") > 0;
		SurvivorRuntime.tickSurvivor(this);
		// tickSurvivor can kill the bot.
		if (!isAlive()) { return; }
		if (SurvivorState.down(this) && !SpecialContent.restrained(this)) BotSpeech.say(this, "down");
		// Priority order: recovering freezes the bot, then down (crawl pose, downed brain), then
		// restrained, no AI or no players while not roaming (idle), and otherwise the full brain
		// tick.
		if (recovering) {
			brain.cancel();
			getNavigation().stop();
			setDeltaMovement(Vec3.ZERO);
			action("recovering", 0);
		} else if (SurvivorState.down(this)) {
			getNavigation().stop();
			SurvivorActor.pose(this, Pose.SWIMMING);
			if (!SpecialContent.restrained(this) && !isNoAi()) brain.tickDowned();
		} else if (SpecialContent.restrained(this) || isNoAi() || (level.players().isEmpty() && !roaming())) {
			brain.cancel();
			getNavigation().stop();
			if (SpecialContent.restrained(this)) {
				var captor = BotTeam.get(level).captor(this);
				action("captured", 0);
				// The reason names the captor's kind, or notes that no captor is known yet.
				brain.reason = captor == null ? "Waiting for capture ownership" : "Held by " + captor.kind.id();
			}
		} else brain.tick();
		PlayerRules.applyHealthMovement(this);
		MolotovFire.burn(this);
		SurvivorGlow.update(this);
		syncState();
		// Carried equipment is synced every fifth tick only.
		if (tickCount % 5 == 0) CarriedEquipment.sync(this);
	}

	// After 20 ticks without a captor, clears leftover restraint effects and a
	// stale crawling pose.
	private void reconcileRestraint() {
		var owner = BotTeam.get((ServerLevel) level()).captor(this);
		boolean orphan = owner == null && (SpecialContent.restrained(this)
				|| !SurvivorState.down(this) && getPose() == Pose.SWIMMING);
		// Any tick that is not orphaned resets the counter, so the cleanup needs 20 consecutive
		// orphan ticks.
		if (!orphan) { orphanRestraintTicks = 0; return; }
		if (++orphanRestraintTicks < 20) return;

		removeEffect(SpecialContent.PINNED);
		removeEffect(SpecialContent.SMOKED);
		removeEffect(SpecialContent.CHARGED);
		removeEffect(SpecialContent.JOCKEYED);
		// A downed bot keeps its crawl pose, so the pose is cleared only when standing.
		if (!SurvivorState.down(this)) SurvivorActor.pose(this, null);
		orphanRestraintTicks = 0;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Damage is refused while invincible, while recovering, or when it comes from another bot.
		if (invincible() || source.getEntity() instanceof SurvivorBot || SurvivorState.data(this).getInt("recoveryTicks") > 0) return false;
		// For example, 6 damage becomes min(4, 6) = 4 on EASY and 9 on HARD, while 1 damage stays
		// min(1.5, 1) = 1 on EASY; PEACEFUL gives 0, which is rejected below.
		if (source.scalesWithDifficulty()) amount = switch (level().getDifficulty()) {
			case PEACEFUL -> 0F;
			case EASY -> Math.min(amount / 2F + 1F, amount);
			case HARD -> amount * 1.5F;
			default -> amount;
		};
		if (amount <= 0F) return false;
		boolean result = super.hurt(source, amount);
		if (result) {
			// Only damage that vanilla accepted updates lastInjured and notifies the brain.
			lastInjured = level().getGameTime();
			brain.injured(source);
			// Friendly fire: a player's shot.
			if (source.getEntity() instanceof Player
					&& source instanceof ShotDamage) {
				BotSpeech.friendlyFire(this, source.getEntity());
			}
		}
		return result;
	}

	@Override
	public void die(DamageSource source) {
		// On the server, death is ignored while the bot is still alive or already marked dead, so
		// death handling runs at most once.
		if (!level().isClientSide && (isAlive() || SurvivorState.dead(this))) return;
		// With lives to spare, a fatal blow incapacitates instead of killing.
		if (!level().isClientSide && SurvivorState.lives(this) > 1 && SurvivorRuntime.incapacitate(this)) return;
		// Melee equipment is restored before the inventory is dropped.
		if (!level().isClientSide) MeleeEquipment.restore(this);
		brain.cancel();
		// Marks the bot dead and no longer down, on both sides.
		SurvivorState.data(this).putBoolean("dead", true);
		SurvivorState.data(this).putBoolean("down", false);
		if (level() instanceof ServerLevel level) {
			BotRoster.markDead(level, rosterSlot);
			for (int slot = 0; slot < inventory.size(); slot++) {
				ItemStack stack = inventory.get(slot);
				// Every non-empty slot is dropped and emptied; because dropAllDeathLoot is empty,
				// these are the bot's only death drops.
				if (!stack.isEmpty()) MapLoot.dropCarried(level, stack, getX(), getY(), getZ(), false);
				inventory.set(slot, ItemStack.EMPTY);
			}
			// Free the bot from any special infected holding it.
			for (var entity : level.getAllEntities()) {
				if (entity instanceof SpecialInfected infected && infected.victimId() == getId()) infected.release();
			}
		}
		super.die(source);
		// The vanilla dead flag is set only when super.die actually processed the death, so stats
		// and the feed update only then.
		if (dead) {
			SurvivorActor.increment(this, "deaths");
			GameFeed.died(this);
		}
		if (level() instanceof ServerLevel) RagdollNetwork.death(this, source, 1F);
	}

	@Override
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		// The off-hand call is passed so that a single click acts once.
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
		// Interacting with a downed bot on the server tries a revive and reports SUCCESS or FAIL;
		// otherwise vanilla interaction applies.
		if (!level().isClientSide && SurvivorState.down(this)) return SurvivorRuntime.revive(player, this)
			? InteractionResult.SUCCESS : InteractionResult.FAIL;
		return super.mobInteract(player, hand);
	}

	@Override
	public boolean hasLineOfSight(Entity e) {
		// Only entities in the same level can be seen.
		return e.level() == level() && CombatSight.visible(level(), getEyePosition(), e.getEyePosition(), this);
	}

	// Persistent team members, never despawned.
	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	@Override
	protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// Written as an int, while loading also accepts a name string.
		tag.putInt("character", character().ordinal());
		tag.putInt("rosterSlot", rosterSlot);
		tag.putInt("gameSeed", sessionSeed);
		tag.putInt("selected", selected);
		tag.putBoolean("invincible", invincible());
		roam.save(tag);
		var items = new ListTag();
		// Only non-empty slots are written, each tagged with its index.
		for (int slot = 0; slot < inventory.size(); slot++) if (!inventory.get(slot).isEmpty()) {
			var entry = new CompoundTag();
			entry.putInt("slot", slot);
			entry.put("item", inventory.get(slot).save(this.registryAccess()));
			items.add(entry);
		}
		tag.put("inventory", items);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Name and held item as loaded, before the character resets them.
		var customName = getCustomName();
		var held = getMainHandItem().copy();
		// The old flag is kept to detect a false-to-true change at the end of loading.
		boolean wasInvincible = invincible();
		entityData.set(INVINCIBLE, tag.getBoolean("invincible"));
		// A string tag (type 8) is looked up by name, falling back to BILL; any numeric tag (99)
		// goes through byId's clamp; a missing tag picks a random character.
		character(tag.contains("character", 8) ? SurvivorCharacter.byName(tag.getString("character"))
				: SurvivorCharacter.byId(tag.contains("character", 99) ? tag.getInt("character") : getRandom().nextInt(SurvivorCharacter.values().length)));
		// A saved custom name overrides the character's default name.
		if (tag.contains("CustomName")) setCustomName(customName);
		if (tag.contains("CustomNameVisible")) setCustomNameVisible(tag.getBoolean("CustomNameVisible"));
		// A missing rosterSlot gives -1 and a missing gameSeed gives 0, which leaves an older save
		// unmanaged.
		rosterSlot = tag.contains("rosterSlot") ? tag.getInt("rosterSlot") : -1;
		sessionSeed = tag.getInt("gameSeed");
		roam.load(tag);
		// Clamped to 0..4 to stay inside the five slots.
		selected = tag.contains("selected") ? Math.clamp(tag.getInt("selected"), 0, 4) : 1;
		inventory.clear();
		if (!tag.contains("inventory")) {
			equip();
			// No saved inventory: default loadout plus the item already held.
			int slot = MapLoot.slot(held);
			if (slot >= 0) {
				inventory.set(slot, held);
				selected = slot;
			}
		}
		// List type 10 is compounds, and the list is empty when the key is absent; entries with
		// out-of-range slots are skipped.
		for (Tag entry : tag.getList("inventory", 10)) {
			var data = (CompoundTag) entry;
			int slot = data.getInt("slot");
			if (slot >= 0 && slot < inventory.size()) inventory.set(slot, ItemStack.parseOptional(registryAccess(), data.getCompound("item")));
		}
		// A bot that just became invincible gets a checkpoint right away.
		if (!level().isClientSide && invincible() && !wasInvincible) SurvivorRuntime.checkpoint(this);
		// Pushes the loaded selection into the main hand and the synced fields.
		syncState();
	}
}
