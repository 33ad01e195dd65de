/*
 * Runs a per-level pacing cycle that goes BUILD_UP, SUSTAIN_PEAK, PEAK_FADE, RELAX and then back
 * to BUILD_UP. Spawners read the cycle as threat gates and as pressure factors from 0 to 1. Game
 * events raise a per-survivor intensity that falls by 2 each second when no infected is pressing
 * that survivor. While a finale or horde panic runs, the cycle is held at a fresh build-up and
 * every query reports full threat. The live State is cached per ServerLevel and reloaded from map
 * saved data whenever the data's generation changes. tick advances the cycle once per 20 game
 * ticks and writes it back only when the saved tag differs.
 */
package net.alnolia.left2mine.session;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/** Run-scoped pressure rhythm: calm load, a major threat, then a short fade into relief. */
@EventBusSubscriber(modid = "left2mine")
public final class DirectorPacing {
    private static final String KEY = "directorPacing";
    /**
     * Indexed by difficulty 1 to 4; for example, difficulty 4 relaxes for 30 seconds.
     */
    private static final int[] RELAX_SECONDS = {45, 40, 35, 30};
    /**
     * Seconds of build-up needed for full ramp progress, again indexed by difficulty 1 to 4.
     */
    private static final int[] BUILD_UP_RAMP_SECONDS = {55, 43, 30, 20};
    private static final int MAX_FADE_SECONDS = 20;
    /**
     * Seconds that must pass after a major threat before build-up may turn into a peak.
     */
    static final int MIN_MAJOR_BUILD_UP_SECONDS = 12;
    /**
     * Weak keys let an unloaded level and its cached state be collected.
     */
    private static final Map<ServerLevel, Runtime> RUNTIMES = new WeakHashMap<>();

    enum Phase { BUILD_UP, SUSTAIN_PEAK, PEAK_FADE, RELAX }

    static final class State {
        Phase phase = Phase.BUILD_UP;
        /**
         * Countdown used by SUSTAIN_PEAK, PEAK_FADE and RELAX; BUILD_UP counts up in
         * buildUpSeconds instead.
         */
        int secondsLeft;
        boolean majorThreatSeen;
        int secondsSinceMajor;
        int buildUpSeconds;
        /**
         * Set only by randomStart for a cycle begun mid-way. It lets load keep a later phase
         * without a major threat, and it turns off the early exit from PEAK_FADE.
         */
        boolean cadenceSeeded;
        /**
         * Per-survivor intensity from 0 to 100; entries that fall to zero are removed.
         */
        final Map<UUID, Float> intensity = new HashMap<>();

        /** Draws a random starting phase and its remaining time. */
        static State randomStart(RandomSource random, int difficulty) {
            var state = new State();
            // Odds: 50% build-up with random progress, 20% sustain for 1 to 5 s, 15% fade for 1 to
            // 20 s, 15% relax. For example, at difficulty 2 the build-up progress falls in 0 to 43
            // s.
            int start = random.nextInt(100);
            if (start < 50) {
                state.buildUpSeconds = random.nextInt(rampSeconds(difficulty) + 1);
            } else {
                state.cadenceSeeded = true;
                if (start < 70) {
                    state.phase = Phase.SUSTAIN_PEAK;
                    state.secondsLeft = 1 + random.nextInt(5);
                } else if (start < 85) {
                    state.phase = Phase.PEAK_FADE;
                    state.secondsLeft = 1 + random.nextInt(MAX_FADE_SECONDS);
                } else {
                    state.phase = Phase.RELAX;
                    state.secondsLeft = 1 + random.nextInt(relaxSeconds(difficulty));
                }
            }
            return state;
        }

        /** Spawn timer offset in ticks that matches the starting phase. */
        int initialTimerOffsetTicks(int difficulty) {
            // Build-up gives its elapsed seconds in ticks (for example, 30 s gives 600). Sustain
            // gives the larger of the common and special spawn intervals. Fade and relax give 0.
            return phase == Phase.BUILD_UP ? buildUpSeconds * 20
                    : phase == Phase.SUSTAIN_PEAK
                            ? Math.max(CommonDirector.interval(difficulty, false),
                                    SpecialDirector.interval(difficulty, false))
                            : 0;
        }

