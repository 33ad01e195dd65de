/*
 * Drives the client-side music and voice cues for special infected. Each client tick scans the
 * loaded SpecialInfected and keeps four kinds of looping Music in step with them: one tank track,
 * one track per nearby witch, one per capture of another survivor, and one for the local player's
 * own restraint. Server cues arrive through voice, which either plays a one-shot SpecialVoice or
 * marks a tank or witch as finished in deadBosses so the tick fades its music. The tick drives
 * each Music through advance and then ensurePlaying, and drops it from its map once stopped; clear
 * wipes all state on a level change or while defeat music is active.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.PresenceTiming;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.SpecialSoundNetwork;
import net.alnolia.left2mine.combat.SpecialSoundRules;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SpecialAmbience {
    private static final Map<UUID, Music> witches = new HashMap<>();
    /**
     * Witch UUID mapped to the action it had when a witch_music_end cue arrived; that witch stays
     * silent until its action differs, and entries for unloaded witches are pruned each tick.
     */
    private static final Map<UUID, Integer> witchSilence = new HashMap<>();
    /**
     * Capture tracks keyed by the captor's UUID, only for victims other than the local player.
     */
    private static final Map<UUID, Music> captures = new HashMap<>();
    /**
     * Entity network ids, not UUIDs, named by a *_music_end cue; these bosses get no music again
     * until clear.
     */
    private static final Set<Integer> deadBosses = new HashSet<>();
    /**
     * Tells, per mob UUID and kind, whether the bacteria sting should play this tick.
     */
    private static final PresenceTiming presence = new PresenceTiming();
    private static Music tank;
    private static Music restraint;
    private static ClientLevel level;

    static Music witchMusic(UUID id) { return witches.get(id); }
    static Music tankMusic() { return tank; }
    static Music captureMusic(UUID id) { return captures.get(id); }
    static Music restraintMusic() { return restraint; }

    /**
     * Ends every track and empties all maps and sets, so nothing carries over from a previous
     * level or defeat; tank and restraint are nulled so the next tick recreates them only if still
     * wanted.
     */
    static void clear() {
        captures.values().forEach(Music::end);
        captures.clear();
        presence.clear();
        witches.values().forEach(Music::end);
        witches.clear();
        witchSilence.clear();
        deadBosses.clear();
        if (tank != null) tank.end();
        if (restraint != null) restraint.end();
        tank = restraint = null;
    }

    /**
     * Handles a server cue: the two *_music_end suffixes mark a boss as finished instead of
     * playing anything, and any other suffix plays once on the named entity if it is a loaded
     * SpecialInfected.
     */
    @SubscribeEvent
    public static void voice(SpecialSoundNetwork.Received event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.cue.suffix().equals("tank_music_end")) {
            deadBosses.add(event.cue.entity());
            // The tank track stays at full strength while another alerted tank is alive; otherwise
            // it starts fading.
            if (tank != null) tank.fading = !otherAngryTank(mc, event.cue.entity());
            return;
        }
        if (event.cue.suffix().equals("witch_music_end")) {
            deadBosses.add(event.cue.entity());
            // Every witch track fades, not only this witch's, and each living witch is silenced at
            // its current action so the tick won't restart its music until that action changes.
            witches.values().forEach(music -> music.fading = true);
            if (mc.level != null) {
                for (Entity entity : mc.level.entitiesForRendering()) {
                    if (entity instanceof SpecialInfected mob
                            && mob.kind == SpecialKind.WITCH && mob.isAlive()) {
                        witchSilence.put(mob.getUUID(), mob.action());
                    }
                }
            }
            return;
        }
        if (mc.level != null && mc.level.getEntity(event.cue.entity()) instanceof SpecialInfected mob) {
            mc.getSoundManager().play(new SpecialVoice(mob, event.cue.suffix(), event.cue.volume(), SoundSource.HOSTILE));
        }
    }

    /**
     * True when a loaded, alive, alerted tank other than dyingId exists that is not already in
     * deadBosses; with no level it reports none.
     */
    private static boolean otherAngryTank(Minecraft mc, int dyingId) {
        if (mc.level == null) return false;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof SpecialInfected mob
                    && mob.getId() != dyingId && !deadBosses.contains(mob.getId())
                    && mob.kind == SpecialKind.TANK && mob.isAlive() && mob.alerted()) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A level switch, including to or from null, resets all tracks first.
        if (level != mc.level) {
            clear();
            level = mc.level;
        }
        if (GameMusic.defeatActive()) {
            clear();
            return;
        }
        if (mc.player == null || level == null || mc.isPaused()) return;
        ArrayList<SpecialInfected> loaded = new ArrayList<>();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof SpecialInfected mob && !mob.isRemoved()) loaded.add(mob);
        }

        // Tank music is wanted only while some tank is alive, alerted and not yet reported dead.
        boolean activeTank = loaded.stream().anyMatch(mob -> mob.kind == SpecialKind.TANK
                && mob.isAlive() && mob.alerted() && !deadBosses.contains(mob.getId()));
        if (tank == null && activeTank) tank = new Music("tank_music", null);
        if (tank != null) {
            // A fading relative track loses 0.04 per tick, so from 2.0 it stops after 50 ticks; if
            // a tank becomes active again mid-fade, volume climbs back at 0.02 per tick.
            tank.fading = !activeTank;
            tank.advance();
            if (tank.isStopped()) tank = null;
            else tank.ensurePlaying();
        }
        // A fading tank track counts too, so witch music stays off until the tank track has fully
        // stopped.
        boolean tankPlaying = tank != null;

        Set<UUID> loadedWitches = new HashSet<>();
        for (SpecialInfected mob : loaded) {
            if (mob.kind == SpecialKind.WITCH) loadedWitches.add(mob.getUUID());
        }
        witchSilence.keySet().retainAll(loadedWitches);

        for (SpecialInfected owner : loaded) {
            // The sting plays on the MUSIC source at volume 8 whenever presence reports a first
            // sighting.
            if (owner.isAlive() && !owner.isSilent() && presence.first(owner.getUUID(), owner.kind)) {
                mc.getSoundManager().play(new SpecialVoice(owner, "bacteria", 8.0F, SoundSource.MUSIC));
            }
        }

        for (var mob : loaded) {
            if (!mob.isAlive() || mob.victimId() < 0) continue;
            if (mob.kind != SpecialKind.HUNTER && mob.kind != SpecialKind.SMOKER
                    && mob.kind != SpecialKind.CHARGER && mob.kind != SpecialKind.JOCKEY) continue;
            var victim = level.getEntity(mob.victimId());
            var previous = captures.get(mob.getUUID());
            // A changed cue, such as a charger moving to action 2 (charger_music to
            // charger_carry_music), ends the old track before a new one is made below.
            if (previous != null && !previous.cue.equals(captureCue(mob))) {
                previous.end();
                captures.remove(mob.getUUID());
            }
            if (victim != null && victim != mc.player && victim.isAlive()
                    && victim.distanceToSqr(mc.player) < 1024 && !captures.containsKey(mob.getUUID())) {
                captures.put(mob.getUUID(), new Music(captureCue(mob), mob));
            }
        }
        // A capture ends when its captor dies or is removed, or its victim is gone or is now the
        // local player; otherwise it advances.
        captures.values().removeIf(music -> {
            var mob = music.mob;
            var victim = level.getEntity(mob.victimId());
            if (!mob.isAlive() || mob.isRemoved() || victim == null || victim == mc.player) music.end();
            else music.advance();
            if (music.isStopped()) return true;
            music.ensurePlaying();
            return false;
        });

        for (var mob : loaded) {
            if (mob.kind != SpecialKind.WITCH || !mob.isAlive() || deadBosses.contains(mob.getId())) continue;
            Integer silentAction = witchSilence.get(mob.getUUID());
            if (silentAction != null) {
                // Still silenced while the action is unchanged; any change lifts the silence.
                if (silentAction == mob.action()) continue;
                witchSilence.remove(mob.getUUID());
            }
            // Only actions 0 and 2 have tracks; any other action gets none, which ends the current
            // track below.
            String cue = mob.action() == 0 ? "witch_music1" : mob.action() == 2 ? "witch_music2" : null;
            var current = witches.get(mob.getUUID());
            // A fading track is left to finish rather than being replaced.
            if (current != null && current.fading) continue;

            if (tankPlaying || cue == null || (current != null && !current.cue.equals(cue))) {
                if (current != null) {
                    current.end();
                    witches.remove(mob.getUUID());
                    current = null;
                }
            }
            if (!tankPlaying && cue != null && current == null && mob.distanceToSqr(mc.player) < 1024) {
                witches.put(mob.getUUID(), new Music(cue, mob));
            }
        }
        // Tank music hard-stops witch tracks; otherwise a dead, removed or reported witch, or one
        // whose id now maps to another entity, fades over 40 ticks (envelope 2.0 minus 0.05 per
        // tick).
        witches.values().removeIf(music -> {
            if (tankPlaying) music.end();
            else if (deadBosses.contains(music.mob.getId()) || !music.mob.isAlive() || music.mob.isRemoved()
                    || level.getEntity(music.mob.getId()) != music.mob) music.fading = true;
            music.advance();
            if (music.isStopped()) return true;
            music.ensurePlaying();
            return false;
        });

        var ownCaptor = SurvivorClient.captor(mc.player);
        // Priority is hunter, smoker, charger, jockey, then bile; each check accepts the effect or
        // a captor of that kind. A charger captor gives its captureCue, so carrying switches
        // tracks, while the effect alone gives charger_music; spectators get no cue.
        String cue = mc.player.isSpectator() ? null
                : mc.player.hasEffect(SpecialContent.PINNED)
                || (ownCaptor != null && ownCaptor.kind == SpecialKind.HUNTER) ? "hunter_music"
                : mc.player.hasEffect(SpecialContent.SMOKED)
                || (ownCaptor != null && ownCaptor.kind == SpecialKind.SMOKER) ? "smoker_music"
                : mc.player.hasEffect(SpecialContent.CHARGED)
                || (ownCaptor != null && ownCaptor.kind == SpecialKind.CHARGER)
                        ? (ownCaptor == null ? "charger_music" : captureCue(ownCaptor))
                : mc.player.hasEffect(SpecialContent.JOCKEYED)
                || (ownCaptor != null && ownCaptor.kind == SpecialKind.JOCKEY) ? "jockey_music"
                : mc.player.isAlive() && mc.player.hasEffect(SpecialContent.BILE) ? "boomer_music"
                : null;
        // Objects.equals handles a null cue, so losing every restraint ends the track, as does
        // switching cues.
        if (restraint != null && (restraint.isStopped() || !Objects.equals(restraint.cue, cue))) {
            restraint.end();
            restraint = null;
        }
        if (restraint == null && cue != null) restraint = new Music(cue, null, mc.player);
        if (restraint != null) {
            restraint.advance();
            restraint.ensurePlaying();
        }
    }

    /**
     * A charger in action 2 uses charger_carry_music; anything else uses its kind id plus _music,
     * e.g. hunter_music.
     */
    static String captureCue(SpecialInfected mob) {
        return mob.kind == SpecialKind.CHARGER && mob.action() == 2
                ? "charger_carry_music" : mob.kind.id() + "_music";
    }

    /**
     * Looping track whose volume advance sets by hand each client tick, while the sound engine's
     * tick only moves its position.
     */
    static final class Music extends AbstractTickableSoundInstance {
        final String cue;
        final SpecialInfected mob;
        private final LivingEntity survivor;
        boolean fading;
        private float envelope;
        private int retry;

        Music(String cue, SpecialInfected mob) { this(cue, mob, null); }
        Music(String cue, SpecialInfected mob, LivingEntity survivor) {
            super(CombatContent.weaponSound(cue), SoundSource.MUSIC, RandomSource.create());
            this.cue = cue;
            this.mob = mob;
            this.survivor = survivor;
            looping = true;
            delay = 1;
            // Attenuation is off because advance applies its own distance gain; bile music peaks
            // at 8, others at 2, and envelope keeps that peak for fading.
            volume = envelope = cue.equals("boomer_music") ? 8.0F : 2.0F;
            attenuation = SoundInstance.Attenuation.NONE;
            // With neither mob nor survivor the track has no position and plays at the listener at
            // a flat volume.
            relative = mob == null && survivor == null;
            position();
        }

        private void position() {
            // Follows the survivor if given, else the mob's victim, else the mob, at half the
            // anchor's height.
            var anchor = survivor != null ? survivor : mob == null ? null : mob.level().getEntity(mob.victimId());
            if (anchor == null) anchor = mob;
            if (anchor == null) return;
            x = anchor.getX();
            y = anchor.getY() + anchor.getBbHeight() * 0.5;
            z = anchor.getZ();
        }

        @Override
        public void tick() { position(); }

        /**
         * Anchored tracks set volume to envelope times the gain for the camera distance; relative
         * tracks change volume directly. Reaching zero volume, through a fade or a zero gain, ends
         * the track.
         */
        void advance() {
            position();
            if (!relative) {
                if (fading) envelope = Math.max(0.0F, envelope - 0.05F);
                var listener = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
                volume = envelope * SpecialSoundRules.localMusicGain(listener.distanceTo(new Vec3(x, y, z)));
            } else if (fading) {
                volume = Math.max(0.0F, volume - 0.04F);
            } else if (cue.equals("tank_music")) {
                volume = Math.min(volume + 0.02F, 2.0F);
            }
            if (volume <= 0) end();
        }

        void ensurePlaying() {
            Minecraft mc = Minecraft.getInstance();
            // After a play request the next five calls do nothing, so a sound not yet reported
            // active isn't queued again.
            if (retry > 0) {
                retry--;
                return;
            }
            // With the music or master slider at zero nothing plays, but the track stays
            // registered, so a later call starts it once the slider rises.
            if (isStopped() || mc.getSoundManager().isActive(this)
                    || mc.options.getSoundSourceVolume(SoundSource.MUSIC) <= 0
                    || mc.options.getSoundSourceVolume(SoundSource.MASTER) <= 0) return;
            mc.getSoundManager().play(this);
            retry = 5;
        }

        /**
         * Marks the instance stopped and stops it in the sound manager, so isStopped turns true
         * and the owning map drops it.
         */
        void end() {
            stop();
            Minecraft.getInstance().getSoundManager().stop(this);
        }
    }

    private SpecialAmbience() {}
}
