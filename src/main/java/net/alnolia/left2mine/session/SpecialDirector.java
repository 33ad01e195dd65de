/*
 * Drives automatic and queued spawning of special infected and bosses during a running map game,
 * keeping all pacing state as keys in the map's saved data. tick runs every server tick: it
 * recycles unseen or stranded specials back into the queue, counts live specials and bosses, and
 * marks spawns as due. On check-interval ticks it spawns from the queue, an ongoing burst or a due
 * automatic special, then a pending boss. queue, queueBoss and tankHit only validate input and
 * write state for tick to act on. spawn chooses the kind and node and hands off to place, which
 * creates the mob and records its kind for rotation and boss limits.
 */
package net.alnolia.left2mine.session;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.AmbushRoutes;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.InfectedRoutes;
import net.alnolia.left2mine.combat.SpecialAiStyle;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapSavedData;

/**
 * Static-only director; every method reads state through state() and writes through
 * MapSavedData.edit, so nothing is held between ticks in fields.
 */
public final class SpecialDirector {
    /**
     * Follow-up specials in a burst are spaced 60 to 80 ticks apart, inclusive; see burstDelay.
     */
    public static final int BURST_MIN_DELAY = 60;
    public static final int BURST_MAX_DELAY = 80;
    /**
     * A burst is abandoned this many ticks after its first spawn, even with members left.
     */
    public static final int BURST_LIFETIME = 180;
    /**
     * After the live special count drops, automatic spawns wait this many ticks unless a panic
     * event runs.
     */
    public static final int REINFORCEMENT_GRACE = 200;
    /**
     * Each tank hit outside panic and survival keeps the tank-fight pause going for this many
     * ticks from the hit.
     */
    public static final int TANK_COMBAT_PAUSE = 400;

    /**
     * Reads the director's keys from the map data in one tag; callers re-read it after an edit
     * whenever later checks must see the values just written.
     */
    private static net.minecraft.nbt.CompoundTag state(MapSavedData data) { return data.fields(
        "disabledDirectorFeatures",
        "tankSpawnedSinceCheckpoint",
        "witchSpawnedSinceCheckpoint",
        "automaticBossPlan",
        "bossSiteFirstX",
        "bossSiteFirstY",
        "bossSiteFirstZ",
        "bossSiteSecondX",
        "bossSiteSecondY",
        "bossSiteSecondZ",
        "directorEnabled", "difficulty", "inPanicEvent", "survivalInGame",
        "survivalStarted", "lastSpecialTime", "lastSpecialDropTime",
        "lastBossTime", "readyToSpecial", "readyToBoss", "manualBossRequest", "forcedBossKind", "specialCount", "bossCount",
        "lurkingSpecialList", "lastSpecialKind", "previousSpecialKind",
        "lastBossKind", "specialBurstRemaining", "specialBurstSpawned",
        "specialBurstNext", "specialBurstUntil", "tankFightActive",
        "tankCombatUntil"); }

    /**
     * Drops every burst key, which tick reads as "no burst running" since a missing
     * specialBurstRemaining reads as zero.
     */
    public static void clearBurst(net.minecraft.nbt.CompoundTag state) {
        for (String key : List.of("specialBurstRemaining", "specialBurstSpawned", "specialBurstNext", "specialBurstUntil")) state.remove(key);
    }

    /**
     * With both keys gone, eligibleKinds excludes no kind on the next random pick.
     */
    static void clearHistory(net.minecraft.nbt.CompoundTag state) {
        state.remove("lastSpecialKind");
        state.remove("previousSpecialKind");
    }

    public static int interval(int difficulty, boolean panic) {
        // Ticks between automatic specials by difficulty 1 to 4, clamped; panic shortens each
        // level to three quarters.
        int[] values = panic ? new int[]{450, 300, 225, 150} : new int[]{600, 400, 300, 200};
        return values[Math.clamp(difficulty, 1, 4) - 1];
    }

    /**
     * Survival boss spacing is 1200 ticks at difficulties 1 to 3 and 900 at 4; otherwise it falls
     * from 4500 to 2000. A difficulty of 0 clamps to 1 and gives 4500.
     */
    public static int bossInterval(int difficulty, boolean survival) {
        int[] values = survival ? new int[]{1200, 1200, 1200, 900} : new int[]{4500, 3500, 2500, 2000};
        return values[Math.clamp(difficulty, 1, 4) - 1];
    }

