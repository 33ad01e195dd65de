/*
 * Runs a scripted check of map game sessions on a live server across separate server processes,
 * with the step chosen by the left2mine.sessionVerification.phase system property. start handles
 * ServerStartedEvent: it finds or builds fixture blocks and adds three fake players. tick handles
 * each ServerTickEvent.Post, counts server ticks and runs the current phase's checks at fixed
 * ticks. The report CompoundTag carries fixture positions, expected block states and seeds from
 * the "first" phase to later ones. Any failed check throws, and every path ends in finish, which
 * saves the world, writes the outcome and halts the server.
 */
package net.alnolia.left2mine.dev;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.PistolItem;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapDoorBlock;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.migration.LegacyRegionReader;
import net.alnolia.left2mine.session.DoorRestoration;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.session.WoodenDoors;

/**
 * All state is static because start and tick are separate event callbacks that share one run; a
 * server process runs only one phase.
 */
public final class SessionVerification {
    /**
     * PLAYERS keeps creation order: entries 0 and 1 are survival participants, and entry 2 is a
     * creative builder that must stay untouched. stoppedAt stays -1 until the reload phase has
     * stopped the session, then holds the tick at which that happened.
     */
    private static final List<ServerPlayer> PLAYERS = new ArrayList<>(); private static CompoundTag report; private static Path output; private static String phase; private static int ticks; private static boolean finished; private static BlockPos door, room, wall, lock, pulse, lazy; private static int priorSeed; private static int stoppedAt = -1;
    /**
     * Stays -1 until the distant marker chunk has entities loaded, then holds that tick so the
     * lazy-reset checks run one tick later.
     */
    private static int lazyReadyTick = -1;
    private SessionVerification() {}

