/*
 * World entity for a propane tank or gas can, moved by the tumbling thrown-body physics of its
 * superclass. Its stack, fuse and pickup flag live in synced entity data. `hurt` arms the fuse
 * with the kind's delay; `tick` counts it down, calls the kind's `react` and discards the entity.
 * `tick` also ties the entity to the map session seed, discarding it when that game ends or
 * another one starts. It also recomputes pickup readiness on the server each tick, so clients read
 * the synced flag. Player interaction goes through `interactAt` or `interact` to
 * `Carryables.pickup`.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.map.MapSavedData;

/** World form of a dropped or thrown carryable; damage arms a fuse after which its kind reacts, and it is removed when its game session ends. */
public final class CarryableEntity extends TumblingProjectile
{
    /**
     * `kind()` casts this stack's item to `CarryableItem`, so it must always hold a carryable.
     * `create`, the default in `defineSynchedData` and the load check all keep that true.
     */
    private static final EntityDataAccessor<ItemStack> ITEM = SynchedEntityData.defineId(CarryableEntity.class, EntityDataSerializers.ITEM_STACK);
    /** Fuse in ticks, -1 while unarmed. */
    private static final EntityDataAccessor<Integer> FUSE = SynchedEntityData.defineId(CarryableEntity.class, EntityDataSerializers.INT);
    /** Server-computed {@linkplain #pickupReady()}, synced to clients. */
    private static final EntityDataAccessor<Boolean> PICKUP_READY = SynchedEntityData.defineId(CarryableEntity.class, EntityDataSerializers.BOOLEAN);

    /** Seed of the game session this object belongs to, 0 if none. */
    private int seed;
    /**
     * Counts down each tick on both sides. The server allows pickup only once it reaches 0 and the
     * entity is on the ground, so a fresh drop is not grabbed for 10 ticks.
     */
    private int pickupDelay = 10;
    /**
     * Set just before `react`, so `hurt` ignores any damage that arrives while the reaction runs.
     * Without it, the fuse could be re-armed mid-reaction.
     */
    private boolean reacting;

    public CarryableEntity(EntityType<? extends CarryableEntity> type, Level level)
    {
        super(type, level);
    }

    /** Rejects a non-carryable stack up front. */
    public static CarryableEntity create(ServerLevel level, ItemStack stack, Vec3 position)
    {
        if (!(stack.getItem() instanceof CarryableItem))
            throw new IllegalArgumentException("Not a carryable");
        CarryableEntity object = CombatContent.CARRYABLE_ENTITY.get().create(level);
        object.entityData.set(ITEM, Carryables.worldStack(stack));
        object.setPos(position);
        // A seed of 0 means no session. `tick` adopts the current seed later if a game starts.
        object.seed = MapSavedData.get(level).inGame() ? MapSavedData.get(level).seed() : 0;
        return object;
    }

    public ItemStack item()
    {
        return entityData.get(ITEM);
    }

    public CarryableKind kind()
    {
        return ((CarryableItem) item().getItem()).kind;
    }

    private static final ThrownBody.Profile PROPANE_BODY = new ThrownBody.Profile(
            new Vec3(0.3, 0.5, 0.3), new Vec3(8.0, 10.0, 8.0), 0.8F, 0.060, 0.96, 0.300);

    private static final ThrownBody.Profile GAS_BODY = new ThrownBody.Profile(
            new Vec3(0.3152, 0.5103, 0.1593), new Vec3(7.6959, 10.2064, 8.0050), 0.8F, 0.060, 0.96, 0.250);

    @Override
    public ThrownBody.Profile bodyProfile()
    {
        // A gas can uses its own profile; every other kind uses the propane profile.
        return kind() == CarryableKind.GAS_CAN ? GAS_BODY : PROPANE_BODY;
    }

    public boolean armed()
    {
        return entityData.get(FUSE) >= 0;
    }

    /** Whether the object can be picked up right now. */
    public boolean pickupReady()
    {
        // Clients cannot see the server's delay and ground state, so they read the synced flag. An
        // armed or removed object is never ready on either side.
        return !isRemoved() && !armed() && (level().isClientSide()
                ? entityData.get(PICKUP_READY)
                : pickupDelay == 0 && onGround());
    }

    /** Pickable so player interactions reach {@linkplain #interact}. */
    @Override
    public boolean isPickable()
    {
        return !isRemoved();
    }

    @Override
    public boolean canBeHitByProjectile()
    {
        return !isRemoved();
    }

    /** Small extra margin around the hitbox when picking. */
    @Override
    public float getPickRadius()
    {
        return 0.05F;
    }

    /** Only accepts interactions whose hit point lies on the visual model. */
    @Override
    public InteractionResult interactAt(Player player, Vec3 local, InteractionHand hand)
    {
        Vec3 point = position().add(local);
        // Hits inside the hitbox but off the drawn model fail. The 0.05 pick radius only widens
        // the box that gets tested.
        if (!PickupSight.onModel(this, point)) return InteractionResult.FAIL;
        return interact(player, hand, point);
    }

