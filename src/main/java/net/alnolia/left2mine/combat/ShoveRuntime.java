/*
 * Runs each server-side shove as a sweep over four frames. start() swings, plays the swing sound,
 * stores the actor's start tick, yaw and pitch in a State in a weak map, and samples frame 0 at
 * once. The level tick samples frames 1 to 3 as their ticks arrive, then drops the State after
 * frame 3. Each sample shoves every new qualifying victim in the current sweep direction. While
 * nothing has been hit, it also clips 2.5 blocks for a block, whose point gets the world-impact
 * sound at the end if no entity was ever hit.
 */
package net.alnolia.left2mine.combat;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.SurvivorActor;

/** Samples a shove's sweep over frames 0 to 3 and plays the world-impact sound when nothing was hit. */
@EventBusSubscriber(modid = "left2mine")
public final class ShoveRuntime {
    private static final class State {
        final long start;
        final float yaw, pitch;
        /**
         * Entity ids already shoved, so a victim caught by several frames is shoved once.
         */
        final Set<Integer> hit = new HashSet<>();
        /**
         * First block point found by the clip; once set, later frames stop clipping.
         */
        Vec3 worldImpact;
        boolean impactSound;
        /**
         * Next frame the tick handler samples, since start() samples frame 0.
         */
        int nextSample = 1;
        State(LivingEntity actor) {
            start = actor.level().getGameTime();
            yaw = actor.getYRot();
            pitch = actor.getXRot();
        }
    }
    /**
     * Weak keys let a removed actor's entry be collected; a second start() before frame 3 replaces
     * the unfinished State.
     */
    private static final Map<LivingEntity, State> states = new WeakHashMap<>();

    public static void start(LivingEntity actor) {
        if (!(actor.level() instanceof ServerLevel)) return;
        actor.swing(InteractionHand.MAIN_HAND);
        actor.level().playSound(null, actor, CombatContent.SHOVE_SWING.get(),
                SoundSource.PLAYERS, 0.7F,
                0.95F + actor.getRandom().nextFloat() * 0.1F);
        State state = new State(actor);
        states.put(actor, state);
        sample(actor, state, 0);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Iterator<Map.Entry<LivingEntity, State>> iterator = states.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<LivingEntity, State> entry = iterator.next();
            LivingEntity actor = entry.getKey();
            State state = entry.getValue();
            // Removed or dead actors lose their pending frames and the world sound.
            if (actor.isRemoved() || !actor.isAlive()) {
                iterator.remove();
                continue;
            }
            // Only the actor's own level advances its shove; other levels leave it pending.
            if (actor.level() != level) {
                continue;
            }
            int age = (int) (level.getGameTime() - state.start);
            while (state.nextSample < 4 && state.nextSample <= age) sample(actor, state, state.nextSample++);
            // The world sound plays only when a block point was found and no entity was hit.
            if (age >= 3) {
                if (!state.impactSound && state.worldImpact != null) level.playSound(null,
                        state.worldImpact.x, state.worldImpact.y, state.worldImpact.z,
                        CombatContent.SHOVE_WORLD.get(), SoundSource.PLAYERS, 1F,
                        0.95F + actor.getRandom().nextFloat() * 0.1F);
                iterator.remove();
            }
        }
    }

    private static void sample(LivingEntity actor, State state, int index) {
        ServerLevel level = (ServerLevel) actor.level();
        // Searches 2 blocks around the actor's box; survivors qualify only when
        // SpecialContent.restrained reports them.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                actor.getBoundingBox().inflate(2), entity -> entity != actor && entity.isAlive()
                && (!SurvivorActor.is(entity) || SpecialContent.restrained(entity))
                && actor.hasLineOfSight(entity) && inRay(actor, state, entity, index))) {
            if (!state.hit.add(victim.getId())) continue;
            // Only the first victim of a shove plays an impact sound, which also suppresses the
            // world sound.
            if (!state.impactSound) {
                level.playSound(null, victim, SurvivorActor.is(victim)
                        ? CombatContent.SHOVE_SURVIVOR.get() : CombatContent.SHOVE_INFECTED.get(),
                        SoundSource.PLAYERS, SurvivorActor.is(victim) ? 1 : 0.8F, 1);
                state.impactSound = true;
            }
            apply(actor, victim);
        }
        if (!state.impactSound && state.worldImpact == null) {
            float t = index / 3F;
            Vec3 eye = actor.getEyePosition();
            // index / 3 gives frames 0 to 3 yaw offsets of -24, -8, 8 and 24 degrees from the
            // starting yaw.
            Vec3 end = eye.add(Vec3.directionFromRotation(state.pitch,
                    state.yaw + Mth.lerp(t, -24, 24)).scale(2.5));
            BlockHitResult hit = CombatSight.clipAttack(level, eye, end, actor);
            if (hit.getType() == HitResult.Type.BLOCK) state.worldImpact = hit.getLocation();
        }
    }

    private static boolean inRay(LivingEntity actor, State state, LivingEntity victim, int index) {
        float t = index / 3F;
        float yaw = state.yaw + Mth.lerp(t, -24, 24);
        Vec3 direction = Vec3.directionFromRotation(state.pitch, yaw).normalize();
        // Tests the victim's eye and a lower body point against the sweep direction with a small angular margin.
        for (double height : new double[] {victim.getEyeHeight(), victim.getEyeHeight() / 3}) {
            Vec3 target = victim.position().add(0, height, 0).subtract(actor.getEyePosition());
            double distance = target.length();
            // At 1 block the dot must exceed 0.875, about 29 degrees; at 2 blocks, 0.8875. Closer
            // targets get a slightly wider cone, and a distance under 1.0E-6 counts as a hit
            // without dividing.
            if (distance < 1.0E-6 || direction.dot(target.scale(1 / distance)) > 0.9 - 0.025 / distance) {
                return true;
            }
        }
        return false;
    }

    private static void apply(LivingEntity actor, LivingEntity victim) {
        if (SurvivorActor.is(victim)) {
            // Shoving a captured survivor frees them from specials whose capture a shove breaks.
            for (Entity entity : ((ServerLevel) actor.level()).getAllEntities()) {
                if (entity instanceof SpecialInfected special
                        && special.victimId() == victim.getId()
                        && SpecialAiRules.shoveReleasesCapture(special.kind)) {
                    special.release(actor);
                }
            }
            return;
        }
        // Specials whose shove() returns false get no knockback, slowness or retargeting.
        if (victim instanceof SpecialInfected special && !special.shove(actor)) return;
        // Vertical velocity is saved and restored around knockback, so the push away from the
        // actor stays horizontal.
        double y = victim.getDeltaMovement().y;
        victim.knockback(1, actor.getX() - victim.getX(), actor.getZ() - victim.getZ());
        victim.setDeltaMovement(victim.getDeltaMovement().x, y, victim.getDeltaMovement().z);
        // Slowness with amplifier 5 for 10 ticks, ambient and without visible particles.
        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 5, true, false));
        if (victim instanceof Mob mob) mob.setTarget(actor);
    }

    private ShoveRuntime() {
    }
}