        float wandererPressure(int difficulty) {
            return switch (phase) {
                case BUILD_UP -> {
                    // Uses whichever is further along, ramp time or peak intensity over 200. For
                    // example, at difficulty 1 with 22 of 55 s and a peak of 60, the inputs are
                    // 0.4 and 0.3, so the result is 0.25 + 0.75 × 0.4 = 0.55.
                    float rampProgress = Math.max(buildUpSeconds / (float) rampSeconds(difficulty),
                            peakIntensity() / 200f);
                    yield 0.25f + 0.75f * Math.min(1f, rampProgress);
                }
                case SUSTAIN_PEAK -> 1f;
                // Falls linearly from 0.8 to 0.18 as the 20-second fade runs down; 10 s left gives
                // 0.49.
                case PEAK_FADE -> 0.18f + 0.62f * Math.clamp(secondsLeft / (float) MAX_FADE_SECONDS, 0f, 1f);
                case RELAX -> 0.08f;
            };
        }

        float specialGroupPressure(int difficulty) {
            return switch (phase) {
                // Intensity weighs twice as much here as in wandererPressure: a peak of 75 alone
                // gives 0.75.
                case BUILD_UP -> Math.clamp(Math.max(buildUpSeconds / (float) rampSeconds(difficulty),
                        peakIntensity() / 100f), 0f, 1f);
                case SUSTAIN_PEAK -> 1f;
                // Starts at 0.6 and reaches 0 as the fade ends, so special groups taper off ahead
                // of relief.
                case PEAK_FADE -> 0.6f * Math.clamp(secondsLeft / (float) MAX_FADE_SECONDS, 0f, 1f);
                case RELAX -> 0f;
            };
        }

        private float peakIntensity() {
            float peak = 0f;
            for (float value : intensity.values()) peak = Math.max(peak, value);
            return peak;
        }

        void raise(UUID survivor, float amount) {
            // Ignored during RELAX. A non-positive or NaN amount also fails the test and is
            // ignored.
            if (phase == Phase.RELAX || !(amount > 0f)) return;
            // Repeated hits add up but are capped at 100.
            intensity.merge(survivor, amount, (old, add) -> Math.min(100f, old + add));
        }

        void majorThreat() {
            // Only counts during build-up, so a major threat during a peak or fade cannot trigger
            // the next peak early.
            if (phase == Phase.BUILD_UP) majorThreatSeen = true;
        }

        void advance(Set<UUID> survivors, Set<UUID> engaged, int difficulty, RandomSource random) {
            // Forgets survivors who are no longer valid team members, so their old intensity
            // cannot hold the peak up.
            intensity.keySet().retainAll(survivors);
            for (UUID id : survivors)
                if (!engaged.contains(id))
                    intensity.computeIfPresent(id, (ignored, value) -> Math.max(0f, value - 2f));
            intensity.values().removeIf(value -> value <= 0f);
            float peak = peakIntensity();

            switch (phase) {
                case BUILD_UP -> {
                    buildUpSeconds = Math.min(rampSeconds(difficulty), buildUpSeconds + 1);
                    // The counter only moves after a major threat has been seen. A peak then needs
                    // 12 more steps and a peak intensity of at least 75. For example, a survivor
                    // raised to 90 who stays unengaged falls to 66 after 12 steps, so the peak
                    // only comes if pressure keeps up.
                    if (majorThreatSeen && ++secondsSinceMajor >= MIN_MAJOR_BUILD_UP_SECONDS && peak >= 75f) {
                        phase = Phase.SUSTAIN_PEAK;
                        secondsLeft = 3 + random.nextInt(3);
                    }
                }
                case SUSTAIN_PEAK -> {
                    if (--secondsLeft <= 0) {
                        phase = Phase.PEAK_FADE;
                        secondsLeft = MAX_FADE_SECONDS;
                    }
                }
                case PEAK_FADE -> {
                    // Fade ends early when no survivor is engaged and intensity has dropped below
                    // 35, unless the cycle was seeded mid-way. When that test passes, the
                    // short-circuit skips the countdown.
                    if ((!cadenceSeeded && peak < 35f && engaged.isEmpty()) || --secondsLeft <= 0) {
                        phase = Phase.RELAX;
                        secondsLeft = relaxSeconds(difficulty);
                        // Relax starts with no carried intensity; raise also ignores new hits
                        // until build-up resumes.
                        intensity.clear();
                    }
                }
                case RELAX -> {
                    if (--secondsLeft <= 0) {
                        // A full reset starts the next cycle from scratch, including clearing the
                        // seeded flag.
                        phase = Phase.BUILD_UP;
                        majorThreatSeen = false;
                        secondsSinceMajor = 0;
                        buildUpSeconds = 0;
                        cadenceSeeded = false;
                        intensity.clear();
                    }
                }
            }
        }

