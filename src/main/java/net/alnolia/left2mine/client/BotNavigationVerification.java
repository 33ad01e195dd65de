/*
 * Runs a scripted client-triggered check of survivor-bot navigation on the integrated server's
 * overworld, one step per server tick. The client polls tick(), which records the local player's
 * UUID, rethrows any recorded failure and reports completion. Each overworld tick is timed between
 * the Pre and Post handlers, and the Post handler then advances run() with an incrementing step
 * number. run builds a stone arena at Y 160, starts a session, and at fixed steps checks doors,
 * steps, acid reactions, regroup teleports, detours and catch-up speed, recording each passed
 * check's text. It ends by sampling tick durations with 40 idle infected and no bots versus three
 * bots, which report() summarizes; all state is static and never reset.
 */
package net.alnolia.left2mine.client;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.AcidPool;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorState;

/** Real survivor-bot navigation and following pace in complete server ticks. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BotNavigationVerification {
/**
 * Set once by the first tick() call; active() ignores level ticks until then, so the UUID below is
 * known before run() starts.
 */
private static boolean started;
/**
 * Written on the server thread and read by tick() on the client thread, hence volatile.
 */
private static volatile boolean done;
private static volatile String failure;
private static java.util.UUID player;
private static net.minecraft.core.BlockPos base;
/**
 * Step counter, incremented just before run(), so the first scripted step is 1.
 */
private static int ticks;
/**
 * Taken in the HIGHEST-priority Pre handler so the LOWEST-priority Post handler measures nearly
 * the whole level tick, entity ticks included.
 */
private static long begin;
private static SurvivorBot runner;
private static Vec3 runStart;
private static double oldTravel;
private static double newTravel;
private static final java.util.List<Double> baseline = new java.util.ArrayList<>();
private static final java.util.List<Double> withBots = new java.util.ArrayList<>();
private static final java.util.List<String> passed = new java.util.ArrayList<>();
private static final java.util.List<String> acidTrace = new java.util.ArrayList<>();
/**
 * Bot UUID to the first step on which that bot sensed acid danger.
 */
private static final java.util.Map<java.util.UUID, Integer> acidReactions = new java.util.HashMap<>();
private static final java.util.Set<java.util.UUID> walkedThroughDoor = new java.util.HashSet<>();

/**
 * Needs a non-null local player on the first call; afterwards it only rethrows a failure or
 * returns done.
 */
static boolean tick() {
	if (failure != null) throw new IllegalStateException(failure);
	if (!started) {
		player = Minecraft.getInstance().player.getUUID();
		started = true;
	}
	return done;
}

@SubscribeEvent(priority = EventPriority.HIGHEST)
public static void pre(LevelTickEvent.Pre event) {
	if (active(event.getLevel())) begin = System.nanoTime();
}

private static boolean active(net.minecraft.world.level.Level level) {
	// All of these must hold: the system property is true, tick() has been called, the script is
	// not finished, and the level is the overworld.
	return Boolean.getBoolean("left2mine.botNavigationOnly") && started && !done
			&& level instanceof ServerLevel server && server == server.getServer().overworld();
}

@SubscribeEvent(priority = EventPriority.LOWEST)
public static void post(LevelTickEvent.Post event) {
	if (!active(event.getLevel()) || failure != null) return;
	ServerLevel level = (ServerLevel) event.getLevel();
	ServerPlayer p = level.getServer().getPlayerList().getPlayer(player);
	if (p == null) return;
	// Tick duration in milliseconds.
	double elapsed = (System.nanoTime() - begin) / 1_000_000.0;
	// ticks still holds the previous step here, so this tick is step ticks+1: the baseline window
	// covers steps 1042 to 1240 (after bots are cleared at 900) and the bot window steps 1322 to
	// 1520 (after the roster reset at 1250).
	if (ticks > 1040 && ticks < 1240) baseline.add(elapsed);
	if (ticks > 1320 && ticks < 1520) withBots.add(elapsed);
	// Any throwable is stored as text, which stops further steps and makes the next tick() call
	// throw.
	try { run(level, p, ++ticks); }
	catch (Throwable e) {
		failure = "navigation tick " + ticks + ": " + e;
		e.printStackTrace();
	}
}