    /**
     * Appends a named request to lurkingSpecialList for tick to consume. "random" is allowed; any
     * other name must match a SpecialKind or valueOf throws before anything is stored.
     */
    public static void queue(ServerLevel level, String kind) {
        if (!MapSavedData.get(level).inGame())
            throw new IllegalStateException("No game is running.");
        if (!kind.equals("random"))
            SpecialKind.valueOf(kind.toUpperCase(Locale.ROOT));
        net.minecraft.nbt.CompoundTag state = state(MapSavedData.get(level));
        // A disabled kind is dropped silently instead of raising an error.
        if (!DirectorFeatures.queuedEnabled(state, kind)) return;
        if ((kind.equals("tank") || kind.equals("witch"))
            && !BossLimit.canSpawn(state, SpecialKind.valueOf(kind.toUpperCase(Locale.ROOT))))
            throw new IllegalStateException("This " + kind + " encounter has already spawned since the last safe room.");
        MapSavedData.get(level).edit(t -> {
            // List type 10 is the NBT compound tag id, so each entry is a tag holding the kind
            // under "name".
            var q = t.getList("lurkingSpecialList", 10);
            var n = new net.minecraft.nbt.CompoundTag();
            n.putString("name", kind);
            q.add(n);
            t.put("lurkingSpecialList", q);
        });
    }

    /**
     * A null kind asks for any boss that remains available; the actual spawn happens later in tick
     * on a check-interval tick.
     */
    public static void queueBoss(ServerLevel level, SpecialKind kind) {
        MapSavedData data = MapSavedData.get(level);
        if (!data.inGame())
            throw new IllegalStateException("No game is running.");
        if (kind != null && !kind.boss())
            throw new IllegalArgumentException(kind + " is not a boss");
        if (kind != null) {
            DirectorFeatures.requireEnabled(level, kind.id());
            if (!BossLimit.canSpawn(state(data), kind))
                throw new IllegalStateException("This " + kind.id() + " encounter has already spawned since the last safe room.");
        } else if (BossLimit.available(state(data)).isEmpty()) {
            throw new IllegalStateException("No boss encounter remains before the next safe room.");
        }
        data.edit(t -> {
            t.putBoolean("readyToBoss", true);
            // manualBossRequest makes tick and spawn draw from BossLimit.available rather than the
            // automatic list.
            t.putBoolean("manualBossRequest", true);
            if (kind == null) t.remove("forcedBossKind");
            else t.putString("forcedBossKind", kind.id());
        });
    }

    /**
     * Starts or extends the tank-fight pause that tick honours; ignored outside a game and during
     * survival or panic.
     */
    public static void tankHit(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        var mode = data.fields("inGame", "survivalInGame", "inPanicEvent");
        if (!mode.getBoolean("inGame") || mode.getBoolean("survivalInGame") || mode.getBoolean("inPanicEvent")) return;
        long until = level.getGameTime() + TANK_COMBAT_PAUSE;
        data.edit(t -> t.putLong("tankCombatUntil", until));
    }

