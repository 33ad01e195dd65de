/*
 * Runs the lifecycle of a map game session on a ServerLevel: starting it, restarting from the
 * current checkpoint, stopping it, and moving the checkpoint forward when survivors shut
 * themselves into the next saferoom. Session state lives in the MapSavedData tag, which other
 * runtime classes also read, and each transition follows the same order: edit the tag, activate
 * the checkpoint's child nodes, reset players and bots, then resynchronize MapRuntime. The random
 * tick speed rule is replaced for the duration of a session, and its earlier value is stored so
 * that stop can put it back. When the checkpoint room has an exit door, the director timers are
 * frozen until exitOpened shifts them by the time spent waiting.
 */
package net.alnolia.left2mine.session;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.InfectedCleanup;
import net.alnolia.left2mine.combat.PlayerFeedback;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;

@EventBusSubscriber(modid = "left2mine")
public final class GameSessions {
    /**
     * The presence of this key in map data means a pre-session tick speed is waiting to be
     * restored.
     */
    private static final String ORIGINAL_RANDOM_TICK_SPEED = "originalRandomTickSpeed";
    private static final int CAMPAIGN_RANDOM_TICK_SPEED = 3;
    private GameSessions() {}

    @SubscribeEvent
    public static void serverStarted(ServerStartedEvent event) {
        // Boolean.getBoolean reads a JVM system property, so the check passes only when that
        // property is the string "true" (case-insensitive).
        if (Boolean.getBoolean("left2mine.verification.freezeRuntime")) return;
        ServerLevel level = event.getServer().overworld();
        // A session saved as running is still running after a server restart, so its campaign tick
        // speed is applied again; the stored original is not replaced.
        if (MapSavedData.get(level).inGame()) useCampaignRandomTickSpeed(level);
    }

    /**
     * Stores the current rule value only when no value is stored yet, so repeated calls from
     * start, restart or server start keep the value from before the session rather than 3. For
     * example, a world at 5 stores 5 and is set to 3, and a later call sees 3 and stores nothing.
     */
    private static void useCampaignRandomTickSpeed(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        int original = level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        if (!data.contains(ORIGINAL_RANDOM_TICK_SPEED)) {
            data.edit(tag -> tag.putInt(ORIGINAL_RANDOM_TICK_SPEED, original));
        }
        if (original != CAMPAIGN_RANDOM_TICK_SPEED) level.getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(CAMPAIGN_RANDOM_TICK_SPEED, level.getServer());
    }

    /**
     * Does nothing if no value is stored; removing the key afterwards lets the next start record a
     * fresh original.
     */
    private static void restoreRandomTickSpeed(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        if (!data.contains(ORIGINAL_RANDOM_TICK_SPEED)) return;
        int original = data.intValue(ORIGINAL_RANDOM_TICK_SPEED);
        level.getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(original, level.getServer());
        data.edit(tag -> tag.remove(ORIGINAL_RANDOM_TICK_SPEED));
    }

    /**
     * Checks every precondition before changing any state, writes the session flags, applies game
     * rules, resets the mission, music and bots, then runs the shared reset without counting a
     * restart.
     */
    public static void start(ServerLevel level, int difficulty, boolean survival) {
        MapSavedData data = MapSavedData.get(level);
        if (data.inGame()) throw new IllegalStateException("A game is already running. Use /left2mine restart or /left2mine stop.");
        // Accepts only 1 to 4, so peaceful (0) and out-of-range values are rejected.
        if (difficulty < 1 || difficulty > 4) throw new IllegalStateException("Choose a difficulty above Peaceful: easy, normal, hard or expert.");
        BlockPos spawn = data.position(survival ? "survivalspawn" : "spawn");
        // Throws if the chosen spawn node is missing or of the wrong type, before anything has
        // been written.
        requireParent(level, spawn, survival ? "survivalspawn" : "playerspawn");
        MapRuntime.synchronize(level);
        // Vanilla has no difficulty above HARD, so 4 also maps to HARD; the tag below still stores
        // 4 for the director to read.
        level.getServer().setDifficulty(difficulty == 4 ? Difficulty.HARD : Difficulty.byId(difficulty), true);
        data.edit(tag -> {
            tag.putBoolean("inGame", true); tag.putBoolean("survivalInGame", survival);
            tag.putBoolean("survivalStarted", false); tag.putLong("lastSurvivalTime", 0L);
            // inGame must be set before reset runs, because resetDirector builds campaign pacing
            // only when inGame is true.
            tag.putInt("difficulty", difficulty); tag.putInt("timesRestarted", 0); tag.putLong("gameStartTime", level.getGameTime());
            // lastspawn and respawn are equal, so activate's branch that re-adds the previous
            // checkpoint's items is skipped on a fresh start.
            MapSavedData.putPosition(tag, "lastspawn", spawn); MapSavedData.putPosition(tag, "respawn", spawn);
        });
        level.getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(false, level.getServer());
        level.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(false, level.getServer());
        useCampaignRandomTickSpeed(level);
        MissionCompletion.cancel(level);
        MissionStats.start(level);
        HordeMusicDirector.beginSession(level);
        BotRoster.newGame(level);
        reset(level, false);
        // Survival sessions get no start cue; reset has already sent STOP.
        if (!survival) SessionMusic.send(level, SessionMusic.Kind.START);
    }

