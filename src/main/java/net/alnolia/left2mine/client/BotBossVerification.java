/*
 * Runs a scripted, multi-phase in-game check of survivor bot behavior against a Witch and a Tank,
 * driven from the client tick and carried out on the integrated server. Each client call to tick()
 * queues at most one step on the server thread through server(), which holds pending true until
 * that step ends. A step runs the current phase; phases that have not waited long enough return
 * early and simply run again on a later tick, while finished phases call next() to bump phase and
 * restart the elapsed clock. Any exception on the server is stored in failure and rethrown by the
 * next tick(); passed check messages collect in checks for report().
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.Bullet;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

final class BotBossVerification {
    /**
     * Written on the server thread and read on the client thread, hence volatile.
     */
    private static volatile boolean pending, finished;
    private static volatile String failure;
    /**
     * shots holds the last seen bot.brain.shots() so a rise between samples marks new shots;
     * movingShots adds up those rises that coincide with the bot changing position.
     */
    private static int phase, waiting, shots, movingShots;
    /**
     * Game time at which the current phase began; every phase measures elapsed from it.
     */
    private static long started;
    private static Vec3 base, previous;
    private static SurvivorBot bot;
    private static SpecialInfected witch, tank;
    private static CommonInfected common;
    /**
     * Per-phase extremes: closest bot-to-Tank distance, farthest horizontal bot-to-player
     * distance, and largest sideways offset from base.x.
     */
    private static double minDistance, maxTeamDistance, maxLateral;
    private static boolean reloaded;
    private static final List<String> checks = new ArrayList<>();

    /**
     * Returns true only after phase 12 completes, false while work is still running, and throws on
     * a stored failure or after 600 client ticks spent waiting on one server step.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            if (++waiting > 600) throw new IllegalStateException("Boss fixture server timeout");
            return false;
        }
        waiting = 0;
        if (finished) return true;
        // Holds off the whole sequence until the client player has existed for 80 ticks.
        if (Minecraft.getInstance().player.tickCount < 80) return false;
        server(p -> {
            long elapsed = p.level().getGameTime() - started;
            switch (phase) {
                // Stationary bot (movement speed 0) facing yaw 180, toward -z, with an AI-less
                // Witch 5 blocks in front of it.
                case 0 -> {
                    setup(p);
                    freshBot(p, false);
                    witch = special(p, SpecialKind.WITCH, new Vec3(0, 0, -5), true);
                    next(p);
                }
                case 1 -> {
                    if (elapsed < 60) return;
                    check(bot.brain.shots() == 0 && witch.action() == 0, "Calm Witch is ignored for 60 ticks");
                    // The common spawns at -9, straight behind the Witch at -5, and has no AI and
                    // no damage so it stays put as a target.
                    state(witch, "AngerLevel", 1000);
                    common = new CommonInfected(CombatContent.COMMON.get(), p.serverLevel());
                    common.setNoAi(true);
                    common.setInvulnerable(true);
                    common.setPos(base.add(0, 0, -9));
                    p.serverLevel().addFreshEntity(common);
                    next(p);
                }
                case 2 -> {
                    if (elapsed < 80) return;
                    check(bot.brain.shots() == 0 && witch.action() == 0,
                        "Agitated Witch blocks shots at a common behind her: " + bot.brain.diagnostics());
                    // Moving the Witch 10 blocks sideways clears the line from the bot to the
                    // common at -9.
                    witch.setPos(base.add(10, 0, -5));
                    next(p);
                }
                case 3 -> {
                    if (elapsed < 80) return;
                    check(bot.brain.shots() > 0 && witch.action() == 0,
                        "Bot resumes shooting when the Witch is clear of the shot cone");
                    common.discard();
                    bullets(p);
                    witch.setPos(base.add(0, 0, -6));
                    // The raised maximum and current health of 1000 keep her alive through the
                    // bot's fire so the health drop can be measured.
                    witch.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
                    witch.setHealth(1000);
                    witch.startle(p);
                    shots = bot.brain.shots();
                    next(p);
                }
                case 4 -> {
                    if (elapsed < 80) return;
                    check(witch.action() == 2 && witch.getHealth() < 1000 && bot.brain.shots() > shots,
                        "Bot shoots and damages a Witch attacking a survivor (health " + witch.getHealth() + ")");
                    // The next check treats this AttackState as fleeing and expects no new shots
                    // for 60 ticks.
                    state(witch, "AttackState", 3);
                    bullets(p);
                    shots = bot.brain.shots();
                    next(p);
                }
                case 5 -> {
                    if (elapsed < 60) return;
                    check(bot.brain.shots() == shots,
                        "Bot stops firing as soon as the previously targeted Witch flees");
                    witch.discard();
                    // Tank test: player 4 blocks west of base, a mobile and vulnerable bot, and a
                    // Tank with real AI 8 blocks ahead, aimed at the bot and unkillable so only
                    // its punch ends the phase.
                    p.teleportTo(p.serverLevel(), base.x - 4, base.y, base.z, 90, 0);
                    freshBot(p, true);
                    bot.setInvulnerable(false);
                    tank = special(p, SpecialKind.TANK, new Vec3(0, 0, -8), false);
                    tank.setTarget(bot);
                    tank.setInvulnerable(true);
                    previous = bot.position();
                    shots = 0;
                    movingShots = 0;
                    minDistance = 100;
                    maxTeamDistance = 0;
                    reloaded = false;
                    next(p);
                }
                case 6 -> {
                    // Samples every tick with no elapsed wait, so extremes and moving shots cover
                    // the whole chase.
                    minDistance = Math.min(minDistance, bot.distanceTo(tank));
                    // A shot counts as moving only if the squared displacement since the last
                    // sample exceeds .0001, i.e. more than 0.01 blocks.
                    if (bot.brain.shots() > shots && bot.position().distanceToSqr(previous) > .0001) {
                        movingShots += bot.brain.shots() - shots;
                    }
                    shots = bot.brain.shots();
                    previous = bot.position();
                    reloaded |= GunItem.reloadTicks(bot.getMainHandItem()) > 0;
                    checkSafety(p, "Pursuing Tank");
                    maxTeamDistance = Math.max(maxTeamDistance, bot.position().subtract(p.position()).horizontalDistance());
                    // Health below 20 means the Tank has landed its hit; the Tank must also have
                    // crossed from z-8 past z-3, covering at least 5 blocks.
                    if (bot.getHealth() < 20) {
                        check(tank.getZ() > base.z - 3, "Real Tank AI pursues the bot");
                        check(bot.getHealth() == 15 && SurvivorState.data(bot).getInt("tankPushTicks") > 0,
                            "Unmodified Tank catches and punches the retreating bot after " + elapsed
                                + " ticks; health=" + bot.getHealth() + ", closest distance=" + minDistance);
                        check(movingShots >= 3 && maxTeamDistance <= 10.6,
                            "Bot shoots while retreating without leaving its player before the punch: moving shots="
                                + movingShots + ", maximum player distance=" + maxTeamDistance);
                        tank.discard();
                        bullets(p);
                        // Next setup puts the player level with an AI-less Tank flagged Attacking
                        // at z-7, so the bot must retreat from a fixed threat while staying within
                        // the 10.6-block tether.
                        p.teleportTo(p.serverLevel(), base.x - 4, base.y, base.z - 7, 90, 0);
                        freshBot(p, true);
                        tank = special(p, SpecialKind.TANK, new Vec3(0, 0, -7), true);
                        state(tank, "Attacking", true);
                        previous = bot.position();
                        shots = 0;
                        movingShots = 0;
                        maxTeamDistance = 0;
                        reloaded = false;
                        next(p);
                        return;
                    }
                    // Phase 6 does not return early, so this fails the run if no punch arrives
                    // within 220 ticks.
                    if (elapsed >= 220) check(false, "Tank should be able to catch the retreating bot within 220 ticks");
                }
                case 7 -> {
                    checkSafety(p, "Bounded retreat");
                    maxTeamDistance = Math.max(maxTeamDistance, bot.position().subtract(p.position()).horizontalDistance());
                    if (bot.brain.shots() > shots && bot.position().distanceToSqr(previous) > .0001) {
                        movingShots += bot.brain.shots() - shots;
                    }
                    shots = bot.brain.shots();
                    previous = bot.position();
                    reloaded |= GunItem.reloadTicks(bot.getMainHandItem()) > 0;
                    // After 220 ticks the farthest player distance must lie between 9.0 and 10.6,
                    // proving the bot reached the tether without crossing it.
                    if (elapsed >= 220) {
                        check(maxTeamDistance > 9.0
                                && maxTeamDistance <= 10.6,
                            "Sustained Tank evasion reaches the tether and stays near the followed player: maximum distance="
                                + maxTeamDistance);
                        check(reloaded && shots > 15,
                            "Bot keeps firing and resumes after reloading at the team boundary: moving shots="
                                + movingShots + ", total=" + shots);
                        previous = bot.position();
                        // Teleporting the player 14 blocks east of the bot forces a regroup; phase
                        // 8 then expects the bot more than 4 blocks east of this saved position.
                        p.teleportTo(p.serverLevel(), bot.getX() + 14, base.y, bot.getZ(), 90, 0);
                        shots = bot.brain.shots();
                        next(p);
                    }
                }
                case 8 -> {
                    checkSafety(p, "Moving follow player");
                    if (elapsed < 100) return;
                    check(bot.getX() > previous.x + 4 && bot.distanceTo(p) < 10.6,
                        "Bot regroups when its followed player moves: distance=" + bot.distanceTo(p));
                    check(bot.brain.shots() > shots, "Bot continues firing while returning to its moved player");
                    tank.discard();
                    bullets(p);
                    p.teleportTo(p.serverLevel(), base.x - 4, base.y, base.z, 90, 0);
                    freshBot(p, true);
                    // Kind 0 walls off the retreat path for phase 9; phases 9 and 10 then set
                    // kinds 1 and 2 via phase - 8 for phases 10 and 11.
                    barrier(p, 0);
                    tank = special(p, SpecialKind.TANK, new Vec3(0, 0, -7), true);
                    state(tank, "Attacking", true);
                    maxLateral = 0;
                    next(p);
                }
                case 9, 10, 11 -> {
                    checkSafety(p, "Retreat obstacle " + phase);
                    // Sideways offset is taken from base.x, where each fresh bot starts, so more
                    // than 2 blocks shows it went around the obstacle.
                    maxLateral = Math.max(maxLateral, Math.abs(bot.getX() - base.x));
                    if (elapsed < 80) return;
                    check(bot.brain.shots() >= 3, "Bot keeps firing with retreat obstacle " + phase);
                    check(maxLateral > 2,
                        "Bot finds a lateral retreat around obstacle " + phase
                            + ": maximum sideways movement=" + maxLateral);
                    check(bot.distanceTo(p) <= 10.6,
                        "Obstacle retreat stays near its player");
                    // The last obstacle phase only clears the Tank and bullets, leaving the bot in
                    // place for the idle check.
                    if (phase == 11) {
                        tank.discard();
                        bullets(p);
                        next(p);
                    } else {
                        tank.discard();
                        bullets(p);
                        freshBot(p, true);
                        barrier(p, phase - 8);
                        tank = special(p, SpecialKind.TANK, new Vec3(0, 0, -7), true);
                        state(tank, "Attacking", true);
                        maxLateral = 0;
                        next(p);
                    }
                }
                case 12 -> {
                    if (elapsed < 30) return;
                    // Thirty ticks after the Tank is removed the bot must have left its retreat
                    // action.
                    check(!bot.action().equals("retreat"), "Bot resumes normal behavior when the Tank is gone");
                    GameSessions.stop(p.serverLevel());
                    p.setInvulnerable(false);
                    finished = true;
                }
                default -> throw new IllegalStateException("Unknown boss phase " + phase);
            }
        });
        return false;
    }

    /**
     * Resets any running session, bots, combat and team state, then builds a flat stone arena at y
     * 180 and enables the game flag at difficulty 2.
     */
    private static void setup(ServerPlayer p) {
        var level = p.serverLevel();
        if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
        BotRoster.clear(level);
        CombatRuntime.cleanup(level);
        BotTeam.clear(level);
        SurvivorRuntime.reset(p);
        base = p.blockPosition().atY(180).getBottomCenter();
        // Clears a 41 by 81 block area (x -20..20, z -20..60) with a stone floor and five blocks
        // of air above; flag 2 sends the change to clients.
        for (int x = -20; x <= 20; x++) for (int z = -20; z <= 60; z++) {
            BlockPos pos = BlockPos.containing(base).offset(x, 0, z);
            level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 2);
            for (int y = 0; y < 5; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
        }
        level.getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(false, p.server);
        level.setDayTime(6000);
        level.setWeatherParameters(6000, 0, false, false);
        p.setGameMode(GameType.ADVENTURE);
        p.setHealth(20);
        p.setInvulnerable(true);
        // Player stands 12 blocks east and 4 north of base, facing yaw 90, toward -x, invulnerable
        // for the first phases.
        p.teleportTo(level, base.x + 12, base.y, base.z - 4, 90, 0);
        MapSavedData.get(level).edit(t -> {
            t.putBoolean("inGame", true);
            t.putInt("difficulty", 2);
        });
    }

    /**
     * Discards any previous bot first, so only one test bot exists; the fixed random seed of 42
     * makes its random choices repeat between runs.
     */
    private static void freshBot(ServerPlayer p, boolean mobile) {
        if (bot != null) bot.discard();
        bot = BotContent.SURVIVOR.get().create(p.serverLevel());
        bot.character(SurvivorCharacter.BILL);
        bot.equip();
        bot.getRandom().setSeed(42);
        bot.setInvulnerable(true);
        bot.moveTo(base.x, base.y, base.z, 180, 0);
        bot.setOnGround(true);
        // A non-mobile bot gets movement speed 0 so it can aim and shoot but not walk.
        if (!mobile) bot.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        p.serverLevel().addFreshEntity(bot);
        BotTeam.clear(p.serverLevel());
    }

    /**
     * Places the mob at base plus offset, e.g. (0, 0, -8) puts the Tank 8 blocks toward -z, in
     * front of the bot.
     */
    private static SpecialInfected special(ServerPlayer p, SpecialKind kind, Vec3 offset, boolean noAi) {
        var mob = SpecialContent.TYPES.get(kind).get().create(p.serverLevel());
        mob.setNoAi(noAi);
        mob.setPos(base.add(offset));
        mob.setOnGround(true);
        p.serverLevel().addFreshEntity(mob);
        BotTeam.clear(p.serverLevel());
        return mob;
    }

    // Sets one saved field by round-tripping the mob's save data
    private static void state(SpecialInfected mob, String key, int value) {
        var data = new CompoundTag();
        mob.addAdditionalSaveData(data);
        data.putInt(key, value);
        mob.readAdditionalSaveData(data);
    }

    /**
     * Same save-data round trip as the int overload, for boolean fields such as Attacking.
     */
    private static void state(SpecialInfected mob, String key, boolean value) {
        var data = new CompoundTag();
        mob.addAdditionalSaveData(data);
        data.putBoolean(key, value);
        mob.readAdditionalSaveData(data);
    }

    private static void bullets(ServerPlayer p) {
        // The entity list is copied with toList before discarding, so removal does not disturb the
        // live entity iteration.
        for (var e : java.util.stream.StreamSupport.stream(p.serverLevel().getAllEntities().spliterator(), false).toList()) if (e instanceof Bullet) e.discard();
    }

    /**
     * Reshapes only rows z 2..60 behind the bot: kind 0 keeps stone floor and adds a 7-wide,
     * 4-high stone wall at z 2; kind 1 lays magma on rows z 2..5 with no wall; kind 2 removes the
     * floor entirely.
     */
    private static void barrier(ServerPlayer p, int kind) {
        for (int x = -20; x <= 20; x++) for (int z = 2; z <= 60; z++) {
            BlockPos pos = BlockPos.containing(base).offset(x, 0, z);
            p.serverLevel().setBlock(pos.below(), kind == 2 ? Blocks.AIR.defaultBlockState()
                : kind == 1 && z <= 5 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.STONE.defaultBlockState(), 2);
            for (int y = 0; y < 4; y++) p.serverLevel().setBlock(pos.above(y),
                kind == 0 && z == 2 && Math.abs(x) <= 3 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
        }
    }

    /**
     * Fails immediately when the bot sinks more than 0.1 below the floor, stands where its legs
     * report danger, or overlaps blocks.
     */
    private static void checkSafety(ServerPlayer p, String label) {
        boolean unsafe = bot.getY() < base.y - .1 || bot.brain.legs.danger(bot.position())
            || !p.serverLevel().noCollision(bot, bot.getBoundingBox());
        if (unsafe) throw new IllegalStateException(label + " unsafe bot position " + bot.position()
            + ": " + bot.brain.diagnostics());
    }

    private static void next(ServerPlayer p) {
        phase++;
        started = p.level().getGameTime();
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message + "\nBot: " + bot.position() + ", " + bot.brain.reason
            + ", " + bot.brain.diagnostics());
        checks.add(message);
    }

    private static void server(Consumer<ServerPlayer> work) {
        // Set before queueing so tick() cannot queue a second step while this one is outstanding.
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            // The player is looked up by the client's UUID; if it is missing, work gets null and
            // the resulting exception becomes the failure.
            ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
            try {
                work.accept(player);
            } catch (Exception e) {
                // Restores vulnerability on failure so the player is not left invulnerable after
                // an aborted run.
                if (player != null) player.setInvulnerable(false);
                failure = e + "\nCompleted checks:\n" + String.join("\n", checks);
            } finally {
                // Cleared in finally so tick() resumes even when work throws.
                pending = false;
            }
        });
    }

    static String report() {
        return "PASS: Witch targeting and Tank retreat\n" + String.join("\n", checks) + "\n";
    }

    private BotBossVerification() {}
}
