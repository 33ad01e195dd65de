/*
 * Drives a scripted in-game check, stepped from the client, of how the infected directors scale
 * with the number of survivors and how special groups arrive one at a time. Each client call to
 * tick advances a step counter and, at fixed steps, queues one task on the integrated server
 * through server, which sets pending until that task finishes so the schedule never runs ahead of
 * it. Server tasks build bot teams, seed saved-data flags and enable the common or special flags;
 * serverTick then drives the matching director each overworld tick and freezes spawned infected.
 * Later steps assert on entity counts and saved data through check, whose messages form the
 * report.
 */
package net.alnolia.left2mine.client;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.CommonDirector;
import net.alnolia.left2mine.session.DirectorBalance;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.SpecialDirector;
import net.alnolia.left2mine.survival.SurvivorState;

/** Server-side checks for survivor-count director scaling and staggered special groups. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class PopulationVerification {
    /**
     * Written by the server thread and read by the client thread. pending marks a queued task not
     * yet finished; common and special tell serverTick which director to drive.
     */
    private static volatile boolean pending, common, special;
    /**
     * The first exception seen on the server thread, rethrown by tick on the client's next call.
     */
    private static volatile String failure;
    /**
     * Stop conditions for the common director: stopWave ends driving once readyToPanic drops,
     * stopLurker once lurkingCount reaches zero.
     */
    private static boolean stopWave, stopLurker;
    /**
     * ticks counts completed client steps and sets the schedule; waiting counts consecutive calls
     * spent blocked on a pending task.
     */
    private static int ticks, waiting;
    private static BlockPos base, spawn;
    /**
     * Spawned bots; together with the player they make up the survivor count, so a team of n holds
     * n - 1 bots.
     */
    private static final List<SurvivorBot> bots = new ArrayList<>();
    /**
     * UUIDs of specials already present or already recorded, so each special yields a single entry
     * in arrivals, its first game time.
     */
    private static final Set<UUID> seen = new HashSet<>();
    private static final List<Long> arrivals = new ArrayList<>();
    private static final List<String> checks = new ArrayList<>();
    /**
     * Game time written as lastBossTime when a burst starts, compared later to prove the burst
     * left it alone.
     */
    private static long bossTime;
    /**
     * Common max health and attack damage from the first verified wave; zero means not yet
     * captured.
     */
    private static double health, damage;

    /**
     * Runs only when the left2mine.playerBalanceOnly system property is true, and only for the
     * server overworld.
     */
    @SubscribeEvent
    public static void serverTick(LevelTickEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.playerBalanceOnly")
                || !(event.getLevel() instanceof ServerLevel level) || level != level.getServer().overworld()) return;
        try {
            var data = MapSavedData.get(level);
            // Drives the common director until the stop condition from wave or the lurker step is
            // met, then clears common so verifyWave can see the wave finished.
            if (common) {
                CommonDirector.tick(level, CombatRuntime.participants(level));
                var state = data.fields("readyToPanic", "lurkingCount");
                if ((stopWave && !state.getBoolean("readyToPanic"))
                        || (stopLurker && state.getInt("lurkingCount") == 0)) common = false;
            }
            if (special) {
                SpecialDirector.tick(level, CombatRuntime.participants(level));
                // Records the game time the first time each special UUID appears; spacing checks
                // later read these times.
                for (SpecialInfected mob : specials(level)) if (seen.add(mob.getUUID())) arrivals.add(level.getGameTime());
            }
            // While any driving or stop mode is set, every common and special is frozen in place
            // and made invulnerable, so counts stay fixed between checks.
            if (common || special || stopWave || stopLurker) for (Entity e : level.getAllEntities()) {
                if (e instanceof CommonInfected m) {
                    m.setNoAi(true); m.setNoGravity(true); m.setInvulnerable(true); m.setDeltaMovement(Vec3.ZERO);
                } else if (e instanceof SpecialInfected m) {
                    m.setNoAi(true); m.setNoGravity(true); m.setInvulnerable(true); m.setDeltaMovement(Vec3.ZERO);
                }
            }
        } catch (Exception e) {
            // Stores the error and halts both directors; the client side turns it into a failure
            // on its next tick call.
            failure = e.toString(); special = common = false;
        }
    }

    /**
     * Returns true once the whole script is done. Steps 1–70 run a normal wave and then a finite
     * panic wave for teams of 1 to 4, each checked ten steps later before the team changes.
     */
    static boolean tick(BlockPos arena, BlockPos hordeNode) {
        if (failure != null) throw new IllegalStateException(failure);
        // While a server task is outstanding the step counter does not advance; 600 blocked calls
        // in a row abort the run.
        if (pending) { if (++waiting >= 600) throw new IllegalStateException("Population fixture timeout"); return false; }
        waiting = 0; int t = ++ticks; base = arena; spawn = hordeNode;
        // Starting state: no bots and an empty disabledDirectorFeatures, so every director feature
        // is enabled.
        if (t == 1) server(p -> { BotRoster.clear(p.serverLevel()); MapSavedData.get(p.serverLevel()).edit(n -> n.remove("disabledDirectorFeatures")); team(p, 1); wave(p); });
        // A normal wave must yield 8 commons and a lurker budget of 5–9 at every team size; panic
        // waves at step 50 onward expect 5.
        if (t == 10) server(p -> { verifyWave(p, 8, 5, 9); team(p, 2); wave(p); });
        if (t == 20) server(p -> { verifyWave(p, 8, 5, 9); team(p, 3); wave(p); });
        if (t == 30) server(p -> { verifyWave(p, 8, 5, 9); team(p, 4); wave(p); });
        if (t == 40) server(p -> { verifyWave(p, 8, 5, 9); team(p, 1); wave(p, true); });
        if (t == 50) server(p -> { verifyPanicWave(p); team(p, 2); wave(p, true); });
        if (t == 60) server(p -> { verifyPanicWave(p); team(p, 3); wave(p, true); });
        if (t == 70) server(p -> { verifyPanicWave(p); team(p, 4); wave(p, true); });
        if (t < 80) return false;
        // Shifts the counter so later steps are written from 40; step 80 becomes 40 and the final
        // t of 500 is client step 540.
        t -= 40;
        if (t == 40) server(p -> {
            verifyPanicWave(p);
            ServerLevel level = p.serverLevel(); SurvivorBot b = bots.getFirst();
            // With four survivors, a downed bot is still counted but a dead one is not; both flags
            // are reset before the wave.
            SurvivorState.data(b).putBoolean("down", true);
            check(DirectorBalance.survivors(level) == 4, "Downed bot still counts");
            SurvivorState.data(b).putBoolean("down", false);
            SurvivorState.data(b).putBoolean("dead", true);
            check(DirectorBalance.survivors(level) == 3, "Dead bot no longer counts");
            SurvivorState.data(b).putBoolean("dead", false);
            wave(p);
            // 44 frozen panic commons are added before the director runs, so the next check
            // expects 45 in total, meaning the wave added only one.
            for (int i = 0; i < 44; i++) {
                CommonInfected mob = new CommonInfected(CombatContent.COMMON.get(), level);
                mob.setPanic(true); mob.setNoAi(true); mob.setNoGravity(true); mob.setPos(spawn.getCenter()); level.addFreshEntity(mob);
            }
        });
        if (t == 50) server(p -> {
            check(commons(p.serverLevel()).size() == 45, "Four-survivor horde cap clips a wave to its remaining slot");
            // A second wave is triggered at the cap; stopWave is still set from wave, so driving
            // stops once readyToPanic is consumed.
            MapSavedData.get(p.serverLevel()).edit(n -> n.putBoolean("readyToPanic", true)); common = true;
        });
        if (t == 60) server(p -> {
            check(commons(p.serverLevel()).size() == 45, "Full horde cap blocks further waves: " + commons(p.serverLevel()).size());
            common = false; stopWave = false; clear(p.serverLevel());
            // One queued lurker credit; with stopLurker the director runs until lurkingCount is
            // used up, and the next step expects exactly one common.
            MapSavedData.get(p.serverLevel()).edit(n -> { n.putBoolean("readyToPanic", false); n.putInt("lurkingCount", 1); });
            stopLurker = true; common = true;
        });
        if (t == 70) server(p -> {
            check(!common && commons(p.serverLevel()).size() == 1,
                    "One recycled/bile credit creates exactly one common at four survivors");
            // Each wanderer call clears all infected first, so every count covers that single node
            // spawn: 1 common for two survivors, 2 non-overlapping and unseen by the player for
            // four, 1 when stone fills the space around the node.
            stopLurker = false; team(p, 2); wanderer(p, false);
            check(commons(p.serverLevel()).size() == 1, "Two-survivor zombie node produces one common");
            team(p, 4); wanderer(p, false);
            var pair = commons(p.serverLevel());
            check(pair.size() == 2 && !pair.get(0).getBoundingBox().intersects(pair.get(1).getBoundingBox()),
                    "Four-survivor zombie node places two separated commons");
            check(pair.stream().noneMatch(m -> CombatRuntime.visible(p.serverLevel(), m.blockPosition(), List.of(p))),
                    "Additional wanderer remains hidden");
            wanderer(p, true);
            check(commons(p.serverLevel()).size() == 1,
                    "Cramped zombie node cannot put its extra common inside terrain");
            // Removes the stone ring before starting the first special burst.
            clearWandererTerrain(p.serverLevel()); clear(p.serverLevel()); startSpecial(p);
        });
        if (t == 110) server(p -> {
            check(arrivals.size() == 1, "Special burst begins with one infected, not the whole group");
            // Writes the saved data to population-save.nbt beside the report path and reads it
            // back; every burst-tracking key must match.
            CompoundTag saved = MapSavedData.get(p.serverLevel()).save(new CompoundTag(), p.registryAccess());
            Path path = Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling("population-save.nbt");
            try {
                NbtIo.writeCompressed(saved, path);
                CompoundTag restored = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
                for (String key : List.of("specialBurstRemaining", "specialBurstSpawned",
                        "specialBurstNext", "specialBurstUntil")) check(Objects.equals(saved.get(key), restored.get(key)),
                        "Pending burst survives saved-data round trip: " + key);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        if (t == 260) server(p -> {
            special = false;
            // Arrival times are game ticks, so gaps of 60 to 84 are 3 to 4 seconds at the standard
            // 20 ticks per second.
            check(arrivals.size() >= 2 && arrivals.size() <= 3, "Four survivors receive two or three specials per event");
            for (int i = 1; i < arrivals.size(); i++) check(arrivals.get(i) - arrivals.get(i - 1) >= 60 && arrivals.get(i) - arrivals.get(i - 1) <= 84,
                    "Special arrivals spaced 3–4 seconds apart: " + arrivals);
            var state = MapSavedData.get(p.serverLevel()).configuration();
            // lastSpecialTime must equal the final arrival's game time, so the quiet period counts
            // from the last member.
            check(state.getLong("lastSpecialTime") == arrivals.getLast(),
                    "The quiet-period timer starts after the final group member arrives");
            check(state.getLong("lastBossTime") == bossTime && state.getInt("specialBurstRemaining") == 0,
                    "Boss timer unchanged and burst completed");
            for (SpecialInfected mob : specials(p.serverLevel())) check(Math.abs(mob.getMaxHealth() - mob.kind.health) < .01,
                    "Unchanged special health: " + mob.kind);
            clear(p.serverLevel());
            // Three pre-existing specials are spawned before a panic burst; startSpecial adds them
            // to seen, so only new arrivals are recorded.
            for (SpecialKind kind : List.of(SpecialKind.HUNTER, SpecialKind.CHARGER, SpecialKind.JOCKEY)) {
                SpecialInfected mob = SpecialContent.TYPES.get(kind).get().create(p.serverLevel());
                mob.setNoAi(true); mob.setNoGravity(true); mob.setPos(spawn.getCenter()); p.serverLevel().addFreshEntity(mob);
            }
            startSpecial(p, true);
        });
        if (t == 280) server(p -> {
            var mobs = specials(p.serverLevel());
            // Four specials with a single new arrival means the burst stopped at the total limit;
            // only three of them may be pinning kinds.
            check(mobs.size() == 4 && arrivals.size() == 1, "Existing total limit remains four specials");
            check(mobs.stream().filter(m -> DirectorBalance.pins(m.kind)).count() == 3,
                    "Random director leaves room for an unpinned rescuer");
        });
        // After waiting with the limit still full, the burst must have expired with nothing
        // remaining; the specials are then removed.
        if (t == 455) server(p -> { check(specials(p.serverLevel()).size() == 4 && MapSavedData.get(
                p.serverLevel()).fields("specialBurstRemaining").getInt("specialBurstRemaining") == 0,
                "Blocked follow-ups expire within nine seconds"); clear(p.serverLevel()); });
        if (t == 480) server(p -> {
            check(specials(p.serverLevel()).isEmpty(), "Expired burst cannot spill into the following quiet period");
            // Clearing special is followed at once by startSpecial, which sets it again, so a
            // fresh burst starts from a clean arrival list.
            special = false; startSpecial(p);
        });
        if (t == 490) server(p -> {
            check(arrivals.size() == 1 && MapSavedData.get(p.serverLevel()).fields("specialBurstRemaining")
                    .getInt("specialBurstRemaining") > 0, "Final cancellation check has a real pending burst");
            // Disabling the common director must also zero the pending special burst.
            CommonDirector.enable(p.serverLevel(), false);
            check(MapSavedData.get(p.serverLevel()).fields("specialBurstRemaining")
                    .getInt("specialBurstRemaining") == 0, "Disabling director cancels pending automatic follow-ups");
            special = false;
            MapSavedData.get(p.serverLevel()).edit(n -> {
                // A burst is written with remaining members and far-future timings so the restart
                // check has one to clear.
                n.putInt("specialBurstRemaining", 2); n.putLong("specialBurstNext", 999_999); n.putLong("specialBurstUntil", 999_999);
            });
            GameSessions.restart(p.serverLevel());
            // After a restart the specialBurstRemaining key must be absent from saved data, not
            // just zero.
            check(!MapSavedData.get(p.serverLevel()).fields("specialBurstRemaining", "specialBurstNext",
                    "specialBurstUntil").contains("specialBurstRemaining"), "Checkpoint restart clears pending bursts");
            bots.clear(); GameSessions.stop(p.serverLevel());
        });
        return t >= 500;
    }

    /**
     * Trims or grows the bot list to size - 1, spreading new bots one block apart along x from
     * three blocks west of the arena centre, then checks the director counts exactly size
     * survivors.
     */
    private static void team(ServerPlayer p, int size) {
        while (bots.size() > size - 1) bots.removeLast().discard();
        while (bots.size() < size - 1) {
            SurvivorBot b = BotContent.SURVIVOR.get().create(p.serverLevel());
            // Bots take the map's session seed and are frozen with AI and gravity off before being
            // added.
            b.sessionSeed = MapSavedData.get(p.serverLevel()).seed(); b.setNoAi(true); b.setNoGravity(true); b.equip();
            b.setPos(base.getCenter().add(-3 + bots.size(), 0, 0)); p.serverLevel().addFreshEntity(b); bots.add(b);
        }
        check(DirectorBalance.survivors(p.serverLevel()) == size, "Real human/bot population counted: " + size);
    }

    /**
     * Removes combat entities and lets the common director recount, so each step starts from zero
     * infected.
     */
    private static void clear(ServerLevel level) { CombatRuntime.cleanup(level); CommonDirector.recount(level); }
    private static void wave(ServerPlayer p) { wave(p, false); }
    /**
     * Forces one immediate common wave: the automatic director is off, readyToPanic is set and the
     * lurker queue empty; panic also asks for exactly one panic wave.
     */
    private static void wave(ServerPlayer p, boolean panic) {
        ServerLevel level = p.serverLevel(); clear(level);
        MapSavedData.get(level).edit(n -> {
            n.putBoolean("directorEnabled", false); n.putBoolean("inPanicEvent", panic);
            n.putInt("panicWavesLeft", panic ? 1 : 0); n.putBoolean("readyToPanic", true); n.putInt("lurkingCount", 0);
        });
        // stopWave ends director driving once the wave consumes readyToPanic.
        stopWave = true; common = true;
    }
    private static void verifyWave(ServerPlayer p, int expected, int minLurkers, int maxLurkers) {
        var mobs = commons(p.serverLevel()); var state = MapSavedData.get(p.serverLevel()).fields("lurkingCount");
        int queued = state.getInt("lurkingCount");
        // !common proves serverTick saw its stop condition; the wave size must match exactly.
        check(!common && mobs.size() == expected, "Wave for " + DirectorBalance.survivors(p.serverLevel()) + " survivors: " + mobs.size() + " / " + expected);
        check(queued >= minLurkers && queued <= maxLurkers, "Original reinforcement budget: " + queued);
        // The first verified wave sets the baseline health and damage; every later wave at any
        // team size must match it exactly.
        if (health == 0) { health = mobs.getFirst().getMaxHealth(); damage = mobs.getFirst().getAttributeValue(Attributes.ATTACK_DAMAGE); }
        check(mobs.stream().allMatch(m -> m.getMaxHealth() == health && m.getAttributeValue(Attributes.ATTACK_DAMAGE) == damage),
                "Common health/damage unchanged across population sizes");
    }
    private static void verifyPanicWave(ServerPlayer p) {
        // A panic wave is smaller, and a one-wave panic must clear inPanicEvent and reach zero
        // waves left.
        verifyWave(p, 5, 5, 9); var state = MapSavedData.get(p.serverLevel()).fields("inPanicEvent", "panicWavesLeft");
        check(!state.getBoolean("inPanicEvent") && state.getInt("panicWavesLeft") == 0,
                "Finite panic ends after its requested wave at " + DirectorBalance.survivors(p.serverLevel()) + " survivors");
    }
    private static void startSpecial(ServerPlayer p) { startSpecial(p, false); }
    private static void startSpecial(ServerPlayer p, boolean panic) {
        // Existing specials are marked seen so only members of this burst count as arrivals.
        ServerLevel level = p.serverLevel(); seen.clear(); arrivals.clear();
        specials(level).forEach(m -> seen.add(m.getUUID())); bossTime = level.getGameTime();
        MapSavedData.get(level).edit(n -> {
            // Resets burst state and makes the special director ready at once; lastSpecialDropTime
            // is set 200 ticks in the past.
            SpecialDirector.clearBurst(n); n.putBoolean("directorEnabled", true); n.putBoolean("inPanicEvent", panic);
            n.putBoolean("readyToSpecial", true); n.putBoolean("readyToBoss", false); n.putLong("lastBossTime", bossTime);
            n.putLong("lastSpecialTime", level.getGameTime()); n.putLong("lastSpecialDropTime", level.getGameTime() - 200);
            n.put("lurkingSpecialList", new ListTag());
        });
        special = true;
    }
    private static void clearWandererTerrain(ServerLevel level) {
        // The node site: a 5×5 footprint, three blocks high, centred three blocks east of the
        // horde spawn.
        BlockPos pos = spawn.offset(3, 0, 0);
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = 0; y < 3; y++)
            level.setBlock(pos.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
    }
    /**
     * Builds one active zombie spawn node and calls CombatRuntime's declared spawnWanderer
     * directly with the player as the only participant; cramped fills all but the node's own
     * column with stone so extra commons have no room.
     */
    private static void wanderer(ServerPlayer p, boolean cramped) {
        ServerLevel level = p.serverLevel(); clear(level); clearWandererTerrain(level);
        BlockPos pos = spawn.offset(3, 0, 0);
        if (cramped) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) if (x != 0 || z != 0)
            for (int y = 0; y < 3; y++) level.setBlock(pos.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
        // Flag 3 places the node with block updates so its block entity exists for the cast on the
        // next line.
        level.setBlock(pos, MapBlocks.BY_NAME.get("zombiespawn").get().defaultBlockState(), 3);
        var node = (MapBlockEntity) level.getBlockEntity(pos);
        node.edit(n -> n.putBoolean("active", true));
        // Registers the node in saved data's activeList, where spawnWanderer reads active nodes
        // from.
        MapSavedData.get(level).edit(n -> MapSavedData.putPositions(n, "activeList", List.of(pos)));
        try {
            var method = CombatRuntime.class.getDeclaredMethod("spawnWanderer", ServerLevel.class,
                    MapSavedData.class, List.class);
            method.setAccessible(true); method.invoke(null, level, MapSavedData.get(level), List.of(p));
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }
    /**
     * Only living commons are counted, so entities removed this tick do not affect checks.
     */
    private static List<CommonInfected> commons(ServerLevel level) {
        ArrayList<CommonInfected> list = new ArrayList<>();
        for (Entity e : level.getAllEntities()) if (e instanceof CommonInfected m && m.isAlive()) list.add(m);
        return list;
    }
    private static List<SpecialInfected> specials(ServerLevel level) {
        ArrayList<SpecialInfected> list = new ArrayList<>();
        for (Entity e : level.getAllEntities()) if (e instanceof SpecialInfected m && m.isAlive()) list.add(m);
        return list;
    }
    private static void server(Consumer<ServerPlayer> task) {
        // Marks pending before queueing so the client's next tick waits; the player is found on
        // the server by the client player's UUID.
        pending = true; Minecraft mc = Minecraft.getInstance(); var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> { try { task.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception e) { failure = e.toString(); } finally { pending = false; } });
    }
    /**
     * A failing check aborts the run; passing messages are collected for report.
     */
    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); checks.add(message); }
    static String report() {
        return "PASS: Survivor population scaling and staggered special groups\n" + String.join("\n", checks) + "\n";
    }

    private PopulationVerification() {}
}
