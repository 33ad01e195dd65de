/*
 * Runs a staged navigation test on the integrated server: how infected get past fences and ledges.
 * It works one step per server level tick, and only once tick() has been called and the
 * left2mine.fenceOnly system property is true. run is a state machine over static fields. Phase 0
 * builds a stone platform with a fence row at y 180 over the first player. Phase 4 lets a live
 * common chase the crouching survivor, phases 1 and 2 check real director spawns, and this repeats
 * once without fences. Phase 3 then runs two climb cases. Passing checks feed report(); the first
 * failure is stored and rethrown by tick().
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonClimbing;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.CommonDirector;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.SpecialDirector;
import net.alnolia.left2mine.survival.SurvivorState;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class FenceNavigationVerification {
	/**
	 * started, done and failure are the only state tick() reads; the rest is touched only from the
	 * server handler.
	 */
	private static volatile boolean started, done;
	private static volatile String failure;
	/**
	 * age counts ticks within the current phase and is reset on every transition. edgeCase 0 is
	 * the fenced edge and 1 the bare ledge; climbCase 0 is the standalone fence and 1 the wall
	 * topped with a fence.
	 */
	private static int phase, age, edgeCase, climbCase;
	private static BlockPos base, spawn;
	private static CommonInfected runner;
	/**
	 * Latches for the current runner: attacked when survivor health drops below 20, ascent while
	 * climbing, mantle once climb pose 2 is seen.
	 */
	private static boolean ascent, mantle, attacked;
	/**
	 * checks keeps each passed message once for report and failure text; trace holds edge-phase
	 * samples appended only to failure text.
	 */
	private static final List<String> checks = new ArrayList<>();
	private static final List<String> trace = new ArrayList<>();

	/**
	 * The first call arms the server handler, a stored failure is rethrown here, and true means
	 * every phase passed.
	 */
	static boolean tick() {
		started = true;
		if (failure != null) throw new IllegalStateException(failure);
		return done;
	}

	@SubscribeEvent
	public static void server(LevelTickEvent.Post event) {
		// A stored failure, or done, stops all further steps, so a failed run is never retried.
		if (!Boolean.getBoolean("left2mine.fenceOnly") || !started || done || failure != null
				|| !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) return;
		// Any exception, a failed check included, becomes failure text with phase, age, the passed
		// checks and the trace.
		try { run(level, level.players().getFirst()); }
		catch (Exception e) { failure = "phase=" + phase + ", age=" + age + ": " + e + "\n" + String.join("\n", checks) + "\n" + String.join("\n", trace); }
	}

	private static void run(ServerLevel level, ServerPlayer p) {
		if (phase == 0) {
			// Stops any running session and clears bots, combat entities and survivor state so
			// only fixture entities exist.
			if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
			BotRoster.clear(level); CombatRuntime.cleanup(level); SurvivorState.clear(p);
			base = p.blockPosition().atY(180);
			p.setGameMode(GameType.ADVENTURE); p.setHealth(20); p.getAbilities().invulnerable = true; p.onUpdateAbilities();
			// Rebuilds a box of 25 by 37 by 11 blocks: y -1 is a stone floor, and x -8..0 for y
			// 0..3 is a solid platform whose top at y 4 is the ledge. The fence row sits on its
			// east edge at x 0.
			for (int x=-12; x<=12; x++) for (int z=-28; z<=8; z++) for (int y=-1; y<=9; y++) level.setBlock(base.offset(x,y,z),
					y == -1 || (x >= -8 && x <= 0 && y < 4) ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
			fences(level, 4, true);
			spawn = base.offset(-5,4,-24);
			level.setBlock(spawn, MapBlocks.BY_NAME.get("hordespawn").get().defaultBlockState(), Block.UPDATE_ALL);
			// This wall across z -12, between spawn and survivor, is what lets the hidden-director
			// check in edge pass.
			for (int x=-8; x<=-2; x++) for (int y=4; y<=8; y++) level.setBlock(base.offset(x,y,-12), Blocks.STONE.defaultBlockState(), 2);
			// Setup goes straight to phase 4; the order is 4, 1, 2 for each edge case, then 3.
			edge(level,p); phase = 4; age=0; return;
		}
		age++;
		if (phase == 4) {
				positionEdge(p);
				// Samples every 5 ticks up to tick 100, 20 entries, so a missed attack can be
				// diagnosed.
				if (age % 5 == 0 && age <= 100) { var path = runner.getNavigation().getPath(); trace.add("Edge " + edgeCase + " tick=" + age + " mob=" + runner.position() + " climb=" + runner.climbPose() + " sight=" + runner.getSensing().hasLineOfSight(p) + " ground=" + runner.onGround() + " player=" + p.position() + " path=" + (path == null ? "null" : path.isDone() ? "done" : path.getNextNodePos())); }
				// Resetting health to 20 makes each later hit show as a new drop.
				if (p.getHealth() < 20) { attacked = true; p.setHealth(20); }
			if (age == 130) {
				check(attacked, label() + ": common reaches and actually hits the survivor; pos=" + runner.position());
				runner.discard(); p.getAbilities().invulnerable = true; p.onUpdateAbilities(); phase = 1; age = 0;
			}
			return;
		}
		if (phase == 1) {
			// The director runs on its real tick; spawned commons are frozen so they cannot reach
			// the survivor.
			positionEdge(p); CommonDirector.tick(level, List.of(p)); commons(level).forEach(m -> m.setNoAi(true));
			if (age == 25) {
				check(!commons(level).isEmpty(), label() + ": real horde spawns");
				CombatRuntime.cleanup(level);
				// Clears the panic and lurking keys, then queues exactly one boomer for phase 2.
				MapSavedData.get(level).edit(t -> { t.putBoolean("readyToPanic",false); t.putInt("lurkingCount",0); t.remove("lurkingSpecialList"); });
				SpecialDirector.queue(level,"boomer"); phase = 2; age = 0;
			}
			return;
		}
		if (phase == 2) {
			positionEdge(p); SpecialDirector.tick(level, List.of(p));
			var specials = level.getEntitiesOfClass(SpecialInfected.class, new AABB(base).inflate(45));
			specials.forEach(m -> m.setNoAi(true));
			if (age == 25) {
				check(specials.size() == 1, label() + ": real special infected spawns");
				var special = specials.getFirst();
				// Forcing tickCount to the recycle-check value and clearing cached paths makes the
				// next director tick judge this special, which must keep it.
				special.setTarget(p); special.tickCount = special.recycleCheck(); InfectedPaths.clear(level); SpecialDirector.tick(level, List.of(p));
				check(!special.isRemoved(), label() + ": pursuing special is not recycled as unreachable");
				CombatRuntime.cleanup(level); MapSavedData.get(level).edit(t -> t.putBoolean("inGame",false));
				// First pass: removes the fences and reruns edge for the bare ledge; edgeCase
				// becomes 1.
				if (edgeCase++ == 0) { fences(level,4,false); edge(level,p); phase = 4; age = 0; }
				else {
					// The survivor now floats at x+2.2, y+4 over open air east of the platform,
					// with the floor at y-1, so no route may count as reaching it.
					p.teleportTo(level, base.getX()+2.2, base.getY()+4, base.getZ()+.5, 90, 20); p.setOnGround(true); InfectedPaths.clear(level);
					check(!InfectedPaths.findCommon(level, base.offset(-5,4,-3), p).reaches(), "Unsupported air is not snapped to a nearby roof");
					setupClimb(level,p); phase = 3; age = 0;
				}
			}
			return;
		}
		if (phase == 3) {
			if (p.getHealth() < 20) { attacked = true; p.setHealth(20); }
			// While climbing, the runner's box shrunk by 0.005 must touch no collision, so it
			// never overlaps the fence.
			if (runner.climbing()) {
				ascent = true; mantle |= runner.climbPose() == 2;
				for (var shape : level.getBlockCollisions(runner, runner.getBoundingBox().deflate(.005)))
					check(shape.isEmpty(), "Climber stays outside fence collision");
			}
			if (age == 200) {
				check(ascent && mantle, "Actual climb and pull-over: " + climbLabel() + ", pos=" + runner.position());
				// Crossing means ending west of base.x-0.5, past the fence column, after starting
				// at x+4.5 on the east side.
				check(runner.getX() < base.getX() - .5 && runner.onGround(), "Infected gets across " + climbLabel());
				check(attacked, "Infected lands a real attack after crossing " + climbLabel());
				runner.discard();
				// First climb done: rebuild as a fence-topped wall and run phase 3 again.
				if (climbCase++ == 0) { setupClimb(level,p); age = 0; return; }
				p.getAbilities().invulnerable = false; p.onUpdateAbilities(); done = true;
			}
		}
	}

	private static void edge(ServerLevel level, ServerPlayer p) {
		// from is on the platform top, north of the runner's spawn at (-3,4,0).
		positionEdge(p); InfectedPaths.clear(level); BlockPos from = base.offset(-5,4,-3);
		var result = InfectedPaths.findCommon(level, from, p);
		check(result.reaches(), label() + ": full route reaches a usable goal; selected=" + InfectedPaths.targetPosition(p) + ", centre=" + p.blockPosition());
		// The boomer is created but never added to the level; it only probes live navigation.
		var special = SpecialContent.TYPES.get(SpecialKind.BOOMER).get().create(level);
		special.setPos(from.getBottomCenter()); special.setOnGround(true); special.setTarget(p); InfectedPaths.clear(level);
		var path = special.getNavigation().createPath(p, 0);
		check(path != null && path.canReach(), label() + ": live special navigation reaches the same goal");
		if (edgeCase == 0) {
			// With the survivor on the fence top at y+5.5, the target must be base.above(5), the
			// block holding the 1.5-high fence top.
			p.teleportTo(level, base.getX()+.5, base.getY()+5.5, base.getZ()+.5, 90, 20); p.setOnGround(true); InfectedPaths.clear(level);
			check(InfectedPaths.targetPosition(p).equals(base.above(5)) && InfectedPaths.findCommon(level, from, p).reaches(), "Survivor standing on the fence uses its real 1.5-block support height");
			positionEdge(p);
		}
		check(!CombatRuntime.visible(level, spawn, List.of(p)), "Director fixture is hidden");
		// Puts the map into a running panic event with one horde spawn so CommonDirector spawns in
		// phase 1; the seed is 947 or 948 per edge case.
		MapSavedData.get(level).edit(t -> {
			t.putBoolean("inGame",true); t.putInt("gameSeed",947+edgeCase); t.putBoolean("survivalInGame",true); t.putBoolean("survivalStarted",true); t.putBoolean("directorEnabled",false);
			t.putBoolean("readyToPanic",true); t.putBoolean("inPanicEvent",true); t.putInt("lurkingCount",0); t.putInt("hordeCount",0); t.putLong("panicDelay",0); t.putLong("panicWarnTime",0); MapSavedData.putPositions(t,"hordeList",List.of(spawn));
		});
		// The survivor is made vulnerable with full health and no absorption so the runner's hit
		// shows as lost health.
		p.getAbilities().invulnerable = false; p.onUpdateAbilities(); p.setHealth(20); p.setAbsorptionAmount(0); p.invulnerableTime = 0; attacked = false;
		runner = new CommonInfected(CombatContent.COMMON.get(), level); runner.setPos(base.offset(-3,4,0).getBottomCenter());
		runner.setOnGround(true); runner.setTarget(p); level.addFreshEntity(runner);
	}

	private static void positionEdge(ServerPlayer p) {
		// The platform column ends at base.x+1. With the 0.6-wide player box, x+1.22 overlaps it
		// by 0.08 and x+1.29999999 by about 1e-8. Repeating this every tick pins the survivor
		// there.
		p.teleportTo(p.serverLevel(), base.getX()+(edgeCase == 0 ? 1.22 : 1.29999999), base.getY()+4, base.getZ()+.5, 90, 20);
		p.setShiftKeyDown(true); p.setPose(Pose.CROUCHING); p.setOnGround(true);
	}

	private static void setupClimb(ServerLevel level, ServerPlayer p) {
		CombatRuntime.cleanup(level);
		MapSavedData.get(level).edit(t -> { t.putBoolean("inGame",false); t.putBoolean("survivalInGame",false); });
		// Height 0 puts the fence on the floor; height 4 puts it on a four-block wall filling x ≤
		// 0.
		int height = climbCase == 0 ? 0 : 4;
		// Starts at y 0, so the floor at y -1 is kept.
		for (int x=-12; x<=12; x++) for (int z=-28; z<=8; z++) for (int y=0; y<=9; y++)
			level.setBlock(base.offset(x,y,z), x <= 0 && y < height ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
		fences(level,height,true); p.setShiftKeyDown(false); p.setPose(Pose.STANDING); p.getAbilities().invulnerable = false; p.onUpdateAbilities(); p.setHealth(20); p.setAbsorptionAmount(0); p.invulnerableTime = 0;
		// The survivor stands west of the fence on the floor or wall top, facing east toward it.
		p.teleportTo(level, base.getX()-3.5, base.getY()+height, base.getZ()+.5, -90, 20); p.setOnGround(true);
		BlockPos from = base.east(); var probe = new CommonInfected(CombatContent.COMMON.get(), level);
		var route = CommonClimbing.find(level, probe, from, Direction.WEST);
		// The landing must sit at the fence top, height + 1.5: y+1.5 for the standalone fence,
		// y+5.5 on the wall.
		check(route != null && Math.abs(route.landing().y - base.getY() - height - 1.5) < 1.0E-3, "Geometry uses actual 1.5-block fence height: " + climbLabel());
		for (var kind : SpecialKind.values()) check(CommonClimbing.find(level,SpecialContent.TYPES.get(kind).get().create(level),from,Direction.WEST) != null, kind + " fits the climb over " + climbLabel());
		// The no-path marker replaces the fence block itself; fences() below restores it before
		// the live run.
		level.setBlock(base.above(height), MapBlocks.BY_NAME.get("nopath").get().defaultBlockState(), 2);
		check(CommonClimbing.find(level,probe,from,Direction.WEST) == null, "No-path marker still prevents the climb");
		fences(level,height,true); InfectedPaths.clear(level);
		// The runner starts on the floor east of the fence at x+4, so its path must climb west.
		runner = new CommonInfected(CombatContent.COMMON.get(), level); runner.setPos(base.offset(4,0,0).getBottomCenter()); runner.setOnGround(true);
		runner.setTarget(p); level.addFreshEntity(runner); var path = runner.getNavigation().createPath(p, 0);
		check(path != null && path.canReach(), "Complete pursuit route crosses " + climbLabel());
		runner.getNavigation().moveTo(path, 1); attacked = mantle = ascent = false;
	}

	private static void fences(ServerLevel level, int y, boolean present) {
		// Flag 2 skips neighbour updates, so the north and south arms are set here to join the row
		// into one barrier.
		var state = present ? Blocks.OAK_FENCE.defaultBlockState().setValue(FenceBlock.NORTH,true).setValue(FenceBlock.SOUTH,true) : Blocks.AIR.defaultBlockState();
		for (int z=-28; z<=8; z++) level.setBlock(base.offset(0,y,z), state, 2);
	}

	private static List<CommonInfected> commons(ServerLevel level) {
		return level.getEntitiesOfClass(CommonInfected.class, new AABB(base).inflate(45));
	}

	private static String label() {
		return edgeCase == 0 ? "Outside a fence" : "Extreme sneaking ledge";
	}

	private static String climbLabel() {
		return climbCase == 0 ? "standalone fence" : "wall topped with a fence";
	}

	/**
	 * Throws on the first false result; passing messages are kept without duplicates.
	 */
	private static void check(boolean ok, String text) {
		if (!ok) throw new IllegalStateException(text);
		if (!checks.contains(text)) checks.add(text);
	}

	static String report() {
		return "PASS: Fence and ledge navigation\n" + String.join("\n", checks) + "\n";
	}

	private FenceNavigationVerification() {}
}
