/*
 * Runs the common-infected horde director for a map game. Each tick it advances panic warnings and
 * delays, decides when a wave is due, spawns the wave at an unseen node near players, and removes
 * far or stranded infected. All timers and counters live in the map's saved fields: they are read
 * through state and changed through data.edit, and the tag is fetched again after edits before
 * later checks. warn, panic, panicStop and enable set the same fields from outside. Recycled horde
 * and stranded zombies add to lurkingCount, which overflow spawns release one at a time.
 */
package net.alnolia.left2mine.session;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.alnolia.left2mine.bot.BotSpeech;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.BileCloud;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CombatSight;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.InfectedRoutes;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapSavedData;

public final class CommonDirector {
    /**
     * Upper limit on live panic-flagged common infected; spawning stops at it, and each wave is
     * cut to the room that is left.
     */
    public static final int HORDE_CAP = 45;
    /**
     * Director fields this class reads; callers fetch them again after an edit to see the new
     * values.
     */
    private static CompoundTag state(MapSavedData data) {
        return data.fields("disabledDirectorFeatures", "inGame", "survivalInGame", "survivalStarted", "directorEnabled",
                "difficulty", "lastPanicTime", "panicWarnTime", "automaticHordeWarning", "panicDelay", "panicScreamTime",
                "hordeMusicUntil", "panicWavesLeft", "inPanicEvent", "readyToPanic", "hordeCount", "lurkingCount",
                "wanderingCount", "pauseTime");
    }

    /**
     * Difficulty is clamped to 1..4, so 0 acts as 1 and 7 acts as 4; at difficulty 2 a panic wave
     * is 5 zombies and an ordinary wave is 8.
     */
    public static int hordeSize(int difficulty, boolean panic) {
        int[] values = panic ? new int[] {2, 5, 8, 12} : new int[] {5, 8, 10, 12};
        return values[Math.clamp(difficulty, 1, 4) - 1];
    }
    /**
     * Minimum ticks between waves, with the same clamping; the ordinary value also sets the odds
     * of an automatic warning in tick.
     */
    public static int interval(int difficulty, boolean panic) {
        int[] values = panic ? new int[] {200, 180, 160, 140} : new int[] {1100, 850, 600, 400};
        return values[Math.clamp(difficulty, 1, 4) - 1];
    }

