/*
 * Keeps pickup weapons and supplies on the ground as tumbling, session-bound loot that is
 * collected only by deliberate interaction. A stack enters through create or dropCarried, and a
 * dual pistol is split into two single pistols on the way. Each server tick first discards loot
 * whose stored game seed no longer matches the running game. It then advances the physics through
 * TumblingMotion and mirrors pickup readiness to clients. Collection goes from interact through
 * collect, which swaps the stack into the actor's slot and drops whatever was held there.
 * Rotation, resting pose and authored-pile ownership live in synced entity data, so client
 * rendering and the saved tag stay consistent.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.alnolia.left2mine.bot.BotRules;
import net.alnolia.left2mine.bot.BotSpeech;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.ragdoll.RagdollCollisions;

import org.joml.Quaternionf;

/** Pile items can hold their authored rotation. */
@EventBusSubscriber(modid = "left2mine")
public final class MapLoot extends net.minecraft.world.entity.item.ItemEntity {
    /**
     * Layout index for authored piles; the default of -1 marks ordinary runtime loot.
     */
    private static final EntityDataAccessor<Integer> AUTHORED_LAYOUT =
            SynchedEntityData.defineId(MapLoot.class, EntityDataSerializers.INT);
    /**
     * Packed BlockPos of the authored pile; Long.MIN_VALUE is the "no origin" sentinel that
     * authoredOrigin turns into null.
     */
    private static final EntityDataAccessor<Long> AUTHORED_ORIGIN =
            SynchedEntityData.defineId(MapLoot.class, EntityDataSerializers.LONG);
    /**
     * The server computes readiness and writes it here, so the client-side pickupReady reads the
     * server's answer instead of its own pickupAge.
     */
    private static final EntityDataAccessor<Boolean> PICKUP_READY =
            SynchedEntityData.defineId(MapLoot.class, EntityDataSerializers.BOOLEAN);
    /**
     * Shared with TumblingMotion, which receives this accessor along with ROTATION.
     */
    private static final EntityDataAccessor<Boolean> RESTING =
            SynchedEntityData.defineId(MapLoot.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> REST_YAW =
            SynchedEntityData.defineId(MapLoot.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> REST_PITCH =
            SynchedEntityData.defineId(MapLoot.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> REST_ROLL =
            SynchedEntityData.defineId(MapLoot.class, EntityDataSerializers.FLOAT);

    /** Sprinting tosses the freshly dropped stack farther (server-side). */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void toss(net.neoforged.neoforge.event.entity.item.ItemTossEvent event) {
        // Only server-side tosses of pickup-slot items while sprinting get double velocity; for
        // example, a toss of (0.3, 0.1, 0) becomes (0.6, 0.2, 0).
        if (!event.getPlayer().level().isClientSide && event.getPlayer().isSprinting() && slot(event.getEntity().getItem()) >= 0) {
            event.getEntity().setDeltaMovement(event.getEntity().getDeltaMovement().scale(2.0));
        }
        // Resync the selected slot with the client after the toss.
        if (event.getPlayer() instanceof net.minecraft.server.level.ServerPlayer serverPlayer && slot(event.getEntity().getItem()) >= 0) {
            // Container id -2 with the selected hotbar index writes the stack directly into the
            // client's inventory.
            serverPlayer.connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket(
                    -2, 0, serverPlayer.getInventory().selected,
                    serverPlayer.getInventory().getSelected().copy()));
        }
    }

    /**
     * Synced body orientation that TumblingMotion reads and writes each tick.
     */
    private static final EntityDataAccessor<Quaternionf> ROTATION =
            SynchedEntityData.defineId(MapLoot.class, EntityDataSerializers.QUATERNION);

    private final TumblingMotion motion = new TumblingMotion(this, ROTATION, RESTING);
    /**
     * Cached physics profile, valid only while profileItem still equals the current item.
     */
    private ThrownBody.Profile profile;
    private net.minecraft.world.item.Item profileItem;
    /**
     * Built lazily on the first server physics tick by collisions() and reused afterwards.
     */
    private RagdollCollisions.World collisionWorld;
    /**
     * Set by rest(); while false, authored loot keeps asking LootPilePhysics to settle its pile.
     */
    private boolean placed;
    /**
     * Game session seed; 0 means the item is not yet bound and will adopt the current seed on its
     * next tick.
     */
    private int seed;
    /**
     * Ticks since spawn, capped at 200; pickup opens above 20 and bots wait for 80.
     */
    private int pickupAge;

    public MapLoot(EntityType<? extends MapLoot> type, Level level) {
        super(type, level);
        setUnlimitedLifetime();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(AUTHORED_LAYOUT, -1);
        builder.define(AUTHORED_ORIGIN, Long.MIN_VALUE);
        builder.define(PICKUP_READY, false);
        builder.define(ROTATION, new Quaternionf());
        builder.define(RESTING, false);
        builder.define(REST_YAW, 0F);
        builder.define(REST_PITCH, 0F);
        builder.define(REST_ROLL, 0F);
    }

    public static MapLoot create(ServerLevel level, ItemStack stack, double x, double y, double z) {
        MapLoot loot = new MapLoot(CombatContent.LOOT.get(), level);
        loot.setPos(x, y, z);
        loot.setItem(stack);
        // Outside a running game the seed stays 0, so tick binds the loot once a game starts.
        loot.seed = MapSavedData.get(level).inGame() ? MapSavedData.get(level).seed() : 0;
        return loot;
    }

    /** Drops a carried stack, splitting dual pistols into two single pistols. */
    public static boolean dropCarried(ServerLevel level, ItemStack stack, double x, double y, double z, boolean remembered) {
        if (stack.getItem() instanceof CarryableItem) return level.addFreshEntity(CarryableEntity.create(level, stack, new Vec3(x, y, z)));
        if (stack.is(CombatContent.gun(WeaponSpec.DUAL_PISTOL))) {
            // Both pistols sit 0.5 blocks apart, centred on the drop point.
            ItemStack[] pistols = splitDual(stack);
            MapLoot first = create(level, pistols[0], x - 0.25, y, z);
            MapLoot second = create(level, pistols[1], x + 0.25, y, z);
            if (remembered) {
                BotSpeech.remember(first);
                BotSpeech.remember(second);
            }
            // If the first spawn fails, the second is never added. If the second fails, the first
            // is discarded, so the pistols spawn as a pair or not at all.
            if (!level.addFreshEntity(first)) return false;
            if (!level.addFreshEntity(second)) {
                first.discard();
                return false;
            }
            return true;
        }
        // Stacks with no pickup slot fall back to a plain vanilla item entity.
        net.minecraft.world.entity.item.ItemEntity drop = slot(stack) >= 0
                ? create(level, stack.copy(), x, y, z)
                : new net.minecraft.world.entity.item.ItemEntity(level, x, y, z, stack.copy());
        if (remembered) BotSpeech.remember(drop);
        return level.addFreshEntity(drop);
    }

    /** Splits a dual-pistol drop into two pistols, preserving ammo; the first is returned unspawned. */
    static MapLoot splitVanillaDrop(ServerLevel level, net.minecraft.world.entity.Entity original, ItemStack stack) {
        // The second pistol is spawned here and the first is handed back for the caller to spawn.
        // Null means the second could not be added, and the first is then never spawned.
        ItemStack[] pistols = splitDual(stack);
        MapLoot first = create(level, pistols[0], original.getX() - 0.25, original.getY(), original.getZ());
        MapLoot second = create(level, pistols[1], original.getX() + 0.25, original.getY(), original.getZ());
        first.setDeltaMovement(original.getDeltaMovement());
        second.setDeltaMovement(original.getDeltaMovement());
        if (!level.addFreshEntity(second)) return null;
        return first;
    }

    private static ItemStack[] splitDual(ItemStack stack) {
        int rounds = GunItem.ammo(stack);
        // Odd rounds favour the first pistol: 15 rounds become 8 and 7.
        return new ItemStack[] {singlePistol((rounds + 1) / 2), singlePistol(rounds / 2)};
    }

    private static ItemStack singlePistol(int rounds) {
        ItemStack pistol = new ItemStack(CombatContent.PISTOL.get());
        // Gun state is initialised first, and then only the ammo count in its state tag is
        // overwritten and stored as custom data.
        GunItem.initialize(pistol);
        net.minecraft.nbt.CompoundTag tag = GunItem.state(pistol);
        tag.putInt("ammo", rounds);
        pistol.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(tag));
        return pistol;
    }

    /** Non-negative while owned by an authored layout; -1 is an ordinary runtime item. */
    public int authoredLayout() { return entityData.get(AUTHORED_LAYOUT); }
    /**
     * Any value below -1 collapses to -1, the runtime marker.
     */
    public void authoredLayout(int layout) { entityData.set(AUTHORED_LAYOUT, Math.max(-1, layout)); }
    public net.minecraft.core.BlockPos authoredOrigin() {
        long packed = entityData.get(AUTHORED_ORIGIN);
        return packed == Long.MIN_VALUE ? null : net.minecraft.core.BlockPos.of(packed);
    }
    public void authoredPlacement(net.minecraft.core.BlockPos origin, int layout) {
        entityData.set(AUTHORED_ORIGIN, origin.asLong());
        authoredLayout(layout);
    }
    public boolean placed() { return placed; }

    public ThrownBody.Profile bodyProfile() {
        // A changed item type or a cleared cache triggers recomputation from the current stack.
        if (profile == null || profileItem != getItem().getItem()) {
            profileItem = getItem().getItem();
            profile = LootPilePhysics.bodyProfile(getItem());
        }
        return profile;
    }

    public Quaternionf bodyRotation(float partial) { return motion.rotation(partial); }

    public double bodyHeight(float partial) {
        // The height is the vertical extent of the half-size box after the current rotation is
        // applied.
        return ThrownBody.extent(bodyProfile().half(), bodyRotation(partial)).y;
    }

    /**
     * Clearing the profile forces bodyProfile to rebuild it for the new stack.
     */
    @Override public void setItem(ItemStack stack) { super.setItem(stack); profile = null; }
    @Override public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        // On the client, server position updates go to TumblingMotion for smoothing; the server
        // keeps vanilla behaviour.
        if (level().isClientSide) motion.lerpTo(x, y, z);
        else super.lerpTo(x, y, z, yaw, pitch, steps);
    }

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(0.1);
    }

    @Override
    public net.minecraft.world.entity.item.ItemEntity copy() {
        // The copy takes the stack, position, rotation and resting flag, but not the seed,
        // authored data, rest angles or pickup age.
        MapLoot copy = new MapLoot(CombatContent.LOOT.get(), level());
        copy.setItem(getItem().copy());
        copy.copyPosition(this);
        copy.motion.place(bodyRotation(1F));
        copy.entityData.set(RESTING, resting());
        return copy;
    }

    public boolean resting() { return entityData.get(RESTING); }
    public float restYaw() { return entityData.get(REST_YAW); }
    public float restPitch() { return entityData.get(REST_PITCH); }
    public float restRoll() { return entityData.get(REST_ROLL); }

    public void rest(float yaw, float pitch, float roll) {
        // The product cos(pitch)·cos(roll) is the world-Y component of the item's local up axis
        // under the Y·X·Z rotation below. For example, pitch 180 and roll 0 give -1, which is
        // replaced by pitch 90 and roll 0.
        if ((getItem().is(CombatContent.MOLOTOV.get()) || getItem().is(CombatContent.PIPE_BOMB.get()))
                && Math.cos(Math.toRadians(pitch)) * Math.cos(Math.toRadians(roll)) < -0.001) {
            // Keep molotovs and pipe bombs upright rather than upside down.
            pitch = 90F;
            roll = 0F;
        }
        entityData.set(REST_YAW, yaw);
        entityData.set(REST_PITCH, pitch);
        entityData.set(REST_ROLL, roll);
        // Marks the loot as placed, which stops the authored-pile settling in tick.
        placed = true;
        // Rotations compose as yaw about Y, then pitch about X, then roll about Z.
        motion.place(new Quaternionf().rotateY((float) Math.toRadians(yaw))
                .rotateX((float) Math.toRadians(pitch)).rotateZ((float) Math.toRadians(roll)));
        motion.refreshBounds(bodyProfile());
    }

    @Override
    public boolean isPickable() { return true; }
    @Override
    public float getPickRadius() { return authoredLayout() >= 0 ? LootPilePhysics.pickRadius(getItem()) : 0.25F; }

    /**
     * Bots wait 80 ticks, four times the player delay, and need the item on the ground.
     */
    public boolean readyForBot() { return pickupAge >= 80 && onGround() && !isRemoved(); }
    public boolean pickupReady() {
        // The client reads the synced flag; the server opens pickup after 20 ticks on the ground.
        return level().isClientSide ? entityData.get(PICKUP_READY) : pickupAge > 20 && onGround() && !isRemoved();
    }

    /** Bots never take chainsaws or guns they do not use. */
    public boolean collect(LivingEntity actor) {
        // Without a hit point, visibility falls back to a plain line-of-sight check.
        return collect(actor, null);
    }

    private boolean collect(LivingEntity actor, Vec3 point) {
        if (actor instanceof SurvivorBot && getItem().getItem() instanceof ChainsawItem) return false;
        if (actor instanceof SurvivorBot && getItem().getItem() instanceof GunItem gun && !BotRules.usesWeapon(gun.spec))
            return false;
        int slot = slot(getItem());
        // A reach of 9.0 squared distance is 3 blocks. Every gate must pass before the held item
        // is touched.
        if (level().isClientSide || !pickupReady() || slot < 0 || net.alnolia.left2mine.survival.SurvivorState.locked(actor)
                || !actor.isAlive() || actor.isSpectator() || distanceToSqr(actor) > 9.0
                || (point == null ? !actor.hasLineOfSight(this) : !PickupSight.visible(actor, point))) return false;
        ItemStack previous = SurvivorActor.item(actor, slot);
        // Picking up a pistol while holding one merges them into dual pistols with combined ammo
        // capped at 30; 20 + 15 rounds give 30.
        if (getItem().is(CombatContent.PISTOL.get()) && previous.is(CombatContent.PISTOL.get())) {
            ItemStack dual = new ItemStack(CombatContent.gun(WeaponSpec.DUAL_PISTOL));
            GunItem.initialize(dual);
            net.minecraft.nbt.CompoundTag tag = GunItem.state(dual);
            tag.putInt("ammo", Math.min(30, GunItem.ammo(previous) + GunItem.ammo(getItem())));
            dual.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                    net.minecraft.world.item.component.CustomData.of(tag));
            SurvivorActor.item(actor, slot, dual);
            actor.take(this, getItem().getCount());
            level().playSound(null, actor, CombatContent.PICKUP.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, 1F);
            discard();
            return true;
        }
        // A single pistol cannot be added to a dual pistol that is already held.
        if (getItem().is(CombatContent.PISTOL.get()) && previous.is(CombatContent.gun(WeaponSpec.DUAL_PISTOL))) return false;
        // An identical stack in the slot is refused, so picking it up would not swap anything.
        if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(previous, getItem())) return false;
        // The old item is dropped at the loot's position and remembered for bot speech. If that
        // drop fails, the pickup aborts and the actor keeps the old item.
        if (!previous.isEmpty() && !dropCarried((ServerLevel) level(), previous, getX(), getY(), getZ(), true)) return false;
        SurvivorActor.item(actor, slot, getItem().copy());
        actor.take(this, getItem().getCount());
        level().playSound(null, actor, CombatContent.PICKUP.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, 1F);
        discard();
        return true;
    }

    /** Touching does not pick the loot up; it has to be interacted with. */
    public void playerTouch(Player player) {}

    public net.minecraft.world.InteractionResult interactAt(Player player, Vec3 local, net.minecraft.world.InteractionHand hand) {
        // The click offset is turned into a world point and must land on the item model.
        Vec3 point = position().add(local);
        if (!PickupSight.onModel(this, point)) return net.minecraft.world.InteractionResult.FAIL;
        return interact(player, hand, point);
    }

    @Override
    public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) {
        return interact(player, hand, null);
    }

    private net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand, Vec3 point) {
        // Off-hand clicks and dead or spectating players pass, leaving the interaction to other
        // handlers.
        if (hand != net.minecraft.world.InteractionHand.MAIN_HAND || player.isSpectator() || !player.isAlive())
            return net.minecraft.world.InteractionResult.PASS;
        if (net.alnolia.left2mine.survival.SurvivorState.locked(player) || !pickupReady()) return net.minecraft.world.InteractionResult.FAIL;
        // The client reports success without waiting; only the server runs collect and can fail.
        if (!level().isClientSide && !collect(player, point)) return net.minecraft.world.InteractionResult.FAIL;
        return net.minecraft.world.InteractionResult.sidedSuccess(level().isClientSide);
    }

    /** Inventory slot used by pickup; -1 for items that cannot be picked up. */
    public static int slot(ItemStack stack) {
        // Melee and chainsaw share slot 1 and grenades use 4. Guns and healing items report their
        // own slot, and everything else is -1.
        return stack.getItem() instanceof MeleeItem || stack.getItem() instanceof ChainsawItem ? 1
                : stack.getItem() instanceof GunItem gun ? gun.spec.slot()
                : stack.getItem() instanceof GrenadeItem ? 4
                : stack.getItem() instanceof net.alnolia.left2mine.survival.HealingItem healing ? healing.slot() : -1;
    }

    @Override
    public void tick() {
        // Loot belonging to another game session is discarded.
        if (level() instanceof ServerLevel serverLevel) {
            // Session check: loot that has adopted or been given a seed is discarded once the game
            // ends or a different game starts.
            MapSavedData world = MapSavedData.get(serverLevel);
            if (seed == 0 && world.inGame()) seed = world.seed();
            if (seed != 0 && (!world.inGame() || seed != world.seed())) {
                discard();
                return;
            }
            // Authored loot not yet placed asks for its pile to be settled from the second tick
            // onward.
            if (authoredLayout() >= 0 && !placed && tickCount > 1) {
                LootPilePhysics.settle(serverLevel, authoredOrigin());
            }
        }
        // Empty stacks are removed before any physics runs.
        if (getItem().isEmpty()) { discard(); return; }
        // The item's own entity-update hook can take over the whole tick.
        if (getItem().onEntityItemUpdate(this)) return;
        // Only the base entity tick runs, so the vanilla item-entity movement is replaced by
        // TumblingMotion.
        baseTick();

        // The client only interpolates. The server simulates with the current yaw as the starting
        // orientation, and block-inside checks and the flip fix run only when motion.tick returns
        // true.
        if (level().isClientSide) motion.clientTick(bodyProfile());
        else if (motion.tick(bodyProfile(), new Quaternionf().rotationY((float) Math.toRadians(getYRot())),
                collisions())) {
            checkInsideBlocks();
            // A resting molotov or pipe bomb whose local up axis points downward is turned a
            // quarter turn about its X axis.
            if (resting() && (getItem().is(CombatContent.MOLOTOV.get()) || getItem().is(CombatContent.PIPE_BOMB.get()))
                    && bodyRotation(1F).transform(new org.joml.Vector3f(0, 1, 0)).y < -0.01F) {
                motion.place(bodyRotation(1F).rotateX((float) Math.PI / 2F));
            }
        }

        // Loot that falls more than 4 blocks below the build floor is removed.
        if (getY() < level().getMinBuildHeight() - 4) discard();
        // The cap at 200 keeps the counter bounded while staying past both pickup thresholds.
        pickupAge = Math.min(200, pickupAge + 1);
        if (!level().isClientSide) entityData.set(PICKUP_READY, pickupReady());
    }

    private RagdollCollisions.World collisions() {
        // The contact world is built once per entity and then reused.
        return collisionWorld == null ? (collisionWorld = ThrownContacts.in(this)) : collisionWorld;
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        motion.save(tag);
        tag.putBoolean("lootPlaced", placed);
        tag.putInt("gameSeed", seed);
        tag.putInt("pickupAge", pickupAge);
        tag.putInt("authoredLayout", authoredLayout());
        // The origin key is written only when one is set, and reading restores it from that.
        if (authoredOrigin() != null) tag.putLong("authoredOrigin", authoredOrigin().asLong());
        tag.putBoolean("lootResting", resting());
        tag.putFloat("lootRestYaw", restYaw());
        tag.putFloat("lootRestPitch", restPitch());
        tag.putFloat("lootRestRoll", restRoll());
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        seed = tag.getInt("gameSeed");
        pickupAge = tag.getInt("pickupAge");
        // A missing key reads as -1, so older saves load as runtime loot.
        int layout = tag.contains("authoredLayout") ? tag.getInt("authoredLayout") : -1;
        // Authored loot saved without an origin uses its own block position instead.
        if (layout >= 0) authoredPlacement(tag.contains("authoredOrigin")
                ? net.minecraft.core.BlockPos.of(tag.getLong("authoredOrigin")) : blockPosition(), layout);
        else authoredLayout(-1);
        // rest() runs before motion.load, so a saved body rotation overrides the one rest
        // computed, and lootPlaced overrides the placed flag rest set.
        if (tag.getBoolean("lootResting")) rest(tag.getFloat("lootRestYaw"), tag.getFloat("lootRestPitch"), tag.getFloat("lootRestRoll"));
        if (tag.contains("bodyQw")) {
            motion.load(tag);
            placed = tag.getBoolean("lootPlaced");
        }
        // Reapplied after the vanilla read restores the saved item age.
        setUnlimitedLifetime();
    }
}