    public static void restart(ServerLevel level) {
        if (!MapSavedData.get(level).inGame()) throw new IllegalStateException("No game is running. Use /left2mine start.");
        // A null expectation accepts any checkpoint type, because respawn can be a spawn node or a
        // saferoom.
        requireParent(level, MapSavedData.get(level).position("respawn"), null);
        useCampaignRandomTickSpeed(level);
        reset(level, true);
    }

    /**
     * Shared by start and restart. It picks a new seed, checks for an exit door before editing the
     * tag, and calls activate in restarting mode so that the previous checkpoint's item spawns are
     * refreshed too.
     */
    private static void reset(ServerLevel level, boolean countRestart) {
        MapTips.clear(level);
        SurvivorRuntime.cancelWipe(level);
        MapSavedData data = MapSavedData.get(level); MapRuntime.synchronize(level);
        int seed = nextSeed(level, data.seed());
        boolean waitingForExit = hasExitDoor(level, data.position("respawn"));
        data.edit(tag -> {
            // The elapsed survival time is recorded before the director timers are reset.
            recordSurvivalTime(tag, level.getGameTime());
            tag.putInt("gameSeed", seed);
            if (countRestart) tag.putInt("timesRestarted", tag.getInt("timesRestarted") + 1);
            resetDirector(tag, level);
            if (waitingForExit) pauseCadence(tag, level);
        });
        activate(level, data.position("respawn"), true);
        CombatRuntime.cleanup(level);
        // The loop iterates a snapshot of the player list, and healed players are re-equipped
        // using the new seed.
        for (ServerPlayer player : List.copyOf(level.players())) resetPlayer(player, level, data.position("respawn"), true);
        BotRoster.reset(level, data.position("respawn"));
        // Supplies are spawned after players and bots are reset, so the team size counts the
        // survivors who are now valid.
        spawnSaferoomSupplies(level); MapRuntime.synchronize(level); SurvivalMode.sync(level); SessionMusic.send(level, SessionMusic.Kind.STOP);
    }

    /**
     * For every loaded saferoom node, collects item spawns among its children that lie within 15
     * blocks (225 is 15 squared) and link back to that room. The LinkedHashSet drops spawns
     * reached from more than one room while keeping the order they were found in.
     */
    private static void spawnSaferoomSupplies(ServerLevel level) {
        List<MapBlockEntity> rooms = MapRuntime.loadedNodes(level).stream().filter(node -> !node.isRemoved() && MapRuntime.is(node.getBlockState(), "saferoomnode")).toList();
        LinkedHashSet<MapBlockEntity> items = new LinkedHashSet<>();
        for (MapBlockEntity room : rooms) for (BlockPos pos : room.children()) {
            if (pos.distSqr(room.getBlockPos()) > 225.0) continue;
            // Loads the chunk so that getBlockEntity can find the child even when it sits in an
            // unloaded chunk.
            level.getChunkAt(pos);
            if (level.getBlockEntity(pos) instanceof MapBlockEntity item && item.parent().equals(room.getBlockPos()) && room.hasChild(pos) && MapRuntime.is(item.getBlockState(), "itemspawn")) items.add(item);
        }
        // Only survivors that pass SurvivorActor.valid are counted, and that count is passed to
        // each item spawn.
        int teamSize = (int) SurvivorActor.team(level).stream().filter(SurvivorActor::valid).count();
        for (MapBlockEntity item : items) CombatRuntime.spawnItem(level, item, teamSize);
    }

