/*
 * Runs a staged check of the left2mine commands against the integrated server, driven by repeated
 * client calls to tick. The first tick inspects the command tree the client received. Each tick
 * then posts at most one run onto the server thread. run advances the static stage across calls: 0
 * builds a test arena and starts a game, 1 to 3 wait for Tank, Witch and random boss spawns, and 4
 * runs the remaining commands and returns true. A failure on the server thread is stored in
 * failure and rethrown by the next client tick. All state is static, so it is shared by every
 * caller in the JVM.
 */
package net.alnolia.left2mine.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapAuthoring;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.DirectorFeatures;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.session.SpecialDirector;

public final class LegacyCommandVerification {
	/**
	 * Stage 0 only parses these strings, without executing them; each must be consumed completely
	 * and end on an executable node.
	 */
	private static final List<String> RELEASED_SYNTAX = List.of("left2mine", "left2mine help", "left2mine ?", "left2mine help start",
			"left2mine start", "left2mine start 1", "left2mine start 2", "left2mine start 3", "left2mine start 4", "left2mine start 5", "left2mine start 6",
			"left2mine start easy", "left2mine start normal", "left2mine start hard", "left2mine start expert", "left2mine start survival",
			"left2mine stop", "left2mine win", "left2mine panicstart", "left2mine panicstart -1", "left2mine panicstart 3 20",
			"left2mine panicstart 3 20 ignored", "left2mine panicstop", "left2mine clearsurvival", "left2mine tipcreate 1.5 2 -3.25 -1 Legacy map tip",
			"left2mine tipremove 1.5 2 -3.25", "left2mine director enable", "left2mine director disable", "left2mine director spawn horde",
			"left2mine director spawn hunter", "left2mine director spawn smoker", "left2mine director spawn boomer", "left2mine director spawn tank",
			"left2mine director spawn tankangry", "left2mine director spawn witch", "left2mine director spawn special", "left2mine director spawn boss");
	/**
	 * volatile because pending, done and failure are written on the server thread and read on the
	 * client thread; pending stops a second run being queued while one is outstanding.
	 */
	private static volatile boolean pending;
	private static volatile boolean done;
	private static volatile String failure;
	/**
	 * Read and written only inside run, on the server thread; starts at 0, which selects the arena
	 * setup path.
	 */
	private static int stage;
	private static BlockPos base;
	private static BlockPos bossSpawn;
	private static BlockPos bossSpawnOther;
	/**
	 * Counts run calls spent waiting for a boss in stages 1 to 3; more than 80 aborts with
	 * diagnostics, and it is reset once a boss appears.
	 */
	private static int stageWaits;
	private static boolean checkedSuggestions;

