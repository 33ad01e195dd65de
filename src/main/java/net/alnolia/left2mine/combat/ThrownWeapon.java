/*
 * Grenade entity that runs the tumbling body each tick and then applies kind-specific behaviour on
 * the server. Before anything else, a grenade tied to a game is discarded once that game ends or
 * its seed changes. A bile bomb checks for a hit along its motion before the body step and
 * splashes on any hit or collision. A Molotov ignites when it lands, a pipe bomb beeps on a
 * quickening schedule and detonates after tick 115, and an unlanded bile bomb or Molotov is
 * removed after 1200 ticks. Age and seed go to NBT so the fuse and game link survive a reload.
 */
package net.alnolia.left2mine.combat;

import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.map.MapSavedData;

/**
 * A grenade in the air. Physics and terrain live in the tumbling body; this
 * class adds the pipe bomb's fuse and blast, the bile splash and the Molotov
 * impact.
 */
public final class ThrownWeapon extends TumblingProjectile {
    private static final ThrownBody.Profile PIPE_BODY = new ThrownBody.Profile(
            new Vec3(0.0871, 0.2959, 0.0746), new Vec3(8.915, 12.885, 8.415), 0.4f, 0.08, 0.91, 0.40);
    private static final ThrownBody.Profile MOLOTOV_BODY = new ThrownBody.Profile(
            new Vec3(0.0519, 0.1559, 0.0464), new Vec3(8.5, 12.8743, 7.94), 0.2f, 0.08, 0.91, 0.20);
    private static final ThrownBody.Profile BILE_BODY = new ThrownBody.Profile(
            new Vec3(0.0874, 0.2232, 0.0825), new Vec3(8.2414, 11.3018, 8.0115), 0.34f, 0.08, 0.91, 0.15);
    /** Ticks on which the pipe bomb beeps. */
    private static final Set<Integer> BEEPS = Set.of(1, 15, 28, 40, 51, 61, 70, 78, 85, 91, 96,
            100, 103, 105, 107, 109, 111, 112, 113, 114, 115);

    /** True for the pipe bomb. */
    public final boolean pipeBomb;
    /** Which concrete grenade this entity represents. */
    public final GrenadeKind kind;

    /**
     * Incremented on client and server before any other tick logic, so the first server tick sees
     * age 1 and beeps.
     */
    private int age;
    /** Game seed at throw time; once that game is over the grenade is discarded. */
    private int seed;

    public ThrownWeapon(EntityType<? extends ThrownWeapon> type, Level level, boolean pipeBomb) {
        // The boolean form can only pick pipe bomb or Molotov, never bile.
        this(type, level, pipeBomb ? GrenadeKind.PIPE_BOMB : GrenadeKind.MOLOTOV);
    }

    public ThrownWeapon(EntityType<? extends ThrownWeapon> type, Level level, GrenadeKind kind) {
        super(type, level);
        this.kind = kind;
        this.pipeBomb = kind == GrenadeKind.PIPE_BOMB;
    }

    public static ThrownWeapon thrown(ServerLevel level, Player player, boolean pipeBomb) {
        return thrown(level, player, pipeBomb ? GrenadeKind.PIPE_BOMB : GrenadeKind.MOLOTOV);
    }

    public static ThrownWeapon thrown(ServerLevel level, Player player, GrenadeKind kind) {
        var grenade = (ThrownWeapon) kind.entity().create(level);
        grenade.setOwner(player);
        grenade.setPos(player.getEyePosition().add(0.0, -0.1, 0.0));
        // Look direction times 2.5 plus the player's horizontal velocity, with y zeroed; looking
        // along (1, 0, 0) while moving (0.2, -0.08, 0) gives (2.7, 0, 0).
        grenade.setDeltaMovement(player.getLookAngle().scale(2.5)
                .add(player.getDeltaMovement().multiply(1, 0, 1)));
        grenade.setYRot(-player.getYRot());
        // Matching the previous yaw keeps the first rendered frame from interpolating from a stale
        // rotation.
        grenade.yRotO = grenade.getYRot();
        grenade.seed = MapSavedData.get(level).inGame() ? MapSavedData.get(level).seed() : 0;
        return grenade;
    }