    /**
     * Clears the session tag, rotates the seed, returns non-creative players to the world spawn
     * without healing them, turns natural regeneration back on and restores the tick speed.
     */
    public static void stop(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level); if (!data.inGame()) throw new IllegalStateException("No game is running.");
        MissionCompletion.cancel(level);
        MapTips.clear(level);
        BotRoster.clear(level);
        SurvivorRuntime.cancelWipe(level);
        MapRuntime.synchronize(level);
        int seed = nextSeed(level, data.seed());
        data.edit(tag -> {
            recordSurvivalTime(tag, level.getGameTime());
            tag.putInt("gameSeed", seed);
            // inGame is cleared before resetDirector runs inside the same edit, so no campaign
            // pacing state is created on stop.
            tag.putBoolean("inGame", false); tag.putBoolean("survivalInGame", false); tag.putInt("difficulty", 0);
            resetDirector(tag, level); tag.putBoolean("sessionManaged", true); tag.putLong("sessionGeneration", tag.getLong("sessionGeneration") + 1);
            // The active, horde, boss and session node lists are emptied so that no spawn node
            // stays part of a session.
            for (String key : List.of("activeList", "hordeList", "bossList", "sessionNodes")) tag.put(key, new ListTag());
        });
        HordeMusicDirector.endSession(level); CombatRuntime.cleanup(level);
        // Passing heal false clears the inventory and the equipment stamp without refilling health
        // or handing out gear.
        for (ServerPlayer player : List.copyOf(level.players())) resetPlayer(player, level, level.getSharedSpawnPos(), false);
        level.getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(true, level.getServer());
        restoreRandomTickSpeed(level);
        MapRuntime.synchronize(level); SurvivalMode.sync(level); SessionMusic.send(level, SessionMusic.Kind.STOP);
    }

    /**
     * nextInt(Integer.MAX_VALUE - 1) returns 0 to MAX_VALUE - 2, so after adding 1 the seed falls
     * between 1 and MAX_VALUE - 1 and is never 0. The loop draws again until the seed differs from
     * the previous one, so two seeds in a row are never equal.
     */
    private static int nextSeed(ServerLevel level, int previous) {
        int seed;
        do seed = level.random.nextInt(Integer.MAX_VALUE - 1) + 1; while (seed == previous);
        return seed;
    }

    private static void recordSurvivalTime(CompoundTag tag, long time) {
        SurvivalMode.finish(tag, time);
    }

    /**
     * Clears director bursts, history, boss limits, timer keys and counters, and sets the
     * last-event times to the current tick. lastBossTime is moved back by a random 0 to 999 ticks,
     * so boss timing does not begin from the same point every reset.
     */
    private static void resetDirector(CompoundTag tag, ServerLevel level) {
        SpecialDirector.clearBurst(tag);
        SpecialDirector.clearHistory(tag);
        BossLimit.reset(tag);
        tag.remove("seenZombieSpawns"); tag.remove("directorPacing");
        tag.remove("directorCadenceWaitingForExit"); tag.remove("directorCadencePausedAt");
        for (String key : List.of("panicWarnTime","automaticHordeWarning","panicDelay","panicScreamTime",
                                  "hordeMusicUntil","panicWavesLeft","tankFightActive",
                                  "tankCombatUntil","specialPauseUntil","manualBossRequest","forcedBossKind")) tag.remove(key);
        for (String key : List.of("wanderingCount","lurkingCount","hordeCount","specialCount","bossCount")) tag.putInt(key, 0);
        for (String key : List.of("readyToPanic","readyToBoss","readyToSpecial","inPanicEvent")) tag.putBoolean(key, false);
        tag.put("lurkingSpecialList", new ListTag()); tag.putBoolean("directorEnabled", true);
        tag.putLong("pauseTime", -1);
        tag.putLong("lastPanicTime", level.getGameTime()); tag.putLong("lastSpecialTime", level.getGameTime());
        tag.putLong("lastSpecialDropTime", level.getGameTime());
        tag.putLong("lastBossTime", level.getGameTime() - level.random.nextInt(1000));
        // Campaign only: a random pacing state is created, and the panic and special timers are
        // moved back by its initial offset, so those events are not all timed from zero.
        if (tag.getBoolean("inGame") && !tag.getBoolean("survivalInGame")) {
            DirectorPacing.State pacing = DirectorPacing.State.randomStart(level.random,
                    tag.getInt("difficulty"));
            tag.put("directorPacing", pacing.save());
            int elapsed = pacing.initialTimerOffsetTicks(tag.getInt("difficulty"));
            tag.putLong("lastPanicTime", level.getGameTime() - elapsed);
            tag.putLong("lastSpecialTime", level.getGameTime() - elapsed);
        }
    }

    /**
     * Returns true only if the room is a saferoom node with exitX configured, its exit position
     * holds a saferoom door node that belongs to this room, and the block above that node is a
     * saferoom door.
     */
    private static boolean hasExitDoor(ServerLevel level, BlockPos roomPos) {
        if (!(level.getBlockEntity(roomPos) instanceof MapBlockEntity room)
                || !MapRuntime.is(room.getBlockState(), "saferoomnode") || !room.has("exitX")) return false;
        BlockPos exit = MapSavedData.position(room.configuration(), "exit");
        return level.getBlockEntity(exit) instanceof MapBlockEntity marker
                && marker.parent().equals(roomPos)
                && MapRuntime.is(marker.getBlockState(), "saferoomdoornode")
                && MapRuntime.is(level.getBlockState(exit.above()), "saferoomdoor");
    }

    /**
     * Marks the cadence as paused and records the tick; exitOpened later reads both keys.
     */
    private static void pauseCadence(CompoundTag tag, ServerLevel level) {
        tag.putBoolean("directorCadenceWaitingForExit", true);
        tag.putLong("directorCadencePausedAt", level.getGameTime());
    }

    /**
     * Runs when the current checkpoint's exit door (not an entrance) is opened while the cadence
     * is paused, and moves the four last-event times forward by the length of the pause. For
     * example, paused at tick 1000 and opened at 1600 adds 600 to each, so the time since each
     * event counts only from the door opening.
     */
    public static void exitOpened(ServerLevel level, BlockPos lowerDoor) {
        MapSavedData data = MapSavedData.get(level);
        if (!data.booleanValue("directorCadenceWaitingForExit")
                || !(level.getBlockEntity(lowerDoor.below()) instanceof MapBlockEntity marker)
                || !MapRuntime.is(marker.getBlockState(), "saferoomdoornode")
                || marker.flag("entrance") || !marker.parent().equals(data.position("respawn"))) return;
        long now = level.getGameTime();
        data.edit(tag -> {
            // Clamped at zero so the timers are never moved backwards.
            long paused = Math.max(0, now - tag.getLong("directorCadencePausedAt"));
            for (String key : List.of("lastPanicTime", "lastSpecialTime", "lastSpecialDropTime",
                    "lastBossTime")) tag.putLong(key, tag.getLong(key) + paused);
            tag.remove("directorCadenceWaitingForExit");
            tag.remove("directorCadencePausedAt");
        });
    }

    /**
     * With expected set, the node must be of that type; with null, it must be a player spawn, a
     * survival spawn or a saferoom node. Otherwise it throws with the position in the message.
     */
    private static MapBlockEntity requireParent(ServerLevel level, BlockPos pos, String expected) {
        if (!(level.getBlockEntity(pos) instanceof MapBlockEntity node)
                || (expected != null && !MapRuntime.is(node.getBlockState(), expected))
                || (expected == null && !Set.of("left2mine:playerspawn", "left2mine:survivalspawn",
                "left2mine:saferoomnode").contains(MapRuntime.name(node.getBlockState())))) {
            throw new IllegalStateException("The map's " + (expected == null ? "checkpoint" : expected) + " node is missing at " + pos.toShortString() + ".");
        }
        return node;
    }

    /**
     * Sorts the parent's children that still link back to it into zombie, horde and boss lists,
     * while all spawn and item nodes go into the session set. It saves these lists, plans boss
     * limits from the boss list, then ticks every session node once.
     */
    private static void activate(ServerLevel level, BlockPos parentPos, boolean restarting) {
        MapSavedData data = MapSavedData.get(level); MapBlockEntity parent = requireParent(level, parentPos, null);
        Set<BlockPos> all = new LinkedHashSet<>(); ArrayList<BlockPos> active=new ArrayList<>(); ArrayList<BlockPos> horde=new ArrayList<>(); ArrayList<BlockPos> boss=new ArrayList<>();
        for (BlockPos pos : parent.children()) {
            if (!(level.getBlockEntity(pos) instanceof MapBlockEntity child) || !child.parent().equals(parentPos)) continue;
            switch (MapRuntime.name(child.getBlockState())) {
                // Children may be listed more than once, so the contains checks keep each list
                // free of duplicates.
                case "left2mine:zombiespawn" -> { if (!active.contains(pos)) active.add(pos); all.add(pos); }
                case "left2mine:hordespawn" -> { if (!horde.contains(pos)) horde.add(pos); all.add(pos); }
                case "left2mine:bossspawn" -> { if (!boss.contains(pos)) boss.add(pos); all.add(pos); }
                case "left2mine:itemspawn" -> all.add(pos);
                default -> {}
            }
        }
        // On a restart from a different room, item spawns of the previous checkpoint are added so
        // they are refreshed too.
        if (restarting && !data.position("lastspawn").equals(parentPos)
                && level.getBlockEntity(data.position("lastspawn")) instanceof MapBlockEntity previous) {
            for (BlockPos pos : previous.children()) if (MapRuntime.is(level.getBlockState(pos), "itemspawn")
                    && level.getBlockEntity(pos) instanceof MapBlockEntity child && child.parent().equals(previous.getBlockPos()))
                all.add(pos);
        }
        // Zombie spawns are ordered nearest first. For example, children at squared distances 16
        // and 4 are stored as 4, then 16.
        active.sort(Comparator.comparingDouble(candidate -> candidate.distSqr(parentPos)));
        data.edit(tag -> {
            // sessionGeneration goes up on every activation and every stop.
            tag.putBoolean("sessionManaged", true); tag.putLong("sessionGeneration", tag.getLong("sessionGeneration") + 1);
            MapSavedData.putPositions(tag, "activeList", active); MapSavedData.putPositions(tag, "hordeList", horde);
            MapSavedData.putPositions(tag, "bossList", boss); MapSavedData.putPositions(tag, "sessionNodes", all);
            BossLimit.plan(tag, boss, level.random);
        });
        for (BlockPos pos : all) if (level.getBlockEntity(pos) instanceof MapBlockEntity child) MapRuntime.tick(child);
        MapRuntime.synchronize(level);
    }

    /**
     * Creative players are left untouched. Everyone else is moved to adventure mode with an empty
     * inventory, then either healed and equipped using the session seed or stripped of their
     * equipment stamp, and placed at the block centre with velocity cleared.
     */
    public static void resetPlayer(ServerPlayer player, ServerLevel level, BlockPos spawn, boolean heal) {
        if (player.isCreative()) return;
        SurvivorRuntime.reset(player); player.removeAllEffects(); player.setGameMode(GameType.ADVENTURE); PlayerFeedback.clear(player); player.closeContainer();
        player.getInventory().clearContent();
        if (heal) {
            player.setHealth(player.getMaxHealth()); player.setAbsorptionAmount(0.0f); player.getFoodData().setFoodLevel(20);
            player.clearFire(); player.fallDistance = 0.0f; CombatRuntime.equip(player, MapSavedData.get(level).seed());
        } else CombatRuntime.clearEquipmentStamp(player);
        // The +0.5 offsets place the player at the centre of the block, and the current yaw and
        // pitch are kept.
        player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO); player.inventoryMenu.broadcastChanges();
    }

    /**
     * Returns true and advances the checkpoint when the unswitched entrance door of a saferoom is
     * closed with every living, non-creative, non-spectator player inside. Otherwise it returns
     * false with no side effects.
     */
    public static boolean entranceClosed(ServerLevel level, BlockPos lowerDoor) {
        MapSavedData data = MapSavedData.get(level);
        if (!data.inGame() || !(level.getBlockEntity(lowerDoor.below()) instanceof MapBlockEntity marker)
                || !MapRuntime.is(marker.getBlockState(), "saferoomdoornode")
                || !marker.flag("entrance") || marker.flag("switched")) return false;
        BlockState state = level.getBlockState(lowerDoor);
        if (!MapRuntime.is(state, "saferoomdoor") || state.getValue(DoorBlock.OPEN)) return false;
        List<ServerPlayer> players = level.players().stream().filter(player -> !player.isCreative() && !player.isSpectator() && player.isAlive()).toList();
        // With nobody counted, the check would pass trivially, so an empty team never triggers a
        // checkpoint.
        if (players.isEmpty()) return false;
        Direction facing = state.getValue(DoorBlock.FACING);
        // Every living survivor must be near the saferoom and on its side of the closed door.
        for (ServerPlayer player : players) {
            // 25 is 5 squared, so each player must stand within five blocks of the saferoom node.
            if (marker.parent().distSqr(player.blockPosition()) > 25.0) return false;
            switch (facing) {
                // Each case holds the player to the room side of the door plane, with a small
                // margin. For example, with NORTH and the door at z 10, a player at z 10.5 passes
                // (9.9 is not more than 10), while one at z 10.7 fails (10.1).
                case NORTH -> { if (player.getZ() - 0.6 > lowerDoor.getZ()) return false; }
                case SOUTH -> { if (player.getZ() - 0.4 < lowerDoor.getZ()) return false; }
                case EAST -> { if (player.getX() - 0.4 < lowerDoor.getX()) return false; }
                case WEST -> { if (player.getX() - 0.6 > lowerDoor.getX()) return false; }
                // Vertical facings cannot belong to a door, so they are rejected.
                default -> { return false; }
            }
        }
        MapBlockEntity parent = requireParent(level, marker.parent(), "saferoomnode");
        // The exit check uses the new room, because the cadence pause must apply to this
        // checkpoint's exit.
        boolean waitingForExit = hasExitDoor(level, parent.getBlockPos());
        InfectedCleanup.checkpoint(level); SurvivorRuntime.cancelWipe(level);
        data.edit(tag -> {
            // The old respawn becomes lastspawn before it is replaced, which lets a later restart
            // re-add the previous room's item spawns.
            MapSavedData.putPosition(tag, "lastspawn", data.position("respawn")); MapSavedData.putPosition(tag, "respawn", parent.getBlockPos());
            resetDirector(tag, level);
            if (waitingForExit) pauseCadence(tag, level);
        });
        activate(level, parent.getBlockPos(), false);
        // Both doors are marked switched, which stops this entrance from triggering again, and
        // each gets the current seed.
        for (String side : List.of("entrance", "exit")) {
            BlockPos pos = MapSavedData.position(parent.configuration(), side);
            if (level.getBlockEntity(pos) instanceof MapBlockEntity door && MapRuntime.is(door.getBlockState(), "saferoomdoornode"))
            { door.edit(tag -> { tag.putBoolean("switched", true); tag.putInt("doorSeed", data.seed()); }); MapRuntime.setDoor(level, pos.above(), false, side.equals("entrance")); }
        }
        for (ServerPlayer player : List.copyOf(level.players())) {
            // Spectators, who count as dead survivors, are revived at the new room with full
            // health and gear.
            if (player.isSpectator()) resetPlayer(player, level, parent.getBlockPos(), true);
            if (!player.isCreative()) SurvivorRuntime.checkpoint(player);
            player.sendSystemMessage(Component.literal("Safe for now. Checkpoint reached."));
        }
        MapTips.clear(level); SessionMusic.send(level, SessionMusic.Kind.SAFEROOM); BotRoster.checkpoint(level, parent.getBlockPos());
        return true;
    }
}