    /**
     * Throws nothing: any exception during setup goes to finish, which records the failure and
     * halts the server.
     */
    public static void start(ServerStartedEvent event) {
        // output is set before the try block so finish can write a failure file even if a later
        // step throws.
        var server = event.getServer(); output = Path.of(System.getProperty("left2mine.sessionVerification.report")); phase = System.getProperty("left2mine.sessionVerification.phase");
        try {
            // Both paths are made real before comparing so links or relative forms cannot hide
            // that the source and the running world are the same folder; the checks change blocks
            // and saved data.
            var source = Path.of(System.getProperty("left2mine.sessionVerification.source")).toRealPath(); check(!source.equals(server.getWorldPath(LevelResource.ROOT).toRealPath()), "Verification requires a disposable copy");
            var level = server.overworld();
            if (phase.equals("first")) {
                // Scans each .mca region file of the source copy in sorted name order, so the same
                // fixture is picked on every run. Each left2mine tile-entity id is counted for the
                // error message. The first saferoom node becomes "room", and the first game door
                // whose live block is a lower door half becomes "door". Its chunk is forced first
                // because the check reads the running level.
                report = new CompoundTag(); TreeMap<String, Integer> tileKinds = new TreeMap<>(); try (Stream<Path> files = Files.list(source.resolve("region"))) { for (var path : files.filter(path -> path.toString().endsWith(".mca")).sorted().toList()) LegacyRegionReader.read(path, (x, z, chunk) -> { var tiles = chunk.getCompound("Level").getList("TileEntities", Tag.TAG_COMPOUND); for (var entry : tiles) { var tile = (CompoundTag) entry; var id = tile.getString("id").toLowerCase(Locale.ROOT); if (id.startsWith("left2mine:")) tileKinds.merge(id, 1, Integer::sum); var pos = new BlockPos(tile.getInt("x"), tile.getInt("y"), tile.getInt("z")); if (id.equals("left2mine:saferoomnode") && !report.contains("room")) report.putLong("room", pos.asLong()); if (id.equals("left2mine:gamedoor") && !report.contains("door")) { force(level, pos); var state = level.getBlockState(pos); if (state.hasProperty(DoorBlock.HALF) && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) report.putLong("door", pos.asLong()); } } }); }
                // The saferoom is required because its entrance and exit drive the checkpoint
                // checks. All built fixtures sit 8 blocks above the map spawn.
                check(report.contains("room"), "Fixture must contain an authored saferoom: " + report + "; found " + tileKinds); var spawn = MapSavedData.get(level).position("spawn").offset(0, 8, 0);
                // With no usable authored door, one is built 3 blocks west of the fixture row, and
                // fixtureDoor marks it for placement below.
                if (!report.contains("door")) { report.putLong("door", spawn.offset(-3, 0, 0).asLong()); report.putBoolean("fixtureDoor", true); }
                // Fixtures lie in a row along x: door at -3, wall at 0, lock at +3, pulse at +5,
                // and a survival spawn later at +7.
                report.putLong("wall", spawn.asLong()); report.putLong("lock", spawn.offset(3, 0, 0).asLong()); report.putLong("pulse", spawn.offset(5, 0, 0).asLong());
                // Lies 1024 blocks away on both axes, 64 chunks, so this chunk stays unloaded
                // unless forced. For example, a spawn x of 100 gives x 1124, chunk 70.
                report.putLong("lazy", spawn.offset(1024, 0, 1024).asLong());
            } else report = NbtIo.readCompressed(output.resolveSibling("first.nbt"), NbtAccounter.unlimitedHeap());
            // Positions go through the report as packed longs, so later phases reuse the same
            // fixtures without scanning again. Later phases read first.nbt next to their own
            // output path, so the first phase's report path must be that file.
            door = BlockPos.of(report.getLong("door")); room = BlockPos.of(report.getLong("room")); wall = BlockPos.of(report.getLong("wall")); lock = BlockPos.of(report.getLong("lock")); pulse = BlockPos.of(report.getLong("pulse")); lazy = BlockPos.of(report.getLong("lazy"));
            // Each chunk must be ticking before its blocks and block entities are read or changed;
            // force blocks until that holds.
            for (var forced : List.of(door, room, wall, lock, pulse, MapSavedData.get(level).position("spawn"))) force(level, forced);
            // node throws if the room has no map block entity, and the entrance and exit come from
            // the room's own configuration.
            var roomNode = node(level, room); var entrance = MapSavedData.position(roomNode.configuration(), "entrance"); var exit = MapSavedData.position(roomNode.configuration(), "exit");
            force(level, entrance); force(level, exit);
            if (phase.equals("first")) {
                // Stone gives the door a floor. Both halves are placed without neighbor updates so
                // the half placed first is not dropped before its partner is set.
                if (report.getBoolean("fixtureDoor")) { level.setBlock(door.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL); var lower = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.EAST).setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT); level.setBlock(door, lower, Block.UPDATE_CLIENTS + Block.UPDATE_KNOWN_SHAPE); level.setBlock(door.above(), lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS + Block.UPDATE_KNOWN_SHAPE); }
                // The fake wall is two blocks high and both get the same state. The lock and
                // seed-resetter blocks use full updates.
                level.setBlock(wall, block("fakewall").setValue(DoorBlock.FACING, Direction.WEST), Block.UPDATE_CLIENTS + Block.UPDATE_KNOWN_SHAPE); level.setBlock(wall.above(), level.getBlockState(wall), Block.UPDATE_CLIENTS + Block.UPDATE_KNOWN_SHAPE); level.setBlock(lock, block("redstonelock"), Block.UPDATE_ALL); level.setBlock(pulse, block("seedresetter"), Block.UPDATE_ALL);
                // Expected states are stored closed and unpowered: restored compares against these
                // after a reset, whatever state the door was placed in.
                report.put("doorLower", NbtUtils.writeBlockState(closed(level.getBlockState(door)))); report.put("doorUpper", NbtUtils.writeBlockState(closed(level.getBlockState(door.above())))); report.put("wallState", NbtUtils.writeBlockState(level.getBlockState(wall)));
            }
            // Each UUID comes from a fixed name, so players match between runs. The teleportTo
            // override also calls moveTo with the same arguments, and assertPlayers relies on the
            // resulting position. All three start at the wall with 3 apples, so the equipment
            // checks show whether a session reset their inventory.
            for (int i = 0; i < 3; i++) { var player = new FakePlayer(level, new GameProfile(UUID.nameUUIDFromBytes(("session-test-" + i).getBytes(StandardCharsets.UTF_8)), "SessionTest" + i)) { @Override public void teleportTo(ServerLevel target, double x, double y, double z, float yaw, float pitch) { super.teleportTo(target, x, y, z, yaw, pitch); moveTo(x, y, z, yaw, pitch); } }; player.setPos(wall.getX(), wall.getY(), wall.getZ()); player.setGameMode(i == 2 ? GameType.CREATIVE : GameType.SURVIVAL); player.getInventory().add(new ItemStack(Items.APPLE, 3)); level.addNewPlayer(player); PLAYERS.add(player); }
        } catch (Exception failure) { finish(server, failure); }
    }

    /**
     * Does nothing before start has read the report path or after finish has run.
     */
    public static void tick(ServerTickEvent.Post event) {
        // data is the map's saved state, which the session commands change and the checks read.
        if (finished || output == null) return; var server = event.getServer(); var level = server.overworld(); var data = MapSavedData.get(level);
        try {
            ++ticks;
            if (phase.equals("first")) first(server, level, data);
            else if (phase.equals("reload")) reload(server, level, data);
            else {
                // The final phase's only checks run at tick 5. Starting with 6 must return 0 while
                // the survival spawn position points 30 blocks up. After a survivalspawn block is
                // placed 7 blocks east and the position moved there, "start survival expert" must
                // return 1 and set difficulty 4.
                if (ticks == 5) { check(!data.inGame() && data.positions("sessionNodes").isEmpty(), "Stopped session survives reopen"); restored(level); check(!node(level, lock).triggered() && !node(level, pulse).triggered(), "Stopped redstone remains reset"); assertNodes(level, data, false); data.edit(tag -> MapSavedData.putPosition(tag, "survivalspawn", wall.offset(9, 30, 0))); command(server, "left2mine start 6", 0); var survivalSpawn = wall.offset(7, 0, 0); level.setBlock(survivalSpawn, block("survivalspawn"), Block.UPDATE_ALL); data.edit(tag -> MapSavedData.putPosition(tag, "survivalspawn", survivalSpawn)); command(server, "left2mine start survival expert", 1); check(data.configuration().getInt("difficulty") == 4 && data.configuration().getBoolean("survivalInGame"), "Survival expert mode"); check(PLAYERS.getFirst().blockPosition().equals(survivalSpawn), "Survival spawn placement"); command(server, "left2mine stop", 1); finish(server, null); }
            }
            // Whatever the phase, a run still unfinished after 120 ticks counts as failed.
            if (ticks > 120) throw new IllegalStateException("Session verification timed out");
        } catch (Exception failure) { finish(server, failure); }
    }

    /**
     * Checks two points of a fresh session in the first process, then saves a running session with
     * staged damage for the reload phase to inspect.
     */
    private static void first(MinecraftServer server, ServerLevel level, MapSavedData data) throws Exception {
        // Random ticking is set to 1000 first so the session's cap of 3, and later its restore,
        // can be seen. A second plain start must return 0. The door is opened, the lock triggered
        // and the upper wall broken, so the restart must bring back all three. The lock cooldown
        // is expected to be the current game time plus 20.
        if (ticks == 5) { if (data.inGame()) command(server, "left2mine stop", 1); level.getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(1000, server); command(server, "left2mine start normal", 1); command(server, "left2mine start", 0); check(data.inGame(), "Session started"); assertPlayers(level, data.position("respawn")); assertNodes(level, data, true); check(!level.getGameRules().getBoolean(GameRules.RULE_NATURAL_REGENERATION), "Session gamerule applied"); check(level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING) == 3, "Campaign caps random block ticks"); report.putInt("startSeed", data.seed()); for (int y = 0; y < 2; y++) { var pos = door.above(y); level.setBlock(pos, level.getBlockState(pos).setValue(DoorBlock.OPEN, true), Block.UPDATE_CLIENTS + Block.UPDATE_KNOWN_SHAPE); } node(level, lock).setTriggered(true); check(DoorRestoration.breakAt(level, wall.above()), "Fake wall destruction hook"); command(server, "left2mine restart", 1); check(data.seed() != report.getInt("startSeed"), "Restart changes seed"); restored(level); check(!node(level, lock).triggered() && node(level, pulse).triggered(), "Reset lock and seed pulse"); check(node(level, lock).number("cooldownTime") == level.getGameTime() + 20, "Lock cooldown"); check(data.configuration().getInt("timesRestarted") == 1, "Restart counted once"); }
        // The entrance is checked open first, then closed by the first participant using it, which
        // must move the respawn checkpoint to the room and lock the entrance. After a restart, the
        // staged damage (broken door and wall, triggered lock) is left in place. The distant
        // marker gets the current seed, and an open birch door is placed 2 blocks east. Its chunk
        // is unforced so the next process starts with it unloaded.
        if (ticks == 20) { check(!node(level, pulse).triggered(), "Seed pulse ends after ten ticks"); var entrance = MapSavedData.position(node(level, room).configuration(), "entrance").above(); check(!GameSessions.entranceClosed(level, entrance), "Outside players cannot advance checkpoint"); for (var player : PLAYERS.subList(0, 2)) player.teleportTo(level, room.getX() + .5, room.getY(), room.getZ() + .5, 0, 0); MapRuntime.setDoor(level, entrance, true, false); level.getBlockState(entrance).useWithoutItem(level, PLAYERS.getFirst(), new BlockHitResult(Vec3.atCenterOf(entrance), Direction.UP, entrance, false)); check(data.position("respawn").equals(room), "Closing authored saferoom advances checkpoint"); assertNodes(level, data, true); check(level.getBlockState(entrance).getValue(MapDoorBlock.LOCKED), "Entrance locked behind team"); command(server, "left2mine restart", 1); assertPlayers(level, room); check(level.getBlockState(entrance).getValue(MapDoorBlock.LOCKED), "Checkpoint entrance stays locked on restart"); var finalExit = MapSavedData.position(node(level, room).configuration(), "exit").above(); check(!level.getBlockState(finalExit).getValue(MapDoorBlock.LOCKED) && !level.getBlockState(finalExit).getValue(DoorBlock.OPEN), "Checkpoint exit closes and stays unlocked"); check(DoorRestoration.breakAt(level, door.above()), "Game door destruction hook"); check(DoorRestoration.breakAt(level, wall), "Fake wall destruction before save"); node(level, lock).setTriggered(true); force(level, lazy); level.setBlock(lazy.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL); level.setBlock(lazy, block("doorspawn").setValue(DoorBlock.FACING, Direction.SOUTH), Block.UPDATE_ALL); node(level, lazy).edit(tag -> { tag.putInt("doorSeed", data.seed()); tag.putString("doorBlock", "left2mine:gamedoor1"); tag.putBoolean("rightHinge", true); }); var intactDoor = lazy.offset(2, 0, 0); level.setBlock(intactDoor.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS + Block.UPDATE_KNOWN_SHAPE); var birch = Blocks.BIRCH_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.WEST).setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT); level.setBlock(intactDoor, birch, Block.UPDATE_CLIENTS + Block.UPDATE_KNOWN_SHAPE); level.setBlock(intactDoor.above(), birch.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS + Block.UPDATE_KNOWN_SHAPE); WoodenDoors.synchronize(level); check(level.getChunkAt(intactDoor).getData(MapBlocks.DOOR_SEED) == data.seed(), "Distant chunk records current door reset seed"); for (int y = 0; y < 2; y++) level.setBlock(intactDoor.above(y), level.getBlockState(intactDoor.above(y)).setValue(DoorBlock.OPEN, true), Block.UPDATE_CLIENTS + Block.UPDATE_KNOWN_SHAPE); report.putInt("savedSeed", data.seed()); report.putInt("savedRestarts", data.configuration().getInt("timesRestarted")); level.setChunkForced(lazy.getX() >> 4, lazy.getZ() >> 4, false); finish(server, null); }
    }

    /**
     * Runs in a new process on the world saved by the first phase, checking what survived and the
     * lazy reset of the distant chunk.
     */
    private static void reload(MinecraftServer server, ServerLevel level, MapSavedData data) throws Exception {
        // Broken door and wall blocks must now be doorspawn markers. After the restart, the
        // distant chunk must still be unloaded. Once forced, it must still hold the old saved seed
        // and the open birch door, because no reset has touched it yet.
        if (ticks == 5) { check(data.inGame() && data.seed() == report.getInt("savedSeed"), "Running session and seed survive process restart"); check(level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING) == 3, "Random tick cap survives restart"); check(data.position("respawn").equals(room), "Checkpoint survives process restart"); check(MapRuntime.is(level.getBlockState(door), "doorspawn") && MapRuntime.is(level.getBlockState(wall), "doorspawn"), "Broken blocks stay broken within same run"); check(node(level, lock).triggered(), "Triggered lock survives same-run reload"); check(!level.hasChunk(lazy.getX() >> 4, lazy.getZ() >> 4), "Distant legacy marker is unloaded before reset"); priorSeed = data.seed(); command(server, "left2mine restart", 1); check(data.seed() != priorSeed && data.configuration().getInt("timesRestarted") == report.getInt("savedRestarts") + 1, "Persistent restart count and new seed"); restored(level); assertPlayers(level, room); assertNodes(level, data, true); check(!level.hasChunk(lazy.getX() >> 4, lazy.getZ() >> 4), "Restart did not load the distant marker chunk"); force(level, lazy); check(level.getChunkAt(lazy).getData(MapBlocks.DOOR_SEED) == report.getInt("savedSeed"), "Door reset seed survives a separate server process"); check(level.getBlockState(lazy.offset(2, 0, 0)).getValue(DoorBlock.OPEN), "Unloaded intact door was still open before lazy reset"); }
        // Waits for the distant chunk's entities to load, then one more tick so its block entities
        // tick once. The marker must then be a closed-orientation oak door facing north, and both
        // birch halves closed with facing and hinge kept. The first stop must return 1 and the
        // second 0. The session must also restore the lobby spawn, regeneration and random tick
        // speed 1000.
        if (ticks >= 25 && stoppedAt < 0) { if (!level.areEntitiesLoaded(new ChunkPos(lazy).toLong()) && ticks < 225) return; if (lazyReadyTick < 0) { lazyReadyTick = ticks; return; } check(level.getBlockState(lazy).is(Blocks.OAK_DOOR), "Unloaded legacy marker restores on normal block-entity tick: " + level.getBlockState(lazy) + "; ticking=" + level.getChunkSource().isPositionTicking(new ChunkPos(lazy).toLong()) + "; seed=" + data.seed() + "; data=" + (level.getBlockEntity(lazy) instanceof MapBlockEntity marker ? marker.configuration() : "none")); check(level.getBlockState(lazy).getValue(DoorBlock.FACING) == Direction.NORTH && level.getBlockState(lazy).getValue(DoorBlock.HINGE) == DoorHingeSide.RIGHT, "Legacy marker orientation/hinge"); for (int y = 0; y < 2; y++) { var lower = level.getBlockState(lazy.offset(2, y, 0)); check(lower.is(Blocks.BIRCH_DOOR) && !lower.getValue(DoorBlock.OPEN) && lower.getValue(DoorBlock.FACING) == Direction.WEST && lower.getValue(DoorBlock.HINGE) == DoorHingeSide.RIGHT, "Unloaded intact vanilla door closes with both halves and orientation preserved"); } check(!node(level, pulse).triggered(), "Reload reset pulse ends"); command(server, "left2mine stop", 1); command(server, "left2mine stop", 0); check(!data.inGame(), "Session stops"); assertNodes(level, data, false); check(PLAYERS.getFirst().blockPosition().equals(level.getSharedSpawnPos()), "Stop returns players to lobby"); check(level.getGameRules().getBoolean(GameRules.RULE_NATURAL_REGENERATION), "Stop restores regeneration"); check(level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING) == 1000, "Stop restores map random tick speed"); stoppedAt = ticks; }
        // The 15 extra ticks after stopping let later ticks run before finish saves and halts.
        if (stoppedAt >= 0 && ticks >= stoppedAt + 15) finish(server, null);
    }

    /**
     * Only the first two players are participants. Their position must be block-centred (x and z
     * at +.5). While a session runs, each must hold exactly one pistol, in slot 1, with 15 rounds
     * and no apples; otherwise the inventory must be empty. The creative third player must keep
     * its 3 apples.
     */
    private static void assertPlayers(ServerLevel level, BlockPos spawn) { for (var player : PLAYERS.subList(0, 2)) { check(player.blockPosition().equals(spawn) && player.getX() == spawn.getX() + .5 && player.getZ() == spawn.getZ() + .5, "Participant at centered spawn"); boolean playing = MapSavedData.get(level).inGame(); check(player.gameMode.getGameModeForPlayer() == GameType.ADVENTURE, "Participant mode reset"); check(playing ? player.getInventory().countItem(CombatContent.PISTOL.get()) == 1 && player.getInventory().getItem(1).is(CombatContent.PISTOL.get()) && PistolItem.ammo(player.getInventory().getItem(1)) == 15 && player.getInventory().countItem(Items.APPLE) == 0 : player.getInventory().isEmpty(), "Participant equipment reset"); check(player.getHealth() == player.getMaxHealth() && player.getFoodData().getFoodLevel() == 20, "Participant health and hunger reset"); } check(PLAYERS.get(2).isCreative() && PLAYERS.get(2).getInventory().countItem(Items.APPLE) == 3, "Creative builder unaffected"); }
    /**
     * Each child of the spawn and room nodes whose block path is in MapRuntime.CHILDREN is ticked
     * once before the check, so its active flag reflects the current session. A child must be
     * active only when running and listed in sessionNodes. While running, sessionNodes must not be
     * empty.
     */
    private static void assertNodes(ServerLevel level, MapSavedData data, boolean running) { for (var parent : List.of(data.position("spawn"), room)) for (var child : node(level, parent).children()) if (level.getBlockEntity(child) instanceof MapBlockEntity childNode && MapRuntime.CHILDREN.contains(BuiltInRegistries.BLOCK.getKey(childNode.getBlockState().getBlock()).getPath())) { MapRuntime.tick(childNode); check(childNode.flag("active") == (running && data.positions("sessionNodes").contains(child)), "Child activation at " + child); } check(!running || !data.positions("sessionNodes").isEmpty(), "Imported parent has active linked children"); }
    /**
     * Compares serialized block states, so facing, hinge, half and open all have to match what the
     * first phase stored.
     */
    private static void restored(ServerLevel level) { check(NbtUtils.writeBlockState(level.getBlockState(door)).equals(report.getCompound("doorLower")), "Door lower restored with original orientation and hinge"); check(NbtUtils.writeBlockState(level.getBlockState(door.above())).equals(report.getCompound("doorUpper")), "Door upper restored"); check(NbtUtils.writeBlockState(level.getBlockState(wall)).equals(report.getCompound("wallState")) && NbtUtils.writeBlockState(level.getBlockState(wall.above())).equals(report.getCompound("wallState")), "Both fake wall blocks restored"); }
    /**
     * The command runs with the server's own command source, and its integer result must equal
     * expected. 0 is used where a command is meant to be rejected.
     */
    private static void command(MinecraftServer server, String command, int expected) throws Exception { int result = server.getCommands().getDispatcher().execute(command, server.createCommandSourceStack()); check(result == expected, "Command result: " + command); }
    /**
     * Throws instead of returning null, so a missing fixture fails the run with its position.
     */
    private static MapBlockEntity node(ServerLevel level, BlockPos pos) { if (level.getBlockEntity(pos) instanceof MapBlockEntity node) return node; throw new IllegalStateException("Missing map block entity at " + pos); }
    /**
     * name must be a key in MapBlocks.BY_NAME, or the lookup fails before get is called.
     */
    private static BlockState block(String name) { return MapBlocks.BY_NAME.get(name).get().defaultBlockState(); }
    private static BlockState closed(BlockState state) { return state.setValue(DoorBlock.OPEN, false).setValue(DoorBlock.POWERED, false); }
    /**
     * Forces the chunk, then runs queued chunk-source tasks until the position ticks, parking 1 ms
     * when none is pending. It gives up after 30 s (30_000_000_000 ns) and fails the check.
     */
    private static void force(ServerLevel level, BlockPos pos) { level.setChunkForced(pos.getX() >> 4, pos.getZ() >> 4, true); LevelChunk chunk = level.getChunkAt(pos); long deadline = System.nanoTime() + 30_000_000_000L; while (!level.getChunkSource().isPositionTicking(chunk.getPos().toLong()) && System.nanoTime() < deadline) if (!level.getChunkSource().pollTask()) LockSupport.parkNanos(1_000_000L); check(level.getChunkSource().isPositionTicking(chunk.getPos().toLong()), "Fixture chunk ready to tick at " + pos); }
    /**
     * Every assertion goes through here, so a failed condition ends the run through the caller's
     * catch.
     */
    private static void check(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }

    /**
     * Players are removed and forced chunks released before saving, so they are not written into
     * the world. The outcome is written as a .success or .failure file next to the
     * report. The server always halts, whatever the outcome.
     */
    private static void finish(MinecraftServer server, Exception failure) {
        // Set first so tick ignores any later ticks while saving and halting.
        finished = true;
        // A failure passed in is rethrown so it takes the same path as a failure while saving,
        // which logs it and writes the .failure file.
        try { if (failure != null) throw failure; for (var player : PLAYERS) server.overworld().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED); for (long chunk : server.overworld().getForcedChunks().toLongArray()) { var pos = new ChunkPos(chunk); server.overworld().setChunkForced(pos.x, pos.z, false); } server.saveEverything(true, true, true); Files.createDirectories(output.getParent()); NbtIo.writeCompressed(report, output); Files.writeString(output.resolveSibling(output.getFileName() + ".success"), "Session " + phase + " passed after " + ticks + " server ticks."); LogUtils.getLogger().info("SESSION VERIFICATION PASSED: {}", phase); }
        catch (Exception exception) { LogUtils.getLogger().error("SESSION VERIFICATION FAILED: {}", phase, exception); try { Files.writeString(output.resolveSibling(output.getFileName() + ".failure"), exception.toString()); } catch (Exception ignored) {} }
        finally { server.halt(false); }
    }
}