private static java.util.List<SurvivorBot> bots(ServerLevel level) {
	// Only living SurvivorBot members of the team count, so dead bots make the count-based checks
	// fail.
	return net.alnolia.left2mine.bot.SurvivorActor.team(level).stream()
			.filter(e -> e instanceof SurvivorBot bot && bot.isAlive()).map(SurvivorBot.class::cast).toList();
}

/**
 * Throws with the check's text on failure; otherwise keeps the text for report().
 */
private static void check(boolean ok, String text) {
	if (!ok) throw new IllegalStateException(text);
	passed.add(text);
}

private static void run(ServerLevel level, ServerPlayer p, int t) {
	if (t == 1) {
		// Stops any running session so the arena can be rebuilt before a fresh start.
		if (net.alnolia.left2mine.map.MapSavedData.get(level).inGame()) GameSessions.stop(level);
		p.setGameMode(net.minecraft.world.level.GameType.ADVENTURE);
		base = p.blockPosition().atY(160);
		// Stone floor one block below base over 41 by 46 columns, with six air blocks cleared
		// above each.
		for (int x = -20; x <= 20; x++) for (int z = -10; z <= 35; z++) {
			level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
			for (int y = 0; y < 6; y++) level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
		}
		// Corridor walls at x of plus and minus 3 from z 2 to 24, five blocks high.
		for (int x = -3; x <= 3; x++) for (int z = 2; z <= 24; z++) for (int y = 0; y < 5; y++)
			if (Math.abs(x) == 3) level.setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
		// Wall across the corridor at z 6 with a single gap at x 0 for the oak door.
		for (int x = -2; x <= 2; x++) for (int y = 0; y < 4; y++) if (x != 0) level.setBlock(base.offset(x, y, 6), Blocks.STONE.defaultBlockState(), 2);
		net.minecraft.world.level.block.state.BlockState door = Blocks.OAK_DOOR.defaultBlockState();
		level.setBlock(base.offset(0, 0, 6), door, 3);
		level.setBlock(base.offset(0, 1, 6), door.setValue(net.minecraft.world.level.block.DoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 3);
		// Opened custom saferoom doors at z 4 and z 8, so bots pass three doorways in a row.
		for (java.util.Map.Entry<String, Integer> entry : java.util.Map.of("gamedoorsaferoom", 4, "saferoomdoor", 8).entrySet()) {
			net.minecraft.world.level.block.state.BlockState open = net.alnolia.left2mine.map.MapBlocks.BY_NAME
					.get(entry.getKey()).get().defaultBlockState().setValue(net.minecraft.world.level.block.DoorBlock.OPEN, true);
			level.setBlock(base.offset(0, 0, entry.getValue()), open, 3);
			level.setBlock(base.offset(0, 1, entry.getValue()), open.setValue(net.minecraft.world.level.block.DoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 3);
		}
		check(net.alnolia.left2mine.map.MapBlocks.DOORS.stream().allMatch(name -> net.alnolia.left2mine.map.MapBlocks.BY_NAME.get(name).get().defaultBlockState().is(BlockTags.DOORS)),
				"Every custom door has the vanilla door tag");
		// Steps: z 10 and 11 get one block, z 12 to 24 get two, so bots climb whole blocks twice.
		for (int x = -2; x <= 2; x++) for (int z = 10; z <= 24; z++)
			for (int y = 0; y < (z < 12 ? 1 : 2); y++)
				level.setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
		// Spawn block at base is registered with the map runtime and stored as the spawn before
		// the session starts.
		level.setBlock(base, net.alnolia.left2mine.map.MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
		net.alnolia.left2mine.session.MapRuntime.loaded((MapBlockEntity) level.getBlockEntity(base));
		net.alnolia.left2mine.map.MapSavedData.get(level).edit(tag ->
				net.alnolia.left2mine.map.MapSavedData.putPosition(tag, "spawn", base));
		GameSessions.start(level, 2, false);
		p.getAbilities().invulnerable = true;
		p.onUpdateAbilities();
		p.teleportTo(level, base.getX() + 0.5, base.getY() + 2, base.getZ() + 20, 180, 0);
	}
	// Between z 3.5 and 8.5 (the door band) a bot may not rise above the floor; passing z 6 marks
	// it as through the vanilla door.
	if (t > 1 && t < 240) for (SurvivorBot b : bots(level)) if (b.getZ() > base.getZ() + 3.5 && b.getZ() < base.getZ() + 8.5) {
		if (b.getY() > base.getY() + 0.05) throw new IllegalStateException("Bot jumps through a level doorway: " + b.position());
		if (b.getZ() > base.getZ() + 6) walkedThroughDoor.add(b.getUUID());
	}
	if (t == 240) {
		check(walkedThroughDoor.size() == 3, "Three bots walk through ordinary and open saferoom doors without jumping");
		// distanceToSqr below 100 means within 10 blocks; Y above base+1.8 means standing on the
		// top step.
		check(bots(level).stream().allMatch(b -> b.getY() > base.getY() + 1.8 && b.distanceToSqr(p) < 100),
				"Three bots open a door and climb whole-block steps");
		// Moving the player to ground level near z 1 makes the bots descend before step 430.
		p.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 1, 0, 0);
	}
	if (t == 430) {
		check(bots(level).stream().allMatch(b -> b.getY() < base.getY() + .3 && b.distanceToSqr(p) < 100),
				"Three bots descend steps and regroup");
		acidReactions.clear();
		acidTrace.clear();
		// Bots are frozen without AI and made invulnerable, then acid is placed under them.
		for (SurvivorBot b : bots(level)) {
			b.teleportTo(base.getX() + 10, base.getY(), base.getZ());
			b.setNoAi(true);
			b.setInvulnerable(true);
		}
		p.teleportTo(level, base.getX() + 10, base.getY(), base.getZ() + 5, 180, 0);
		net.alnolia.left2mine.combat.AcidPool.create(level, new Vec3(base.getX() + 10, base.getY() + 0.1, base.getZ()), false, p);
	}
	if (t == 449) check(bots(level).stream().noneMatch(b -> b.brain.legs.danger(b.position())),
			"No bot reacts during the first 19 ticks after acid lands");
	// putIfAbsent keeps only the first danger step per bot, and that same step re-enables its AI
	// so it can flee.
	if (t >= 450 && t <= 470) for (SurvivorBot b : bots(level))
		if (b.brain.legs.danger(b.position()) && acidReactions.putIfAbsent(b.getUUID(), t) == null) b.setNoAi(false);
	// More than one distinct step proves the reactions are staggered rather than simultaneous.
	if (t == 470) check(acidReactions.size() == 3
			&& new java.util.HashSet<>(acidReactions.values()).size() > 1
			&& Collections.min(acidReactions.values()) >= 450
			&& Collections.max(acidReactions.values()) <= 470,
			"All three bots notice acid on staggered one-to-two-second reaction ticks: " + acidReactions.values());
	// Every tenth step from 430 to 510 the slot, offset, action and danger of each bot are logged
	// for the failure messages.
	if (t >= 430 && t <= 510 && t % 10 == 0) acidTrace.add("tick " + t + " " + bots(level).stream()
			.map(b -> "slot=" + b.rosterSlot + " offset=" + b.position().subtract(Vec3.atLowerCornerOf(base))
					+ " action=" + b.action() + " danger=" + b.brain.legs.danger(b.position())).toList());
	// Any bot inside acid from step 530 to 550 fails at once, with the trace attached.
	if (t >= 530 && t <= 550 && bots(level).stream().anyMatch(b -> b.brain.legs.danger(b.position())))
		throw new IllegalStateException("Bot returned to acid while following: " + acidTrace + "; current "
				+ bots(level).stream().map(b -> b.rosterSlot + " " + b.position().subtract(Vec3.atLowerCornerOf(base)) + " " + b.action()).toList());
	if (t == 530) check(bots(level).size() == 3 && bots(level).stream()
			.noneMatch(b -> b.brain.legs.danger(b.position())),
			"Three living bots leave acid after their individual delayed reactions; trace=" + acidTrace);
	// Turn the player around while the bots follow.
	if (t == 535) p.setYRot(0);
	// Reaching this step means the per-tick guard above never threw, so this only records the
	// text.
	if (t == 550) check(true, "Bots stay out of acid while following, including an unsafe formation slot");
	// Acid is removed and bots are sealed in a one-block stone cell four high at x 10, z 0, twenty
	// blocks from the player, so only a teleport can bring them back.
	if (t == 570) {
		net.alnolia.left2mine.combat.CombatRuntime.cleanup(level);
		for (AcidPool e : List.copyOf(net.alnolia.left2mine.bot.BotTeam.get(level).acid)) e.discard();
		for (SurvivorBot b : bots(level)) b.setInvulnerable(false);
		p.teleportTo(level, base.getX() + 10.5, base.getY(), base.getZ() + 20.5, 180, 0);
		for (SurvivorBot b : bots(level)) b.teleportTo(base.getX() + 10.5, base.getY(), base.getZ() + .5);
		for (int x = 9; x <= 11; x++) for (int z = -1; z <= 1; z++) for (int y = 0; y < 4; y++)
			if (x != 10 || z != 0) level.setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
	}
	if (t == 680) {
		check(bots(level).stream().allMatch(b -> b.distanceToSqr(p) < 100),
				"Unseen bots teleport safely after failed route attempts");
		// A downed bot's regroup must return false and leave its position unchanged.
		SurvivorBot b = bots(level).getFirst();
		b.setNoAi(true);
		var pos = b.position();
		SurvivorState.data(b).putBoolean("down", true);
		check(!b.brain.legs.regroup(p) && b.position().equals(pos),
				"Downed bot cannot use regroup teleport");
		SurvivorState.clear(b);
		b.setNoAi(false);
	}
	if (t == 775) {
		// Wall off the direct line and check that a path around the wall exists.
		SurvivorBot b = bots(level).getFirst();
		b.setNoAi(true);
		b.teleportTo(base.getX() - 15.5, base.getY(), base.getZ() + .5);
		for (int x = -20; x <= -10; x++) for (int y = 0; y < 4; y++)
			level.setBlock(base.offset(x, y, 14), Blocks.STONE.defaultBlockState(), 2);
		// Pathing from x -15 on the near side of the new z 14 wall to z 28 beyond it.
		net.minecraft.world.level.pathfinder.Path route = b.getNavigation().createPath(base.offset(-15, 0, 28), 0);
		check(route != null && route.canReach(), "Survivor navigation finds a detour around an occluding wall: "
				+ (route == null ? "no path" : "nodes=" + route.getNodeCount()
				+ ", end=" + route.getEndNode() + ", reaches=" + route.canReach()));
		// The test wall is removed so the later speed runs are unobstructed.
		for (int x = -20; x <= -10; x++) for (int y = 0; y < 4; y++)
			level.setBlock(base.offset(x, y, 14), Blocks.AIR.defaultBlockState(), 2);
	}
	if (t == 780) {
		// Only the runner keeps AI, so other bots cannot disturb its measured path.
		for (SurvivorBot b : bots(level)) b.setNoAi(true);
		runner = bots(level).getFirst();
		runner.setNoAi(false);
		p.teleportTo(level, base.getX() - 10, base.getY(), base.getZ() + 30, 180, 0);
		runner.teleportTo(base.getX() - 10, base.getY(), base.getZ());
		runner.setDeltaMovement(Vec3.ZERO);
		runner.getNavigation().stop();
		runner.brain.cancel();
	}
	// The first run is forced to a 1.15 speed modifier; the second run from 840 is left to the
	// bot's own catch-up logic.
	if (t > 780 && t < 840) runner.getNavigation().setSpeedModifier(1.15);
	// Starts of two 40-step windows: 800 to 840 and 860 to 900.
	if (t == 800 || t == 860) runStart = runner.position();
	// The second run must cover at least 5% more ground over 40 ticks than the first.
	if (t == 840) {
		oldTravel = runner.position().subtract(runStart).horizontalDistance();
		runner.teleportTo(base.getX() - 10, base.getY(), base.getZ());
		runner.setDeltaMovement(Vec3.ZERO);
		runner.getNavigation().stop();
		runner.brain.cancel();
	}
	if (t == 900) {
		newTravel = runner.position().subtract(runStart).horizontalDistance();
		// Example: an old pace of 6.0 blocks needs a new pace above 6.3.
		check(oldTravel > 1 && newTravel > oldTravel * 1.05,
				"Distant bot closes the gap faster: previous pace " + oldTravel
						+ " blocks, catch-up pace " + newTravel + " blocks over 40 ticks");

		// Close to the survivor, following must reset the speed modifier to normal.
		runner.teleportTo(p.getX(), p.getY(), p.getZ() - 4);
		runner.brain.legs.follow(p, false);
		try {
			// speedModifier is not public on PathNavigation, so it is read by reflection and must
			// equal 1 within 0.001.
			java.lang.reflect.Field speed = net.minecraft.world.entity.ai.navigation.PathNavigation.class
					.getDeclaredField("speedModifier");
			speed.setAccessible(true);
			check(Math.abs(speed.getDouble(runner.getNavigation()) - 1) < .001,
					"Catch-up speed drops to normal immediately near the survivor");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// Runs after the block above in the same step, once the speed check has passed.
	if (t == 900) {
		// Restart the session and spawn 40 idle infected for the tick-time samples.
		GameSessions.restart(level);
		p.teleportTo(level, base.getX() - 10, base.getY(), base.getZ() + 12, 0, 0);
		// Line the bots up beside the player.
		for (SurvivorBot b : bots(level)) b.teleportTo(p.getX() + 2 + b.rosterSlot, p.getY(), p.getZ());
		// Forty frozen, invulnerable infected in a grid five wide and eight deep: x -13 to -9, z
		// 19 to 26.
		for (int i = 0; i < 40; i++) {
			CommonInfected mob = new CommonInfected(CombatContent.COMMON.get(), level);
			mob.setNoAi(true);
			mob.setInvulnerable(true);
			mob.setPos(base.getX() - 13 + i % 5, base.getY(), base.getZ() + 19 + i / 5);
			level.addFreshEntity(mob);
		}
		// Bots are removed for the no-bot baseline window.
		BotRoster.clear(level);
		System.setProperty("left2mine.botsOnly", "false");
	}
	if (t == 1250) {
		System.setProperty("left2mine.botsOnly", "true");
		// The roster is restored near the player so the second sampling window runs with bots.
		BotRoster.reset(level, base.offset(-10, 0, 12));
	}
	if (t == 1530) {
		// Each window yields about 199 samples, so more than 100 each proves sampling ran.
		check(baseline.size() > 100 && withBots.size() > 100,
				"Sampled server level ticks with 40 identical infected and zero/three bots");
		GameSessions.stop(level);
		done = true;
	}
}

/**
 * Picks index min(size-1, floor(size*fraction)) from a sorted copy, such as index 189 for 199
 * samples at 0.95; an empty list makes get(-1) throw.
 */
private static double percentile(java.util.List<Double> values, double fraction) {
	java.util.List<Double> copy = new java.util.ArrayList<>(values);
	Collections.sort(copy);
	return copy.get(Math.min(copy.size() - 1, (int) (copy.size() * fraction)));
}

static String report() {
	return "PASS: " + String.join("; ", passed) + ".\n"
			+ "40-infected level tick p50/p95: zero bots "
			+ percentile(baseline, .5) + " / " + percentile(baseline, .95) + " ms; "
			+ "three bots " + percentile(withBots, .5) + " / " + percentile(withBots, .95)
			+ " ms. Single-run local sample, including entity ticks.\n";
}

/**
 * Static-only holder.
 */
private BotNavigationVerification() {}
}
