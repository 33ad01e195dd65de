// Stand-in for Minecraft Entity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class Entity extends AttachmentHolder implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Optional<Component>> DATA_CUSTOM_NAME = SynchedEntityData.defineId(Entity.class,
            EntityDataSerializers.OPTIONAL_COMPONENT);
    private static final EntityDataAccessor<Boolean> DATA_CUSTOM_NAME_VISIBLE = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SILENT = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Pose> DATA_POSE = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.POSE);
    private static final int FLAG_ONFIRE = 0;
    private static final int FLAG_SHIFT_KEY_DOWN = 1;
    private static final int FLAG_SPRINTING = 3;
    private static final int FLAG_INVISIBLE = 5;
    protected static final int FLAG_GLOWING = 6;
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;
    public int invulnerableTime;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean hurtMarked;
    public boolean noPhysics;
    public boolean hasImpulse;
    public float fallDistance;
    protected boolean firstTick = true;
    protected boolean wasTouchingWater;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private boolean onGround;
    private RemovalReason removalReason;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private boolean invulnerable;
    private boolean glowingTag;
    private int remainingFireTicks = -1;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(final EntityType<?> type, final Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        final SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        builder.define(DATA_CUSTOM_NAME, Optional.empty());
        builder.define(DATA_CUSTOM_NAME_VISIBLE, false);
        builder.define(DATA_SILENT, false);
        builder.define(DATA_NO_GRAVITY, false);
        builder.define(DATA_POSE, Pose.STANDING);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> accessor) {
        if (DATA_POSE.equals(accessor)) {
            refreshDimensions();
        }
    }

    @Override
    public void onSyncedDataUpdated(final List<SynchedEntityData.DataValue<?>> values) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(final Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(final UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    // ---- ticking

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        xRotO = getXRot();
        yRotO = getYRot();
        updateInWaterState();
        // Fire damage comes every 20 ticks with no fire-immunity or lava check; in Minecraft
        // fire-immune entities lose 4 fire ticks at a time and take no damage.
        if (!level.isClientSide && remainingFireTicks > 0) {
            if (remainingFireTicks % 20 == 0) {
                hurt(damageSources().onFire(), 1.0F);
            }
            setRemainingFireTicks(remainingFireTicks - 1);
        }
        if (!level.isClientSide) {
            setSharedFlag(FLAG_ONFIRE, remainingFireTicks > 0);
        }
        if (isInWater()) {
            clearFire();
        }
        if (getY() < level.getMinBuildHeight() - 64) {
            onBelowWorld();
        }
        firstTick = false;
    }

    protected void onBelowWorld() {
        discard();
    }

    private void updateInWaterState() {
        // Only the fluid in the block holding the position counts; Minecraft measures water height
        // across the whole bounding box and also pushes the entity along flowing water.
        wasTouchingWater = level.getFluidState(blockPosition()).is(Fluids.WATER);
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isInWaterOrRain() {
        // Rain and bubble columns do not count here, unlike Minecraft.
        return isInWater();
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void lerpTo(final double x, final double y, final double z, final float yRot, final float xRot,
            final int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    public void lerpHeadTo(final float yHeadRot, final int steps) {
        setYHeadRot(yHeadRot);
    }

    public void lerpMotion(final double x, final double y, final double z) {
        setDeltaMovement(x, y, z);
    }

    /** The client copy takes the spawn packet's state: the save data it carries, then the packet's own values. */
    public void recreateFromPacket(final ClientboundAddEntityPacket packet) {
        // Minecraft's spawn packet carries no save data and its getData gives an int, so loading a
        // compound from the packet happens only in this stub.
        load(packet.getData());
        setId(packet.getId());
        setUUID(packet.getUUID());
        moveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        setDeltaMovement(packet.getXa(), packet.getYa(), packet.getZa());
    }

    /** Damage the server dealt to this entity, as its clients show it. */
    public void handleDamageEvent(final DamageSource source) {
    }

    /** An event the server broadcast for this entity (see {@code Level.broadcastEntityEvent}). */
    public void handleEntityEvent(final byte id) {
    }

    public void absMoveTo(final double x, final double y, final double z, final float yRot, final float xRot) {
        // There is no clamp of x and z to ±30,000,000 and xo, yo, zo are left as they were;
        // Minecraft's absMoveTo does both before setting the position.
        setPos(x, y, z);
        setYRot(yRot % 360.0F);
        setXRot(Math.clamp(xRot, -90.0F, 90.0F) % 360.0F);
        yRotO = getYRot();
        xRotO = getXRot();
    }

    // ---- position and rotation

    public final double getX() {
        return position.x;
    }

    public final double getY() {
        return position.y;
    }

    public final double getZ() {
        return position.z;
    }

    public double getY(final double fraction) {
        return getY() + getBbHeight() * fraction;
    }

    public final Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public final Vec3 getPosition(final float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick,
                zo + (getZ() - zo) * partialTick);
    }

    public void setPos(final Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPos(final double x, final double y, final double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public final void setPosRaw(final double x, final double y, final double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position);
    }

    public void moveTo(final double x, final double y, final double z, final float yRot, final float xRot) {
        setPosRaw(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
        setBoundingBox(makeBoundingBox());
    }

    public void moveTo(final double x, final double y, final double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }

    public void moveTo(final Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void moveTo(final BlockPos pos, final float yRot, final float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void teleportTo(final double x, final double y, final double z) {
        // Moves on either side and leaves passengers where they are; Minecraft moves only on a
        // server level and then repositions the passengers.
        moveTo(x, y, z);
    }

    public void copyPosition(final Entity other) {
        moveTo(other.getX(), other.getY(), other.getZ(), other.getYRot(), other.getXRot());
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(final float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(final float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F);
        }
    }

    protected void setRot(final float yRot, final float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(final float yHeadRot) {
    }

    public void setYBodyRot(final float yBodyRot) {
    }

    public float getViewYRot(final float partialTick) {
        return partialTick == 1.0F ? getYRot() : yRotO + (getYRot() - yRotO) * partialTick;
    }

    public float getViewXRot(final float partialTick) {
        return partialTick == 1.0F ? getXRot() : xRotO + (getXRot() - xRotO) * partialTick;
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(getXRot(), getYRot());
    }

    public Vec3 getViewVector(final float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getUpVector(final float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick) - 90.0F, getViewYRot(partialTick));
    }

    public HitResult pick(final double distance, final float partialTick, final boolean fluids) {
        final Vec3 eye = getEyePosition(partialTick);
        final Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    public void lookAt(final EntityAnchorArgument.Anchor anchor, final Vec3 target) {
        final Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES
                ? getEyePosition() : position();
        final double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        final double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        // Neither angle is wrapped, so yaw lies in (-270, 90]: a target along negative x with z
        // just below zero gives about -270, which Minecraft wraps to about 90, as it wraps both
        // angles into [-180, 180).
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    // ---- size

    public EntityDimensions getDimensions(final Pose pose) {
        return type.getDimensions();
    }

    public final float getBbWidth() {
        return dimensions.width();
    }

    public final float getBbHeight() {
        return dimensions.height();
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public final float getEyeHeight(final Pose pose) {
        return getDimensions(pose).eyeHeight();
    }

    public final double getEyeY() {
        return getY() + eyeHeight;
    }

    public final Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public final Vec3 getEyePosition(final float partialTick) {
        return getPosition(partialTick).add(0.0, eyeHeight, 0.0);
    }

    public void refreshDimensions() {
        final EntityDimensions next = getDimensions(getPose());
        dimensions = next;
        eyeHeight = next.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public final AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(final AABB box) {
        bb = box;
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public boolean shouldRender(final double x, final double y, final double z) {
        final double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return shouldRenderAtSqrDistance(dx * dx + dy * dy + dz * dz);
    }

    public boolean shouldRenderAtSqrDistance(final double distance) {
        // Uses the box's x size and no view scale; Minecraft uses the average of the three sizes
        // times a client view-distance scale.
        double size = getBoundingBox().getXsize() * 64.0;
        if (Double.isNaN(size)) {
            size = 64.0;
        }
        return distance < size * size;
    }

    public Vec3 getVehicleAttachmentPoint(final Entity vehicle) {
        // Always zero here; Minecraft reads this point from the entity's own attachments.
        return Vec3.ZERO;
    }

    public EntityAttachments getAttachments() {
        return dimensions.attachments();
    }

    // ---- motion

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(final Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(final double x, final double y, final double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(final Vec3 motion) {
        setDeltaMovement(deltaMovement.add(motion));
    }

    public void push(final double x, final double y, final double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    public void push(final Vec3 motion) {
        push(motion.x, motion.y, motion.z);
    }

    public void push(final Entity other) {
        // Entities that carry passengers get pushed here too, and only a shared direct vehicle
        // stops the push; Minecraft never pushes a side that is a vehicle and compares root
        // vehicles, so a rider and its own mount never push each other.
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) {
            return;
        }
        double dx = other.getX() - getX(), dz = other.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01) {
            max = Math.sqrt(max);
            dx /= max;
            dz /= max;
            final double scale = Math.min(1.0, 1.0 / max) * 0.05;
            dx *= scale;
            dz *= scale;
            if (isPushable()) {
                push(-dx, 0.0, -dz);
            }
            if (other.isPushable()) {
                other.push(dx, 0.0, dz);
            }
        }
    }

    private boolean isPassengerOfSameVehicle(final Entity other) {
        return vehicle != null && vehicle == other.vehicle;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canCollideWith(final Entity other) {
        // Two entities that ride nothing both have a null vehicle, so this gives false for them;
        // Minecraft compares root vehicles and gives true there.
        return other.canBeCollidedWith() && vehicle != other.vehicle;
    }

    public Vec3 getKnownMovement() {
        return getDeltaMovement();
    }

    public boolean isInLiquid() {
        // Lava does not count here; Minecraft's isInLiquid is true in water or lava.
        return isInWater();
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(final boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return entityData.get(DATA_NO_GRAVITY);
    }

    public void setNoGravity(final boolean noGravity) {
        entityData.set(DATA_NO_GRAVITY, noGravity);
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    public void moveRelative(final float speed, final Vec3 input) {
        final double length = input.lengthSqr();
        if (length < 1.0E-7) {
            return;
        }
        final Vec3 v = (length > 1.0 ? input.normalize() : input).scale(speed);
        final double sin = Math.sin(getYRot() * Math.PI / 180.0), cos = Math.cos(getYRot() * Math.PI / 180.0);
        setDeltaMovement(getDeltaMovement().add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    public boolean isEffectiveAi() {
        return !level.isClientSide;
    }

    public boolean isControlledByLocalInstance() {
        return isEffectiveAi();
    }

    public int getMaxFallDistance() {
        return 3;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    /** Moves by the delta, stopping at block collision shapes (vanilla axis order: y, then x and z). */
    public void move(final MoverType mover, final Vec3 delta) {
        if (noPhysics) {
            setPos(getX() + delta.x, getY() + delta.y, getZ() + delta.z);
            return;
        }
        // No slowdown from cobwebs, sneaking at edges or block speed factors applies here, unlike
        // Minecraft's move.
        final Vec3 moved = collide(delta);
        if (moved.lengthSqr() > 1.0E-7) {
            setBoundingBox(getBoundingBox().move(moved));
            final AABB box = getBoundingBox();
            setPosRaw((box.minX + box.maxX) / 2.0, box.minY, (box.minZ + box.maxZ) / 2.0);
        }
        final boolean xHit = !equal(delta.x, moved.x);
        final boolean zHit = !equal(delta.z, moved.z);
        horizontalCollision = xHit || zHit;
        verticalCollision = delta.y != moved.y;
        verticalCollisionBelow = verticalCollision && delta.y < 0.0;
        setOnGround(verticalCollisionBelow);
        checkFallDamage(moved.y, onGround());
        if (horizontalCollision) {
            final Vec3 motion = getDeltaMovement();
            setDeltaMovement(xHit ? 0.0 : motion.x, motion.y, zHit ? 0.0 : motion.z);
        }
        // Vertical motion is zeroed directly; Minecraft lets the block below decide, so blocks
        // such as slime or beds can bounce the entity instead.
        if (verticalCollision) {
            setDeltaMovement(getDeltaMovement().multiply(1.0, 0.0, 1.0));
        }
        checkInsideBlocks();
    }

    private static boolean equal(final double a, final double b) {
        return Math.abs(a - b) < 1.0E-5;
    }

    private Vec3 collide(final Vec3 delta) {
        final AABB box = getBoundingBox();
        // Entity collision shapes are left out by passing an empty list; Minecraft also collides
        // with entities such as boats and shulkers.
        final Vec3 plain = collideBoundingBox(this, delta, box, level, List.of());
        final float step = maxUpStep();
        final boolean blocked = !equal(delta.x, plain.x) || !equal(delta.z, plain.z);
        final boolean grounded = onGround() || delta.y != plain.y && delta.y < 0.0;
        if (step > 0.0F && grounded && blocked) {
            final List<VoxelShape> around = blockShapes(this, level, box.expandTowards(delta.x, step, delta.z));
            Vec3 up = collide(new Vec3(delta.x, step, delta.z), box, around);
            final Vec3 down = collide(new Vec3(0.0, -up.y + plain.y, 0.0), box.move(up), around);
            up = up.add(down);
            if (up.horizontalDistanceSqr() > plain.horizontalDistanceSqr()) {
                return up;
            }
        }
        return plain;
    }

    /** The part of the motion the box can make before block shapes (and the extra shapes given) stop it. */
    public static Vec3 collideBoundingBox(final Entity entity, final Vec3 delta, final AABB box, final Level level,
            final List<VoxelShape> extra) {
        final List<VoxelShape> shapes = new ArrayList<>(extra);
        // No world border shape is added here, unlike Minecraft, which adds it when the entity is
        // close to the border.
        shapes.addAll(blockShapes(entity, level, box.expandTowards(delta)));
        return collide(delta, box, shapes);
    }

    private static Vec3 collide(final Vec3 delta, AABB box, final List<VoxelShape> shapes) {
        double x = delta.x, y = delta.y, z = delta.z;
        if (y != 0.0) {
            y = Shapes.collide(Direction.Axis.Y, box, shapes, y);
            box = box.move(0.0, y, 0.0);
        }
        final boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0.0) {
            z = Shapes.collide(Direction.Axis.Z, box, shapes, z);
            box = box.move(0.0, 0.0, z);
        }
        if (x != 0.0) {
            x = Shapes.collide(Direction.Axis.X, box, shapes, x);
            box = box.move(x, 0.0, 0.0);
        }
        if (!zFirst && z != 0.0) {
            z = Shapes.collide(Direction.Axis.Z, box, shapes, z);
        }
        return new Vec3(x, y, z);
    }

    /** The block collision shapes, in world coordinates, of the blocks the area touches. */
    private static List<VoxelShape> blockShapes(final Entity entity, final Level level, final AABB area) {
        final List<VoxelShape> shapes = new ArrayList<>();
        final CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        final int x0 = (int) Math.floor(area.minX - 1.0E-7) - 1, x1 = (int) Math.floor(area.maxX + 1.0E-7) + 1;
        final int y0 = (int) Math.floor(area.minY - 1.0E-7) - 1, y1 = (int) Math.floor(area.maxY + 1.0E-7) + 1;
        final int z0 = (int) Math.floor(area.minZ - 1.0E-7) - 1, z1 = (int) Math.floor(area.maxZ + 1.0E-7) + 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    final BlockPos pos = new BlockPos(x, y, z);
                    final VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos, context);
                    if (!shape.isEmpty()) {
                        shapes.add(shape.move(x, y, z));
                    }
                }
            }
        }
        return shapes;
    }

    protected void checkFallDamage(final double y, final boolean onGround) {
        if (onGround) {
            if (fallDistance > 0.0F) {
                // Fall damage goes straight to causeFallDamage with multiplier 1; Minecraft passes
                // it through the landing block's fallOn, so blocks such as hay bales reduce it.
                causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            }
            resetFallDistance();
        } else if (y < 0.0) {
            fallDistance -= (float) y;
        }
    }

    public void resetFallDistance() {
        fallDistance = 0.0F;
    }

    public boolean causeFallDamage(final float distance, final float multiplier, final DamageSource source) {
        // Passengers take no share of the fall here; Minecraft's Entity passes the fall on to each
        // passenger.
        return false;
    }

    protected void checkInsideBlocks() {
        final AABB box = getBoundingBox().deflate(1.0E-5);
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    final BlockPos pos = new BlockPos(x, y, z);
                    final BlockState state = level.getBlockState(pos);
                    state.entityInside(level, pos, this);
                    if (!isAlive()) {
                        return;
                    }
                }
            }
        }
    }

    // ---- distance

    public float distanceTo(final Entity other) {
        final double dx = getX() - other.getX(), dy = getY() - other.getY(), dz = getZ() - other.getZ();
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public double distanceToSqr(final double x, final double y, final double z) {
        final double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(final Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(final Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    // ---- removal

    public void remove(final RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public final boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    protected void setRemoved(final RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        if (reason.shouldDestroy()) {
            stopRiding();
        }
        new ArrayList<>(passengers).forEach(Entity::stopRiding);
    }

    public void unsetRemoved() {
        removalReason = null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // ---- damage

    public boolean hurt(final DamageSource source, final float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        markHurt();
        return false;
    }

    protected void markHurt() {
        hurtMarked = true;
    }

    public boolean isInvulnerableTo(final DamageSource source) {
        // Only generic_kill and out_of_world get past invulnerability, matched by key; Minecraft
        // checks the bypasses_invulnerability tag and also blocks fire damage to fire-immune
        // entities and fall damage to fall-immune entity types.
        return isRemoved() || invulnerable && !source.is(DamageTypes.GENERIC_KILL)
                && !source.is(DamageTypes.FELL_OUT_OF_WORLD) && !source.isCreativePlayer();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(final boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0 || level.isClientSide && getSharedFlag(FLAG_ONFIRE);
    }

    public void setRemainingFireTicks(final int ticks) {
        remainingFireTicks = ticks;
    }

    public void clearFire() {
        setRemainingFireTicks(0);
    }

    public boolean displayFireAnimation() {
        return isOnFire() && !isSpectator();
    }

    public boolean onClimbable() {
        return false;
    }

    // ---- interaction

    public boolean isPickable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public void playerTouch(final Player player) {
    }

    public InteractionResult interact(final Player player, final InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult interactAt(final Player player, final Vec3 local, final InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean isSpectator() {
        return false;
    }

    // ---- flags

    public boolean isSilent() {
        return entityData.get(DATA_SILENT);
    }

    public void setSilent(final boolean silent) {
        entityData.set(DATA_SILENT, silent);
    }

    public boolean isShiftKeyDown() {
        return getSharedFlag(FLAG_SHIFT_KEY_DOWN);
    }

    public void setShiftKeyDown(final boolean down) {
        setSharedFlag(FLAG_SHIFT_KEY_DOWN, down);
    }

    public boolean isCrouching() {
        return hasPose(Pose.CROUCHING);
    }

    public boolean isSprinting() {
        return getSharedFlag(FLAG_SPRINTING);
    }

    public void setSprinting(final boolean sprinting) {
        setSharedFlag(FLAG_SPRINTING, sprinting);
    }

    public boolean isInvisibleTo(final Player player) {
        // No team check is made; Minecraft lets teammates see each other when their team allows
        // friendly invisibles.
        return isInvisible() && !player.isSpectator();
    }

    public boolean isInvisible() {
        return getSharedFlag(FLAG_INVISIBLE);
    }

    public void setInvisible(final boolean invisible) {
        setSharedFlag(FLAG_INVISIBLE, invisible);
    }

    public void setGlowingTag(final boolean glowing) {
        glowingTag = glowing;
        setSharedFlag(FLAG_GLOWING, glowing);
    }

    public boolean isCurrentlyGlowing() {
        return level.isClientSide ? getSharedFlag(FLAG_GLOWING) : glowingTag;
    }

    public int getTeamColor() {
        // Always white; Minecraft gives the team's color when the entity's team has one.
        return 0xFFFFFF;
    }

    public Pose getPose() {
        return entityData.get(DATA_POSE);
    }

    public void setPose(final Pose pose) {
        entityData.set(DATA_POSE, pose);
    }

    public boolean hasPose(final Pose pose) {
        return getPose() == pose;
    }

    protected boolean getSharedFlag(final int flag) {
        return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0;
    }

    protected void setSharedFlag(final int flag, final boolean set) {
        final byte flags = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (set ? flags | 1 << flag : flags & ~(1 << flag)));
    }

    // ---- riding

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean hasPassenger(final Entity entity) {
        return passengers.contains(entity);
    }

    public boolean startRiding(final Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(final Entity vehicle, final boolean force) {
        // The force flag is ignored, and nothing checks that the vehicle takes passengers or that
        // it is not already riding this entity further up its chain; Minecraft refuses such loops
        // and skips only its riding checks when forced.
        if (vehicle == this || vehicle == this.vehicle) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** A passenger's tick: it rides along, then sits at its vehicle's attachment point. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) {
            vehicle.positionRider(this);
        }
    }

    public Vec3 getPassengerRidingPosition(final Entity passenger) {
        // The seat is always the top of the box above the position; Minecraft reads passenger
        // attachment points from the entity's dimensions and turns them with the vehicle's yaw.
        return position().add(0.0, getBbHeight(), 0.0);
    }

    public void positionRider(final Entity passenger) {
        final Vec3 seat = getPassengerRidingPosition(passenger);
        final Vec3 offset = passenger.getVehicleAttachmentPoint(this);
        passenger.setPos(seat.x - offset.x, seat.y - offset.y, seat.z - offset.z);
    }

    // ---- names, tags and data

    public Component getName() {
        final Component customName = getCustomName();
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        // No team formatting, hover text or insertion is added, unlike Minecraft's display name.
        return getName();
    }

    public Component getCustomName() {
        return entityData.get(DATA_CUSTOM_NAME).orElse(null);
    }

    public boolean hasCustomName() {
        return entityData.get(DATA_CUSTOM_NAME).isPresent();
    }

    public void setCustomName(final Component name) {
        entityData.set(DATA_CUSTOM_NAME, Optional.ofNullable(name));
    }

    public boolean isCustomNameVisible() {
        return entityData.get(DATA_CUSTOM_NAME_VISIBLE);
    }

    public void setCustomNameVisible(final boolean visible) {
        entityData.set(DATA_CUSTOM_NAME_VISIBLE, visible);
    }

    public boolean shouldShowName() {
        return isCustomNameVisible() && hasCustomName();
    }

    public void sendSystemMessage(final Component message) {
    }

    public Set<String> getTags() {
        return tags;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void playSound(final SoundEvent sound, final float volume, final float pitch) {
        if (!isSilent()) {
            level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    // ---- saving

    public boolean save(final CompoundTag tag) {
        // A passenger is refused, as in Minecraft, but no vehicle writes its riders into a
        // Passengers list here, so riders are not saved at all.
        if (isRemoved() && !removalReason.shouldSave() || isPassenger()) {
            return false;
        }
        final String id = getEncodeId();
        if (id == null) {
            return false;
        }
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    public final String getEncodeId() {
        return type.canSerialize() ? EntityType.getKey(type).toString() : null;
    }

    public CompoundTag saveWithoutId(final CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        final ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(getYRot()));
        rotation.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround());
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (hasCustomName()) {
            // Only the plain text of the name is stored and its style is lost; Minecraft stores
            // the component as JSON text.
            tag.putString("CustomName", getCustomName().getString());
        }
        if (isCustomNameVisible()) {
            tag.putBoolean("CustomNameVisible", true);
        }
        if (isSilent()) {
            tag.putBoolean("Silent", true);
        }
        if (isNoGravity()) {
            tag.putBoolean("NoGravity", true);
        }
        if (glowingTag) {
            tag.putBoolean("Glowing", true);
        }
        if (!tags.isEmpty()) {
            final ListTag list = new ListTag();
            for (final String name : tags) {
                list.add(StringTag.valueOf(name));
            }
            tag.put("Tags", list);
        }
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        final CompoundTag attachments = serializeAttachments(registryAccess());
        if (attachments != null) {
            tag.put(ATTACHMENTS_NBT_KEY, attachments);
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    private static ListTag doubles(final double... values) {
        final ListTag list = new ListTag();
        for (final double value : values) {
            list.add(DoubleTag.valueOf(value));
        }
        return list;
    }

    public void load(final CompoundTag tag) {
        final ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        final ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        final ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        // Motion and position are taken unclamped; Minecraft zeroes any motion component above 10
        // in size and clamps the position to about ±30,000,000 horizontally and ±20,000,000
        // vertically.
        setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        setYRot(rotation.getFloat(0));
        setXRot(rotation.getFloat(1));
        setOldPosAndRot();
        setYHeadRot(getYRot());
        setYBodyRot(getYRot());
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        // Read back as literal text, matching the save above; Minecraft parses JSON text here.
        setCustomName(tag.contains("CustomName", Tag.TAG_STRING) ? Component.literal(tag.getString("CustomName")) : null);
        setCustomNameVisible(tag.getBoolean("CustomNameVisible"));
        setSilent(tag.getBoolean("Silent"));
        setNoGravity(tag.getBoolean("NoGravity"));
        setGlowingTag(tag.getBoolean("Glowing"));
        tags.clear();
        final ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        // Every stored tag is read; Minecraft reads at most the first 1024.
        for (int i = 0; i < list.size(); i++) {
            tags.add(list.getString(i));
        }
        persistentData = tag.contains("NeoForgeData", Tag.TAG_COMPOUND) ? tag.getCompound("NeoForgeData") : null;
        if (tag.contains(ATTACHMENTS_NBT_KEY, Tag.TAG_COMPOUND)) {
            deserializeAttachments(registryAccess(), tag.getCompound(ATTACHMENTS_NBT_KEY));
        }
        readAdditionalSaveData(tag);
        setPos(getX(), getY(), getZ());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y="
                + getY() + ", z=" + getZ() + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(final boolean destroy, final boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