        boolean fullThreat() { return phase == Phase.BUILD_UP || phase == Phase.SUSTAIN_PEAK; }

        boolean specialThreat(int difficulty) {
            // On difficulty 3 and up, specials stay allowed through a fade that followed a real
            // major threat.
            return fullThreat() || difficulty >= 3 && phase == Phase.PEAK_FADE && majorThreatSeen;
        }

        private static int rampSeconds(int difficulty) {
            // Difficulty is clamped to 1..4 first, so any other value uses the nearest end of the
            // table.
            return BUILD_UP_RAMP_SECONDS[Math.clamp(difficulty, 1, 4) - 1];
        }

        private static int relaxSeconds(int difficulty) {
            return RELAX_SECONDS[Math.clamp(difficulty, 1, 4) - 1];
        }

        static State load(CompoundTag tag) {
            var state = new State();
            // A missing or unknown phase name falls back to BUILD_UP.
            try { state.phase = Phase.valueOf(tag.getString("phase")); }
            catch (IllegalArgumentException ignored) { state.phase = Phase.BUILD_UP; }
            state.secondsLeft = Math.max(0, tag.getInt("secondsLeft"));
            state.majorThreatSeen = tag.getBoolean("majorThreatSeen");
            state.secondsSinceMajor = Math.max(0, tag.getInt("secondsSinceMajor"));
            state.buildUpSeconds = Math.max(0, tag.getInt("buildUpSeconds"));
            state.cadenceSeeded = tag.getBoolean("cadenceSeeded");
            for (Tag value : tag.getList("intensity", Tag.TAG_COMPOUND)) {
                var entry = (CompoundTag) value;
                if (entry.hasUUID("survivor"))
                    state.intensity.put(entry.getUUID("survivor"), Math.clamp(entry.getFloat("value"), 0f, 100f));
            }
            // A later phase needs either a seen major threat or a mid-way seed to be reachable. A
            // saved state with neither flag is restarted as a fresh build-up.
            if (state.phase != Phase.BUILD_UP && !state.majorThreatSeen && !state.cadenceSeeded) {
                state.phase = Phase.BUILD_UP;
                state.secondsLeft = 0;
                state.intensity.clear();
            }
            return state;
        }

        CompoundTag save() {
            var tag = new CompoundTag();
            tag.putString("phase", phase.name());
            tag.putInt("secondsLeft", secondsLeft);
            tag.putBoolean("majorThreatSeen", majorThreatSeen);
            tag.putInt("secondsSinceMajor", secondsSinceMajor);
            tag.putInt("buildUpSeconds", buildUpSeconds);
            tag.putBoolean("cadenceSeeded", cadenceSeeded);
            var list = new ListTag();
            intensity.forEach((id, value) -> {
                var entry = new CompoundTag();
                entry.putUUID("survivor", id);
                entry.putFloat("value", value);
                list.add(entry);
            });
            tag.put("intensity", list);
            return tag;
        }
    }