	static boolean tick() {
		// Moves a server-side failure onto the client thread, so every later tick keeps throwing
		// it.
		if (failure != null) throw new IllegalStateException(failure);
		if (!checkedSuggestions) {
			var commands = Minecraft.getInstance().getConnection().getCommands();
			var root = commands.getRoot().getChild("left2mine");
			// check throws when the node is missing, so the child lookups below never run on a
			// null root.
			check(root != null, "Client received Left 2 Mine command suggestions");
			for (String name : List.of("help", "?", "stop", "win", "panicstop", "clearsurvival"))
				check(root.getChild(name).getChildren().isEmpty(), "Unused arguments hidden from client: " + name);
			var delay = root.getChild("panicstart").getChild("waves").getChild("delay_ticks");
			check(delay != null && delay.getChildren().isEmpty(), "Panic suggestions end at the descriptive delay_ticks argument");
			check(root.getChild("tipcreate").getChild("position").getChild("duration_ticks") != null, "Tip duration includes tick units");
			checkedSuggestions = true;
		}
		// While a run is queued nothing new is scheduled; once done is set, every call returns
		// true without touching the server.
		if (pending || done) return done;
		pending = true;
		Minecraft mc = Minecraft.getInstance();
		UUID id = mc.player.getUUID();
		mc.getSingleplayerServer().execute(() -> {
			try {
				done = run(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
			} catch (Throwable e) {
				failure = e.toString();
				e.printStackTrace();
			} finally {
				// Clearing pending in finally lets the next tick schedule the next stage even
				// after a failure.
				pending = false;
			}
		});
		// Normally false here, because the task just posted has not yet run.
		return done;
	}

	/**
	 * Handles one stage per call and returns true only when stage 4 completes.
	 */
	private static boolean run(ServerPlayer player) throws Exception {
		ServerLevel level = player.serverLevel();
		MinecraftServer server = level.getServer();
		CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
		// Permission 4 lets the admin commands run, and suppressed output keeps their feedback out
		// of chat.
		CommandSourceStack source = player.createCommandSourceStack().withPermission(4).withSuppressedOutput();
		if (stage == 1) {
			// When no boss is alive, the director is ticked directly with this player, so the
			// queued forced boss can spawn during this poll.
			if (bosses(level).isEmpty()) SpecialDirector.tick(level, List.of(player));
			if (bosses(level).isEmpty()) {
				if (++stageWaits > 80) throw new IllegalStateException("Tank boss spawn timed out: " + bossDiagnostics(level, player));
				return false;
			}
			stageWaits = 0;
			check(bosses(level).equals(List.of(SpecialKind.TANK)), "Tank command produces a Tank at a boss node");
			// The spawn position must equal the bossSiteFirst position stored in the
			// configuration.
			check(bossPosition(level).equals(MapSavedData.position(MapSavedData.get(level).configuration(), "bossSiteFirst")),
					"First boss uses the site selected when this leg began");
			// Removes the live boss, so the next spawn request is refused only by the
			// spent-encounter rule.
			CombatRuntime.cleanup(level);
			check(MapSavedData.get(level).booleanValue("tankSpawnedSinceCheckpoint"), "Tank spawn spends this leg's Tank encounter");
			// A refused spawn returns 0 rather than throwing, so execute is called directly
			// instead of through command.
			check(dispatcher.execute("left2mine director spawn tank", source) == 0, "Another Tank is rejected after the first despawns");
			command(dispatcher, source, "left2mine director spawn witch");
			// Requesting a Witch only records forcedBossKind; the spawn itself is awaited in stage
			// 2.
			check(MapSavedData.get(level).configuration().getString("forcedBossKind").equals("witch"), "Witch queues an authored boss spawn");
			stage = 2;
			return false;
		}
		if (stage == 2) {
			if (bosses(level).isEmpty()) SpecialDirector.tick(level, List.of(player));
			if (bosses(level).isEmpty()) {
				if (++stageWaits > 80) throw new IllegalStateException("Witch boss spawn timed out: " + bossDiagnostics(level, player));
				return false;
			}
			stageWaits = 0;
			check(bosses(level).equals(List.of(SpecialKind.WITCH)), "Witch command produces a Witch at a boss node");
			check(bossPosition(level).equals(MapSavedData.position(MapSavedData.get(level).configuration(), "bossSiteSecond")),
					"Second boss uses its distinct planned site");
			CombatRuntime.cleanup(level);
			MapSavedData data = MapSavedData.get(level);
			check(data.booleanValue("witchSpawnedSinceCheckpoint"), "Witch spawn spends this leg's Witch encounter");
			check(dispatcher.execute("left2mine director spawn witch", source) == 0, "Another Witch is rejected after the first despawns");
			check(dispatcher.execute("left2mine director spawn boss", source) == 0, "Random boss is rejected when both encounters are spent");
			// Captured before restart so the new first site can be compared with it.
			BlockPos previousFirst = MapSavedData.position(data.configuration(), "bossSiteFirst");
			command(dispatcher, source, "left2mine restart");
			check(!data.booleanValue("tankSpawnedSinceCheckpoint") && !data.booleanValue("witchSpawnedSinceCheckpoint"),
					"Restart begins a fresh safe-room leg with both encounters available");
			check(!MapSavedData.position(data.configuration(), "bossSiteFirst").equals(previousFirst),
					"Restart changes the first boss site when another option exists");
			// Both boss nodes are set active again before the random request; the check below
			// expects readyToBoss with no forcedBossKind.
			node(level, bossSpawn).edit(t -> t.putBoolean("active", true));
			node(level, bossSpawnOther).edit(t -> t.putBoolean("active", true));
			command(dispatcher, source, "left2mine director spawn boss");
			check(data.booleanValue("readyToBoss") && !data.configuration().contains("forcedBossKind"),
					"Random boss command retains random boss semantics");
			stage = 3;
			return false;
		}
		if (stage == 3) {
			if (bosses(level).isEmpty()) SpecialDirector.tick(level, List.of(player));
			if (bosses(level).isEmpty()) {
				if (++stageWaits > 80) throw new IllegalStateException("Random boss spawn timed out: " + bossDiagnostics(level, player));
				return false;
			}
			stageWaits = 0;
			// Any single boss kind passes, since this request is random.
			check(bosses(level).size() == 1, "Random boss command produces one enabled boss at the boss node");
			CombatRuntime.cleanup(level);
			// No return here, so the same call falls through into stage 4.
			stage = 4;
		}
		if (stage == 4) {
			MapSavedData data = MapSavedData.get(level);
			command(dispatcher, source, "left2mine director spawn horde");
			// The horde command must leave a warning time later than the current game time.
			check(data.longValue("panicWarnTime") > level.getGameTime(), "Horde command schedules its warning");
			command(dispatcher, source, "left2mine panicstart -1");
			// A wave count of -1 is stored unchanged and starts the event immediately.
			check(data.booleanValue("inPanicEvent") && data.intValue("panicWavesLeft") == -1, "Negative legacy wave value remains accepted");
			command(dispatcher, source, "left2mine panicstop ignored");
			check(!data.booleanValue("inPanicEvent"), "Panic stop retains ignored-argument behavior");
			// With both waves and a delay, the event is not started yet; for example, at game time
			// 1000 panicDelay becomes 1020 with 3 waves left.
			command(dispatcher, source, "left2mine panicstart 3 20");
			check(!data.booleanValue("inPanicEvent") && data.intValue("panicWavesLeft") == 3 && data.longValue("panicDelay") == level.getGameTime() + 20L,
					"Renamed delay argument retains the requested waves and tick delay");
			command(dispatcher, source, "left2mine panicstop");
			// A trailing third argument makes the command act like the bare form: the event starts
			// at once with panicWavesLeft 0.
			command(dispatcher, source, "left2mine panicstart 3 20 ignored");
			check(data.booleanValue("inPanicEvent") && data.intValue("panicWavesLeft") == 0,
					"Three-argument panic command retains released no-argument behavior");
			command(dispatcher, source, "left2mine panicstop");
			// A nonzero record is seeded first, so the reset to 0 can be observed.
			data.edit(t -> t.putLong("bestSurvivalTime", 123L));
			command(dispatcher, source, "left2mine clearsurvival ignored");
			check(data.longValue("bestSurvivalTime") == 0L, "Clear-survival command and ignored arguments");
			// Left-to-right evaluation adds the fractions numerically before concatenating; for
			// example, base (10, 70, -4) gives "10.5 71 -3.75".
			String coords = base.getX() + 0.5 + " " + (base.getY() + 1) + " " + (base.getZ() + 0.25);
			command(dispatcher, source, "left2mine tipcreate " + coords + " -1 Legacy command-block tip");
			check(!data.listEmpty("mapTips"), "Decimal tipcreate syntax");
			// The same coordinates are used so tipremove matches the tip just created.
			command(dispatcher, source, "left2mine tipremove " + coords);
			check(data.listEmpty("mapTips"), "Decimal tipremove syntax");
			command(dispatcher, source, "left2mine stop ignored");
			check(!data.inGame(), "Released stop command and ignored arguments");
			// The only path that returns true, which tick stores in done.
			return true;
		}
		// Stage 0: every released syntax is parsed first, then a game already running is stopped
		// so each start command begins idle.
		for (String text : RELEASED_SYNTAX) parses(dispatcher, source, text);
		if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
		// Base sits 20 blocks above the player, capped at 8 below the build limit, so the five
		// cleared layers above it stay inside the world.
		base = player.blockPosition().atY(Math.min(player.blockPosition().getY() + 20, level.getMaxBuildHeight() - 8));
		// Clears a 25 by 25 area with a stone floor under it; flag 2 sends the changes to clients
		// without neighbour updates.
		for (int x = -6; x <= 18; x++) for (int z = -6; z <= 18; z++) {
			level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
			for (int y = 0; y < 5; y++) level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
		}
		BlockPos campaign = base;
		BlockPos survival = base.offset(6, 0, 0);
		// Both boss nodes are 16 blocks along z from the spawns, 4 blocks apart.
		bossSpawn = base.offset(0, 0, 16);
		bossSpawnOther = base.offset(4, 0, 16);
		level.setBlock(campaign, MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
		level.setBlock(survival, MapBlocks.BY_NAME.get("survivalspawn").get().defaultBlockState(), 3);
		level.setBlock(bossSpawn, MapBlocks.BY_NAME.get("bossspawn").get().defaultBlockState(), 3);
		level.setBlock(bossSpawnOther, MapBlocks.BY_NAME.get("bossspawn").get().defaultBlockState(), 3);
		// A full-width, five-high stone wall at z offset 8 stands between the spawn nodes and the
		// boss nodes.
		for (int x = -6; x <= 18; x++) for (int y = 0; y < 5; y++) {
			level.setBlock(base.offset(x, y, 8), Blocks.STONE.defaultBlockState(), 2);
		}
		MapRuntime.loaded(node(level, campaign));
		MapRuntime.loaded(node(level, survival));
		MapRuntime.loaded(node(level, bossSpawn));
		MapRuntime.loaded(node(level, bossSpawnOther));
		// Both boss nodes are linked from the campaign spawn, giving the first and second boss
		// sites two candidates.
		MapAuthoring.link(level, node(level, campaign), node(level, bossSpawn));
		MapAuthoring.link(level, node(level, campaign), node(level, bossSpawnOther));
		MapSavedData.get(level).edit(t -> {
			MapSavedData.putPosition(t, "spawn", campaign);
			MapSavedData.putPosition(t, "survivalspawn", survival);
		});
		// Normal difficulty, locked by the true argument.
		server.setDifficulty(Difficulty.NORMAL, true);
		check(command(dispatcher, source, "left2mine help") == 1 && command(dispatcher, source, "left2mine ?") == 1,
				"Released help name and question-mark alias execute");
		// Mixed case must select mode 2 without survival, and the numeric mode 6 must select
		// difficulty 4 with survival.
		command(dispatcher, source, "left2mine start NoRmAl");
		assertMode(level, 2, false, "Case-insensitive normal mode");
		command(dispatcher, source, "left2mine stop");
		command(dispatcher, source, "left2mine start 6");
		assertMode(level, 4, true, "Numeric survival-expert mode");
		command(dispatcher, source, "left2mine stop");
		command(dispatcher, source, "left2mine start normal");
		MapSavedData data = MapSavedData.get(level);
		DirectorFeatures.set(level, "horde", true);
		// Every special kind and the horde are enabled, so none of the spawn requests below are
		// blocked by a disabled feature.
		for (SpecialKind kind : SpecialKind.values()) DirectorFeatures.set(level, kind.id(), true);
		// The automatic boss plan is set to 0, so the manual Tank and Witch checks do not depend
		// on an automatic draw.
		data.edit(t -> t.putInt("automaticBossPlan", 0));
		node(level, bossSpawn).edit(t -> t.putBoolean("active", true));
		node(level, bossSpawnOther).edit(t -> t.putBoolean("active", true));
		// bossList must hold exactly the two authored nodes, both active; the message includes
		// diagnostics for a failure.
		check(data.positions("bossList").containsAll(List.of(bossSpawn, bossSpawnOther)) && data.positions("bossList").size() == 2
				&& node(level, bossSpawn).flag("active") && node(level, bossSpawnOther).flag("active"),
				"Both authored boss location options activated: " + bossDiagnostics(level, player));
		command(dispatcher, source, "left2mine director disable");
		check(!data.booleanValue("directorEnabled"), "Director disable");
		command(dispatcher, source, "left2mine director enable");
		check(data.booleanValue("directorEnabled"), "Director enable");
		for (String text : List.of("hunter", "smoker", "boomer")) command(dispatcher, source, "left2mine director spawn " + text);
		command(dispatcher, source, "left2mine director spawn tankangry");
		command(dispatcher, source, "left2mine director spawn special");
		// 10 is the NBT compound tag type; each queued entry's name is read in order.
		List<String> queue = data.configuration().getList("lurkingSpecialList", 10).stream()
				.map(t -> ((CompoundTag)t).getString("name")).toList();
		// Named specials queue their own ids, tankangry queues "tank", and special queues
		// "random".
		check(queue.equals(List.of("hunter", "smoker", "boomer", "tank", "random")), "Released special and angry-Tank queue semantics: " + queue);
		// Unlike tankangry, a plain Tank request uses the forced boss path instead of the lurking
		// queue.
		command(dispatcher, source, "left2mine director spawn tank");
		check(data.booleanValue("readyToBoss") && data.configuration().getString("forcedBossKind").equals("tank"),
				"Tank queues an authored boss spawn");
		stage = 1;
		return false;
	}

	/**
	 * Passes only when the reader has no input left and the parse ends on a node that has a
	 * command.
	 */
	private static void parses(CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source, String text) {
		ParseResults<CommandSourceStack> result = dispatcher.parse(text, source);
		check(!result.getReader().canRead() && result.getContext().getCommand() != null,
				"Unparsed released syntax: " + text + " at '" + result.getReader().getRemaining() + "'");
	}

	/**
	 * Executes through the dispatcher and requires a positive result; a failed parse or command
	 * throws from execute itself.
	 */
	private static int command(CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source, String text) throws Exception {
		int result = dispatcher.execute(text, source);
		check(result > 0, "Command failed: " + text);
		return result;
	}

	private static void assertMode(ServerLevel level, int difficulty, boolean survival, String message) {
		MapSavedData data = MapSavedData.get(level);
		check(data.intValue("difficulty") == difficulty && data.booleanValue("survivalInGame") == survival, message);
	}

	/**
	 * Collects the kind of every live boss SpecialInfected in the level, so a stage can compare
	 * the exact list.
	 */
	private static List<SpecialKind> bosses(ServerLevel level) {
		ArrayList<SpecialKind> result = new ArrayList<>();
		for (Entity entity : level.getAllEntities())
			if (entity instanceof SpecialInfected special && special.kind.boss() && special.isAlive()) result.add(special.kind);
		return result;
	}

	/**
	 * Returns the position of the first live boss found and throws when there is none.
	 */
	private static BlockPos bossPosition(ServerLevel level) {
		for (Entity entity : level.getAllEntities())
			if (entity instanceof SpecialInfected special && special.kind.boss() && special.isAlive()) return special.blockPosition();
		throw new IllegalStateException("No live boss to inspect");
	}

	/**
	 * Built only for timeout and setup failure messages; it reads the map state and the first boss
	 * node, and checks whether that node is visible to the player.
	 */
	private static String bossDiagnostics(ServerLevel level, ServerPlayer player) {
		MapSavedData data = MapSavedData.get(level);
		return "time=" + level.getGameTime()
				+ ", state=" + data.fields("inGame", "inPanicEvent", "directorEnabled", "readyToBoss", "forcedBossKind", "bossCount")
				+ ", bossList=" + data.positions("bossList")
				+ ", node=" + level.getBlockState(bossSpawn)
				+ ", active=" + (level.getBlockEntity(bossSpawn) instanceof MapBlockEntity node && node.flag("active"))
				+ ", visible=" + CombatRuntime.visible(level, bossSpawn, List.of(player))
				+ ", bosses=" + bosses(level);
	}

	/**
	 * A cast without checks: a missing block entity gives null, and a different block entity type
	 * throws ClassCastException.
	 */
	private static MapBlockEntity node(ServerLevel level, BlockPos pos) {
		return (MapBlockEntity)level.getBlockEntity(pos);
	}

	private static void check(boolean value, String message) {
		if (!value) throw new IllegalStateException(message);
	}

	/**
	 * A fixed summary string; it computes nothing and only describes what the completed stages
	 * check.
	 */
	static String report() {
		return "PASS: Client command suggestions hide unused arguments and show delay_ticks/duration_ticks. Every released 1.12 Left 2 "
				+ "Mine command path still parses in the real dispatcher; help/? aliases, numeric and case-insensitive start modes, stop, finite delayed "
				+ "panic and compatibility trailing arguments, survival record clearing, decimal tip create/remove, director enable/disable, horde warning, "
				+ "named/random specials, angry Tank, manual Tank and Witch despite an empty automatic boss draw, one of each per campaign leg with restart "
				+ "reset, and random boss semantics execute against a connected game.\n";
	}

	private LegacyCommandVerification() {
	}
}