    public static void tick(ServerLevel level, List<ServerPlayer> players) {
        MapSavedData data = MapSavedData.get(level);
        CompoundTag s = state(data);
        if (!data.inGame() || players.isEmpty()) return;
        // A survival game does nothing here until it has started.
        if (s.getBoolean("survivalInGame") && !s.getBoolean("survivalStarted")) return;
        recount(level); long now = level.getGameTime();
        // This is computed before the edit below, which clears panicDelay and sets inPanicEvent,
        // so the bots announce only a delayed panic that begins on this tick.
        boolean readyNotice = !s.getBoolean("inPanicEvent") && s.getLong("panicDelay") > 0L && now >= s.getLong("panicDelay");
        // An expired warning arms the next wave; an expired panic delay starts the panic event and
        // also switches the director on.
        if (s.getLong("panicWarnTime") > 0L && now >= s.getLong("panicWarnTime")
                || s.getLong("panicDelay") > 0L && now >= s.getLong("panicDelay"))
            data.edit(state -> {
                if (state.getLong("panicWarnTime") > 0L && now >= state.getLong("panicWarnTime")) {
                    state.putLong("panicWarnTime", 0L); state.putBoolean("readyToPanic", true);
                }
                if (state.getLong("panicDelay") > 0L && now >= state.getLong("panicDelay")) {
                    state.putLong("panicDelay", 0L); state.putBoolean("inPanicEvent", true); state.putBoolean("readyToPanic", true);
                    state.putBoolean("directorEnabled", true);
                }
            });
        if (readyNotice) BotSpeech.incoming(level); s = state(data);
        boolean hordeEnabled = DirectorFeatures.enabled(s, "horde");
        boolean fullThreat = DirectorPacing.fullThreat(level);
        // Bile, from an active cloud or from a valid survivor with the bile effect, keeps overflow
        // spawns running even while hordes are disabled.
        boolean bileActive = BileCloud.active(level) || SurvivorActor.team(level).stream()
                .anyMatch(survivor -> SurvivorActor.valid(survivor) && survivor.hasEffect(SpecialContent.BILE));
        // With both hordes and bile idle the tick ends here, which also skips recycle and the
        // final recount.
        if (!hordeEnabled && !bileActive) return;
        // An automatic warning is withdrawn once full threat ends, even if it has already armed
        // readyToPanic; manual warnings stay.
        if (!fullThreat && s.getBoolean("automaticHordeWarning")) {
            data.edit(state -> { state.putLong("panicWarnTime", 0L); state.putBoolean("readyToPanic", false);
                state.remove("automaticHordeWarning"); });
            s = state(data);
        }
        // Waves are timed from lastPanicTime. During a panic event the next wave arms as soon as
        // the interval passes. Otherwise the interval only opens a chance of one in wait/3 per
        // tick for an automatic warning, for example 1 in 283 at difficulty 2, where wait is 850.
        if (hordeEnabled && !s.getBoolean("readyToPanic") && s.getBoolean("directorEnabled")) {
            boolean panic = s.getBoolean("inPanicEvent");
            int wait = interval(s.getInt("difficulty"), panic);
            if (now - s.getLong("lastPanicTime") > wait) {
                if (panic) {
                    data.edit(state -> { state.putBoolean("readyToPanic", true); state.putLong("lastPanicTime", now); });
                } else if (fullThreat && !s.getBoolean("survivalInGame") && s.getLong("panicWarnTime") == 0L
                        && level.random.nextInt(Math.max(1, wait / 3)) == 0) warn(level, true);
            }
        }
        s = state(data);
        int spawnTick = DirectorSettings.checkInterval();
        int cap = HORDE_CAP;
        // Ordinary waves are checked on ticks divisible by spawnTick and overflow spawns on the
        // tick before each, so for any spawnTick above 1 they fall on different ticks.
        if (hordeEnabled && now % spawnTick == 0L && s.getBoolean("readyToPanic") && s.getInt("hordeCount") < cap)
            spawn(level, players, false);
        else if ((fullThreat || bileActive) && (now + 1L) % spawnTick == 0L && s.getInt("lurkingCount") > 0
                && s.getInt("hordeCount") < cap)
            spawn(level, players, true);
        recycle(level, players); recount(level);
    }

