// Stand-in for Minecraft Player: only the members this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private static final EntityDataAccessor<Float> DATA_PLAYER_ABSORPTION_ID = SynchedEntityData.defineId(Player.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDimensions STANDING = EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
    private static final Map<Pose, EntityDimensions> POSES = Map.of(Pose.STANDING, STANDING,
            Pose.SWIMMING, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F),
            Pose.CROUCHING, EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F));
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private final GameProfile gameProfile;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    /**
     * Minecraft keeps this in synched entity data starting at 0 until the client sends its skin
     * settings; here the value starts with bits 0 to 6 set, so each part shows.
     */
    private int modelCustomisation = 0x7F;
    private Pose forcedPose;

    public Player(final Level level, final BlockPos pos, final float yRot, final GameProfile profile) {
        super(EntityType.PLAYER, level);
        setUUID(profile.getId());
        gameProfile = profile;
        inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PLAYER_ABSORPTION_ID, 0.0F);
    }

    @Override
    public float getAbsorptionAmount() {
        return entityData.get(DATA_PLAYER_ABSORPTION_ID);
    }

    @Override
    public void setAbsorptionAmount(final float amount) {
        entityData.set(DATA_PLAYER_ABSORPTION_ID, Math.clamp(amount, 0.0F, getMaxAbsorption()));
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Minecraft's player also gets attack speed, luck and mining attributes; this stub adds
        // only these four to the living ones.
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1F).add(Attributes.BLOCK_INTERACTION_RANGE)
                .add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public void displayClientMessage(final Component message, final boolean actionBar) {
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.PLAYERS;
    }

    // A player's own sound: the server sends it to everyone but this player, whose client plays it itself.
    @Override
    public void playSound(final SoundEvent sound, final float volume, final float pitch) {
        level().playSound(this, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    @Override
    public EntityDimensions getDefaultDimensions(final Pose pose) {
        // Poses not in the map, such as sleeping, dying or fall flying, get the standing size
        // here; Minecraft gives them their own sizes.
        return POSES.getOrDefault(pose, STANDING);
    }

    @Override
    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public void setMainArm(final HumanoidArm arm) {
        mainArm = arm;
    }

    public boolean isModelPartShown(final PlayerModelPart part) {
        return (modelCustomisation & part.getMask()) == part.getMask();
    }

    @Override
    public ItemStack getItemBySlot(final EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
        };
    }

    @Override
    public void setItemSlot(final EquipmentSlot slot, final ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
        }
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public boolean canInteractWithEntity(final Entity entity, final double extra) {
        return !entity.isRemoved() && canInteractWithEntity(entity.getBoundingBox(), extra);
    }

    public boolean canInteractWithEntity(final AABB box, final double extra) {
        return within(box, entityInteractionRange() + extra);
    }

    public boolean canInteractWithBlock(final BlockPos pos, final double extra) {
        return within(new AABB(pos), blockInteractionRange() + extra);
    }

    private boolean within(final AABB box, final double range) {
        final Vec3 eye = getEyePosition();
        final double dx = Math.max(Math.max(box.minX - eye.x, eye.x - box.maxX), 0.0);
        final double dy = Math.max(Math.max(box.minY - eye.y, eye.y - box.maxY), 0.0);
        final double dz = Math.max(Math.max(box.minZ - eye.z, eye.z - box.maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    public void giveExperiencePoints(final int points) {
        // Minecraft also adds the points to the score and plays the level-up sound on every fifth
        // level; this stub only moves the three counters.
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(totalExperience + points, 0);
        while (experienceProgress < 0.0F) {
            final float left = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                experienceLevel--;
                experienceProgress = 1.0F + left / getXpNeededForNextLevel();
            } else {
                experienceLevel = 0;
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9
                : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    /** Throws the stack forward; ItemTossEvent may cancel it before it joins the level. */
    public ItemEntity drop(final ItemStack stack, final boolean includeThrower) {
        final ItemEntity item = createDrop(stack, false, includeThrower);
        if (item == null || NeoForge.EVENT_BUS.post(new ItemTossEvent(item, this)).isCanceled()) {
            return null;
        }
        if (!level().isClientSide) {
            level().addFreshEntity(item);
        }
        return item;
    }

    public ItemEntity drop(final ItemStack stack, final boolean randomly, final boolean includeThrower) {
        final ItemEntity item = createDrop(stack, randomly, includeThrower);
        if (item != null && !level().isClientSide) {
            level().addFreshEntity(item);
        }
        return item;
    }

    /** A stack thrown in front of the player, or scattered around it when dropped randomly. */
    private ItemEntity createDrop(final ItemStack stack, final boolean randomly, final boolean includeThrower) {
        if (stack.isEmpty()) {
            return null;
        }
        if (level().isClientSide) {
            swing(InteractionHand.MAIN_HAND);
        }
        final ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrower) {
            item.setThrower(this);
        }
        if (randomly) {
            final float speed = random.nextFloat() * 0.5F, angle = random.nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
        } else {
            // Minecraft adds a small random sideways and vertical jitter to this forward throw;
            // this stub throws exactly along the view.
            final double yaw = Math.toRadians(getYRot()), pitch = Math.toRadians(getXRot());
            item.setDeltaMovement(-Math.sin(yaw) * Math.cos(pitch) * 0.3, -Math.sin(pitch) * 0.3 + 0.1,
                    Math.cos(yaw) * Math.cos(pitch) * 0.3);
        }
        return item;
    }

    public void setForcedPose(final Pose pose) {
        forcedPose = pose;
    }

    public boolean canHarmPlayer(final Player other) {
        // Always true here; Minecraft returns false when both players are on the same team and
        // that team forbids friendly fire.
        return true;
    }

    /** Left-click on an entity: the held item may take over, otherwise a plain hit with the attack damage. */
    public void attack(final Entity target) {
        // Minecraft's attack also scales damage by attack strength and adds enchantment damage,
        // critical hits, sweeping and sprint knockback; this stub deals the flat attribute value
        // with a fixed 0.5 knockback.
        final ItemStack held = getMainHandItem();
        if (!held.isEmpty() && held.getItem().onLeftClickEntity(held, this, target)) {
            return;
        }
        if (target == this || !target.isAlive()) {
            return;
        }
        final float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (target.hurt(damageSources().playerAttack(this), damage)) {
            if (target instanceof LivingEntity living) {
                final double yaw = Math.toRadians(getYRot());
                living.knockback(0.5, Math.sin(yaw), -Math.cos(yaw));
            }
            setLastHurtMob(target);
            foodData.addExhaustion(0.1F);
        }
    }

    /** Right-click on an entity: the entity's own interaction (the NeoForge event is fired by the caller). */
    public InteractionResult interactOn(final Entity target, final InteractionHand hand) {
        if (isSpectator()) {
            return InteractionResult.PASS;
        }
        final ItemStack held = getItemInHand(hand);
        final int count = held.getCount();
        final InteractionResult result = target.interact(this, hand);
        if (result.consumesAction() && abilities.instabuild && held == getItemInHand(hand) && held.getCount() < count) {
            held.setCount(count);
        }
        // When the entity passes, Minecraft then lets the held item act on a living target, as a
        // name tag does; this stub returns PASS.
        return result.consumesAction() ? result : InteractionResult.PASS;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    @Override
    protected void dropEquipment() {
        // Minecraft also destroys items with the curse of vanishing before dropping the rest; this
        // stub drops everything.
        if (!level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            inventory.dropAll();
        }
    }

    @Override
    public boolean hurt(final DamageSource source, float amount) {
        if (isInvulnerableTo(source) || abilities.invulnerable && !source.is(DamageTypes.GENERIC_KILL)
                && !source.is(DamageTypes.FELL_OUT_OF_WORLD) || isDeadOrDying()) {
            return false;
        }
        if (source.scalesWithDifficulty()) {
            amount = switch (level().getDifficulty()) {
                case PEACEFUL -> 0.0F;
                case EASY -> Math.min(amount / 2.0F + 1.0F, amount);
                case NORMAL -> amount;
                case HARD -> amount * 1.5F;
            };
        }
        return amount != 0.0F && super.hurt(source, amount);
    }

    @Override
    protected float getFlyingSpeed() {
        // While flying Minecraft uses the abilities' flying speed, doubled when sprinting; this
        // stub always gives 0.05, whatever setFlyingSpeed stored.
        return abilities.flying ? 0.05F : isSprinting() ? 0.025999999F : 0.02F;
    }

    @Override
    public void travel(final Vec3 input) {
        if (abilities.flying && !isPassenger()) {
            final double y = getDeltaMovement().y;
            super.travel(input);
            final Vec3 m = getDeltaMovement();
            setDeltaMovement(m.x, y * 0.6, m.z);
            resetFallDistance();
        } else {
            super.travel(input);
        }
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        noPhysics = isSpectator();
        if (isSpectator()) {
            setOnGround(false);
        }
        super.tick();
        if (!level().isClientSide) {
            foodData.tick(this);
        }
        cooldowns.tick();
        setPose(forcedPose != null ? forcedPose : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override
    public void aiStep() {
        updateSwingTime();
        inventory.tick();
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        super.aiStep();
        if (isAlive() && !isSpectator()) {
            for (final Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                if (!entity.isRemoved()) {
                    entity.playerTouch(this);
                }
            }
        }
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        foodData.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        foodData.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
    }
}