    private static final class Runtime {
        /**
         * The MapSavedData generation this state was loaded for; a mismatch forces a reload.
         */
        final long generation;
        final State state;
        /**
         * Game time of the last step, used to space advance calls 20 ticks apart.
         */
        long lastStep;

        Runtime(long generation, State state, long lastStep) {
            this.generation = generation;
            this.state = state;
            this.lastStep = lastStep;
        }
    }

    private static Runtime runtime(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        Runtime runtime = RUNTIMES.get(level);
        // The cache is rebuilt when there is no entry yet or the saved data's generation has
        // changed. lastStep starts at now, so the first step waits a full second.
        if (runtime == null || runtime.generation != data.generation()) {
            runtime = new Runtime(data.generation(),
                    State.load(data.fields(KEY).getCompound(KEY)), level.getGameTime());
            RUNTIMES.put(level, runtime);
        }
        return runtime;
    }

    public static boolean fullThreat(ServerLevel level) {
        // When this system property is set, the cycle is bypassed and full threat is always
        // reported.
        if (Boolean.getBoolean("left2mine.verification.freezeRuntime")) return true;
        var data = MapSavedData.get(level);
        return data.booleanValue("survivalInGame")
                || data.booleanValue("inPanicEvent")
                || runtime(level).state.fullThreat();
    }

    public static boolean specialThreat(ServerLevel level) {
        if (Boolean.getBoolean("left2mine.verification.freezeRuntime")) return true;
        var data = MapSavedData.get(level);
        return data.booleanValue("survivalInGame")
                || data.booleanValue("inPanicEvent")
                || runtime(level).state.specialThreat(data.difficulty());
    }

    public static float specialGroupPressure(ServerLevel level) {
        if (Boolean.getBoolean("left2mine.verification.freezeRuntime")) return 1f;
        var data = MapSavedData.get(level);
        // Finales and horde panics must not relax because the slow cadence simulation is inactive.
        return data.booleanValue("survivalInGame") || data.booleanValue("inPanicEvent")
                ? 1f : runtime(level).state.specialGroupPressure(data.difficulty());
    }

    public static float wandererPressure(ServerLevel level) {
        if (Boolean.getBoolean("left2mine.verification.freezeRuntime")) return 1f;
        var data = MapSavedData.get(level);
        // The finale, and horde panics, must not lose their wanderers because cadence simulation is inactive.
        return data.booleanValue("survivalInGame") || data.booleanValue("inPanicEvent")
                ? 1f : runtime(level).state.wandererPressure(data.difficulty());
    }

    public static void majorThreat(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        // Major threats during finales or panics are ignored, since the cycle is held in a reset
        // build-up there.
        if (data.inGame() && !data.booleanValue("survivalInGame") && !data.booleanValue("inPanicEvent"))
            runtime(level).state.majorThreat();
    }

