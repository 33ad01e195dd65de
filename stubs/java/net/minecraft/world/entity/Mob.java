// Stand-in for Minecraft Mob: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;

public abstract class Mob extends LivingEntity {
    private static final EntityDataAccessor<Byte> DATA_MOB_FLAGS_ID = SynchedEntityData.defineId(Mob.class, EntityDataSerializers.BYTE);
    private static final int MOB_FLAG_NO_AI = 1;
    private static final int MOB_FLAG_LEFTHANDED = 2;
    private static final int MOB_FLAG_AGGRESSIVE = 4;
    public int ambientSoundTime;
    protected int xpReward;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    private LivingEntity target;
    private final Sensing sensing;
    private final NonNullList<ItemStack> handItems = NonNullList.withSize(2, ItemStack.EMPTY);
    private final NonNullList<ItemStack> armorItems = NonNullList.withSize(4, ItemStack.EMPTY);
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    private boolean canPickUpLoot;
    private boolean persistenceRequired;

    protected Mob(final EntityType<? extends Mob> type, final Level level) {
        super(type, level);
        goalSelector = new GoalSelector();
        targetSelector = new GoalSelector();
        lookControl = new LookControl(this);
        moveControl = new MoveControl(this);
        jumpControl = new JumpControl(this);
        navigation = createNavigation(level);
        sensing = new Sensing(this);
        if (!level.isClientSide) {
            registerGoals();
        }
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_MOB_FLAGS_ID, (byte) 0);
    }

    private boolean getMobFlag(final int flag) {
        return (entityData.get(DATA_MOB_FLAGS_ID) & flag) != 0;
    }

    private void setMobFlag(final int flag, final boolean set) {
        final byte flags = entityData.get(DATA_MOB_FLAGS_ID);
        entityData.set(DATA_MOB_FLAGS_ID, (byte) (set ? flags | flag : flags & ~flag));
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(final Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    /**
     * Nothing in this stub ever writes pathfindingMalus, so this always falls back to the type's
     * default malus. The game's Mob lets setPathfindingMalus override it per type, and can take
     * the value from a mob it is riding.
     */
    public float getPathfindingMalus(final PathType type) {
        final Float malus = pathfindingMalus.get(type);
        return malus != null ? malus : type.getMalus();
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(final LivingEntity target) {
        this.target = target;
    }

    public boolean isAggressive() {
        return getMobFlag(MOB_FLAG_AGGRESSIVE);
    }

    public void setAggressive(final boolean aggressive) {
        setMobFlag(MOB_FLAG_AGGRESSIVE, aggressive);
    }

    public boolean isNoAi() {
        return getMobFlag(MOB_FLAG_NO_AI);
    }

    public void setNoAi(final boolean noAi) {
        setMobFlag(MOB_FLAG_NO_AI, noAi);
    }

    @Override
    public boolean isEffectiveAi() {
        return super.isEffectiveAi() && !isNoAi();
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean removeWhenFarAway(final double distance) {
        return true;
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    public void setCanPickUpLoot(final boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    public int getMaxHeadYRot() {
        return 75;
    }

    public int getHeadRotSpeed() {
        return 10;
    }

    public void setXxa(final float xxa) {
        this.xxa = xxa;
    }

    public void setZza(final float zza) {
        this.zza = zza;
    }

    @Override
    public void setSpeed(final float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    @Override
    public HumanoidArm getMainArm() {
        return isLeftHanded() ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    public boolean isLeftHanded() {
        return getMobFlag(MOB_FLAG_LEFTHANDED);
    }

    public void setLeftHanded(final boolean leftHanded) {
        setMobFlag(MOB_FLAG_LEFTHANDED, leftHanded);
    }

    @Override
    public ItemStack getItemBySlot(final EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> handItems.get(0);
            case OFFHAND -> handItems.get(1);
            default -> armorItems.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
        };
    }

    @Override
    public void setItemSlot(final EquipmentSlot slot, final ItemStack stack) {
        switch (slot) {
            case MAINHAND -> handItems.set(0, stack);
            case OFFHAND -> handItems.set(1, stack);
            default -> armorItems.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
        }
    }

    /**
     * This stub only deals the attack-damage hit and records the last hurt mob. The game's Mob
     * also applies attack knockback and enchantment effects on a successful hit.
     */
    public boolean doHurtTarget(final Entity target) {
        final AttributeInstance attack = getAttribute(Attributes.ATTACK_DAMAGE);
        final float damage = attack == null ? 0.0F : (float) attack.getValue();
        final DamageSource source = damageSources().mobAttack(this);
        final boolean hurt = target.hurt(source, damage);
        if (hurt) {
            setLastHurtMob(target);
        }
        return hurt;
    }

    protected AABB getAttackBoundingBox() {
        // This stub always widens the mob's own box. The game's Mob also takes a ridden vehicle's
        // box into account before inflating.
        return getBoundingBox().inflate(Math.sqrt(2.04) - 0.6, 0.0, Math.sqrt(2.04) - 0.6);
    }

    public boolean isWithinMeleeAttackRange(final LivingEntity target) {
        return getAttackBoundingBox().intersects(target.getBoundingBox());
    }

    public final InteractionResult interact(final Player player, final InteractionHand hand) {
        // This stub goes straight from the alive check to mobInteract. The game's Mob first
        // handles leads and spawn-egg use.
        if (!isAlive()) {
            return InteractionResult.PASS;
        }
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(final Player player, final InteractionHand hand) {
        return InteractionResult.PASS;
    }

    protected SoundEvent getAmbientSound() {
        return null;
    }

    public int getAmbientSoundInterval() {
        return 80;
    }

    public void playAmbientSound() {
        final SoundEvent sound = getAmbientSound();
        if (sound != null) {
            // This stub plays the sound at a fixed pitch of 1.0. The game's Mob uses
            // getVoicePitch, which varies the pitch.
            playSound(sound, getSoundVolume(), 1.0F);
        }
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    @Override
    protected final void serverAiStep() {
        sensing.tick();
        if ((tickCount + getId()) % 2 != 0 && tickCount > 1) {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        } else {
            targetSelector.tick();
            goalSelector.tick();
        }
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() {
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The stub saves and reads only these flags and the two hand items, so armor stays out of
        // the tag and is empty after a reload. The game's Mob also saves armor, drop chances,
        // leash and loot-table data.
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("LeftHanded", isLeftHanded());
        if (isNoAi()) {
            tag.putBoolean("NoAI", true);
        }
        final ListTag hands = new ListTag();
        for (final ItemStack stack : handItems) {
            hands.add(stack.saveOptional(registryAccess()));
        }
        tag.put("HandItems", hands);
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        setLeftHanded(tag.getBoolean("LeftHanded"));
        setNoAi(tag.getBoolean("NoAI"));
        final ListTag hands = tag.getList("HandItems", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(hands.size(), handItems.size()); i++) {
            handItems.set(i, ItemStack.parseOptional(registryAccess(), hands.getCompound(i)));
        }
    }
}