    /**
     * Runs once per server tick. Spawning is limited to ticks where (now + 1) is a multiple of the
     * check interval; the steps before that only keep counters and flags current.
     */
    public static void tick(ServerLevel level, List<ServerPlayer> players) {
        MapSavedData data = MapSavedData.get(level);
        var t = state(data);
        if (!data.inGame()) return;
        if (players.isEmpty()) return;
        // Survival maps stay idle until the survival round has started.
        if (t.getBoolean("survivalInGame") && !t.getBoolean("survivalStarted")) return;

        boolean panic = t.getBoolean("inPanicEvent");
        long now = level.getGameTime();
        // A panic event overrides the tank pause, so specials keep coming during panic even right
        // after a tank hit.
        boolean tankFight = !panic && now < t.getLong("tankCombatUntil");
        boolean eventAggression = SpecialAiStyle.pressure(t.getBoolean("survivalInGame"), panic);
        // Recycling is skipped during a tank fight so no special is discarded and requeued
        // mid-fight.
        if (!tankFight) recycle(level, players, eventAggression);
        int previousSpecial = t.getInt("specialCount");
        int special = 0, boss = 0;
        // Only managed, living specials count; bosses are tallied apart so they never fill special
        // slots.
        for (var e : level.getAllEntities()) if (e instanceof SpecialInfected m && m.managed() && m.isAlive()) {
            if (m.kind.boss()) boss++;
            else special++;
        }
        final int s = special, b = boss;
        long lastDrop = t.getLong("lastSpecialDropTime");
        if (previousSpecial != s || t.getInt("bossCount") != b) {
            // A falling count marks a kill; the local lastDrop is updated too so
            // reinforcementSettled below uses the new time this tick.
            if (s < previousSpecial) lastDrop = now;
            final long drop = lastDrop;
            data.edit(n -> {
                n.putInt("specialCount", s);
                n.putInt("bossCount", b);
                if (s < previousSpecial) n.putLong("lastSpecialDropTime", drop);
            });
        }

        int diff = t.getInt("difficulty");
        // While the pause lasts the tick returns early; on its first tick every pending special,
        // boss and burst is cancelled so none fires straight after the fight.
        if (tankFight) {
            if (!t.getBoolean("tankFightActive"))
                data.edit(n -> {
                    n.putBoolean("tankFightActive", true);
                    n.putBoolean("readyToSpecial", false);
                    n.putBoolean("readyToBoss", false);
                    n.remove("manualBossRequest");
                    n.remove("forcedBossKind");
                    clearBurst(n);
                });
            return;
        }
        // First tick after the pause: clear the fight keys and re-read state, since the snapshot
        // predates them.
        if (t.getBoolean("tankFightActive")) {
            data.edit(n -> {
                n.remove("tankFightActive");
                n.remove("tankCombatUntil");
            });
            t = state(data);
            panic = t.getBoolean("inPanicEvent");
            diff = t.getInt("difficulty");
        }
        boolean fullThreat = DirectorPacing.specialThreat(level);
        // Without full threat any pending special or burst is cancelled rather than held for
        // later.
        if (!fullThreat && (t.getBoolean("readyToSpecial") || t.getInt("specialBurstRemaining") > 0)) {
            data.edit(n -> {
                n.putBoolean("readyToSpecial", false);
                clearBurst(n);
            });
            t = state(data);
        }
        int survivors = DirectorBalance.survivors(level);
        int pressureCap = DirectorBalance.specialPressureCap(survivors, panic);
        int automaticSlots = DirectorBalance.specialSlots(survivors, special, panic);
        boolean reinforcementSettled = panic || now - lastDrop >= REINFORCEMENT_GRACE;
        // A burst ends when the director is off, its lifetime has passed, or it already placed the
        // maximum group size; lastSpecialTime restarts the normal interval from here.
        if (t.getInt("specialBurstRemaining") > 0 && (!t.getBoolean("directorEnabled")
            || now >= t.getLong("specialBurstUntil")
            || t.getInt("specialBurstSpawned") >= DirectorBalance.maxSpecialGroup(survivors))) {
            data.edit(n -> {
                clearBurst(n);
                n.putLong("lastSpecialTime", now);
            });
            t = state(data);
        }

        if (t.getBoolean("directorEnabled")) {
            // Marks a special as due. In panic it is due as soon as the interval has elapsed;
            // outside survival each later tick has a 1 in 100 chance, e.g. 400 ticks at difficulty
            // 2 plus about 100 more on average; survival without panic never marks one here.
            if (fullThreat && !DirectorFeatures.available(t, false).isEmpty())
            if (!t.getBoolean("readyToSpecial") && automaticSlots > 0
                    && reinforcementSettled
                    && now - t.getLong("lastSpecialTime") > interval(diff, panic) && (panic
                    || !t.getBoolean("survivalInGame") && level.random.nextInt(100) == 0))
                data.edit(n -> {
                    n.putBoolean("readyToSpecial", true);
                    n.putLong("lastSpecialTime", now);
                });
            // During a survival panic tanks go through the queue; subtracting up to 199 ticks from
            // lastBossTime staggers the next one.
            if (panic && t.getBoolean("survivalInGame")) {
                if (DirectorFeatures.enabled(t, "tank") && now - t.getLong("lastBossTime") > bossInterval(diff, true)) {
                    queue(level, "tank");
                    data.edit(n -> n.putLong("lastBossTime", now - level.random.nextInt(200)));
                }
            } else if (!BossLimit.automaticAvailable(t).isEmpty() && !panic && !t.getBoolean("readyToBoss")
                    && now - t.getLong("lastBossTime") > bossInterval(diff, false))
                data.edit(n -> {
                    n.putBoolean("readyToBoss", true);
                    n.remove("manualBossRequest");
                    n.putLong("lastBossTime", now - level.random.nextInt(1000));
                });
        }

        // Everything below actually spawns, so it runs only on check-interval ticks.
        if ((now + 1) % DirectorSettings.checkInterval() != 0)
            return;
        t = state(data);

        // The three branches are exclusive: a queued request blocks burst and automatic spawns for
        // this pass, and an ongoing burst blocks a new automatic group.
        ListTag queue = t.getList("lurkingSpecialList", 10);
        if (!queue.isEmpty()) {
            String kind = queue.getCompound(0).getString("name");
            // A head entry with a name outside this set ends the tick here, including the boss
            // step below.
            if (!Set.of("random", "hunter", "smoker", "boomer", "tank", "witch", "charger", "jockey", "spitter")
                .contains(kind))
                return;
            boolean spent = (kind.equals("tank") || kind.equals("witch"))
                && !BossLimit.canSpawn(t, SpecialKind.valueOf(kind.toUpperCase(Locale.ROOT)));
            // The head is removed when its kind is disabled, its boss encounter is spent, or its
            // spawn succeeds; a failed spawn leaves it for the next check. Non-boss requests are
            // only tried while fewer than 4 regular specials are alive.
            if (!DirectorFeatures.queuedEnabled(t, kind) || spent
                || (kind.equals("tank") || kind.equals("witch") || special < 4)
                && spawn(level, players, kind, false))
                data.edit(n -> {
                    var q = n.getList("lurkingSpecialList", 10);
                    q.remove(0);
                    n.put("lurkingSpecialList", q);
                });
        } else if (fullThreat && t.getInt("specialBurstRemaining") > 0) {
            // Example: a group of 3 starts with remaining 2 and spawned 1; one burst spawn leaves
            // remaining 1 and spawned 2; the next reaches 0 and clears the burst.
            if (special < pressureCap && now >= t.getLong("specialBurstNext")
                && spawn(level, players, "random", false))
                data.edit(n -> {
                    int remaining = n.getInt("specialBurstRemaining") - 1;
                    if (remaining <= 0) {
                        clearBurst(n);
                        n.putLong("lastSpecialTime", now);
                    } else {
                        n.putInt("specialBurstRemaining", remaining);
                        n.putInt("specialBurstSpawned", n.getInt("specialBurstSpawned") + 1);
                        n.putLong("specialBurstNext", now + burstDelay(level));
                    }
                });
        } else if (fullThreat && t.getBoolean("readyToSpecial") && automaticSlots > 0
                && reinforcementSettled
                && spawn(level, players, "random", false)) {
                    int roll = level.random.nextInt(100);
                    int group = Math.min(automaticSlots,
                        panic || t.getBoolean("survivalInGame")
                        ? DirectorBalance.specialGroup(survivors, roll)
                        : DirectorBalance.specialGroup(survivors, DirectorPacing.specialGroupPressure(level), roll));
                    data.edit(n -> {
                        n.putBoolean("readyToSpecial", false);
                        n.putLong("lastSpecialTime", now);
                        clearBurst(n);
                        // The spawn just made counts as the first member, so group - 1 remain and
                        // the burst lifetime starts now.
                        if (group > 1 && n.getBoolean("directorEnabled")) {
                            n.putInt("specialBurstRemaining", group - 1);
                            n.putInt("specialBurstSpawned", 1);
                            n.putLong("specialBurstNext", now + burstDelay(level));
                            n.putLong("specialBurstUntil", now + BURST_LIFETIME);
                        }
                    });
        }

        String forcedBoss = t.getString("forcedBossKind");
        // Bosses wait while a panic event runs. A request is dropped when nothing remains in its
        // pool or the forced kind is spent; a failed spawn keeps it pending for the next check.
        if (t.getBoolean("readyToBoss") && !panic) {
            boolean manual = t.getBoolean("manualBossRequest");
            boolean spent = (manual ? BossLimit.available(t) : BossLimit.automaticAvailable(t)).isEmpty()
                || !forcedBoss.isEmpty() && !BossLimit.canSpawn(t, SpecialKind.valueOf(forcedBoss.toUpperCase(Locale.ROOT)));
            if (spent)
                data.edit(n -> {
                    n.putBoolean("readyToBoss", false);
                    n.remove("manualBossRequest");
                    n.remove("forcedBossKind");
                });
            else if (spawn(level, players, forcedBoss.isEmpty() ? "random" : forcedBoss, true))
                data.edit(n -> {
                    n.putBoolean("readyToBoss", false);
                    n.remove("manualBossRequest");
                    n.remove("forcedBossKind");
                    n.putLong("lastBossTime", now - level.random.nextInt(1000));
                });
        }
    }

