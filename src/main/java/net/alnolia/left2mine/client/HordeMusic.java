/*
 * Plays a layered horde music score on the client, driven by status packets from the server.
 * `update` keeps the latest status for the current dimension. `frame` runs on every render frame:
 * it advances a clock that stops while the game is paused, starts the score with an intro cue, and
 * schedules drum and action cues per phrase, danger cues on a 1/16-phrase grid and target
 * refreshes on a 1/8-phrase grid. The envelope, action and danger levels slide toward their
 * targets each frame, and each playing Phrase reads them to set its own volume. When the status
 * lapses and the envelope has faded to zero, the schedule resets, and `clear` drops everything
 * whenever the world changes.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.session.HordeMusicDirector;

/**
 * Plays the server-directed horde score, keeping its drum, action and danger
 * layers on one shared phrase schedule.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class HordeMusic {
    /// Delay between the intro cue and the first scheduled bar.
    private static final double INTRO_LEAD_IN = 0.25;
    /**
     * Layer intensity rises linearly from 0 to 1 over this many seconds after the score starts.
     */
    private static final double INTENSITY_RAMP_SECONDS = 3;
    private static ClientLevel level;
    private static HordeMusicDirector.Status status;
    private static HordeScore.Theme theme;
    private static final List<Phrase> phrases = new ArrayList<>();
    private static final Random random = new Random();
    /**
     * The game time of the last accepted status. A status older than 40 ticks counts as inactive.
     */
    private static long received;
    private static long lastFrame;
    /**
     * Seconds of unpaused time, built from wall-clock frame deltas.
     */
    private static double clock;
    /**
     * A negative nextBar means the score is not playing.
     */
    private static double nextBar = -1, nextBeat, nextDanger, phraseSeconds, startedAt;
    private static int kit, bar, dangerPhrase;
    private static float envelope, action, danger, envelopeTarget, actionTarget, dangerTarget, intensity;

    @SubscribeEvent
    public static void update(HordeMusicDirector.Received event) {
        // Runs the world-change check first, so a status arriving right after a switch is kept
        // against the new level rather than being wiped.
        context();
        if (level == null || !level.dimension().location().equals(event.status.dimension())) return;
        status = event.status;
        received = level.getGameTime();
    }

    /**
     * Any change of client level, including leaving to no level, stops all phrases and resets the
     * schedule.
     */
    private static void context() {
        ClientLevel next = Minecraft.getInstance().level;
        if (level != next) {
            clear();
            level = next;
        }
    }

    static void clear() {
        phrases.forEach(Phrase::end);
        phrases.clear();
        status = null;
        theme = null;
        nextBar = -1;
        clock = 0;
        lastFrame = 0;
        intensity = dangerTarget = actionTarget = envelopeTarget = danger = action = envelope = 0;
    }

    static boolean playing() {
        return nextBar >= 0;
    }

    static float gain() {
        return envelope;
    }

    static float actionGain() {
        return action * intensity;
    }

    static float dangerGain() {
        return danger * intensity;
    }

    static HordeMusicDirector.Status status() {
        return status;
    }

    static List<Phrase> phrases() {
        return List.copyOf(phrases);
    }

    static String theme() {
        return theme == null ? null : theme.id();
    }

    static List<String> themes() {
        return HordeScore.THEMES.stream().map(HordeScore.Theme::id).toList();
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        context();
        Minecraft mc = Minecraft.getInstance();
        if (level == null || mc.player == null) return;
        // Defeat silences the horde score immediately.
        if (GameMusic.defeatActive()) {
            clear();
            return;
        }
        long stamp = System.nanoTime();
        // The first frame after a reset counts as zero seconds, so time spent before it is not
        // added to the clock.
        double frame = lastFrame == 0 ? 0 : (stamp - lastFrame) * 1e-9;
        lastFrame = stamp;
        // lastFrame is updated even while paused, so the time spent paused is never added to the
        // clock.
        if (mc.isPaused()) return;
        double now = clock += frame;
        boolean active = status != null && status.active()
                && level.getGameTime() - received <= 40 && mc.player.isAlive() && !mc.player.isSpectator();
        if (!active) envelopeTarget = 0;
        if (active && nextBar < 0) {
            // Picks the local theme whose id matches the server's theme, and fails if there is
            // none. The drum kit is chosen at random once per start.
            theme = HordeScore.THEMES.stream().filter(t -> t.id().equals(status.theme().id())).findFirst().orElseThrow();
            kit = random.nextInt(theme.drums().size());
            dangerPhrase = bar = 0;
            phraseSeconds = HordeScore.PHRASE_SECONDS;
            envelopeTarget = 1;
            startedAt = now;
            intensity = 0;
            // Every theme opens with the same intro cue.
            play("horde_intro", -1, now);
            // The looped layers start after the intro lead-in.
            nextBar = now + INTRO_LEAD_IN;
            nextBeat = nextDanger = nextBar;
        }
        if (nextBar >= 0 && now >= nextBar && (active || envelope > 0)) {
            // A long frame can skip whole phrases; jump over them arithmetically
            // instead of replaying each missed one.
            int skippedPhrases = (int) ((now - nextBar) / phraseSeconds);
            bar += skippedPhrases;
            nextBar += skippedPhrases * phraseSeconds;
            HordeScore.Pattern drums = theme.drums().get(kit);
            // Drum part: the first bar, then alternating odd and even bars.
            int drumBar = bar == 0 ? 0 : bar % 2 == 1 ? 1 : 2;
            String drum = drums.at(drumBar);
            // Cues more than 0.15 s late are skipped, so a late bar stays silent rather than
            // playing off the beat.
            if (now - nextBar < 0.15) {
                play(drum, 0, now);
                play(theme.action(), 1, now);
            }
            nextBar += phraseSeconds;
            bar++;
        }
        if (nextBar >= 0 && now >= nextDanger && (active || envelope > 0)) {
            double subdivision = phraseSeconds / 16;
            if (now - nextDanger >= 0.15) {
                // A late danger slot is skipped by snapping to the first subdivision at or after
                // now. With subdivision 0.5 and a delay of 1.2, ceil(2.4) = 3, so the schedule
                // moves 1.5 s ahead.
                nextDanger += Math.ceil((now - nextDanger) / subdivision) * subdivision;
            } else {
                int dangerBar = dangerPhrase == 0 ? 0 : dangerPhrase % 2 == 1 ? 1 : 2;
                double spent = play(theme.danger().at(dangerBar), 2, now), left = spent - 0.025;
                // The next danger cue waits for the clip length minus 25 ms, rounded up to whole
                // subdivisions and never less than one. A 1.8 s clip with subdivision 0.5 gives
                // ceil(3.55) = 4, so the wait is 2.0 s.
                nextDanger += Math.max(1, Math.ceil(left / subdivision)) * subdivision;
                dangerPhrase++;
            }
        }
        if (nextBar >= 0 && now >= nextBeat) {
            double beat = phraseSeconds / 8;
            // Floor plus one always moves the next beat past now. With beat 0.5 and a delay of
            // 0.7, it moves 1.0 s ahead.
            nextBeat += (Math.floor((now - nextBeat) / beat) + 1) * beat;
            envelopeTarget = active ? 1 : 0;
            // Targets only change on beats. Action reaches full level at 8 close infected, and
            // danger reaches its 0.42 cap at 6 near infected.
            actionTarget = active ? Math.clamp(status.close() / 8f, 0, 1) : 0;
            dangerTarget = active ? Math.clamp(status.near() / 6f, 0, 1) * 0.42f : 0;
        }
        // The envelope rises at 4 per second, taking a quarter second to reach full, and fades at
        // 0.5 per second, taking two seconds.
        envelope = approach(envelope, envelopeTarget, (float) (frame * (envelopeTarget > envelope ? 4 : 0.5)));
        action = approach(action, actionTarget, (float) (frame * 4));
        danger = approach(danger, dangerTarget, (float) (frame * 2));
        // Layer intensity ramps up over the first seconds after the score starts.
        if (nextBar >= 0) intensity = (float) Math.clamp((now - startedAt) / INTENSITY_RAMP_SECONDS, 0, 1);
        phrases.removeIf(p -> {
            // Phrases past their end time, or every phrase once the score has faded while
            // inactive, are stopped. The others get their volume refreshed, and only stopped
            // phrases are removed.
            if (now >= p.until || (!active && envelope <= 0)) p.end();
            else p.mix();
            return p.isStopped();
        });
        if (!active && envelope <= 0) {
            nextBar = -1;
            theme = null;
            intensity = dangerTarget = actionTarget = danger = action = 0;
        }
    }

    private static float approach(float value, float target, float step) {
        return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
    }

    private static double play(String cue, int layer, double now) {
        HordeScore.Cue group = HordeScore.cue(cue);
        // Each phrase ends 0.2 s after its cue group's nominal length, as a margin in case the
        // clip runs long.
        Phrase phrase = new Phrase(cue, layer, group.volume(), now + group.seconds() + 0.2);
        phrases.add(phrase);
        Minecraft.getInstance().getSoundManager().play(phrase);
        // Returns the resolved clip's own length when a sound was chosen, falling back to the
        // group's length. The danger schedule uses this value to place the next cue.
        return phrase.getSound() == null ? group.seconds()
                : HordeScore.clipSeconds(phrase.getSound().getLocation().getPath(), group.seconds());
    }

    static final class Phrase extends AbstractTickableSoundInstance {
        final int layer;
        final float levelGain;
        final double until;
        Phrase(String cue, int layer, float gain, double until) {
            // The music plays relative to the listener with no attenuation, so its loudness does
            // not depend on where the player stands.
            super(CombatContent.weaponSound(cue), SoundSource.MUSIC, RandomSource.create());
            this.layer = layer;
            levelGain = gain;
            this.until = until;
            relative = true;
            attenuation = SoundInstance.Attenuation.NONE;
            looping = false;
            mix();
        }
        /**
         * Allowing a silent start lets cues that begin at zero volume, such as during the envelope
         * fade-in, still play and then ramp up.
         */
        @Override public boolean canStartSilent() { return true; }
        @Override public void tick() { mix(); }
        void mix() {
            // Drums play from 0.35 up to full level as intensity rises, the action and danger
            // layers follow their own gains, and the intro layer (-1) uses only the envelope.
            volume = levelGain * envelope * (layer == 1 ? actionGain() : layer == 2 ? dangerGain()
                    : layer == 0 ? 0.35f + 0.65f * intensity : 1);
        }
        void end() {
            // Marks the instance stopped and also tells the sound manager to stop it, so it can be
            // removed from the list afterwards.
            stop();
            Minecraft.getInstance().getSoundManager().stop(this);
        }
    }

    private HordeMusic() {
    }
}
