/*
 * Exercises summoned survivor bots by driving a server-side timeline once the client poll has
 * started it. The client tick() turns off pause-on-focus-loss, raises started, and returns done or
 * rethrows failure. The level tick handler calls run() on each overworld tick with a rising age.
 * run() branches on that tick count: setup at 1, identity checks at 2, roaming bounds on every
 * tick to 400, then save and reload, a round start, round checks, combat, follow mode and a return
 * to roaming, ending at 880. Every passing check is appended to checks and rewritten with the
 * trace into files beside the report path.
 */
package net.alnolia.left2mine.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.DirectorBalance;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Server-authoritative proof for commandable local NPCs. It uses real summon commands,
 * NBT save/load, character selectors, seat isolation, idle roaming, local combat, and round exclusion.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BotRoamingVerification {
    /**
     * The server handler does nothing until the client poll has set this.
     */
    private static boolean started;
    /**
     * done and failure are written on the server thread and read by the client poll, so they are
     * volatile.
     */
    private static volatile boolean done;
    private static volatile String failure;
    /**
     * Number of handled overworld ticks since start; run() receives it as t.
     */
    private static int age;
    /**
     * Brain shot count captured at tick 420 and compared at tick 520.
     */
    private static int shots;
    private static BlockPos base;
    private static SurvivorBot guard;
    private static SurvivorBot other;
    /**
     * Bot summoned during the round by verifySessionLifetime, which must be gone once the round
     * stops.
     */
    private static SurvivorBot endingNpc;
    /**
     * Centre for the roaming distance checks; it is moved at tick 700 when the roam radius
     * changes.
     */
    private static Vec3 home;
    /**
     * Guard position on the previous tick, used for the per-tick jump limit.
     */
    private static Vec3 last;
    private static java.util.UUID guardId;
    /**
     * Distinct block positions the guard occupied between ticks 3 and 400.
     */
    private static final Set<BlockPos> visited = new HashSet<>();
    private static final StringBuilder checks = new StringBuilder();
    private static final StringBuilder trace = new StringBuilder();

    static boolean tick() {
        Minecraft.getInstance().options.pauseOnLostFocus = false;
        started = true;
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        return done;
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Pre event) {
        // Acts only when the system property is set, the client has started, no result is final,
        // the level is the server overworld and a player is present. Only the first player is
        // used.
        if (!Boolean.getBoolean("left2mine.botRoamingOnly") || !started || done || failure != null || !(event.getLevel() instanceof ServerLevel level) || level != level.getServer().overworld() || level.players().isEmpty()) {
            return;
        }
        try {
            run(level, level.players().getFirst(), ++age);
        } catch (Throwable error) {
            // Catching Throwable also captures errors; the message is tagged with the tick and
            // written out so the evidence files reflect the failure.
            failure = "tick " + age + ": " + error;
            write();
        }
    }

    private static void run(ServerLevel level, ServerPlayer player, int t) throws Exception {
        if (t == 1) {
            // Refuses to run unless the world folder carries the disposable-world marker, because
            // the step below overwrites terrain.
            check(level.getServer().getWorldPath(LevelResource.ROOT).toString().contains("combat-client-smoke-"), "Disposable world required");
            if (MapSavedData.get(level).inGame()) {
                GameSessions.stop(level);
            }
            BotRoster.clear(level);
            CombatRuntime.cleanup(level);
            base = player.blockPosition().atY(180);
            // Fills x from -40 to 40, y from 179 to 185 and z from -14 to 14 around the base.
            // Layer 179 becomes a stone floor and everything above it air.
            for (BlockPos pos : BlockPos.betweenClosed(base.offset(-40, -1, -14), base.offset(40, 5, 14))) {
                level.setBlock(pos, (pos.getY() == 179 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            }
            player.setGameMode(GameType.ADVENTURE);
            player.setInvulnerable(true);
            player.teleportTo(level, base.getX() + 2, 180, base.getZ() - 6, 0, 0);
            // The first summon uses a named character, a selector tag and a custom name. The
            // second uses a numeric character and a four-block roam radius.
            command(player, "summon left2mine:survivor_bot " + base.getX() + " 180 " + base.getZ()
                    + " {character:\"ellis\",Tags:[\"yard_guard\"],CustomName:'{\"text\":\"Yard Guard\"}'}");
            command(player, "summon left2mine:survivor_bot " + (base.getX() - 14) + " 180 " + base.getZ()
                    + " {character:5,roamRadius:4.0d,Tags:[\"second_guard\"]}");
            guard = find(level, "yard_guard");
            other = find(level, "second_guard");
            guard.setInvulnerable(true);
            other.setInvulnerable(true);
            // Fixed seeds make each bot's wandering repeat across runs.
            guard.getRandom().setSeed(1729);
            other.getRandom().setSeed(8128);
            guardId = guard.getUUID();
            home = guard.position();
            last = home;
        }

        if (t == 2) {
            // Checked one tick after summoning. Command-created bots must have no roster seat (-1)
            // and a zero session seed.
            check(guard.rosterSlot == -1 && guard.sessionSeed == 0, "Summoned bot has no campaign roster seat");
            check(guard.character() == SurvivorCharacter.ELLIS && other.character() == SurvivorCharacter.NICK,
                    "Named and legacy numeric character selectors both work");
            check(guard.getName().getString().equals("Yard Guard") && guard.getTags().contains("yard_guard"),
                    "Custom name and command selector tag are preserved");
            check(!guard.inventory.get(1).isEmpty(), "Summoned survivor starts with a usable pistol");
            verifyDefaultCharacters(level, player);
        }

        if (t > 2 && t <= 400) {
            Vec3 offset = guard.position().subtract(home);
            // 64.1 is just over 8 squared, allowing an eight-block radius with floating-point
            // slack.
            if (offset.lengthSqr() > 64.1) {
                throw new IllegalStateException("Roaming bot left its eight-block home area: " + offset);
            }
            // Rejects any horizontal jump above one block per tick, such as catch-up teleportation.
            if (guard.position().subtract(last).horizontalDistanceSqr() > 1.0) {
                throw new IllegalStateException("Roaming bot teleported");
            }
            last = guard.position();
            visited.add(guard.blockPosition());
            // Every 20 ticks the trace records the tick, the position and the brain's current
            // reason.
            if (t % 20 == 0) {
                trace.append(t).append(' ').append(guard.position()).append(' ').append(guard.brain.reason).append('\n');
            }
        }

        if (t == 120) {
            // The player moves 30 blocks east of the guard's home. The guard stays within 8 blocks
            // of home, so at tick 400 its squared distance is at least 22² = 484, well above the
            // 300 threshold.
            player.teleportTo(level, base.getX() + 30, 180, base.getZ(), 90, 0);
        }
        if (t == 400) {
            check(visited.size() >= 4, "Summoned bot wanders locally while the player moves away: " + visited.size() + " visited blocks");
            check(guard.distanceToSqr(player) > 300.0, "Local bot does not follow or catch-up teleport to a distant player");

            // saveWithoutId omits the type id, so the id and the original UUID are put back before
            // loading. The old entity is discarded first so the reloaded one can be added under
            // the same UUID.
            CompoundTag saved = guard.saveWithoutId(new CompoundTag());
            Files.write(evidence().resolve("saved-guard.nbt"), nbt(saved));
            saved.putString("id", "left2mine:survivor_bot");
            saved.putUUID("UUID", guardId);
            guard.discard();
            guard = (SurvivorBot) EntityType.loadEntityRecursive(saved, level, e -> e);
            check(guard != null && level.addFreshEntity(guard), "Saved command bot reloads as a real world entity");
            guard.setInvulnerable(true);
            check(guard.character() == SurvivorCharacter.ELLIS && guard.getTags().contains("yard_guard")
                    && guard.getName().getString().equals("Yard Guard"), "Character, name and selector tag survive saved entity reload");

            // Places a player-spawn map block 28 blocks east, registers it with the map runtime
            // and stores it as the map spawn before starting a two-player session.
            BlockPos spawn = base.offset(28, 0, 0);
            level.setBlock(spawn, MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
            MapRuntime.loaded((MapBlockEntity) level.getBlockEntity(spawn));
            MapSavedData.get(level).edit(tag -> MapSavedData.putPosition(tag, "spawn", spawn));
            BotRoster.playerCount(level, 2);
            GameSessions.start(level, 2, false);
            player.setInvulnerable(true);
        }
        if (t == 420) {
            check(level.getEntity(guardId) == guard && guard.character() == SurvivorCharacter.ELLIS,
                    "Starting a round keeps the summoned local bot");
            // Roster members are the live bots with a seat of 0 or more; command bots keep -1.
            List<SurvivorBot> roster = bots(level).stream().filter(b -> b.rosterSlot >= 0).toList();
            check(roster.size() == 1, "Round starts its own normal survivor roster beside local NPCs");
            // Two survivors means the player plus one roster bot; the two local NPCs are not
            // counted.
            check(DirectorBalance.survivors(level) == 2, "Local NPCs do not fill team seats or increase director population scaling");
            SurvivorBot member = roster.getFirst();
            // Marks the player and the roster bot as down only to probe wipe detection, then
            // clears both flags so the round continues.
            CompoundTag state = SurvivorState.data(player);
            state.putBoolean("down", true);
            SurvivorState.data(member).putBoolean("down", true);
            check(!BotTeam.recoveryPossible(level), "Unmanaged local NPCs do not prevent a round wipe");
            state.remove("down");
            SurvivorState.data(member).remove("down");
            BotRoster.checkpoint(level, base.offset(28, 0, 0));
            check(guard.position().distanceToSqr(home) < 64.1, "Checkpoint does not move a local bot into the saferoom");
            verifySessionLifetime(level, player);
            GameSessions.stop(level);
            check(level.getEntity(guardId) == guard && level.getEntity(other.getUUID()) == other,
                    "Stopping the round keeps local bots and their original area");
            check(endingNpc.isRemoved(), "Stopping the round removes bots summoned during that round");
            // A motionless, invulnerable infected is placed 3 blocks toward +Z. Yaw 0 faces +Z, so
            // the guard starts looking at it.
            CommonInfected threat = new CommonInfected(CombatContent.COMMON.get(), level);
            threat.setNoAi(true);
            threat.setInvulnerable(true);
            threat.setPos(guard.getX(), 180, guard.getZ() + 3.0);
            level.addFreshEntity(threat);
            guard.setYRot(0);
            guard.setYHeadRot(0);
            shots = guard.brain.shots();
        }
        if (t == 520) {
            check(guard.brain.shots() > shots, "Roaming survivor still defends against nearby infected without a player anchor");
            check(guard.position().distanceToSqr(home) < 64.1, "Saved roaming center remains unchanged across combat and round transitions");
            // Switches the tagged guard to follow mode through the ordinary data command.
            command(player, "data merge entity @e[tag=yard_guard,limit=1] {mode:\"follow\"}");
        }
        if (t == 700) {
            // 180 ticks after the switch, the guard must be within 8 blocks of the player.
            check(guard.distanceToSqr(player) < 64.0, "Explicit follow mode remains available for command-created bots");
            // The squared limit 20 allows about 4.5 blocks around the second bot's summon point,
            // matching its four-block radius.
            check(other.position().distanceToSqr(base.offset(-14, 0, 0).getBottomCenter()) < 20.0,
                    "Other tagged bot keeps its independent four-block area");
            // Removes every common infected so combat cannot pull the guard during the follow and
            // roam phases.
            for (Entity e : java.util.stream.StreamSupport.stream(level.getAllEntities().spliterator(), false).toList()) if (e instanceof CommonInfected) e.discard();
            command(player, "data merge entity @e[tag=yard_guard,limit=1] {mode:\"roam\",roamRadius:3.0d}");
            home = guard.position();
            // Sets the new home at the guard's current spot and moves the player 30 blocks west,
            // so any following would break the 3-block bound below.
            player.teleportTo(level, base.getX() - 30, 180, base.getZ(), -90, 0);
        }
        // 9.1 is just over 3 squared; this check runs on every tick after 700.
        if (t > 700 && guard.position().distanceToSqr(home) > 9.1) {
            throw new IllegalStateException("Switching back to roaming kept a player-follow path");
        }
        if (t == 880) {
            check(guard.distanceToSqr(player) > 100.0, "Changing back to roam establishes a new local area and cancels following immediately");
            done = true;
            write();
        }
    }

    /**
     * Covers bots summoned mid-round. A reload and a checkpoint under the same seed keep them,
     * while a restart with a new seed removes them but keeps the pre-game NPCs. Saved NBT from the
     * old seed must fail to enter the world, and a direct seed edit removes a follow-mode bot on
     * its next tick. The method ends by summoning the bot that the round stop must remove.
     */
    private static void verifySessionLifetime(ServerLevel level, ServerPlayer player) {
        command(player, "summon left2mine:survivor_bot " + (base.getX() + 16) + " 180 " + base.getZ()
                + " {NoAI:1b,Tags:[attempt_guard]}");
        SurvivorBot attempt = find(level, "attempt_guard");
        java.util.UUID attemptId = attempt.getUUID();
        check(attempt.rosterSlot == -1 && attempt.sessionSeed == 0, "In-game command bot remains independent of campaign roster seats");
        CompoundTag saved = attempt.saveWithoutId(new CompoundTag());
        saved.putString("id", "left2mine:survivor_bot");
        attempt.discard();
        attempt = (SurvivorBot) EntityType.loadEntityRecursive(saved, level, e -> e);
        check(attempt != null && level.addFreshEntity(attempt), "In-game command bot survives reloading during the same seed");

        BotRoster.checkpoint(level, base.offset(28, 0, 0));
        check(level.getEntity(attemptId) == attempt, "Checkpoint with the same seed keeps the in-game command bot");

        int oldSeed = MapSavedData.get(level).seed();
        GameSessions.restart(level);
        check(MapSavedData.get(level).seed() != oldSeed && attempt.isRemoved(), "Resetting to a new game seed removes in-game command bots");
        check(level.getEntity(guardId) == guard && level.getEntity(other.getUUID()) == other,
                "Map NPCs placed before the game remain after a reset");
        Entity stale = EntityType.loadEntityRecursive(saved, level, e -> e);
        check(stale != null && !level.addFreshEntity(stale) && level.getEntity(attemptId) == null,
                "Saved bots from an old seed cannot return when their chunk reloads");

        command(player, "summon left2mine:survivor_bot " + (base.getX() + 16) + " 180 " + base.getZ()
                + " {NoAI:1b,mode:follow,Tags:[changed_seed_guard]}");
        SurvivorBot changed = find(level, "changed_seed_guard");
        int current = MapSavedData.get(level).seed();
        // Steps the stored seed by one, wrapping Integer.MAX_VALUE to 1 so the addition cannot
        // overflow.
        MapSavedData.get(level).edit(tag -> tag.putInt("gameSeed", current == Integer.MAX_VALUE ? 1 : current + 1));
        // One manual tick lets the bot see the seed change without waiting for the level tick.
        changed.tick();
        check(changed.isRemoved(), "Changing the seed directly also removes an in-game command bot in follow mode");

        command(player, "summon left2mine:survivor_bot " + (base.getX() + 16) + " 180 " + base.getZ()
                + " {NoAI:1b,Tags:[round_end_guard]}");
        endingNpc = find(level, "round_end_guard");
    }

    /**
     * Summons 24 bots with no character or mode. Each must default to roaming and keep both its
     * character and its mode through a save/load round trip. The set of characters seen must hold
     * more than one entry.
     */
    private static void verifyDefaultCharacters(ServerLevel level, ServerPlayer player) {
        java.util.HashSet<SurvivorCharacter> identities = new java.util.HashSet<>();
        for (int i = 0; i < 24; i++) {
            command(player, "summon left2mine:survivor_bot " + (base.getX() + 10) + " 180 " + base.getZ()
                    + " {NoAI:1b,Tags:[random_character_check]}");
            SurvivorBot bot = find(level, "random_character_check");
            identities.add(bot.character());
            if (!bot.roaming()) {
                throw new IllegalStateException("Omitted mode must default to roaming");
            }
            CompoundTag saved = bot.saveWithoutId(new CompoundTag());
            saved.putString("id", "left2mine:survivor_bot");
            // The reloaded copy is only compared and is never added to the level.
            SurvivorBot reloaded = (SurvivorBot) EntityType.loadEntityRecursive(saved, level, e -> e);
            if (reloaded == null || reloaded.character() != bot.character() || !reloaded.roaming()) {
                throw new IllegalStateException("Saved random character or default mode changed on reload");
            }
            bot.discard();
        }
        check(identities.size() > 1, "Omitting character chooses different random survivors across command summons: " + identities);
        // Records a pass line for the per-summon checks above, which throw directly when they
        // fail.
        check(true, "Omitted mode defaults to roaming and random character identity survives saved entity reload");
    }

    private static SurvivorBot find(ServerLevel level, String tag) {
        // getFirst throws if no survivor bot carries the tag, so a failed summon surfaces as an
        // exception.
        return level.getEntities(BotContent.SURVIVOR.get(), b -> b.getTags().contains(tag)).getFirst();
    }

    private static List<SurvivorBot> bots(ServerLevel level) {
        return new ArrayList<>(level.getEntities(BotContent.SURVIVOR.get(), SurvivorBot::isAlive));
    }

    private static void command(ServerPlayer player, String command) {
        // Runs at permission level 4 with output suppressed, so summon and data commands work
        // without spamming chat.
        player.server.getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4).withSuppressedOutput(), command);
    }

    private static byte[] nbt(CompoundTag tag) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, out);
        return out.toByteArray();
    }

    private static Path evidence() {
        // The evidence folder is the parent of the report path. Path.of throws if the system
        // property is unset.
        return Path.of(System.getProperty("left2mine.combatClientReport")).getParent();
    }

    /**
     * A failing check throws with its message. A passing one appends a PASS line and rewrites the
     * evidence files straight away.
     */
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
        checks.append("PASS: ").append(message).append('\n');
        write();
    }

    /**
     * Overwrites both files with their full current contents on every call.
     */
    private static void write() {
        try {
            Files.writeString(evidence().resolve("checks.txt"), checks);
            Files.writeString(evidence().resolve("trace.txt"), trace);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Holds only the accumulated pass lines.
     */
    static String report() {
        return checks.toString();
    }
}