    /**
     * nextInt(21) gives 0 to 20, so the delay is 60 to 80 ticks inclusive.
     */
    private static int burstDelay(ServerLevel level) {
        return BURST_MIN_DELAY + level.random.nextInt(BURST_MAX_DELAY - BURST_MIN_DELAY + 1);
    }

    /**
     * Rotation filter: first excludes both of the last two kinds; if that empties the list,
     * excludes only the last; if that is empty too, returns the list unchanged. Example: available
     * HUNTER and SMOKER, last HUNTER, previous SMOKER gives SMOKER.
     */
    static java.util.List<SpecialKind> eligibleKinds(net.minecraft.nbt.CompoundTag state,
            java.util.List<SpecialKind> available) {
        java.util.List<SpecialKind> fresh = available.stream()
            .filter(kind -> (!state.contains("lastSpecialKind") || kind.ordinal() != state.getInt("lastSpecialKind"))
                && (!state.contains("previousSpecialKind") || kind.ordinal() != state.getInt("previousSpecialKind")))
            .toList();
        if (!fresh.isEmpty()) return fresh;
        java.util.List<SpecialKind> notLast = available.stream()
            .filter(kind -> !state.contains("lastSpecialKind") || kind.ordinal() != state.getInt("lastSpecialKind"))
            .toList();
        return notLast.isEmpty() ? available : notLast;
    }