    /** Interaction without a known hit point. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand)
    {
        return interact(player, hand, null);
    }

    /** Only the main hand of an allowed player picks the object up. */
    private InteractionResult interact(Player player, InteractionHand hand, Vec3 point)
    {
        // `PASS` lets the off hand or other handlers try. A non-ready object gives `FAIL` so
        // nothing else acts on it.
        if (hand != InteractionHand.MAIN_HAND
                || !Carryables.allowed(player)) return InteractionResult.PASS;
        if (!pickupReady()) return InteractionResult.FAIL;
        // The client does not call `Carryables.pickup` and returns success as a prediction. Only
        // the server actually performs the pickup, and that pickup can fail.
        if (player instanceof ServerPlayer server && !Carryables.pickup(server, this, point))
            return InteractionResult.FAIL;
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /** Empty-handed punches do nothing; other damage arms the fuse, keeping the shorter delay. */
    @Override
    public boolean hurt(DamageSource source, float amount)
    {
        // Only the server arms fuses. Zero or negative damage, invulnerable sources and damage
        // arriving during the reaction are all ignored.
        if (!(level() instanceof ServerLevel) || isRemoved() || reacting
                || amount <= 0.0F || isInvulnerableTo(source)) return false;
        if (source.is(DamageTypes.PLAYER_ATTACK) && source.getEntity() instanceof Player player
                && player.getMainHandItem().isEmpty()) return false;
        int delay = kind().reactionDelay(source);
        if (delay < 0) return false;
        // The fuse only ever shortens. For example, fire arms a propane tank at 20 ticks, and 5
        // ticks later the fuse reads 15; a bullet's delay of 1 then replaces it. Another fire hit
        // (20) would leave the 15. The owner is updated only when the fuse changes.
        if (!armed() || delay < entityData.get(FUSE))
        {
            if (source.getEntity() != null) setOwner(source.getEntity());
            entityData.set(FUSE, delay);
        }
        // Returns true even when an existing shorter fuse was kept.
        return true;
    }

    @Override
    public void tick()
    {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        if (!(level() instanceof ServerLevel server)) return;
        MapSavedData session = MapSavedData.get(server);
        // An object dropped before a game started joins the current session here.
        if (seed == 0 && session.inGame()) seed = session.seed();
        // The object is discarded when its game ended or a different seed is now running. It never
        // carries over into a new session.
        if (seed != 0 && (!session.inGame() || seed != session.seed()))
        {
            discard();
            return;
        }
        if (armed())
        {
            // With a delay of 1, the first tick after arming leaves `remaining` at 0 and reacts.
            // Clamping the stored value at 0 keeps `armed()` true for clients until the entity is
            // removed.
            int remaining = entityData.get(FUSE) - 1;
            entityData.set(FUSE, Math.max(0, remaining));
            if (remaining <= 0)
            {
                reacting = true;
                kind().react(this);
                discard();
                return;
            }
            // While the fuse burns, puffs of smoke rise every fourth tick of the entity's life.
            if (tickCount % 4 == 0)
            {
                server.sendParticles(ParticleTypes.SMOKE,
                        getX(), getY() + 0.85, getZ(), 2, 0.12, 0.08, 0.12, 0.01);
            }
        }
        tickBody();
        // Objects that fall below the world's minimum height by more than 4 blocks are discarded.
        if (getY() < level().getMinBuildHeight() - 4) discard();
        // Runs after movement, so the flag reflects this tick's ground state. A discarded entity
        // reports false.
        entityData.set(PICKUP_READY, pickupReady());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder)
    {
        super.defineSynchedData(builder);
        // Synced data needs a value before `create` sets the real stack, so a fresh entity
        // defaults to a propane tank.
        builder.define(ITEM, CombatContent.CARRYABLES.get(CarryableKind.PROPANE).get().getDefaultInstance());
        builder.define(FUSE, -1);
        builder.define(PICKUP_READY, false);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag)
    {
        super.addAdditionalSaveData(tag);
        tag.put("item", item().save(registryAccess()));
        tag.putInt("gameSeed", seed);
        tag.putInt("fuse", entityData.get(FUSE));
        tag.putInt("pickupDelay", pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag)
    {
        super.readAdditionalSaveData(tag);
        ItemStack stack = ItemStack.parseOptional(registryAccess(), tag.getCompound("item"));
        // A saved stack that is not a carryable is ignored and the default stays.
        if (stack.getItem() instanceof CarryableItem) entityData.set(ITEM, Carryables.worldStack(stack));
        seed = tag.getInt("gameSeed");
        // A missing fuse loads as unarmed, and stored values below -1 are raised to -1.
        entityData.set(FUSE, tag.contains("fuse") ? Math.max(-1, tag.getInt("fuse")) : -1);
        // A missing key reads as 0, making pickup possible at once. Larger values are capped at
        // the normal 10.
        pickupDelay = Math.clamp(tag.getInt("pickupDelay"), 0, 10);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance)
    {
        // The object is drawn only within 96 blocks, comparing squared distances.
        return distance < 96.0 * 96.0;
    }
}
