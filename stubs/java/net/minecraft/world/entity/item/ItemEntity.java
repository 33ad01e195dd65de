// Stand-in for Minecraft ItemEntity: only the members this mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int INFINITE_LIFETIME = -32768;
    private int age;
    private int pickupDelay;
    private int health = 5;
    private UUID thrower;
    public int lifespan = 6000;

    public ItemEntity(final EntityType<? extends ItemEntity> type, final Level level) {
        super(type, level);
        setYRot(random.nextFloat() * 360.0F);
    }

    public ItemEntity(final Level level, final double x, final double y, final double z, final ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(final Level level, final double x, final double y, final double z, final ItemStack stack,
            final double dx, final double dy, final double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    protected ItemEntity(final ItemEntity other) {
        this(EntityType.ITEM, other.level());
        setItem(other.getItem().copy());
        copyPosition(other);
        age = other.age;
    }

    public ItemEntity copy() {
        return new ItemEntity(this);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
    }

    public ItemStack getItem() {
        return entityData.get(DATA_ITEM);
    }

    public void setItem(final ItemStack stack) {
        entityData.set(DATA_ITEM, stack);
    }

    public int getAge() {
        return age;
    }

    public void setThrower(final Entity entity) {
        thrower = entity.getUUID();
    }

    public void setPickUpDelay(final int delay) {
        pickupDelay = delay;
    }

    public void setUnlimitedLifetime() {
        age = INFINITE_LIFETIME;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        if (getItem().onEntityItemUpdate(this)) {
            return;
        }
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        if (!level().isClientSide && getClass() == ItemEntity.class && replaceWithCustomEntity()) {
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) {
            pickupDelay--;
        }
        xo = getX();
        yo = getY();
        zo = getZ();
        final Vec3 start = getDeltaMovement();
        // Minecraft floats items only when the water is deep enough, and slows them in lava; here
        // any water contact floats them and lava only adds gravity.
        if (isInWater()) {
            setDeltaMovement(start.x * 0.99, start.y + (start.y < 0.06 ? 5.0E-4 : 0.0), start.z * 0.99);
        } else {
            setDeltaMovement(start.add(0.0, -getGravity(), 0.0));
        }
        if (!onGround() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-5 || (tickCount + getId()) % 4 == 0) {
            move(MoverType.SELF, getDeltaMovement());
            // Minecraft takes the friction of the block below, so items slide on ice; this stub
            // always uses 0.6.
            final float friction = onGround() ? 0.6F * 0.98F : 0.98F;
            setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
            if (onGround() && getDeltaMovement().y < 0.0) {
                setDeltaMovement(getDeltaMovement().multiply(1.0, -0.5, 1.0));
            }
        }
        // Minecraft also merges nearby matching item entities during tick; this stub never merges.
        if (age != INFINITE_LIFETIME) {
            age++;
        }
        // NeoForge fires an item-expired event here that can extend the lifespan; this stub always
        // discards.
        if (!level().isClientSide && age >= lifespan) {
            discard();
        }
    }

    /** An item whose Item makes its own entity is swapped for that entity (as NeoForge does on join). */
    private boolean replaceWithCustomEntity() {
        final Item type = getItem().getItem();
        if (!type.hasCustomEntity(getItem())) {
            return false;
        }
        final Entity replacement = type.createEntity(level(), this, getItem());
        if (replacement == null) {
            return false;
        }
        discard();
        level().addFreshEntity(replacement);
        return true;
    }

    @Override
    public void playerTouch(final Player player) {
        if (level().isClientSide || pickupDelay != 0 || thrower != null && thrower.equals(player.getUUID()) && age < 5) {
            return;
        }
        final ItemStack stack = getItem();
        final int count = stack.getCount();
        if (player.getInventory().add(stack) && stack.isEmpty()) {
            discard();
            stack.setCount(count);
        }
    }

    @Override
    public boolean hurt(final DamageSource source, final float amount) {
        // Minecraft also ignores sources the item cannot be hurt by, such as fire for
        // fire-resistant items, and returns true on the client, where this stub returns false.
        if (isInvulnerableTo(source) || level().isClientSide) {
            return false;
        }
        markHurt();
        health = (int) (health - amount);
        if (health <= 0) {
            discard();
        }
        return true;
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        tag.putShort("Health", (short) health);
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        tag.putInt("Lifespan", lifespan);
        if (thrower != null) {
            tag.putUUID("Thrower", thrower);
        }
        if (!getItem().isEmpty()) {
            tag.put("Item", getItem().save(registryAccess()));
        }
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        health = tag.getShort("Health");
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) {
            pickupDelay = tag.getShort("PickupDelay");
        }
        if (tag.contains("Lifespan")) {
            lifespan = tag.getInt("Lifespan");
        }
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
        setItem(tag.contains("Item", Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")) : ItemStack.EMPTY);
        if (getItem().isEmpty()) {
            discard();
        }
    }
}