    /**
     * Shifts the last kind into previous; with no last kind, previous is removed so a stale entry
     * cannot linger.
     */
    static void rememberKind(net.minecraft.nbt.CompoundTag state, SpecialKind kind) {
        if (state.contains("lastSpecialKind"))
            state.putInt("previousSpecialKind", state.getInt("lastSpecialKind"));
        else
            state.remove("previousSpecialKind");
        state.putInt("lastSpecialKind", kind.ordinal());
    }

    /**
     * Returns true only when a mob was added to the level; every failed check returns false so the
     * caller keeps its request pending.
     */
    private static boolean spawn(ServerLevel level, List<ServerPlayer> players, String requested, boolean boss) {
        MapSavedData data = MapSavedData.get(level);
        var t = state(data);
        java.util.List<SpecialKind> available = boss
            ? (t.getBoolean("manualBossRequest") ? BossLimit.available(t) : BossLimit.automaticAvailable(t))
            : DirectorFeatures.available(t, false);
        // Caps pinning specials: with 4 survivors, 3 live managed pinners take pinning kinds out
        // of the pool; with 1 or 2 survivors one pinner is enough.
        if (!boss && requested.equals("random")) {
            long pinning = BotTeam.get(level).specials.stream()
                .filter(m -> m.managed() && DirectorBalance.pins(m.kind)).count();
            if (pinning >= Math.max(1, DirectorBalance.survivors(level) - 1))
                available = available.stream().filter(k -> !DirectorBalance.pins(k)).toList();
            available = eligibleKinds(t, available);
        }
        if (requested.equals("random") ? available.isEmpty() : !DirectorFeatures.enabled(t, requested)) return false;
        SpecialKind kind;
        if (!requested.equals("random")) kind = SpecialKind.valueOf(requested.toUpperCase(Locale.ROOT));
        else if (boss) {
            kind = available.get(level.random.nextInt(available.size()));
            if (available.size() > 1 && t.contains("lastBossKind") && level.random.nextInt(3) != 0)
                kind = t.getInt("lastBossKind") == SpecialKind.TANK.ordinal() ? SpecialKind.WITCH : SpecialKind.TANK;
        } else kind = available.get(level.random.nextInt(available.size()));
        // Applies the per-safe-room boss limit to whatever kind was chosen, including a named
        // request.
        if (!BossLimit.canSpawn(t, kind)) return false;

        boolean pressure = SpecialAiStyle.pressure(t.getBoolean("survivalInGame"), t.getBoolean("inPanicEvent"));
        SpecialAiStyle aiStyle = SpecialAiStyle.roll(kind, level.random.nextInt(100));
        // Ambushers are tried at an ambush site first, only for non-boss spawns outside pressure;
        // if that fails they fall back to the normal spawn nodes.
        boolean attemptedAmbush = !boss && !pressure && aiStyle == SpecialAiStyle.AMBUSHER;
        if (attemptedAmbush && spawnAmbusher(level, players, kind, aiStyle)) return true;

        List<BlockPos> positions = data.positions(boss ? "bossList" : "hordeList");
        if (positions.isEmpty()) return false;
        BlockPos pos;
        // Outside survival a boss reuses its planned site while that site is still listed;
        // otherwise a random node becomes the new planned site.
        if (boss && !t.getBoolean("survivalInGame")) {
            BlockPos planned = BossLimit.plannedSite(t);
            if (planned != null && positions.contains(planned)) pos = planned;
            else {
                pos = positions.get(level.random.nextInt(positions.size()));
                BlockPos replacement = pos;
                data.edit(n -> BossLimit.replacePlannedSite(n, replacement));
            }
        } else pos = positions.get(level.random.nextInt(positions.size()));
        // The chosen node must be loaded, still hold a map block of the matching spawn type, and
        // for bosses be active.
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof MapBlockEntity node)
            || !MapRuntime.is(node.getBlockState(), boss ? "bossspawn" : "hordespawn")) return false;
        if (boss && !node.flag("active")) return false;
        // The target is the nearest player within 40 blocks of a boss node or 70 blocks of a horde
        // node; no player in range, or any player seeing the node, cancels the spawn.
        ServerPlayer target = players.stream().filter(p -> p.distanceToSqr(pos.getCenter()) < (boss ? 1600 : 4900))
                .min(Comparator.comparingDouble(p -> p.distanceToSqr(pos.getCenter()))).orElse(null);
        if (target == null || CombatRuntime.visible(level, pos, players)) return false;
        var route = boss ? null : InfectedPaths.findCommon(level, pos, target);
        // Specials need a path that reaches the target and has more than 3 nodes, which keeps them
        // from appearing right next to it.
        if (!boss && (!route.reaches() || route.path().getNodeCount() <= 3)) return false;
        // Bosses need no other live boss nearby: the horizontal radius is (6 - difficulty) * 4,
        // e.g. 20 blocks at difficulty 1 and 8 at difficulty 4, with 1 block of vertical reach.
        if (boss && !level.getEntitiesOfClass(SpecialInfected.class, new AABB(pos)
                .inflate((6 - Math.clamp(state(data).getInt("difficulty"), 1, 4)) * 4, 1,
                    (6 - Math.clamp(state(data).getInt("difficulty"), 1, 4)) * 4),
                m -> m.isAlive() && m.kind.boss()).isEmpty()) return false;

        // Random specials adapt to the layout: a node more than 5 blocks above the target becomes
        // a smoker, one within 5 blocks becomes a boomer. A changed kind rerolls its AI style and
        // may still try an ambush site.
        if (requested.equals("random") && !boss && !pressure) {
            SpecialKind original = kind;
            if (available.contains(SpecialKind.SMOKER) && pos.getY() > target.getY() + 5) kind = SpecialKind.SMOKER;
            else if (available.contains(SpecialKind.BOOMER) && target.distanceToSqr(pos.getCenter()) < 25) kind = SpecialKind.BOOMER;
            if (kind != original) {
                aiStyle = SpecialAiStyle.roll(kind, level.random.nextInt(100));
                if (aiStyle == SpecialAiStyle.AMBUSHER && spawnAmbusher(level, players, kind, aiStyle)) return true;
            }
        }
        return place(level, kind, aiStyle, boss, pos, target, route);
    }

    /**
     * Only the first site from AmbushRoutes is tried; the attempts counter stops the loop at the
     * second.
     */
    private static boolean spawnAmbusher(ServerLevel level, List<ServerPlayer> players, SpecialKind kind, SpecialAiStyle aiStyle) {
        int attempts = 0;
        for (AmbushRoutes.SpawnSite site : AmbushRoutes.spawnSites(level, players)) {
            if (++attempts > 1) break;
            InfectedPaths.Result route = InfectedPaths.findCommon(level, site.node(), site.target());
            if (route.reaches() && route.path().getNodeCount() > 3
                && place(level, kind, aiStyle, false, site.node(), site.target(), route)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spawns at the node with a random offset of 0.375 to 0.625 inside the block and a random yaw,
     * and refuses positions outside the world border or inside blocks.
     */
    private static boolean place(ServerLevel level, SpecialKind kind, SpecialAiStyle aiStyle, boolean boss,
            BlockPos pos, ServerPlayer target, InfectedPaths.Result route) {
        SpecialInfected mob = SpecialContent.TYPES.get(kind).get().create(level);
        if (mob == null) return false;
        mob.setAiStyle(aiStyle);
        mob.moveTo(pos.getX() + .375 + level.random.nextDouble() * .25, pos.getY(),
                pos.getZ() + .375 + level.random.nextDouble() * .25,
                level.random.nextFloat() * 360, 0);
        if (!level.getWorldBorder().isWithinBounds(mob.getBoundingBox())
                || level.getBlockCollisions(mob, mob.getBoundingBox()).iterator().hasNext()) return false;
        // An ambusher that any valid survivor could already see is refused, so it cannot appear in
        // plain sight.
        if (aiStyle == SpecialAiStyle.AMBUSHER && SurvivorActor.team(level).stream()
                .filter(SurvivorActor::valid).anyMatch(mob::visibleTo)) return false;
        // Bosses and witches start without a target; everything else is aimed at the chosen
        // player.
        if (!boss && kind != SpecialKind.WITCH) mob.setTarget(target);
        if (!level.addFreshEntity(mob)) return false;
        // Mobs in direct-attack mode start walking the found route at once, using a copy of the
        // path.
        if (route != null && route.reaches() && mob.directAttackMode(SpecialAiStyle.pressure(
            MapSavedData.get(level).booleanValue("survivalInGame"),
            MapSavedData.get(level).booleanValue("inPanicEvent")))) {
            mob.getNavigation().moveTo(InfectedRoutes.copy(route.path()), 1.0D);
        }
        if (!kind.boss()) DirectorPacing.majorThreat(level);
        SpecialKind spawnedKind = kind;
        // Bosses update only lastBossKind, which drives the tank/witch alternation; other kinds
        // feed the special rotation. Both report to BossLimit.
        MapSavedData.get(level).edit(n -> {
            if (boss) n.putInt("lastBossKind", spawnedKind.ordinal());
            else rememberKind(n, spawnedKind);
            BossLimit.spawned(n, spawnedKind);
        });
        return true;
    }

    /**
     * Removes managed specials that no observer can see and that are either more than 100 blocks
     * from every observer or cannot path to their target, requeueing their kind.
     */
    private static void recycle(ServerLevel level, List<ServerPlayer> observers, boolean eventAggression) {
        // Candidates are gathered before any is discarded, so removal never happens while the
        // level's entity iteration is being walked.
        var candidates = new ArrayList<SpecialInfected>();
        for (Entity e : level.getAllEntities())
            if (e instanceof SpecialInfected m && m.managed() && m.isAlive() && !m.isRemoved()) candidates.add(m);
        for (var m : candidates) {
            // A special holding a victim, outside direct-attack mode, off its own recycle-check
            // tick, or seen by any observer is left alone.
            if (m.isRemoved() || !m.isAlive() || m.victimId() >= 0 || !m.directAttackMode(eventAggression)
                || m.tickCount % m.recycleCheck() != 0
                || observers.stream().anyMatch(m::visibleTo)) continue;
            boolean distant = observers.stream().noneMatch(p -> p.distanceToSqr(m) < 10_000);
            boolean unreachable = false;
            // Reachability is only checked for non-climbing specials other than witches, and for
            // tanks only once alerted; without a valid survivor target, or when the path search
            // did not run, the mob is kept.
            if (!distant && !m.climbing() && m.kind != SpecialKind.WITCH
                && (m.kind != SpecialKind.TANK || m.alerted())) {
                if (!(m.getTarget() instanceof LivingEntity target) || !SurvivorActor.valid(target)) continue;
                InfectedPaths.Result route = InfectedPaths.findCommon(level, m.blockPosition(), target);
                if (!route.searched()) continue;
                unreachable = !route.reaches();
            }
            if (!distant && !unreachable) continue;
            // Witches are discarded without requeueing, and tanks are only requeued in survival,
            // so those encounters are not replayed elsewhere.
            if (m.kind != SpecialKind.WITCH && (m.kind != SpecialKind.TANK
                || MapSavedData.get(level).booleanValue("survivalInGame")))
                queue(level, m.kind.id());
            m.discard();
        }
    }

    /**
     * Static-only class; no instances are made.
     */
    private SpecialDirector() {}
}