    public static void tick(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        if (!data.inGame()) return;
        Runtime runtime = runtime(level);
        long now = level.getGameTime();
        if (data.booleanValue("survivalInGame") || data.booleanValue("inPanicEvent")) {
            // Finales and panics reset the cadence to a fresh build-up.
            if (runtime.state.phase != Phase.BUILD_UP || runtime.state.majorThreatSeen
                    || runtime.state.cadenceSeeded || runtime.state.buildUpSeconds != 0
                    || !runtime.state.intensity.isEmpty()) {
                runtime.state.phase = Phase.BUILD_UP;
                runtime.state.secondsLeft = 0;
                runtime.state.majorThreatSeen = false;
                runtime.state.secondsSinceMajor = 0;
                runtime.state.buildUpSeconds = 0;
                runtime.state.cadenceSeeded = false;
                runtime.state.intensity.clear();
                data.edit(tag -> tag.put(KEY, runtime.state.save()));
            }
            // Keeping lastStep current means no time spent in a finale counts toward the next step
            // once it ends.
            runtime.lastStep = now;
            return;
        }
        if (!data.booleanValue("directorEnabled")) {
            // With the director off the cycle freezes; no steps are made up after it is turned
            // back on.
            runtime.lastStep = now;
            return;
        }
        // One step per 20 game ticks, roughly one second; missed time is not made up.
        if (now - runtime.lastStep < 20) return;
        runtime.lastStep = now;
        var survivors = new HashSet<UUID>();
        var engaged = new HashSet<UUID>();
        for (LivingEntity survivor : SurvivorActor.team(level))
            if (SurvivorActor.valid(survivor))
                survivors.add(survivor.getUUID());
        // A focused survivor sustains pressure; one whose zombies all died is treated as clear.
        for (Entity entity : level.getAllEntities()) {
            // A survivor counts as engaged when a living common or special infected targets them
            // from within 16 blocks, since 256 is 16 squared.
            if ((entity instanceof CommonInfected || entity instanceof SpecialInfected)
                    && entity instanceof Mob mob && mob.isAlive()
                    && mob.getTarget() instanceof LivingEntity target
                    && survivors.contains(target.getUUID())
                    && mob.distanceToSqr(target) < 256)
                engaged.add(target.getUUID());
        }
        runtime.state.advance(survivors, engaged, data.difficulty(), level.random);
        CompoundTag saved = runtime.state.save();
        // Saved data is written only when the state changed. Intensity raised by events between
        // steps also reaches storage here.
        if (!saved.equals(data.fields(KEY).getCompound(KEY)))
            data.edit(tag -> tag.put(KEY, saved));
    }

    private static void raise(LivingEntity survivor, float amount) {
        if (!(survivor.level() instanceof ServerLevel level) || !SurvivorRuntime.participant(survivor))
            return;
        MapSavedData data = MapSavedData.get(level);
        // Pressure is ignored during finales and panics and while the director is disabled,
        // matching how tick holds the cycle.
        if (!data.booleanValue("survivalInGame") && !data.booleanValue("inPanicEvent")
                && data.booleanValue("directorEnabled"))
            runtime(level).state.raise(survivor.getUUID(), amount);
    }

    /**
     * An incapacitation at 90 alone clears the 75 needed for a peak, until it decays.
     */
    public static void incapacitated(LivingEntity survivor) { raise(survivor, 90f); }
    /**
     * Five intensity per point of damage, capped at 35; for example, 4 damage adds 20.
     */
    public static void acidDamage(LivingEntity survivor, float damage) { raise(survivor, Math.min(35f, damage * 5f)); }

    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        if (!(event.getSource().getEntity() instanceof CommonInfected)
                && !(event.getSource().getEntity() instanceof SpecialInfected)) return;
        // Damage soaked by absorption still counts. For example, 3 health lost plus 2 absorbed is
        // 5, which adds 25.
        float dealt = event.getNewDamage()
                + event.getReduction(DamageContainer.Reduction.ABSORPTION);
        if (dealt > 0f) raise(event.getEntity(), Math.min(35f, dealt * 5f));
    }

    @SubscribeEvent
    public static void killed(LivingDeathEvent event) {
        // Only infected deaths on a server level during a game count.
        if (!(event.getEntity() instanceof CommonInfected) && !(event.getEntity() instanceof SpecialInfected)
                || !(event.getEntity().level() instanceof ServerLevel level)
                || !MapSavedData.get(level).inGame()) return;
        for (LivingEntity survivor : SurvivorActor.team(level)) {
            if (!SurvivorActor.valid(survivor)) continue;
            double distance = Math.sqrt(survivor.distanceToSqr(event.getEntity()));
            // Nearby kills add up to 8, falling linearly to 0 at 16 blocks; a kill 4 blocks away
            // adds 6.
            if (distance < 16) raise(survivor, (float) (8f * (1.0 - distance / 16.0)));
        }
    }

    private DirectorPacing() {}
}
