/*
 * Tracks client-side acid pool entities through level join and leave events and, on each client
 * tick, picks the surface cell that gives the highest gain to drive one shared looping sound. Gain
 * falls linearly with distance out to 16 blocks and fades over a pool's last 20 ticks. The Loop
 * moves to the chosen cell and eases its volume toward that gain, ending itself once both reach
 * zero. Changing level ends the loop and drops pools from other levels.
 */
package net.alnolia.left2mine.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.alnolia.left2mine.combat.AcidPool;
import net.alnolia.left2mine.combat.CombatContent;

/** Plays one falloff-driven loop for the loudest nearby client acid pool. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class AcidAmbience {
    private static final float MAX_VOLUME = 0.4F;
    private static final int FADE_TICKS = 20;
    private static final double RANGE = 16.0D;
    /** Identity set: pools are tracked by reference. */
    private static final Set<AcidPool> pools =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private static ClientLevel level;
    private static Loop sound;

    @SubscribeEvent public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() && event.getEntity() instanceof AcidPool pool) {
            pools.add(pool);
        }
    }

    @SubscribeEvent public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide() && event.getEntity() instanceof AcidPool pool) {
            pools.remove(pool);
        }
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // On a level change the old loop is ended and stale pools are purged before anything else
        // runs.
        if (level != mc.level) {
            if (sound != null) sound.end();
            sound = null;
            level = mc.level;
            pools.removeIf(pool -> pool.level() != level || pool.isRemoved());
        }
        // While paused nothing updates, so the loop holds its last volume and position.
        if (level == null || mc.player == null || mc.isPaused()) return;
        pools.removeIf(pool -> pool.isRemoved() || pool.level() != level);
        var listener = mc.gameRenderer.getMainCamera().getPosition();
        float target = 0F;
        Vec3 source = null;
        for (var pool : pools) {
            int remaining = pool.remainingTicks();
            if (remaining <= 0) continue;
            // Starting at RANGE² means only cells strictly closer than 16 blocks can be chosen.
            Vec3 nearest = null; double distance = RANGE * RANGE;
            for (Vec3 cell : pool.surfaces()) {
                double value = listener.distanceToSqr(cell);
                if (value < distance) { distance = value; nearest = cell; }
            }
            if (nearest == null) continue;
            // A cell 8 blocks away with 10 ticks left gives 0.4 × (1 − 8/16) × 0.5 = 0.1.
            float gain = MAX_VOLUME * (float) (1.0D - Math.sqrt(distance) / RANGE)
                    * Math.min(1F, remaining / (float) FADE_TICKS);
            if (gain > target) {
                target = gain;
                source = nearest.add(0.0D, 0.05D, 0.0D);
            }
        }
        // A loop is created only for an audible target; with target 0 an existing loop keeps its
        // position, since source is null, and fades out.
        if (sound == null && target > 0F) sound = new Loop();
        if (sound != null) {
            sound.advance(target, source);
            if (sound.isStopped()) sound = null;
            else sound.ensurePlaying();
        }
    }

    static Loop current() { return sound; }

    /**
     * Attenuation is NONE because volume is computed here, and tick is empty because
     * AcidAmbience.tick drives the instance.
     */
    static final class Loop extends AbstractTickableSoundInstance {
        private int retry;

        Loop() {
            super(CombatContent.weaponSound("spitter_acid"),
                    SoundSource.HOSTILE, RandomSource.create());
            looping = true; delay = 0; relative = false; volume = 0F;
            attenuation = SoundInstance.Attenuation.NONE;
        }

        /**
         * Lets the sound manager start the loop while its volume is still 0.
         */
        @Override public boolean canStartSilent() { return true; }

        @Override public void tick() { }

        void advance(float target, Vec3 source) {
            if (source != null) { x = source.x; y = source.y; z = source.z; }
            // Volume rises by at most 0.05 and falls by at most 0.02 per tick, so 0 to 0.4 takes 8
            // ticks and back takes 20.
            volume = target > volume
                    ? Math.min(target, volume + 0.05F)
                    : Math.max(target, volume - 0.02F);
            if (volume <= 0F && target <= 0F) end();
        }

        /**
         * Replays the loop when the sound manager is not playing it and the hostile and master
         * volumes are above zero, then waits 5 calls before checking again.
         */
        void ensurePlaying() {
            var mc = Minecraft.getInstance();
            if (retry > 0) retry--;
            else if (!isStopped() && !mc.getSoundManager().isActive(this)
                    && mc.options.getSoundSourceVolume(SoundSource.HOSTILE) > 0F
                    && mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0F) {
                mc.getSoundManager().play(this); retry = 5;
            }
        }

        /**
         * stop() makes isStopped true so tick discards the instance, and the sound manager stops
         * any playing copy.
         */
        void end() {
            stop(); Minecraft.getInstance().getSoundManager().stop(this);
        }
    }

    private AcidAmbience() { }
}
