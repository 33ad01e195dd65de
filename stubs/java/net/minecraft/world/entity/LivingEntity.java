// Stand-in for Minecraft LivingEntity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

public abstract class LivingEntity extends Entity {
    protected static final EntityDataAccessor<Byte> DATA_LIVING_ENTITY_FLAGS = SynchedEntityData.defineId(LivingEntity.class,
            EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    protected static final int LIVING_ENTITY_FLAG_IS_USING = 1;
    protected static final int LIVING_ENTITY_FLAG_OFF_HAND = 2;
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Deque<DamageContainer> damageContainers = new ArrayDeque<>();
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float oAttackAnim;
    public float attackAnim;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean dead;
    protected boolean jumping;
    protected float lastHurt;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    protected int lerpSteps;
    protected double lerpX;
    protected double lerpY;
    protected double lerpZ;
    protected double lerpYRot;
    protected double lerpXRot;
    protected double lerpYHeadRot;
    protected int lerpHeadSteps;
    private float absorptionAmount;
    private float speed;
    private int noJumpDelay;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Entity lastHurtMob;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    @SuppressWarnings("unchecked")
    protected LivingEntity(final EntityType<? extends LivingEntity> type, final Level level) {
        super(type, level);
        final AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        attributes = new AttributeMap(supplier != null ? supplier : createLivingAttributes().build());
        entityData.set(DATA_HEALTH_ID, getMaxHealth());
        setYRot((float) (Math.random() * 360.0));
        yHeadRot = yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE).add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER).add(Attributes.JUMP_STRENGTH)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY).add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(DATA_LIVING_ENTITY_FLAGS, (byte) 0);
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    /** On a client copy, the server's using-item flag starts or ends the use it shows. */
    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (DATA_LIVING_ENTITY_FLAGS.equals(accessor) && level().isClientSide && !isControlledByLocalInstance()) {
            final byte flags = entityData.get(DATA_LIVING_ENTITY_FLAGS);
            if ((flags & LIVING_ENTITY_FLAG_IS_USING) != 0 && useItem.isEmpty()) {
                usedHand = (flags & LIVING_ENTITY_FLAG_OFF_HAND) != 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                useItem = getItemInHand(usedHand);
                if (!useItem.isEmpty()) {
                    useItemRemaining = useItem.getUseDuration(this);
                }
            } else if ((flags & LIVING_ENTITY_FLAG_IS_USING) == 0 && !useItem.isEmpty()) {
                useItem = ItemStack.EMPTY;
                useItemRemaining = 0;
            }
        }
    }

    protected void setLivingEntityFlag(final int flag, final boolean set) {
        final byte flags = entityData.get(DATA_LIVING_ENTITY_FLAGS);
        entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) (set ? flags | flag : flags & ~flag));
    }

    // ---- attributes and health

    public AttributeInstance getAttribute(final Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(final Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(final Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(final float health) {
        entityData.set(DATA_HEALTH_ID, Math.clamp(health, 0.0F, getMaxHealth()));
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /**
     * Minecraft also posts NeoForge's heal event, which can cancel the heal or change its amount;
     * this stub adds the amount directly, so no listener can veto it.
     */
    public void heal(final float amount) {
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(final float amount) {
        absorptionAmount = Math.clamp(amount, 0.0F, getMaxAbsorption());
    }

    public final float getMaxAbsorption() {
        return (float) getAttributeValue(Attributes.MAX_ABSORPTION);
    }

    public boolean isBaby() {
        return false;
    }

    /**
     * Empty in this stub, while in Minecraft the server broadcasts the pickup animation packet for
     * items, arrows and experience orbs.
     */
    public void take(final Entity entity, final int amount) {
    }

    public float getScale() {
        final AttributeInstance scale = getAttribute(Attributes.SCALE);
        return scale == null ? 1.0F : (float) scale.getValue();
    }

    @Override
    public EntityDimensions getDimensions(final Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    public EntityDimensions getDefaultDimensions(final Pose pose) {
        return getType().getDimensions();
    }

    @Override
    public float maxUpStep() {
        final AttributeInstance step = getAttribute(Attributes.STEP_HEIGHT);
        return step == null ? 0.6F : (float) step.getValue();
    }

    @Override
    protected double getDefaultGravity() {
        final AttributeInstance gravity = getAttribute(Attributes.GRAVITY);
        return gravity == null ? 0.08 : gravity.getValue();
    }

    // ---- effects

    public boolean addEffect(final MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(final MobEffectInstance effect, final Entity source) {
        if (!canBeAffected(effect)) {
            return false;
        }
        final MobEffectInstance existing = activeEffects.get(effect.getEffect().value());
        if (existing == null) {
            activeEffects.put(effect.getEffect().value(), effect);
            onEffectAdded(effect, source);
            effect.onEffectAdded(this);
            return true;
        }
        if (existing.update(effect)) {
            onEffectUpdated(existing, true, source);
            return true;
        }
        return false;
    }

    /**
     * Always true in this stub; Minecraft refuses some effects by entity-type tag, such as poison
     * and regeneration for types that ignore them, and lets NeoForge listeners veto the effect.
     */
    public boolean canBeAffected(final MobEffectInstance effect) {
        return true;
    }

    protected void onEffectAdded(final MobEffectInstance effect, final Entity source) {
        if (!level().isClientSide) {
            effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
        }
    }

    protected void onEffectUpdated(final MobEffectInstance effect, final boolean reapply, final Entity source) {
        if (reapply && !level().isClientSide) {
            final MobEffect mobEffect = effect.getEffect().value();
            mobEffect.removeAttributeModifiers(attributes);
            mobEffect.addAttributeModifiers(attributes, effect.getAmplifier());
        }
    }

    protected void onEffectRemoved(final MobEffectInstance effect) {
        if (!level().isClientSide) {
            effect.getEffect().value().removeAttributeModifiers(attributes);
        }
    }

    /** Adds or replaces an effect as the server told it, whether or not this entity could take it. */
    public void forceAddEffect(final MobEffectInstance effect, final Entity source) {
        final MobEffectInstance old = activeEffects.put(effect.getEffect().value(), effect);
        if (old == null) {
            onEffectAdded(effect, source);
        } else {
            onEffectUpdated(effect, true, source);
        }
    }

    public MobEffectInstance removeEffectNoUpdate(final Holder<MobEffect> effect) {
        return activeEffects.remove(effect.value());
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean hasEffect(final Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    public MobEffectInstance getEffect(final Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public boolean removeEffect(final Holder<MobEffect> effect) {
        final MobEffectInstance removed = activeEffects.remove(effect.value());
        if (removed == null) {
            return false;
        }
        onEffectRemoved(removed);
        return true;
    }

    public boolean removeAllEffects() {
        if (level().isClientSide || activeEffects.isEmpty()) {
            return false;
        }
        for (final MobEffectInstance effect : new ArrayList<>(activeEffects.values())) {
            activeEffects.remove(effect.getEffect().value());
            onEffectRemoved(effect);
        }
        return true;
    }

    protected void tickEffects() {
        if (level().isClientSide) {
            return;
        }
        for (final MobEffectInstance effect : new ArrayList<>(activeEffects.values())) {
            if (activeEffects.get(effect.getEffect().value()) != effect) {
                continue;
            }
            if (!effect.tick(this, () -> onEffectUpdated(effect, true, null))) {
                if (activeEffects.remove(effect.getEffect().value(), effect)) {
                    onEffectRemoved(effect);
                }
            }
        }
    }

    // ---- hands and items

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public abstract HumanoidArm getMainArm();

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(final InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(final InteractionHand hand, final ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public boolean isUsingItem() {
        // This stub reads the local use stack, while Minecraft reads the synced using flag, so in
        // Minecraft a client copy reports use as soon as that flag arrives.
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    /**
     * Minecraft first posts NeoForge's item-use start event, which can cancel the use or change
     * its duration; this stub starts at once with the item's own duration.
     */
    public void startUsingItem(final InteractionHand hand) {
        final ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getUseDuration(this);
            usedHand = hand;
            if (!level().isClientSide) {
                setLivingEntityFlag(LIVING_ENTITY_FLAG_IS_USING, true);
                setLivingEntityFlag(LIVING_ENTITY_FLAG_OFF_HAND, hand == InteractionHand.OFF_HAND);
            }
        }
    }

    public void stopUsingItem() {
        if (!useItem.isEmpty()) {
            useItem.getItem().onStopUsing(useItem, this, useItemRemaining);
        }
        if (!level().isClientSide) {
            setLivingEntityFlag(LIVING_ENTITY_FLAG_IS_USING, false);
        }
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) {
            useItem.releaseUsing(level(), this, getUseItemRemainingTicks());
        }
        stopUsingItem();
    }

    private void updatingUsingItem() {
        if (!isUsingItem()) {
            return;
        }
        if (!ItemStack.isSameItem(getItemInHand(usedHand), useItem)) {
            stopUsingItem();
            return;
        }
        useItem = getItemInHand(usedHand);
        useItem.onUseTick(level(), this, useItemRemaining);
        // Minecraft posts NeoForge's use-tick event each tick and does not finish here for items
        // that act only on release; this stub finishes any item when the count reaches zero.
        if (--useItemRemaining == 0 && !level().isClientSide) {
            final ItemStack result = useItem.finishUsingItem(level(), this);
            if (result != useItem) {
                setItemInHand(usedHand, result);
            }
            stopUsingItem();
        }
    }

    public void swing(final InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(final InteractionHand hand, final boolean updateSelf) {
        // Minecraft works out the swing length from haste and mining fatigue, 6 ticks without
        // them, and allows a restart past half of it; this stub fixes the length at 6 and the half
        // at 3.
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
            if (level() instanceof ServerLevel server) {
                final ClientboundAnimatePacket packet = new ClientboundAnimatePacket(this,
                        hand == InteractionHand.MAIN_HAND ? ClientboundAnimatePacket.SWING_MAIN_HAND : ClientboundAnimatePacket.SWING_OFF_HAND);
                if (updateSelf) {
                    server.getChunkSource().broadcastAndSend(this, packet);
                } else {
                    server.getChunkSource().broadcast(this, packet);
                }
            }
        }
    }

    protected void updateSwingTime() {
        if (swinging) {
            swingTime++;
            if (swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6.0F;
    }

    public float getAttackAnim(final float partialTick) {
        float delta = attackAnim - oAttackAnim;
        if (delta < 0.0F) {
            delta++;
        }
        return oAttackAnim + delta * partialTick;
    }

    // ---- combat

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(final LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtMob(final Entity entity) {
        lastHurtMob = entity instanceof LivingEntity ? entity : null;
    }

    public LivingEntity getKillCredit() {
        return lastHurtByMob;
    }

    public boolean canAttack(final LivingEntity target) {
        return !(target instanceof Player && level().getDifficulty() == Difficulty.PEACEFUL) && target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && canBeSeenByAnyone();
    }

    public boolean canBeSeenByAnyone() {
        return !isSpectator() && isAlive();
    }

    public boolean hasLineOfSight(final Entity entity) {
        if (entity.level() != level()) {
            return false;
        }
        final Vec3 from = getEyePosition(), to = entity.getEyePosition();
        return to.distanceTo(from) <= 128.0 && level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator() && !onClimbable();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean onClimbable() {
        return !isSpectator() && level().getBlockState(blockPosition()).is(BlockTags.CLIMBABLE);
    }

    @Override
    public boolean hurt(final DamageSource source, final float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) {
            return false;
        }
        final DamageContainer container = new DamageContainer(source, amount);
        final LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container));
        if (incoming.isCanceled()) {
            return false;
        }
        damageContainers.push(container);
        try {
            float damage = container.getNewDamage();
            if (damage < 0.0F) {
                damage = 0.0F;
            }
            boolean hurt = true;
            // Minecraft lets every damage type tagged as bypassing the cooldown skip this branch,
            // and before this it lets a raised shield block the hit; here only generic kill skips
            // it and nothing blocks.
            if (invulnerableTime > 10 && !source.is(DamageTypes.GENERIC_KILL)) {
                if (damage <= lastHurt) {
                    return false;
                }
                actuallyHurt(source, damage - lastHurt);
                lastHurt = damage;
                hurt = false;
            } else {
                lastHurt = damage;
                invulnerableTime = 20;
                actuallyHurt(source, damage);
                hurtDuration = 10;
                hurtTime = hurtDuration;
            }
            final Entity attacker = source.getEntity();
            if (attacker instanceof LivingEntity living && !(attacker instanceof Player player && player.isSpectator())) {
                setLastHurtByMob(living);
            }
            if (hurt) {
                level().broadcastDamageEvent(this, source);
                markHurt();
                final Entity direct = source.getDirectEntity();
                if (direct != null && !source.is(DamageTypeTags.IS_EXPLOSION)) {
                    double dx = direct.getX() - getX(), dz = direct.getZ() - getZ();
                    while (dx * dx + dz * dz < 1.0E-4) {
                        dx = (Math.random() - Math.random()) * 0.01;
                        dz = (Math.random() - Math.random()) * 0.01;
                    }
                    knockback(0.4, dx, dz);
                }
            }
            if (isDeadOrDying()) {
                // Minecraft first lets a totem of undying cancel the death; this stub has no totem
                // check.
                die(source);
            } else if (hurt) {
                final SoundEvent sound = getHurtSound(source);
                if (sound != null) {
                    playSound(sound, getSoundVolume(), 1.0F);
                }
            }
            return true;
        } finally {
            damageContainers.pop();
        }
    }

    protected void actuallyHurt(final DamageSource source, final float amount) {
        if (isInvulnerableTo(source)) {
            return;
        }
        // Minecraft lowers the amount for armor and enchantments and posts NeoForge's
        // LivingDamageEvent.Pre before absorption; this stub applies the amount unreduced and
        // posts only the Post event.
        final float afterAbsorption = Math.max(amount - getAbsorptionAmount(), 0.0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - afterAbsorption));
        if (afterAbsorption != 0.0F) {
            setHealth(getHealth() - afterAbsorption);
        }
        final DamageContainer container = damageContainers.isEmpty() ? new DamageContainer(source, amount)
                : damageContainers.peek();
        container.setNewDamage(afterAbsorption);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    public void knockback(double strength, double x, double z) {
        final LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) {
            return;
        }
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        final AttributeInstance resistance = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        strength *= 1.0 - (resistance == null ? 0.0 : resistance.getValue());
        if (strength > 0.0) {
            hasImpulse = true;
            final Vec3 motion = getDeltaMovement();
            final Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
            setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                    motion.z / 2.0 - push.z);
        }
    }

    /** The hurt animation the server's damage shows on a client copy. */
    @Override
    public void handleDamageEvent(final DamageSource source) {
        walkAnimation.setSpeed(1.5F);
        invulnerableTime = 20;
        hurtDuration = 10;
        hurtTime = hurtDuration;
    }

    @Override
    public void handleEntityEvent(final byte id) {
        if (id == 3) {
            if (!(this instanceof Player)) {
                setHealth(0.0F);
                die(damageSources().generic());
            }
        } else {
            super.handleEntityEvent(id);
        }
    }

    public void die(final DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        if (!isRemoved() && !dead) {
            final Entity killer = source.getEntity();
            if (killer instanceof LivingEntity living && living != this) {
                living.setLastHurtMob(this);
            }
            dead = true;
            if (level() instanceof ServerLevel server) {
                dropAllDeathLoot(server, source);
            }
            level().broadcastEntityEvent(this, (byte) 3);
            final SoundEvent sound = getDeathSound();
            if (sound != null) {
                playSound(sound, getSoundVolume(), 1.0F);
            }
        }
    }

    protected void dropAllDeathLoot(final ServerLevel level, final DamageSource source) {
        // Minecraft also drops the loot table and experience and posts NeoForge's drops event;
        // this stub only calls dropEquipment, which is empty here.
        dropEquipment();
    }

    protected void dropEquipment() {
    }

    protected void tickDeath() {
        deathTime++;
        // Minecraft broadcasts entity event 60 for the death smoke just before removal; this stub
        // removes the entity without it.
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, final DamageSource source) {
        final LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, distance, multiplier));
        if (event.isCanceled()) {
            return false;
        }
        distance = event.getDistance();
        multiplier = event.getDamageMultiplier();
        final double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        // Minecraft also gives zero damage for types tagged as immune to fall damage and plays
        // fall sounds before hurting; this stub has neither.
        final int damage = (int) Math.ceil((distance - safe) * multiplier
                * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage > 0) {
            hurt(source, damage);
            return true;
        }
        return false;
    }

    protected SoundEvent getHurtSound(final DamageSource source) {
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    // ---- rotation

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(final float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(final float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    // ---- movement

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(final float speed) {
        this.speed = speed;
    }

    public void setJumping(final boolean jumping) {
        this.jumping = jumping;
    }

    protected float getJumpPower() {
        // Minecraft scales this by the jump factor of the block underfoot, such as honey, and adds
        // jump boost; this stub returns the bare attribute.
        return (float) getAttributeValue(Attributes.JUMP_STRENGTH);
    }

    protected void jumpFromGround() {
        final float power = getJumpPower();
        if (power <= 1.0E-5F) {
            return;
        }
        final Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(power, motion.y), motion.z);
        if (isSprinting()) {
            final double yaw = getYRot() * Math.PI / 180.0;
            addDeltaMovement(new Vec3(-Math.sin(yaw) * 0.2, 0.0, Math.cos(yaw) * 0.2));
        }
        // Minecraft posts NeoForge's jump event at this point; this stub posts none.
        hasImpulse = true;
    }

    protected float getFlyingSpeed() {
        return 0.02F;
    }

    public void travel(final Vec3 input) {
        if (!isControlledByLocalInstance()) {
            return;
        }
        final double gravity = getGravity();
        if (isInWater()) {
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 motion = getDeltaMovement().scale(0.8);
            if (horizontalCollision && onClimbable()) {
                motion = new Vec3(motion.x, 0.2, motion.z);
            }
            setDeltaMovement(motion.x, motion.y - gravity / 16.0, motion.z);
            return;
        }
        // Minecraft reads friction from the block below, 0.6 for most blocks but higher for ice;
        // this stub always uses 0.6, so every surface slides alike.
        final float block = 0.6F;
        final float friction = onGround() ? block * 0.91F : 0.91F;
        moveRelative(onGround() ? getSpeed() * (0.21600002F / (block * block * block)) : getFlyingSpeed(), input);
        if (onClimbable()) {
            final Vec3 m = getDeltaMovement();
            resetFallDistance();
            setDeltaMovement(Math.clamp(m.x, -0.15, 0.15), Math.max(m.y, -0.15), Math.clamp(m.z, -0.15, 0.15));
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        if ((horizontalCollision || jumping) && onClimbable()) {
            motion = new Vec3(motion.x, 0.2, motion.z);
        }
        setDeltaMovement(motion.x * friction, (motion.y - gravity) * 0.98, motion.z * friction);
    }

    @Override
    public void lerpTo(final double x, final double y, final double z, final float yRot, final float xRot, final int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        lerpSteps = steps;
    }

    @Override
    public void lerpHeadTo(final float yHeadRot, final int steps) {
        lerpYHeadRot = yHeadRot;
        lerpHeadSteps = steps;
    }

    @Override
    public void recreateFromPacket(final ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        yHeadRot = packet.getYHeadRot();
        yHeadRotO = yHeadRot;
        yBodyRot = packet.getYRot();
        yBodyRotO = yBodyRot;
    }

    public void aiStep() {
        if (isControlledByLocalInstance()) {
            lerpSteps = 0;
        }
        if (lerpSteps > 0) {
            final double step = 1.0 / lerpSteps;
            setPos(getX() + (lerpX - getX()) * step, getY() + (lerpY - getY()) * step, getZ() + (lerpZ - getZ()) * step);
            setRot(getYRot() + (float) (wrap((float) (lerpYRot - getYRot())) * step),
                    getXRot() + (float) ((lerpXRot - getXRot()) * step));
            lerpSteps--;
        } else if (!isEffectiveAi()) {
            setDeltaMovement(getDeltaMovement().scale(0.98));
        }
        if (lerpHeadSteps > 0) {
            yHeadRot += wrap((float) (lerpYHeadRot - yHeadRot)) / lerpHeadSteps;
            lerpHeadSteps--;
        }
        if (noJumpDelay > 0) {
            noJumpDelay--;
        }
        final Vec3 m = getDeltaMovement();
        setDeltaMovement(Math.abs(m.x) < 0.003 ? 0.0 : m.x, Math.abs(m.y) < 0.003 ? 0.0 : m.y,
                Math.abs(m.z) < 0.003 ? 0.0 : m.z);
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        if (jumping) {
            if (isInWater()) {
                addDeltaMovement(new Vec3(0.0, 0.04, 0.0));
            } else if (onGround() && noJumpDelay == 0) {
                jumpFromGround();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        travel(new Vec3(xxa, yya, zza));
        if (!level().isClientSide) {
            pushEntities();
        }
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    protected void serverAiStep() {
    }

    protected void pushEntities() {
        for (final Entity other : level().getEntities(this, getBoundingBox())) {
            if (other.isPushable() && !(other instanceof Player player && player.isSpectator())) {
                push(other);
            }
        }
    }

    @Override
    public void baseTick() {
        oAttackAnim = attackAnim;
        super.baseTick();
        if (isAlive() && !level().isClientSide && isInWall()) {
            hurt(damageSources().inWall(), 1.0F);
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (isDeadOrDying()) {
            tickDeath();
        }
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) {
            setLastHurtByMob(null);
        }
        tickEffects();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }

    @Override
    protected void onBelowWorld() {
        hurt(damageSources().fellOutOfWorld(), 4.0F);
    }

    /** True when the eye point is inside a block's collision box. */
    private boolean isInWall() {
        if (noPhysics) {
            return false;
        }
        // Minecraft tests a flat box 0.8 of the entity's width, centred on the eye, against every
        // block it touches; this stub tests only the eye point against the one block that holds
        // it, with each box shrunk by 0.1.
        final Vec3 eye = getEyePosition();
        final BlockPos pos = BlockPos.containing(eye.x, eye.y, eye.z);
        for (final var box : level().getBlockState(pos).getCollisionShape(level(), pos, CollisionContext.of(this))
                .toAabbs()) {
            if (box.move(pos.getX(), pos.getY(), pos.getZ()).inflate(-0.1).contains(eye)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        if (!isRemoved()) {
            aiStep();
        }
        final double dx = getX() - xo, dz = getZ() - zo;
        final float moved = (float) (dx * dx + dz * dz);
        if (moved > 0.0025F) {
            yBodyRot = approach(yBodyRot, (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F, 30.0F);
        }
        final float off = wrap(yHeadRot - yBodyRot);
        if (Math.abs(off) > 75.0F) {
            yBodyRot = yHeadRot - Math.signum(off) * 75.0F;
        }
        walkAnimation.update(Math.min((float) Math.sqrt(moved) * 4.0F, 1.0F), 0.4F);
    }

    private static float wrap(final float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) {
            d -= 360.0F;
        }
        if (d < -180.0F) {
            d += 360.0F;
        }
        return d;
    }

    private static float approach(final float from, final float to, final float max) {
        return from + Math.clamp(wrap(to - from), -max, max);
    }

    // ---- saving

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            final ListTag effects = new ListTag();
            for (final MobEffectInstance effect : activeEffects.values()) {
                effects.add(effect.save());
            }
            tag.put("active_effects", effects);
        }
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        if (tag.contains("attributes", Tag.TAG_LIST)) {
            attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        }
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            final ListTag effects = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < effects.size(); i++) {
                final MobEffectInstance effect = MobEffectInstance.load(effects.getCompound(i));
                if (effect != null) {
                    activeEffects.put(effect.getEffect().value(), effect);
                }
            }
        }
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) {
            setHealth(tag.getFloat("Health"));
        }
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