    public ItemStack item() {
        return kind.item().getDefaultInstance();
    }

    @Override
    public ThrownBody.Profile bodyProfile() {
        // Any kind other than pipe bomb and bile bomb uses the Molotov profile.
        return kind == GrenadeKind.PIPE_BOMB ? PIPE_BODY
                : kind == GrenadeKind.BILE_BOMB ? BILE_BODY : MOLOTOV_BODY;
    }

    @Override
    protected float initialBodyYaw() {
        return 180.0F + this.getYRot();
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        // 80 * 80 = 6400, so the grenade is drawn within 80 blocks.
        return distance < 80 * 80;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(0.5);
    }

    @Override
    public void tick() {
        super.tick();
        this.age++;
        if (this.level() instanceof ServerLevel level && seed != 0
                && (!MapSavedData.get(level).inGame() || seed != MapSavedData.get(level).seed())) {
            this.discard();
            return; // the run it belonged to ended
        }
        if (this.level() instanceof ServerLevel level) {
            if (kind == GrenadeKind.BILE_BOMB) {
                // Traces the current motion against blocks and against entities that canHitEntity
                // accepts; a hit splashes before the body moves this tick.
                HitResult contact = ProjectileUtil.getHitResultOnMoveVector(this,
                        target -> this.canHitEntity(target));
                if (contact.getType() != HitResult.Type.MISS) {
                    if (level() instanceof ServerLevel serverLevel) {
                        // The splash point is pulled 0.03 blocks back along the motion, in front
                        // of the surface that was hit.
                        final Vec3 point = contact.getLocation().subtract(
                                this.getDeltaMovement().normalize().scale(0.03D));
                        BileCloud.splash(serverLevel, point,
                                contact instanceof EntityHitResult entity ? entity.getEntity() : null);
                        this.discard();
                    }
                    return;
                }
            }

            // A false result from the body step removes the grenade before any fuse or impact
            // logic runs.
            if (!this.tickBody()) {
                this.discard();
                return;
            }
            if (this.pipeBomb) {
                if (BEEPS.contains(age)) {
                    level.playSound(null, this.blockPosition(), CombatContent.BEEP.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.2, this.getZ(), 3, 0.02, 0.02, 0.02, 0.01);
                }
                // The check comes after the beep, so detonation falls on age 116, one tick after
                // the last beep at 115.
                if (this.age > 115) {
                    this.explode(level);
                    this.discard();
                }
            } else if (kind == GrenadeKind.BILE_BOMB
                    && (this.onGround() || this.horizontalCollision || this.verticalCollision)) {
                BileCloud.splash(level, this.position(), null);
                this.discard();
            } else if (kind == GrenadeKind.MOLOTOV && this.onGround()) {
                // The grenade is removed whether or not ignition succeeds; only the sound depends
                // on the result.
                if (MolotovFire.igniteImpact(level, this.position(), 4)) {
                    level.playSound(null, this.blockPosition(), CombatContent.MOLOTOV_DETONATE.get(),
                            SoundSource.PLAYERS, 2.0F, 1.0F);
                }
                this.discard();
            } else if (this.age > 1200) {
                this.discard();
            }
        }
    }

    /** Detonates the pipe bomb. */
    private void explode(ServerLevel level) {
        ExplosiveBlast.detonate(this, false, null);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("age", this.age);
        tag.putInt("gameSeed", seed);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // getInt returns 0 for a missing key, so a tag without gameSeed loads as a grenade outside
        // a game.
        this.age = tag.getInt("age");
        seed = tag.getInt("gameSeed");
    }
}
