/*
 * Marks where a bile bomb burst and keeps drawing infected there for a limited time. splash()
 * creates the cloud, drops it onto the ground below the impact and ties it to the current game's
 * seed. It also plays the break sound and particles and gives INFECTED_BILE to infected caught in
 * the splash. On the server each tick ages the cloud, and while a game runs it adds 2 to
 * lurkingCount every 25 ticks. The cloud is discarded at LIFETIME or, when tied to a seed, once
 * that game ends. Clients only spawn drifting particles.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.map.MapSavedData;

public final class BileCloud extends Entity {
    public static final double SPLASH_RADIUS = 2.75, LURE_RADIUS = 20;
    public static final int LIFETIME = 400;
    private int age, seed;

    public BileCloud(EntityType<? extends BileCloud> type, Level level) { super(type, level); }

    public static BileCloud splash(ServerLevel level, Vec3 impact, Entity directHit) {
        BileCloud cloud = CombatContent.BILE_CLOUD.get().create(level);
        // Casts up to 6 blocks down from just above the impact; on a block hit the cloud sits
        // 0.025 above the surface, otherwise it stays at the impact point.
        ClipContext settle = new ClipContext(impact.add(0, .02, 0), impact.add(0, -6, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, cloud);
        BlockHitResult ground = level.clip(settle);
        cloud.setPos(ground.getType() == HitResult.Type.BLOCK ? ground.getLocation().add(0, .025, 0) : impact);
        MapSavedData data = MapSavedData.get(level);
        // A seed of 0 ties the cloud to no game, so only its lifetime ends it.
        cloud.seed = data.inGame() ? data.seed() : 0;
        level.addFreshEntity(cloud);
        level.playSound(null, impact.x, impact.y, impact.z, CombatContent.BILE_BOMB_BREAK.get(),
            SoundSource.PLAYERS, 1, 1);
        level.sendParticles(CombatEffects.BILE.get(), impact.x, impact.y + .2, impact.z, 24, .8, .5, .8, .08);
        AABB area = new AABB(impact, impact).inflate(SPLASH_RADIUS);
        for (LivingEntity infected : level.getEntitiesOfClass(LivingEntity.class, area,
            e -> e.isAlive() && (e instanceof CommonInfected || e instanceof SpecialInfected))) {
            Vec3 target = infected.getBoundingBox().getCenter();
            // && binds tighter than ||, so a directly hit infected inside the box is affected
            // regardless of distance or sight.
            if (infected == directHit || target.distanceToSqr(impact) <= 7.5625
                && CombatSight.visible(level, impact, target, cloud))
                infected.addEffect(new MobEffectInstance(SpecialContent.INFECTED_BILE, LIFETIME, 0, false, false));
        }
        return cloud;
    }

    /**
     * Walks every entity in the level, so the cost grows with the entity count.
     */
    public static boolean active(ServerLevel level) {
        for (Entity entity : level.getAllEntities())
            if (entity instanceof BileCloud cloud && cloud.isAlive()) return true;
        return false;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        ++age;
        if (level() instanceof ServerLevel level) {
            MapSavedData data = MapSavedData.get(level);
            // Expiry and game-end checks come first, so a discarded cloud does not add
            // reinforcements on its last tick.
            if (age >= LIFETIME || seed != 0 && (!data.inGame() || data.seed() != seed)) discard();
            else if (age % 25 == 0 && data.inGame())
                data.edit(t -> t.putInt("lurkingCount", t.getInt("lurkingCount") + 2));
        } else if (age % 4 == 0)
            level().addParticle(CombatEffects.BILE.get(), getX() + (random.nextDouble() - .5) * 3, getY() + .15 + random.nextDouble() * .3,
                getZ() + (random.nextDouble() - .5) * 3, 0, .015, 0);
    }

    @Override public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(3); }

    /**
     * age and seed are saved so a reloaded cloud keeps its remaining time and its game binding.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getInt("age");
        seed = tag.getInt("gameSeed");
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("age", age);
        tag.putInt("gameSeed", seed);
    }
}