    /**
     * Returns without any change when no valid node, target or route is found, so an armed wave
     * simply retries on a later spawn tick.
     */
    private static void spawn(ServerLevel level, List<ServerPlayer> players, boolean overflow) {
        MapSavedData data = MapSavedData.get(level);
        List<BlockPos> nodes = data.positions("hordeList");
        if (nodes.isEmpty()) return;
        // Candidate nodes must be loaded and within 70 blocks of some player (4900 is 70 squared).
        List<BlockPos> nearby = nodes.stream().filter(pos -> level.hasChunkAt(pos) && players.stream()
                .anyMatch(player -> player.distanceToSqr(pos.getCenter()) < 4900.0)).toList();
        if (nearby.isEmpty()) return;

        CompoundTag s = state(data);
        boolean panic = s.getBoolean("inPanicEvent");
        // Ordinary non-panic waves choose through HordeSpawnBias with a trail built from
        // seenZombieSpawns; panic and overflow spawns pass an empty trail.
        List<BlockPos> trail = overflow || panic ? List.of() : HordeSpawnBias.trail(data.fields("seenZombieSpawns"));
        BlockPos pos = HordeSpawnBias.choose(nearby, trail, level.random);
        // The chosen position must still hold a live map block entity whose block state is a
        // hordespawn node.
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof MapBlockEntity node)
                || node.isRemoved() || !MapRuntime.is(node.getBlockState(), "hordespawn")) return;
        ServerPlayer nearest = players.stream().filter(player -> player.distanceToSqr(pos.getCenter()) < 4900.0)
                .min(Comparator.comparingDouble(player -> player.distanceToSqr(pos.getCenter()))).orElse(null);
        if (nearest == null || CombatRuntime.visible(level, pos, players)) return;
        InfectedPaths.Result route = InfectedPaths.findCommon(level, pos, nearest);
        // The route to the nearest player must reach them and be longer than 5 nodes for overflow,
        // 10 for panic and 15 otherwise.
        if (!route.reaches() || route.path().getNodeCount() <= (overflow ? 5 : panic ? 10 : 15)) return;

        // Overflow spawns at most one zombie. The wave is then cut to the cap: a size of 10 with
        // 40 horde zombies alive gives 5.
        int count = overflow ? Math.min(s.getInt("lurkingCount"), 1)
                : hordeSize(s.getInt("difficulty"), panic);
        count = Math.min(count, HORDE_CAP - s.getInt("hordeCount"));
        int created = 0;
        for (int index = 0; index < count; index++) {
            CommonInfected zombie = new CommonInfected(CombatContent.COMMON.get(), level);
            zombie.setPanic(true); zombie.setTarget(nearest);
            // Each zombie is placed at a random point 0.375 to 0.625 of the way across the block
            // on both horizontal axes, facing a random direction.
            zombie.moveTo(pos.getX() + 0.375 + level.random.nextDouble() * 0.25, pos.getY(),
                    pos.getZ() + 0.375 + level.random.nextDouble() * 0.25, level.random.nextFloat() * 360, 0);
            // Only zombies inside the world border, clear of block collisions and accepted by
            // addFreshEntity count as created and receive the route.
            if (level.getWorldBorder().isWithinBounds(zombie.getBoundingBox())
                    && !level.getBlockCollisions(zombie, zombie.getBoundingBox()).iterator().hasNext()
                    && level.addFreshEntity(zombie)) {
                created++; zombie.getNavigation().moveTo(InfectedRoutes.copy(route.path()), 1.0);
                // A roll of 0 gives no slowness. Otherwise the duration is ((f+1)/2)*5 ticks, with
                // amplifier 1 for odd f and 2 for even f: f=4 gives 10 ticks at amplifier 2, and
                // f=8 gives 20. Overflow zombies never get it.
                int fatigue = level.random.nextInt(9);
                if (!overflow && fatigue > 0) zombie.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        ((fatigue + 1) / 2) * 5, fatigue % 2 == 1 ? 1 : 2, true, false));
            }
        }
        // If nothing was placed, no state changes, so readyToPanic stays set for a retry.
        if (created == 0) return;
        if (!overflow) DirectorPacing.majorThreat(level);
        // Horde music plays only for ordinary waves with no delayed panic pending, and at most
        // once per 400 ticks through hordeMusicUntil.
        if (!overflow && !panic && s.getLong("panicDelay") == 0L && level.getGameTime() >= s.getLong("hordeMusicUntil")) {
            SessionMusic.send(level, SessionMusic.Kind.HORDE);
            data.edit(state -> state.putLong("hordeMusicUntil", level.getGameTime() + 400L));
        }
        // The horde scream plays for panic waves at most once per 400 ticks; a delayed panic also
        // pushes panicScreamTime forward when it plays the sound.
        if (!overflow && panic && level.getGameTime() >= s.getLong("panicScreamTime")) {
            level.playSound(null, pos, CombatContent.HORDE_SOUND.get(), SoundSource.HOSTILE, 25F, 1F);
            data.edit(state -> state.putLong("panicScreamTime", level.getGameTime() + 400L));
        }
        // Copied into an effectively final local so the lambda can capture it.
        int released = created;
        // The edit reads current values, not the earlier s. A wave adds 5 to 9 lurkers, disarms
        // and restarts the interval; a panic wave also counts down panicWavesLeft and ends the
        // event at 0. A panic started with 0 waves is never counted down, so only panicStop ends
        // it.
        data.edit(state -> {
            if (overflow) state.putInt("lurkingCount", Math.max(0, state.getInt("lurkingCount") - released));
            else {
                state.putInt("lurkingCount", state.getInt("lurkingCount") + 5 + level.random.nextInt(5));
                state.putBoolean("readyToPanic", false);
                state.remove("automaticHordeWarning");
                state.putLong("lastPanicTime", level.getGameTime());
                if (panic && state.getInt("panicWavesLeft") > 0) {
                    int waves = state.getInt("panicWavesLeft") - 1;
                    state.putInt("panicWavesLeft", waves); if (waves == 0) state.putBoolean("inPanicEvent", false);
                }
            }
        });
    }

    /**
     * Each zombie is checked only on ticks where its tickCount is a multiple of its recycleCheck.
     * Zombies are gathered first, so discard runs after the scan over getAllEntities.
     */
    private static void recycle(ServerLevel level, List<ServerPlayer> players) {
        ArrayList<CommonInfected> due = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) if (entity instanceof CommonInfected mob
                && mob.managed() && mob.isAlive() && mob.tickCount % mob.recycleCheck() == 0) due.add(mob);
        for (CommonInfected zombie : due) {
            // A zombie that any player can see is always kept.
            if (zombie.isRemoved() || !zombie.isAlive() || players.stream().anyMatch(player -> CombatSight
                    .visible(level, player.getEyePosition(), zombie.getEyePosition(), player))) continue;
            // Wandering here means farther than 100 blocks from every player (10,000 is 100
            // squared).
            boolean wandering = players.stream().noneMatch(player -> player.distanceToSqr(zombie) < 10_000.0);
            boolean stranded = false;
            // A nearby zombie that is not climbing and is chasing a valid survivor is stranded
            // when its route cannot reach the target; if no search ran, it is left for a later
            // check.
            if (!wandering && !zombie.climbing() && zombie.getTarget() instanceof LivingEntity target && SurvivorActor.valid(target)) {
                InfectedPaths.Result route = InfectedPaths.findCommon(level, zombie.blockPosition(), target);
                if (!route.searched()) continue; stranded = !route.reaches();
            }
            // Nearby zombies that can still reach their target, or that have none, are kept.
            if (!wandering && !stranded) continue;
            // Horde and stranded zombies go back into lurkingCount for overflow spawns; wandering
            // non-horde zombies are just removed.
            if (zombie.panic() || stranded) MapSavedData.get(level).edit(state -> state.putInt("lurkingCount",
                    state.getInt("lurkingCount") + 1));
            zombie.discard();
        }
    }

    /**
     * Counts managed live common infected, putting panic-flagged ones in hordeCount and the rest
     * in wanderingCount, and writes only when a value changed.
     */
    public static void recount(ServerLevel level) {
        int wandering = 0;
        int horde = 0;
        for (Entity entity : level.getAllEntities())
            if (entity instanceof CommonInfected mob && mob.managed() && mob.isAlive() && !mob.isRemoved()) {
                if (mob.panic()) horde++; else wandering++;
            }
        int wanderingCount = wandering;
        int hordeCount = horde;
        MapSavedData data = MapSavedData.get(level);
        CompoundTag previous = state(data);
        if (previous.getInt("wanderingCount") != wanderingCount || previous.getInt("hordeCount") != hordeCount)
            data.edit(state -> { state.putInt("wanderingCount", wanderingCount); state.putInt("hordeCount", hordeCount); });
    }

    /**
     * A manual warning, which is not withdrawn when the threat drops.
     */
    public static void warn(ServerLevel level) { warn(level, false); }

    private static void warn(ServerLevel level, boolean automatic) {
        DirectorFeatures.requireEnabled(level, "horde"); MapSavedData data = running(level);
        // Only one warning can be pending; a second call throws until tick consumes the first.
        if (state(data).getLong("panicWarnTime") != 0L) throw new IllegalStateException("A horde warning is already pending.");
        // During a panic event, or before a delayed one starts, horde music is neither played nor
        // given a cooldown.
        boolean panic = state(data).getBoolean("inPanicEvent") || state(data).getLong("panicDelay") > 0L;
        data.edit(state -> {
            // tick turns the warning into readyToPanic 40 ticks later, and the new lastPanicTime
            // restarts the wave interval.
            state.putLong("panicWarnTime", level.getGameTime() + 40L);
            state.putBoolean("automaticHordeWarning", automatic);
            state.putLong("lastPanicTime", level.getGameTime());
            if (!panic) state.putLong("hordeMusicUntil", level.getGameTime() + 400L);
        });
        if (!panic) SessionMusic.send(level, SessionMusic.Kind.HORDE);
    }

    /**
     * Pausing records pauseTime. Resuming shifts lastPanicTime, lastSpecialTime and lastBossTime
     * forward by the paused span, so the pause is not counted toward their intervals: paused at
     * 1000 and resumed at 1300, a lastPanicTime of 900 becomes 1200. A pauseTime of -1 marks a
     * running director.
     */
    public static void enable(ServerLevel level, boolean enabled) {
        MapSavedData data = running(level); CompoundTag s = state(data);
        if (s.getBoolean("directorEnabled") == enabled) return;
        data.edit(state -> {
            if (enabled && state.getLong("pauseTime") >= 0L) for (String key : List.of("lastPanicTime", "lastSpecialTime", "lastBossTime"))
                state.putLong(key, state.getLong(key) + level.getGameTime() - state.getLong("pauseTime"));
            state.putBoolean("directorEnabled", enabled); state.putLong("pauseTime", enabled ? -1L : level.getGameTime());
            if (!enabled) SpecialDirector.clearBurst(state);
        });
    }

    /**
     * In survival this starts survival mode instead. Otherwise waves replaces the remaining count
     * and any pending warning is dropped. Delay 0 starts the event and arms a wave at once. A
     * positive delay stores its end tick for tick to act on, and plays the horde sound at origin
     * if hordes are enabled.
     */
    public static void panic(ServerLevel level, int waves, int delay, BlockPos origin) {
        MapSavedData data = running(level);
        if (state(data).getBoolean("survivalInGame")) {
            SurvivalMode.begin(level);
            return;
        }
        // The bots announce only a panic that is new and immediate; tick announces the delayed
        // case.
        boolean fresh = !state(data).getBoolean("inPanicEvent");
        data.edit(state -> {
            state.putInt("panicWavesLeft", waves); state.putLong("panicDelay", delay > 0
                    ? level.getGameTime() + delay : 0L); state.remove("automaticHordeWarning");
            state.putLong("panicWarnTime", 0L);
            if (delay == 0) { state.putBoolean("inPanicEvent", true); state.putBoolean("readyToPanic", true); }
            else state.putLong("panicScreamTime", level.getGameTime() + 400L);
        }); SessionMusic.send(level, SessionMusic.Kind.PANIC);
        if (fresh && delay == 0) BotSpeech.incoming(level);
        if (delay > 0 && DirectorFeatures.enabled(state(data), "horde")) level.playSound(null, origin,
                CombatContent.HORDE_SOUND.get(), SoundSource.HOSTILE, 25F, 1F);
    }
    /**
     * Clears the event, the armed wave, the delay, the warning and the wave count; lurkingCount
     * and the timers are left as they are.
     */
    public static void panicStop(ServerLevel level) { running(level).edit(state -> {
        state.putBoolean("inPanicEvent", false); state.putBoolean("readyToPanic", false); state.putLong("panicDelay", 0L);
        state.putLong("panicWarnTime", 0L); state.remove("automaticHordeWarning");
        state.putInt("panicWavesLeft", 0); }); }

    private static MapSavedData running(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        if (!data.inGame()) throw new IllegalStateException("No game is running.");
        return data;
    }
    private CommonDirector() {}
}
