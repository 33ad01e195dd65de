/*
 * Runs a scripted single-player check of the horde combat music. The sound listener times each
 * horde cue as it reaches the sound engine. tick() walks a fixed schedule of client ticks: it
 * stages infected, effects, sessions and commands on the integrated server through server(), then
 * asserts on HordeMusic and HordeMusicDirector state with check(). Static fields carry state
 * between the listener, tick() and the server-thread lambdas. pending holds the schedule until
 * each queued server action finishes, and failure carries an error from the listener or the server
 * thread to the next tick() call, which throws it. report() joins the passed labels with the
 * recorded timing samples.
 */
package net.alnolia.left2mine.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GrenadeKind;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.ThrownWeapon;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.CommonDirector;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.HordeMusicDirector;
import net.alnolia.left2mine.session.HordeTheme;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.session.SurvivalMode;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Both event handlers do nothing unless the left2mine.hordeMusicOnly system property is true;
 * tick() and report() do not check that property.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class HordeMusicVerification {
    /**
     * Fixture origin: chunks around it are force-loaded, a floor and a wall are built relative to
     * it, and the survivor and every common are placed by offsets from it.
     */
    private static final Vec3 BASE = new Vec3(2200.5, 200, -1100.5);
    /**
     * Fixture commons in spawn order. grow() appends and trim() discards from the end, so the
     * first entry survives every trim and is the one used for the alert, fire and pipe-bomb steps.
     */
    private static final List<CommonInfected> commons = new ArrayList<>();
    private static final List<String> checks = new ArrayList<>();
    /**
     * Count of each horde_ sound path the listener saw, keyed without namespace; cleared at tick
     * 20 so only the staged encounters are counted.
     */
    private static final Map<String, Integer> sounds = new HashMap<>();
    /**
     * Set on the client thread by server() and cleared on the server thread when the action ends,
     * hence volatile.
     */
    private static volatile boolean pending;
    /**
     * When true, the level tick hook advances CommonDirector on the overworld, so delayed panics
     * actually progress.
     */
    private static volatile boolean driveDirector;
    /**
     * Message from the sound listener or from an exception in a server action; a later write
     * replaces an earlier one, and tick() throws whatever is set.
     */
    private static volatile String failure;
    /**
     * Schedule counter, advanced only on calls that are not waiting for the server.
     */
    private static int ticks;
    /**
     * Consecutive calls spent waiting on pending; more than 600 aborts the run.
     */
    private static int waiting;
    /**
     * Intro count taken at tick 65, compared later to prove the clash did not replay.
     */
    private static int intros;
    private static int encounterIntros;
    private static int phraseChecks;
    /**
     * nanoTime stamps; 0 means "none since the last intro or reset", which selects the delay
     * branch for the first drum.
     */
    private static long previousDrum;
    private static long previousLayer;
    private static long introStarted;
    private static final List<Double> drumIntervals = new ArrayList<>();
    private static final List<Double> introDelays = new ArrayList<>();
    private static final List<String> rampSamples = new ArrayList<>();
    /**
     * Themes seen with an instrument layer (layer 2) both audible and active; each palette window
     * removes its theme first so it must be heard again.
     */
    private static final Set<String> audibleThemes = new HashSet<>();
    private static final List<String> themeChoices = new ArrayList<>();
    /**
     * Theme captured when the intro plays; every later Phrase in that encounter must report the
     * same theme.
     */
    private static String encounterTheme;
    /**
     * Session theme recorded by verifySessionSettings; panic and Survival fights later must keep
     * it.
     */
    private static String sessionTheme;
    /**
     * Last danger clip and its start time, used to check the spacing of the next danger clip.
     */
    private static HordeMusic.Phrase previousDanger;
    private static long dangerStarted;
    private static int dangerChecks;
    /**
     * Kept across ticks so a later schedule step can discard the entity it spawned.
     */
    private static SpecialInfected tank;
    private static ThrownWeapon pipe;

    private HordeMusicVerification() {
    }

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        if (!Boolean.getBoolean("left2mine.hordeMusicOnly")) return;
        if (event.getSound() == null) return;
        ResourceLocation id = event.getSound().getLocation();
        // Only this mod's horde_ cues are counted; boss, ambience and vanilla sounds pass through
        // untouched.
        if (!id.getNamespace().equals("left2mine") || !id.getPath().startsWith("horde_")) return;
        sounds.merge(id.getPath(), 1, Integer::sum);
        long now = System.nanoTime();
        // A new clash starts a new encounter: clearing previousDrum and previousDanger makes the
        // next drum and danger clip start fresh measurements instead of spanning the silent gap.
        if (id.getPath().equals("horde_intro")) {
            previousDrum = 0;
            previousDanger = null;
            introStarted = now;
            encounterTheme = HordeMusic.theme();
            themeChoices.add(encounterTheme);
        }
        // Checked for every Phrase cue, not only the intro, so a theme switch partway through an
        // encounter fails even if no new intro plays.
        if (event.getSound() instanceof HordeMusic.Phrase
                && !Objects.equals(encounterTheme, HordeMusic.theme())) {
            failure = "Theme changed during an encounter";
        }
        if (id.getPath().startsWith("horde_drums_")) {
            // introStarted is zeroed at tick 20, so a drum is only treated as the first one after
            // a clash once an intro has actually been seen. Example: a drum 0.35 s after the intro
            // passes, one at 0.6 s fails.
            if (previousDrum == 0 && introStarted != 0) {
                double delay = (now - introStarted) * 1.0e-9D;
                introDelays.add(delay);
                if (delay < 0.20D || delay > 0.50D)
                    failure = "Drums did not follow the clash promptly: " + delay + " seconds";
            } else if (previousDrum != 0) {
                // Example: drums at 0.00 s and 5.70 s give 5.70, within 0.15 of 5.6467, so it
                // passes; 5.90 would fail as drift and 5.40 as overlap.
                double interval = (now - previousDrum) * 1.0e-9D;
                drumIntervals.add(interval);
                // expected length of one drum phrase in seconds
                if (Math.abs(interval - 5.646666667D) > 0.15D)
                    failure = "Drum phrase drift/overlap: " + interval + " seconds";
                phraseChecks++;
            }
            previousDrum = now;
            // Also marks the downbeat that the action layers must start on.
            previousLayer = now;
        } else if (id.getPath().startsWith("horde_action")) {
            // An action cue more than 50 ms after the latest drum fails; with no drum yet since
            // tick 20, previousLayer is 0 and the gap is huge, so action before drums also fails.
            if ((now - previousLayer) * 1.0e-9D > 0.05D) {
                failure = "Instrument layers did not start with the drum downbeat";
            }
        } else if (id.getPath().startsWith("horde_danger_")
                && event.getSound() instanceof HordeMusic.Phrase phrase) {
            // The first danger clip of an encounter only starts the clock; spacing is checked from
            // the second onward.
            if (previousDanger != null) {
                // NaN as the default makes a clip with no known length fail here instead of
                // producing a bogus expectation.
                double duration = HordeScore.clipSeconds(previousDanger.getSound().getLocation().getPath(), Double.NaN);
                if (!Double.isFinite(duration)) failure = "Missing compiled duration for danger clip";
                double interval = (now - dangerStarted) * 1.0e-9D;
                // one sixteenth of a drum phrase
                double division = 0.3529166666875D;
                // The wait is the previous clip's length rounded up to whole divisions, with 25 ms
                // of slack and a floor of one division. Example: a 1.0 s clip gives ceil(0.975 /
                // 0.35292) = 3, so 1.05875 s; a 0.36 s clip gives ceil(0.335 / 0.35292) = 1, so
                // 0.35292 s instead of two divisions.
                double expected = Math.max(1.0D, Math.ceil((duration - 0.025D) / division)) * division;
                if (Math.abs(interval - expected) > 0.15D) {
                    failure = "Danger phrase overlap/drift for " + encounterTheme + ": "
                            + interval + " expected " + expected;
                }
                dangerChecks++;
            }
            previousDanger = phrase;
            dangerStarted = now;
        }
    }

    @SubscribeEvent
    public static void director(LevelTickEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.hordeMusicOnly")) return;
        if (driveDirector && event.getLevel() instanceof ServerLevel level
                && level == level.getServer().overworld())
            CommonDirector.tick(level, CombatRuntime.participants(level));
    }

    /**
     * Each call runs at most one schedule step and returns true only at the final step, ten ticks
     * after the last theme window. Any failed check, recorded failure or server timeout ends the
     * run with an IllegalStateException.
     */
    static boolean tick() {
        // Surfaces errors raised on other threads, including check() failures inside server
        // lambdas, which server() stores instead of rethrowing.
        if (failure != null) throw new IllegalStateException(failure);
        // The step counter is frozen while a server action is queued, so each step sees the world
        // state produced by the one before.
        if (pending) {
            if (++waiting > 600) throw new IllegalStateException("Horde music server timeout");
            return false;
        }
        waiting = 0;
        int t = ++ticks;
        Minecraft mc = Minecraft.getInstance();
        // Sampled every step, not only at checkpoints, so a theme counts as heard if its
        // instrument layer played at any moment in its window.
        if (HordeMusic.theme() != null && HordeMusic.phrases().stream()
                .anyMatch(p -> p.layer == 2 && p.getVolume() > 0
                        && mc.getSoundManager().isActive(p))) {
            audibleThemes.add(HordeMusic.theme());
        }
        // One-time fixture: stops any session, clears combat and bots, resets the survivor, then
        // builds the arena and spawns 30 idle commons.
        if (t == 1) {
            GameMusic.stop();
            server(p -> {
                ServerLevel level = p.serverLevel();
                MapSavedData data = MapSavedData.get(level);
                if (data.inGame()) GameSessions.stop(level);
                CombatRuntime.cleanup(level);
                BotRoster.clear(level);
                SurvivorRuntime.reset(p);
                level.getServer().setDifficulty(Difficulty.NORMAL, true);
                // 6000 ticks of clear weather with no rain or thunder.
                level.setWeatherParameters(6000, 0, false, false);
                BlockPos base = BlockPos.containing(BASE);
                // Force-loads a 3 by 8 chunk block from one chunk before the base to six chunks
                // past it along z, so commons parked 90 blocks away at tick 115 stay ticking.
                for (int x = -1; x <= 1; x++) for (int z = -1; z <= 6; z++) {
                    level.setChunkForced((base.getX() >> 4) + x, (base.getZ() >> 4) + z, true);
                }
                // Clears a 13 by 31 block area with a stone floor at y-1 and air above; flag 2
                // sends the change to clients without neighbour updates.
                for (int x = -6; x <= 6; x++) for (int z = -6; z <= 24; z++) {
                    for (int y = -1; y <= 4; y++) level.setBlock(base.offset(x, y, z),
                            (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
                }
                // A solid wall at z+10 hides anything placed at z 20 or beyond from the survivor
                // at the origin, so commons can be made aggressive but not visible.
                for (int x = -6; x <= 6; x++) for (int y = 0; y <= 4; y++) {
                    level.setBlock(base.offset(x, y, 10), Blocks.STONE.defaultBlockState(), 2);
                }
                // Runs the theme preference and session checks first, and leaves a campaign
                // session running whose theme becomes sessionTheme.
                verifySessionSettings(p);
                p.teleportTo(level, BASE.x, BASE.y, BASE.z, 0, 0);
                p.setGameMode(GameType.ADVENTURE);
                p.getAbilities().invulnerable = true;
                p.onUpdateAbilities();
                // Marks the map in game with the director off and all panic and Survival flags
                // cleared, so only the fixture commons drive the music.
                data.edit(tag -> {
                    tag.putBoolean("inGame", true);
                    tag.putBoolean("directorEnabled", false);
                    tag.putBoolean("survivalInGame", false);
                    tag.putBoolean("survivalStarted", false);
                    tag.putBoolean("inPanicEvent", false);
                    tag.putInt("difficulty", 2);
                    tag.remove("survivorWipeAt");
                    tag.remove("directorCadenceWaitingForExit");
                    tag.remove("panicDelay");
                    tag.remove("panicWarnTime");
                    tag.remove("panicScreamTime");
                    tag.putBoolean("readyToPanic", false);
                    tag.putInt("lurkingCount", 0);
                    MapSavedData.putPositions(tag, "hordeList", List.of());
                });
                HordeMusicDirector.reset(level);
                driveDirector = false;
                // 30 commons with no AI, sound or gravity, in five columns at z 20 to 21 behind
                // the wall; integer division makes the row step i / 5 whole numbers.
                for (int i = 0; i < 30; i++) {
                    CommonInfected mob = new CommonInfected(CombatContent.COMMON.get(), level);
                    mob.setNoAi(true);
                    mob.setSilent(true);
                    mob.setNoGravity(true);
                    mob.setPos(BASE.add((i % 5 - 2) * 0.8, 0, 20 + i / 5 * 0.2));
                    level.addFreshEntity(mob);
                    commons.add(mob);
                }
            });
        }
        if (t == 20) {
            check(!HordeMusic.playing() && HordeMusic.status().aggressive() == 0,
                    "30 calm commons do not start horde music");
            // Clears everything measured so far so the clash staged next is measured on its own.
            sounds.clear();
            drumIntervals.clear();
            introDelays.clear();
            introStarted = 0;
            previousLayer = 0;
            previousDrum = 0;
            phraseChecks = 0;
            server(p -> {
                if (!SurvivorActor.valid(p))
                    throw new IllegalStateException("Fixture survivor invalid: " + p.getHealth()
                            + " " + SurvivorState.data(p));
                // A common lost before targeting would shift every later count, so the step fails
                // early with diagnostics.
                for (CommonInfected mob : commons) if (!mob.isAlive() || mob.isRemoved())
                    throw new IllegalStateException("Fixture common removed before targeting: "
                            + mob.getRemovalReason() + " difficulty=" + p.serverLevel().getDifficulty()
                            + " seed=" + MapSavedData.get(p.serverLevel()).seed());
                // Three attackers move in front of the wall at z 5, making them visible.
                for (int i = 0; i < 3; i++) {
                    commons.get(i).setTarget(p);
                    commons.get(i).setPos(BASE.add(i * 0.5, 0, 5));
                }
            });
        }
        if (t == 35) {
            check(!HordeMusic.playing() && !HordeMusic.status().active()
                            && HordeMusic.status().visible() == 3 && sounds.isEmpty(),
                    "three visible attackers do not trigger a clash");
            // Fourteen attackers in four columns at z 5 onward, one below the start count checked
            // at tick 50.
            server(p -> {
                for (int i = 0; i < 14; i++) {
                    commons.get(i).setTarget(p);
                    commons.get(i).setPos(BASE.add((i % 4 - 2) * 0.7, 0, 5 + i / 4 * 0.3));
                }
            });
        }
        if (t == 50) {
            check(!HordeMusic.playing() && !HordeMusic.status().active()
                            && HordeMusic.status().visible() == 14 && sounds.isEmpty(),
                    "14 visible attackers remain below the horde start threshold");
            // The first 15 become visible attackers and the other 15 lose their target behind the
            // wall, so exactly 15 are aggressive.
            server(p -> {
                for (int i = 0; i < commons.size(); i++) {
                    CommonInfected mob = commons.get(i);
                    mob.setTarget(i < 15 ? p : null);
                    mob.setPos(i < 15 ? BASE.add((i % 4 - 2) * 0.7, 0, 5 + i / 4 * 0.3)
                            : BASE.add((i % 5 - 2) * 0.8, 0, 20 + i / 5 * 0.8));
                }
            });
        }
        if (t == 65) {
            check(HordeMusic.status().active() && HordeMusic.status().aggressive() == 15
                            && HordeMusic.status().near() == 15,
                    "15 aggressive commons start music with maximum proximity demand");
            // Snapshot used later to prove the intro never replays for the same encounter.
            intros = sounds.getOrDefault("horde_intro", 0);
            check(intros == 1, "one original Zombat intro plays");
            check(introDelays.size() == 1, "drums follow the clash within half a second");
            check(HordeMusic.phrases().stream().anyMatch(p -> p.getLocation().getPath()
                            .equals("horde_intro") && mc.getSoundManager().isActive(p))
                            && HordeMusic.phrases().stream().anyMatch(p -> p.getLocation()
                            .getPath().startsWith("horde_drums_")
                            && mc.getSoundManager().isActive(p)),
                    "drums play under the opening clash decay");
            checkRamp("early", 0.50D);
        }
        if (t == 90) checkRamp("middle", 0.90D);
        // Roughly three seconds after the clash, action gain is near 1 and danger near 0.42 of it,
        // the ceiling checkRamp implies.
        if (t == 115) {
            check(HordeMusic.actionGain() > 0.99D && HordeMusic.dangerGain() > 0.415D,
                    "maximum intensity is reached after the three-second build");
            // Every common drops its target and moves 90 blocks away, testing that alerted commons
            // stay counted without a target.
            server(p -> {
                for (int i = 0; i < commons.size(); i++) {
                    CommonInfected mob = commons.get(i);
                    mob.setTarget(null);
                    mob.setPos(BASE.add((i % 5 - 2) * 0.8, 0, 90 + i / 5 * 0.8));
                }
                // Saves and reloads the first common to confirm the alert flag persists while the
                // target does not.
                CompoundTag saved = new CompoundTag();
                commons.getFirst().saveWithoutId(saved);
                CommonInfected restored = new CommonInfected(CombatContent.COMMON.get(), p.serverLevel());
                restored.load(saved);
                check(restored.alerted() && restored.getTarget() == null
                                && restored.getAmbientSoundInterval() == 5,
                        "alert state and rage audio persist through target loss and NBT reload");
                // Only the first common gets AI back, so it alone can reacquire the survivor by
                // tick 150.
                commons.getFirst().setNoAi(false);
            });
        }
        if (t == 150) {
            check(sounds.keySet().stream().anyMatch(s -> s.startsWith("horde_drums_")),
                    "original drum phrase reaches the sound engine after intro");
            check(HordeMusic.phrases().stream().anyMatch(p -> p.layer == 0
                            && mc.getSoundManager().isActive(p)),
                    "percussion is actively playing");
            check(HordeMusic.actionGain() == 0 && HordeMusic.dangerGain() == 0,
                    "distant horde leaves close instrument layers quiet");
            check(HordeMusic.status().active() && HordeMusic.status().aggressive() == 15
                            && HordeMusic.status().close() == 0,
                    "alerted commons beyond 60 blocks count even without a current target");
            server(p -> {
                CommonInfected searching = commons.getFirst();
                check(searching.alerted() && searching.getTarget() == p && searching.goalSelector
                                .getAvailableGoals().stream()
                                .noneMatch(g -> g.isRunning()
                                        && g.getGoal() instanceof RandomStrollGoal),
                        "an alerted common reacquires a distant survivor and never resumes wandering");
                // The first common is frozen and untargeted again, and the first 12 return to the
                // visible grid for the close-range counts.
                searching.setNoAi(true);
                searching.setTarget(null);
                for (int i = 0; i < 12; i++) {
                    commons.get(i).setPos(BASE.add((i % 4 - 2) * 0.7, 0, 5 + i / 4 * 0.3));
                }
            });
        }
        if (t == 155) server(p -> {
            CommonInfected mob = commons.getFirst();
            // Invulnerability keeps the 100 fire ticks from killing the common, so only the
            // burning state changes.
            mob.setInvulnerable(true);
            mob.setRemainingFireTicks(100);
        });
        if (t == 165) {
            // Expected counts: 15 aggressive minus the burning one gives 14, and 12 near the
            // survivor minus the burning one gives 11.
            check(HordeMusic.status().aggressive() == 14
                            && HordeMusic.status().close() == 11,
                    "a burning alerted common is excluded from the global attack count and local intensity");
            server(p -> {
                CommonInfected mob = commons.getFirst();
                check(mob.alerted() && !mob.attackingSurvivors(),
                        "burning never resets permanent alert state");
                mob.clearFire();
                mob.setInvulnerable(false);
            });
        }
        if (t == 185) check(HordeMusic.status().aggressive() == 15
                        && HordeMusic.status().close() == 12
                        && sounds.getOrDefault("horde_intro", 0) == intros,
                "extinguished common resumes contributing without replaying the clash");
        if (t == 200) {
            check(HordeMusic.actionGain() > 0.9D && HordeMusic.dangerGain() > 0.4D,
                    "nearby attackers raise both original instrument layers");
            server(p -> {
                // Down to 12 commons, all moved to a single spot behind the wall.
                trim(12);
                commons.forEach(m -> m.setPos(BASE.add(0, 0, 20)));
            });
        }
        if (t == 205) server(p -> {
            // A real pipe bomb beside the hidden group, with the first common given AI so it can
            // follow the lure.
            pipe = GrenadeKind.PIPE_BOMB.entity().create(p.serverLevel());
            pipe.setPos(BASE.add(2, 0, 20));
            p.serverLevel().addFreshEntity(pipe);
            commons.getFirst().setNoAi(false);
        });
        if (t == 220) {
            // 11 = the 12 remaining commons minus the one following the pipe bomb.
            check(HordeMusic.status().aggressive() == 11,
                    "a common following a real pipe bomb is excluded from the music attack count");
            server(p -> {
                CommonInfected mob = commons.getFirst();
                check(mob.alerted() && !mob.attackingSurvivors(),
                        "following a pipe bomb retains permanent alert state");
                pipe.discard();
            });
        }
        if (t == 240) {
            check(HordeMusic.status().aggressive() == 12
                            && sounds.getOrDefault("horde_intro", 0) == intros,
                    "common resumes contributing after its pipe-bomb lure disappears");
            // Refrozen and returned to the group so later counts stay fixed.
            server(p -> {
                CommonInfected mob = commons.getFirst();
                mob.setNoAi(true);
                mob.setPos(BASE.add(0, 0, 20));
            });
        }
        if (t == 250) {
            check(HordeMusic.status().active() && HordeMusic.status().aggressive() == 12
                            && HordeMusic.status().visible() == 0,
                    "music remains below the start count while the fight continues");
            check(sounds.getOrDefault("horde_intro", 0) == intros,
                    "changing horde size does not restart the intro");
            // Leaves four hidden attackers to test that the score survives with nobody in view.
            server(p -> trim(4));
        }
        if (t == 280) {
            check(HordeMusic.status().active() && HordeMusic.status().aggressive() == 4
                            && HordeMusic.gain() > 0.99D,
                    "four hidden attackers sustain the existing score");
            server(p -> {
                // Three commons move into view after the cut to three.
                trim(3);
                for (int i = 0; i < 3; i++) commons.get(i).setPos(BASE.add(i * 0.7, 0, 5));
            });
        }
        if (t == 320) {
            check(HordeMusic.status().active() && HordeMusic.status().aggressive() == 3
                            && HordeMusic.status().visible() == 3
                            && HordeMusic.gain() > 0.99D && audibleDrums(),
                    "three visible attackers keep music playing through a two-second lull");
            server(p -> {
                // A fourth attacker joins behind the wall to interrupt the low-pressure ending.
                CommonInfected mob = new CommonInfected(CombatContent.COMMON.get(), p.serverLevel());
                mob.setNoAi(true);
                mob.setSilent(true);
                mob.setNoGravity(true);
                mob.setPos(BASE.add(0, 0, 20));
                mob.setTarget(p);
                p.serverLevel().addFreshEntity(mob);
                commons.add(mob);
            });
        }
        if (t == 345) {
            check(HordeMusic.status().active() && HordeMusic.status().aggressive() == 4
                            && HordeMusic.gain() > 0.99D
                            && sounds.getOrDefault("horde_intro", 0) == intros,
                    "a fourth attacker cancels the ending without restarting the clash");
            // Cut back to three to start a second low-pressure period, timed by the following
            // checks.
            server(p -> trim(3));
        }
        // 45 ticks after the cut, the music must still be at full gain inside the grace period.
        if (t == 390) {
            check(HordeMusic.status().active() && HordeMusic.status().aggressive() == 3
                            && HordeMusic.gain() > 0.99D,
                    "a second lull gets a fresh full 2.5-second grace period");
        }
        // 65 ticks after the cut, the grace has ended and the gain must be partway through its
        // fade.
        if (t == 410) {
            check(!HordeMusic.status().active() && HordeMusic.status().aggressive() == 3
                            && HordeMusic.status().visible() == 3 && HordeMusic.gain() > 0
                            && HordeMusic.gain() < 1,
                    "sustained low pressure fades smoothly after the grace period even with visible stragglers");
        }
        if (t == 440) check(!HordeMusic.playing() && HordeMusic.phrases().isEmpty(),
                "fade finishes and releases music channels");
        if (t == 460) {
            check(!HordeMusic.playing() && !HordeMusic.status().active()
                            && HordeMusic.status().visible() == 3
                            && sounds.getOrDefault("horde_intro", 0) == intros,
                    "three visible stragglers do not retrigger the clash after combat ends");
            server(p -> {
                trim(0);
                // Panic with no commons present, checked at tick 520 to stay silent.
                CommonDirector.panic(p.serverLevel(), 0, 0, p.blockPosition());
            });
        }
        if (t == 520) {
            check(!HordeMusic.playing() && !HordeMusic.status().active()
                            && HordeMusic.status().aggressive() == 0,
                    "an empty panic event stays quiet");
            check(sounds.getOrDefault("horde_germ", 0) == 0,
                    "panic does not repeat the incoming warning sting");
            // grow() adds new commons in front of the wall, each already targeting the survivor.
            server(p -> grow(p, 14));
        }
        if (t == 535) {
            check(!HordeMusic.playing() && HordeMusic.status().aggressive() == 14,
                    "panic still needs 15 attackers to start music");
            server(p -> grow(p, 15));
        }
        if (t == 550) {
            check(HordeMusic.status().active() && HordeMusic.status().aggressive() == 15,
                    "panic starts music at the same 15-attacker threshold");
            // sessionTheme was set during setup, so the panic fight must reuse the campaign theme.
            check(sessionTheme.equals(HordeMusic.theme()),
                    "a new panic fight retains the campaign theme after a fully silent gap");
            // Snapshot of intros so the Tank, bile and capture transitions can be checked for
            // replays.
            encounterIntros = sounds.getOrDefault("horde_intro", 0);
            server(p -> {
                tank = SpecialContent.TYPES.get(SpecialKind.TANK)
                        .get().create(p.serverLevel());
                tank.setNoAi(true);
                tank.setPos(BASE.add(3, 0, 3));
                // The Tank has no AI, so its attacking state is set by writing it into its save
                // data and reading it back.
                CompoundTag tag = new CompoundTag();
                tank.addAdditionalSaveData(tag);
                tag.putBoolean("Attacking", true);
                tank.readAdditionalSaveData(tag);
                p.serverLevel().addFreshEntity(tank);
            });
        }
        if (t == 585) {
            check(SpecialAmbience.tankMusic() != null
                            && mc.getSoundManager().isActive(SpecialAmbience.tankMusic())
                            && HordeMusic.gain() > 0.99D && audibleDrums(),
                    "Tank and horde music play together at full horde gain");
            server(p -> {
                tank.discard();
                // Bile for 100 ticks with amplifier 0, not ambient and hidden from the effect
                // display.
                p.addEffect(new MobEffectInstance(SpecialContent.BILE, 100, 0, false, false));
            });
        }
        if (t == 610) {
            check(SpecialAmbience.restraintMusic() != null
                            && SpecialAmbience.restraintMusic().cue.equals("boomer_music")
                            && mc.getSoundManager().isActive(SpecialAmbience.restraintMusic())
                            && HordeMusic.gain() > 0.99D && audibleDrums(),
                    "bile music plays alongside the horde score");
            server(p -> {
                p.removeEffect(SpecialContent.BILE);
                p.addEffect(new MobEffectInstance(SpecialContent.PINNED, 100, 0, false, false));
            });
        }
        if (t == 635) {
            check(SpecialAmbience.restraintMusic() != null
                            && SpecialAmbience.restraintMusic().cue.equals("hunter_music")
                            && mc.getSoundManager().isActive(SpecialAmbience.restraintMusic())
                            && HordeMusic.gain() > 0.99D && audibleDrums(),
                    "capture music plays alongside the horde score");
            server(p -> p.removeEffect(SpecialContent.PINNED));
        }
        if (t == 685) check(HordeMusic.gain() > 0.99D
                        && sounds.getOrDefault("horde_intro", 0) == encounterIntros,
                "encounter transitions leave horde music playing without replaying its clash");
        if (t == 730) check(HordeMusic.status().active()
                        && HordeMusic.status().aggressive() == 3 && HordeMusic.gain() > 0.99D,
                "an ongoing panic receives the full low-pressure grace period");
        if (t == 785) {
            check(!HordeMusic.playing(),
                    "ongoing panic music ends after grace and fade with three stragglers");
            server(p -> {
                // Runs on the server thread, so its failure is reported through failure on the
                // next call.
                check(MapSavedData.get(p.serverLevel()).booleanValue("inPanicEvent"),
                        "panic remains active after its music ends");
                trim(0);
                // The immediate panic is stopped before a delayed one is started with director
                // ticking enabled, so the countdown advances.
                CommonDirector.panicStop(p.serverLevel());
                driveDirector = true;
                CommonDirector.panic(p.serverLevel(), 0, 50, p.blockPosition());
            });
        }
        if (t == 810) {
            check(!HordeMusic.status().active(),
                    "delayed panic countdown keeps the scream separate from combat music");
        }
        if (t == 860) {
            check(!HordeMusic.status().active(),
                    "delayed panic beginning without attackers stays quiet");
            server(p -> {
                CommonDirector.panicStop(p.serverLevel());
                driveDirector = false;
                // Survival is in game but not started, the preparation stage checked at tick 930.
                MapSavedData.get(p.serverLevel()).edit(tag -> {
                    tag.putBoolean("survivalInGame", true);
                    tag.putBoolean("survivalStarted", false);
                });
            });
        }
        if (t == 930) {
            check(!HordeMusic.playing(), "Survival preparation is quiet");
            server(p -> {
                SurvivalMode.begin(p.serverLevel());
                grow(p, 14);
            });
        }
        if (t == 965) {
            check(!HordeMusic.status().active() && HordeMusic.status().aggressive() == 14,
                    "running Survival remains quiet below 15 attackers");
            server(p -> grow(p, 15));
        }
        if (t == 985) {
            check(HordeMusic.status().active() && HordeMusic.status().aggressive() == 15,
                    "Survival starts music at 15 attackers");
            server(p -> trim(3));
        }
        if (t == 1030) {
            check(HordeMusic.status().active() && HordeMusic.status().aggressive() == 3,
                    "Survival keeps its score during the low-pressure grace");
        }
        if (t == 1080) {
            check(!HordeMusic.playing(),
                    "Survival wave gaps end the music after grace and fade");
            server(p -> {
                check(MapSavedData.get(p.serverLevel()).booleanValue("survivalStarted"),
                        "Survival remains running after its music ends");
                grow(p, 15);
            });
        }
        if (t == 1100) {
            check(HordeMusic.status().active(), "a later Survival wave starts a new score");
            check(sessionTheme.equals(HordeMusic.theme()),
                    "Survival wave gaps preserve the session theme");
            server(p -> MapSavedData.get(p.serverLevel()).edit(tag ->
                    tag.putLong("survivorWipeAt", p.serverLevel().getGameTime() + 200)));
            GameMusic.playDefeat(CombatContent.WIPE.get());
        }
        if (t == 1120) {
            check(!HordeMusic.playing() && HordeMusic.phrases().isEmpty(),
                    "defeat clears horde music and prevents recreation");
            server(p -> {
                driveDirector = false;
                ServerLevel level = p.serverLevel();
                GameSessions.stop(level);
                p.getAbilities().invulnerable = false;
                p.onUpdateAbilities();
                BlockPos base = BlockPos.containing(BASE);
                trim(0);
            });
        }
        if (t == 1145) {
            check(!HordeMusic.playing(), "session stop leaves no horde audio behind");
            // Needs at least two drum-to-drum intervals measured within the 5.6467 s tolerance.
            check(phraseChecks >= 2, "full phrase cadence and aligned action starts survive proximity and Tank transitions");
            GameMusic.stop();
        }
        // Each theme gets a 440-tick window starting at tick 1150. Example: t = 1600 gives palette
        // 1 and phase 10; after the last theme, phase 0 runs the final cleanup and phase 10
        // finishes.
        if (t >= 1150) {
            int palette = (t - 1150) / 440;
            int phase = (t - 1150) % 440;
            List<String> themes = HordeMusic.themes();
            if (palette < themes.size()) {
                String expected = themes.get(palette);
                if (phase == 0) {
                    // Forgets any earlier audibility so this window must hear the theme afresh.
                    audibleThemes.remove(expected);
                    server(p -> {
                        ServerLevel level = p.serverLevel();
                        if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                        // A fixed preference set before start makes the new campaign resolve to
                        // this theme.
                        command(p, "left2mine hordemusic " + expected);
                        GameSessions.start(level, 2, false);
                        MapSavedData.get(level).edit(tag -> tag.putBoolean("directorEnabled", false));
                        p.teleportTo(level, BASE.x, BASE.y, BASE.z, 0, 0);
                        p.getAbilities().invulnerable = true;
                        p.onUpdateAbilities();
                        // commons is empty from the previous trim, so 15 fresh attackers spawn and
                        // start the music.
                        grow(p, 15);
                    });
                }
                if (phase == 40) check(HordeMusic.status().active()
                                && expected.equals(HordeMusic.theme()),
                        "new campaign uses the map-maker selection " + expected);
                // First window only: clears client music and resets the server director mid-fight,
                // and at phase 200 expects the same theme to be sent again.
                if (palette == 0 && phase == 180) {
                    HordeMusic.clear();
                    server(p -> HordeMusicDirector.reset(p.serverLevel()));
                }
                if (palette == 0 && phase == 200) {
                    check(expected.equals(HordeMusic.theme()) && HordeMusic.status().theme().id().equals(expected),
                            "client audio and server listener reset resend the same session theme");
                }
                if (phase == 320) {
                    check(expected.equals(HordeMusic.theme()) && audibleThemes.contains(expected) && audibleDrums(),
                            expected + " keeps its palette and plays real instrument audio across three drum phrases");
                    server(p -> trim(0));
                }
                if (phase == 425) check(!HordeMusic.playing() && HordeMusic.phrases().isEmpty(),
                        expected + " releases all layers after the encounter");
            } else if (phase == 0) {
                // Every theme must have been heard and more than 20 danger spacings checked across
                // all windows.
                check(audibleThemes.containsAll(themes) && dangerChecks > 20,
                        "all seven palettes play with duration-aware danger timing");
                server(p -> {
                    ServerLevel level = p.serverLevel();
                    GameSessions.stop(level);
                    command(p, "left2mine hordemusic random");
                    p.getAbilities().invulnerable = false;
                    p.onUpdateAbilities();
                    BlockPos base = BlockPos.containing(BASE);
                    // Releases the same 24 chunks forced during setup.
                    for (int x = -1; x <= 1; x++) for (int z = -1; z <= 6; z++) {
                        level.setChunkForced((base.getX() >> 4) + x, (base.getZ() >> 4) + z, false);
                    }
                });
            } else if (phase == 10) {
                return true;
            }
        }
        return false;
    }

    private static void grow(ServerPlayer p, int count) {
        // Adds commons only up to the requested count and never removes any. Each spawn position
        // comes from the current size, so new commons continue the four-wide grid in front of the
        // wall. Call only from a server action.
        while (commons.size() < count) {
            CommonInfected mob = new CommonInfected(CombatContent.COMMON.get(), p.serverLevel());
            mob.setNoAi(true);
            mob.setSilent(true);
            mob.setNoGravity(true);
            mob.setPos(BASE.add((commons.size() % 4 - 2) * 0.7, 0, 5 + commons.size() / 4 * 0.3));
            mob.setTarget(p);
            p.serverLevel().addFreshEntity(mob);
            commons.add(mob);
        }
    }

    /**
     * Runs a command as the player with permission level 2 and output suppressed, returning the
     * dispatcher's result. A syntax or permission error becomes an IllegalStateException naming
     * the command, while a command that runs but rejects its input returns 0.
     */
    private static int command(ServerPlayer player, String text) {
        try {
            return player.getServer().getCommands().getDispatcher().execute(text,
                    player.createCommandSourceStack().withPermission(2).withSuppressedOutput());
        } catch (CommandSyntaxException e) {
            throw new IllegalStateException(text, e);
        }
    }

    /**
     * Runs on the server thread during the first step. It places campaign and Survival spawn
     * blocks, clears both theme keys, then checks command parsing, permissions, theme resolution
     * at session start, retry and stop, save round-trips and random rerolls. It ends with a
     * campaign session still running and sessionTheme set.
     */
    private static void verifySessionSettings(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        MapSavedData data = MapSavedData.get(level);
        BlockPos base = BlockPos.containing(BASE);
        BlockPos campaign = base.offset(-5, 0, -4);
        BlockPos survival = base.offset(5, 0, -4);
        level.setBlock(campaign, MapBlocks.BY_NAME.get("playerspawn")
                .get().defaultBlockState(), 3);
        level.setBlock(survival, MapBlocks.BY_NAME.get("survivalspawn")
                .get().defaultBlockState(), 3);
        // Registers the new spawn block entities with MapRuntime so session start can find them.
        MapRuntime.loaded((MapBlockEntity) level.getBlockEntity(campaign));
        MapRuntime.loaded((MapBlockEntity) level.getBlockEntity(survival));
        data.edit(tag -> {
            MapSavedData.putPosition(tag, "spawn", campaign);
            MapSavedData.putPosition(tag, "survivalspawn", survival);
            // With both keys removed the map has no setting, which the next check expects to read
            // as random.
            tag.remove("hordeMusicTheme");
            tag.remove("sessionHordeMusicTheme");
        });
        BotRoster.playerCount(level, 1);
        check(HordeMusicDirector.preference(level).equals("random")
                        && command(player, "left2mine hordemusic") == 1,
                "maps without a setting default to random and support querying it");
        CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
        CommandSourceStack source = player.createCommandSourceStack().withPermission(2).withSuppressedOutput();
        // The trailing space makes the completions those for the theme argument.
        List<String> suggestions = dispatcher.getCompletionSuggestions(
                        dispatcher.parse("left2mine hordemusic ", source)).join()
                .getList().stream().map(Suggestion::getText).toList();
        check(suggestions.containsAll(HordeTheme.CHOICES),
                "tab completion lists random and all seven themes");
        // CHOICES without its first entry must match the client's theme set exactly.
        check(new HashSet<>(HordeMusic.themes()).equals(new HashSet<>(
                        HordeTheme.CHOICES.subList(1, HordeTheme.CHOICES.size()))),
                "server theme identifiers match all compiled audio banks");
        check(command(player, "left2mine hordemusic HaRd_RaIn") == 1
                        && HordeMusicDirector.preference(level).equals("hard_rain"),
                "map-maker theme command accepts a fixed selection case-insensitively");
        check(command(player, "left2mine hordemusic missing") == 0
                        && HordeMusicDirector.preference(level).equals("hard_rain"),
                "invalid themes fail without changing the saved preference");
        // Called through the dispatcher directly because command() would turn the expected denial
        // into a failure.
        boolean denied = false;
        try {
            dispatcher.execute("left2mine hordemusic classic", source.withPermission(0));
        } catch (CommandSyntaxException expected) {
            denied = true;
        }
        check(denied && HordeMusicDirector.preference(level).equals("hard_rain"),
                "ordinary players cannot change map music settings");

        GameSessions.start(level, 2, false);
        check(HordeMusicDirector.theme(level) == HordeTheme.HARD_RAIN,
                "campaign startup resolves the saved fixed theme");
        // The preference changes to classic while a hard_rain campaign runs; retry and reset must
        // keep hard_rain.
        command(player, "left2mine hordemusic classic");
        GameSessions.restart(level);
        HordeMusicDirector.reset(level);
        check(HordeMusicDirector.theme(level) == HordeTheme.HARD_RAIN,
                "changing the preference and restarting a checkpoint retains the active campaign theme");
        // Saves and reloads the data through its factory to confirm both keys survive.
        CompoundTag saved = data.save(new CompoundTag(), level.registryAccess());
        MapSavedData loaded = MapSavedData.FACTORY.deserializer().apply(saved, level.registryAccess());
        check(loaded.stringValue("hordeMusicTheme").equals("classic")
                        && loaded.stringValue("sessionHordeMusicTheme").equals("hard_rain"),
                "saved world round-trip preserves both next-session preference and current choice");
        GameSessions.stop(level);
        check(!data.contains("sessionHordeMusicTheme")
                        && HordeMusicDirector.preference(level).equals("classic"),
                "stopping clears only the session choice and retains the authored setting");

        GameSessions.start(level, 2, true);
        check(HordeMusicDirector.theme(level) == HordeTheme.CLASSIC,
                "a new Survival session uses the updated preference");
        SurvivalMode.begin(level);
        GameSessions.restart(level);
        check(HordeMusicDirector.theme(level) == HordeTheme.CLASSIC,
                "starting and retrying Survival retains its theme");
        GameSessions.stop(level);

        command(player, "left2mine hordemusic random");
        Set<HordeTheme> randomChoices = new HashSet<>();
        // Sixteen fixed seeds, alternating campaign and Survival. Each retry must keep the rolled
        // theme, and across all seeds at least two distinct themes must appear.
        for (int seed = 0; seed < 16; seed++) {
            level.random.setSeed(seed);
            GameSessions.start(level, 2, seed % 2 == 0);
            HordeTheme chosen = HordeMusicDirector.theme(level);
            randomChoices.add(chosen);
            HordeMusicDirector.reset(level);
            GameSessions.restart(level);
            check(HordeMusicDirector.theme(level) == chosen,
                    "random session seed " + seed + " keeps " + chosen.id() + " across retry");
            GameSessions.stop(level);
        }
        check(randomChoices.size() > 1,
                "new sessions reroll random music across deterministic server seeds: " + randomChoices);

        GameSessions.start(level, 2, false);
        sessionTheme = HordeMusicDirector.theme(level).id();
        command(player, "left2mine hordemusic dead_center");
        // Removing the session key mimics an older save, which must adopt the configured theme on
        // first lookup.
        data.edit(tag -> tag.remove("sessionHordeMusicTheme"));
        check(HordeMusicDirector.theme(level) == HordeTheme.DEAD_CENTER,
                "a running older save without a session theme adopts its configured bank");
        command(player, "left2mine hordemusic random");
        check(HordeMusicDirector.theme(level) == HordeTheme.DEAD_CENTER,
                "adopted legacy choice survives later preference changes");
        sessionTheme = HordeMusicDirector.theme(level).id();
    }

    private static void trim(int count) {
        while (commons.size() > count) commons.removeLast().discard();
    }

    private static boolean audibleDrums() {
        // True only when a percussion phrase has positive volume and is active, not merely queued.
        return HordeMusic.phrases().stream().anyMatch(p -> p.layer == 0 && p.getVolume() > 0
                && Minecraft.getInstance().getSoundManager().isActive(p));
    }

    /**
     * Samples the build-up since the intro. Action should be age / 3 within 0.10, below the stage
     * ceiling, and danger 0.42 of action within 0.03. Example: at age 1.2 s action must lie
     * between 0.30 and 0.50 and danger near 0.42 times it.
     */
    private static void checkRamp(String stage, double ceiling) {
        double age = (System.nanoTime() - introStarted) * 1.0e-9D;
        float action = HordeMusic.actionGain();
        float danger = HordeMusic.dangerGain();
        rampSamples.add(stage + ": age=" + age + ", action=" + action + ", danger=" + danger);
        check(age < 3 && action > 0 && action < ceiling
                        && Math.abs(action - age / 3) < 0.10D
                        && Math.abs(danger - action * 0.42D) < 0.03D,
                stage + " intensity builds over three seconds despite maximum proximity demand");
    }

    /**
     * Queues an action on the integrated server for the current player, looked up by the client
     * player's UUID on the server thread. pending is set before queueing so tick() cannot run
     * ahead.
     */
    private static void server(Consumer<ServerPlayer> action) {
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                // Exceptions, including failed checks inside the action, are stored instead of
                // rethrown, so the client thread reports them on the next tick.
                failure = e.toString();
            } finally {
                // Cleared even after a failure so tick() reaches the failure test instead of
                // timing out.
                pending = false;
            }
        });
    }

    private static void check(boolean value, String label) {
        // A failure includes the current status, gain and sound counts; a pass is logged in order
        // for report().
        if (!value)
            throw new IllegalStateException(label + "; status=" + HordeMusic.status() + " gain=" + HordeMusic.gain() + " sounds=" + sounds);
        checks.add("PASS: " + label);
    }

    static String report() {
        // Lists the passed checks, then the ramp samples, timing samples, theme choices,
        // danger-check count and sound counts, one block per line.
        return String.join("\n", checks) + "\nIntensity ramp: " + rampSamples
                + "\nClash-to-drum delays (seconds): " + introDelays
                + "\nDrum intervals (seconds): " + drumIntervals
                + "\nTheme choices: " + themeChoices
                + "\nDuration-aware danger transitions: " + dangerChecks
                + "\nSounds received: " + sounds + "\n";
    }
}
