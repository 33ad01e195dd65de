/*
 * Runs a staged door check from the client, driven by repeated calls to tick(), which returns true
 * only once a live route test has finished. The first stage runs once the player has existed for
 * 80 ticks and schedules server work: it builds rows of doors, drives InfectedDoorGoal by hand to
 * check break timing, and checks which blocks count as breakable. After 20 more calls the client
 * checks the broken markers, and the server changes the map seed and checks that the doors come
 * back. After another 20 calls a walled corridor and a live infected are built, and observeRoute
 * watches each level tick until the infected is through the door. Stages share static fields, and
 * any server-side exception is stored in failure and rethrown by the next tick call.
 */
package net.alnolia.left2mine.combat;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Path;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.session.WoodenDoors;

/**
 * Registered only in the client distribution; observeRoute's level comparison limits its work to
 * the level that holds the route mob.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class DoorSpeedVerification {
	/**
	 * Touched only on the client thread; each flag makes sure its stage is scheduled exactly once.
	 */
	private static boolean started, resetRequested, routeRequested;
	/**
	 * Written inside server-thread lambdas and read by tick on the client, hence volatile.
	 */
	private static volatile boolean done, restored, routeComplete;
	private static volatile String failure;
	/**
	 * Set on the server before done is written, so a client that has seen done also sees this
	 * value.
	 */
	private static BlockPos base;
	/**
	 * Route state is shared between the third stage and observeRoute.
	 */
	private static CommonInfected routeMob;
	private static BlockPos routeDoor;
	private static long routeStart;
	/**
	 * Counts tick calls once a stage has finished, so the client waits 20 calls before reading
	 * synced block states; it is reset between the second and third stages.
	 */
	private static int frames;
	/**
	 * The index also picks the breaker mob and its break duration in the first stage.
	 */
	private static final Block[] WOODS = {
		Blocks.OAK_DOOR, Blocks.SPRUCE_DOOR, Blocks.BIRCH_DOOR,
		Blocks.JUNGLE_DOOR, Blocks.ACACIA_DOOR, Blocks.DARK_OAK_DOOR
	};

	public static boolean tick() {
		Minecraft mc = Minecraft.getInstance();
		if (failure != null) throw new IllegalStateException(failure);
		if (mc.player.tickCount < 80) return false;
		if (!started) {
			started = true;
			UUID id = mc.player.getUUID();
			// Server work runs on the server thread, which looks the player up again by UUID
			// instead of using the client entity.
			mc.getSingleplayerServer().execute(() -> {
				try {
					ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
					ServerLevel level = p.serverLevel();
					base = p.blockPosition().offset(-3, 0, 4);
					// Run with the freeze property lifted so the door synchronization actually
					// does its work.
					withRuntime(() -> WoodenDoors.synchronize(level));
					// Never added to the world; it only serves as a target for setTarget.
					CommonInfected target = CombatContent.COMMON.get().create(level);
					for (int i = 0; i < WOODS.length; i++) {
						BlockPos pos = base.offset(i, 0, 0);
						// Index 0 uses a common infected; indices 1 to 5 use the first five
						// SpecialKind values.
						Mob mob = i == 0 ? CombatContent.COMMON.get().create(level)
							: SpecialContent.TYPES.get(SpecialKind.values()[i - 1]).get().create(level);
						// Expected break tick: index 0 gives 240, indices 1 to 3 give 60, and
						// indices 4 and 5 give 1.
						int duration = i == 0 ? 240 : i >= 4 ? 1 : 60;
						level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
						BlockState state = WOODS[i].defaultBlockState()
							.setValue(DoorBlock.FACING, Direction.NORTH)
							.setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT);
						level.setBlock(pos, state, 3);
						level.setBlock(pos.above(), state.setValue(DoorBlock.HALF,
							DoubleBlockHalf.UPPER), 3);
						// The mob stands half a block north of the door and the target 1.5 blocks
						// south, so the closed door lies between them.
						mob.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() - 0.5D);
						target.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 1.5D);
						mob.setTarget(target);
						InfectedDoorGoal goal = new InfectedDoorGoal(mob);
						check(goal.canUse(), "Acquire door for infected " + i);
						goal.start();
						// For duration-1 ticks the door must stay intact; when duration is 1 this
						// loop does not run, so the door must break on the first tick.
						for (int t = 1; t < duration; t++) {
							goal.tick();
							check(level.getBlockState(pos).is(WOODS[i]), "Premature break " + i + " tick " + t);
						}
						// The final tick must turn the lower half into the doorspawn marker.
						goal.tick();
						check(MapRuntime.is(level.getBlockState(pos), "doorspawn"), "Break at tick " + duration);
						check(level.getBlockState(pos.above()).isAir(), "Upper half removed");
					}
					BlockPos wall = base.offset(0, 0, 2);
					level.setBlock(wall, MapBlocks.BY_NAME.get("fakewall").get().defaultBlockState(), 3);
					Mob common = CombatContent.COMMON.get().create(level);
					common.setPos(wall.getX() + 0.5D, wall.getY() - 1, wall.getZ() - 0.5D);
					target.setPos(wall.getX() + 0.5D, wall.getY() - 1, wall.getZ() + 1.5D);
					common.setTarget(target);
					InfectedDoorGoal goal = new InfectedDoorGoal(common);
					check(goal.canUse(), "Acquire fakewall");
					// A fakewall must give way on the very first tick for a common infected.
					goal.start(); goal.tick();
					check(MapRuntime.is(level.getBlockState(wall), "doorspawn"), "Instant common fakewall");
					check(!InfectedDoorGoal.breakable(Blocks.IRON_DOOR.defaultBlockState()), "Iron excluded");
					check(!InfectedDoorGoal.breakable(Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.OPEN, true)), "Open excluded");
					for (Block extra : new Block[] { Blocks.MANGROVE_DOOR, Blocks.CHERRY_DOOR,
							Blocks.BAMBOO_DOOR, Blocks.CRIMSON_DOOR, Blocks.WARPED_DOOR })
						check(InfectedDoorGoal.breakable(extra.defaultBlockState()), "Wooden variant " + extra);
					check(!InfectedDoorGoal.breakable(Blocks.COPPER_DOOR.defaultBlockState()), "Copper excluded");
					check(!InfectedDoorGoal.breakable(MapBlocks.BY_NAME.get("saferoomdoor").get().defaultBlockState()), "Real saferoom excluded");
					check(!InfectedDoorGoal.breakable(MapBlocks.BY_NAME.get("gamedoorsaferoom").get().defaultBlockState()), "Fake saferoom excluded");
					// Row at z+4 holds bamboo, iron, the fake saferoom door and gamedoor1, all
					// facing west; flag 18 sends changes to clients without neighbour shape
					// updates.
					for (int i = 0; i < 4; i++) {
						BlockPos pos = base.offset(i, 0, 4);
						Block block = i == 0 ? Blocks.BAMBOO_DOOR : i == 1 ? Blocks.IRON_DOOR
							: MapBlocks.BY_NAME.get(i == 2 ? "gamedoorsaferoom" : "gamedoor1").get();
						level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 18);
						BlockState state = block.defaultBlockState().setValue(DoorBlock.FACING, Direction.WEST)
							.setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT);
						level.setBlock(pos, state, 18);
						level.setBlock(pos.above(), state.setValue(DoorBlock.HALF,
							DoubleBlockHalf.UPPER), 18);
						// Map doors carry a block entity that has to be registered with the
						// runtime by hand.
						if (level.getBlockEntity(pos) instanceof MapBlockEntity node) MapRuntime.loaded(node);
						if (level.getBlockEntity(pos.above()) instanceof MapBlockEntity node) MapRuntime.loaded(node);
					}
					// Synchronizes while the doors are closed, then opens every half so the reset
					// can be observed.
					withRuntime(() -> MapRuntime.synchronize(level));
					for (int i = 0; i < 4; i++) for (int y = 0; y < 2; y++) {
						BlockPos pos = base.offset(i, y, 4);
						level.setBlock(pos, level.getBlockState(pos).setValue(DoorBlock.OPEN, true), 18);
					}
					// A broken-door marker carrying legacy door data.
					BlockPos oldMarker = base.offset(5, 0, 4);
					level.setBlock(oldMarker.below(), Blocks.STONE.defaultBlockState(), 18);
					level.setBlock(oldMarker, MapBlocks.BY_NAME.get("doorspawn").get().defaultBlockState(), 18);
					MapBlockEntity node = (MapBlockEntity) level.getBlockEntity(oldMarker);
					// The legacy fields record the current seed, the gamedoor1 block and a right
					// hinge.
					node.edit(data -> { data.putInt("doorSeed", MapSavedData.get(level).seed()); data.putString("doorBlock", "left2mine:gamedoor1"); data.putBoolean("rightHinge", true); });
					MapRuntime.loaded(node);
					// Set only after every server step has succeeded.
					done = true;
				} catch (Exception error) {
					failure = error.toString();
				}
			});
		}
		// Second stage starts 20 calls after done is seen.
		if (done && !resetRequested && ++frames >= 20) {
			for (int i = 0; i < WOODS.length; i++) check(MapRuntime.is(mc.level.getBlockState(base.offset(i, 0, 0)), "doorspawn"), "Client marker " + i);
			resetRequested = true; frames = 0;
			UUID id = mc.player.getUUID();
			mc.getSingleplayerServer().execute(() -> {
				try {
					ServerLevel level = mc.getSingleplayerServer().getPlayerList().getPlayer(id).serverLevel();
					MapSavedData data = MapSavedData.get(level);
					// Synchronizing with an unchanged seed must leave both broken and opened doors
					// as they are.
					withRuntime(() -> MapRuntime.synchronize(level));
					for (int i = 0; i < WOODS.length; i++) check(MapRuntime.is(level.getBlockState(base.offset(i, 0, 0)), "doorspawn"), "Same seed retains broken door");
					check(level.getBlockState(base.offset(0, 0, 4)).getValue(DoorBlock.OPEN), "Same seed retains open intact door");
					// Picks a seed that always differs from the current one: 98765 becomes 98766,
					// and any other value becomes 98765.
					data.edit(tag -> tag.putInt("gameSeed", data.seed() == 98765 ? 98766 : 98765));
					// Synchronizing with the new seed must rebuild the broken doors and reset the
					// row at z+4.
					withRuntime(() -> MapRuntime.synchronize(level));
					for (int i = 0; i < WOODS.length; i++) for (int y = 0; y < 2; y++) {
						BlockState state = level.getBlockState(base.offset(i, y, 0));
						check(state.is(WOODS[i]) && !state.getValue(DoorBlock.OPEN) && !state.getValue(DoorBlock.POWERED), "Restored variant and closed state " + i);
						check(state.getValue(DoorBlock.FACING) == Direction.NORTH && state.getValue(DoorBlock.HINGE) == DoorHingeSide.RIGHT, "Restored facing/hinge " + i);
						check(state.getValue(DoorBlock.HALF) == (y == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER), "Restored half " + i);
						check(level.getBlockEntity(base.offset(i, y, 0)) == null, "Vanilla door has no block entity");
					}
					for (int y = 0; y < 2; y++) {
						check(!level.getBlockState(base.offset(0, y, 4)).getValue(DoorBlock.OPEN), "Close intact bamboo door");
						check(level.getBlockState(base.offset(1, y, 4)).getValue(DoorBlock.OPEN), "Ordinary iron left unchanged");
						check(!level.getBlockState(base.offset(2, y, 4)).getValue(DoorBlock.OPEN), "Fake saferoom reset retained");
						check(level.getBlockState(base.offset(3, y, 4)).is(Blocks.OAK_DOOR) && level.getBlockEntity(base.offset(3, y, 4)) == null, "Existing modern oak game door migrated");
						check(level.getBlockState(base.offset(5, y, 4)).is(Blocks.OAK_DOOR), "Legacy broken-door marker restores vanilla oak");
					}
					// The chunk's door-seed attachment must now match the map seed.
					check(level.getChunkAt(base).getData(MapBlocks.DOOR_SEED).intValue() == data.seed(), "Chunk reset seed recorded");
					restored = true;
				} catch (Exception error) { failure = error.toString(); }
			});
		}
		// Third stage, starting 20 calls after restored is seen.
		if (restored && !routeRequested && ++frames >= 20) {
			for (int i = 0; i < WOODS.length; i++) check(mc.level.getBlockState(base.offset(i, 0, 0)).is(WOODS[i]), "Client restoration " + i);
			routeRequested = true;
			UUID id = mc.player.getUUID();
			mc.getSingleplayerServer().execute(() -> {
				try {
					ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
					ServerLevel level = p.serverLevel();
					routeDoor = base.offset(0, 0, 10);
					// Create an ordinary walkable one-block pocket and a real closed oak door.
					for (int x = -1; x <= 1; x++) for (int z = -4; z <= 4; z++) for (int y = -1; y <= 3; y++) {
						boolean wall = x != 0 || Math.abs(z) == 4 || y == -1 || y == 3;
						level.setBlock(routeDoor.offset(x, y, z), (wall ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 18);
					}
					BlockState door = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH);
					level.setBlock(routeDoor, door, 18);
					level.setBlock(routeDoor.above(), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 18);
					// The player stands 2.5 blocks south of the door facing north, and the mob
					// starts 2.5 blocks north of it.
					p.teleportTo(level, routeDoor.getX() + 0.5D, routeDoor.getY(), routeDoor.getZ() + 2.5D, 180, 0);
					routeMob = CombatContent.COMMON.get().create(level);
					routeMob.setPos(routeDoor.getX() + 0.5D, routeDoor.getY(), routeDoor.getZ() - 2.5D);
					routeMob.setOnGround(true);
					routeMob.setTarget(p);
					// The path is planned before the mob is added, to confirm that navigation
					// treats the closed door as passable.
					Path path = routeMob.getNavigation().createPath(p, 0);
					check(path != null && path.canReach(), "Native navigation can plan through a closed vanilla door");
					level.addFreshEntity(routeMob);
					// Baseline for the elapsed time measured in observeRoute.
					routeStart = level.getGameTime();
				} catch (Exception error) { failure = error.toString(); }
			});
		}
		return routeComplete;
	}

	@SubscribeEvent
	public static void observeRoute(LevelTickEvent.Post event) {
		// Active only when the left2mine.doorSpeedOnly system property is true and a route mob
		// exists.
		if (!Boolean.getBoolean("left2mine.doorSpeedOnly") || routeMob == null
			|| routeComplete || event.getLevel() != routeMob.level()) return;
		try {
			ServerLevel level = (ServerLevel) event.getLevel();
			long elapsed = level.getGameTime() - routeStart;
			check(!routeMob.isRemoved(), "Route infected remains present");
			// 500 ticks is 25 seconds at 20 ticks per second.
			check(elapsed <= 500L, "Live AI did not break and traverse vanilla door within 25 seconds");
			boolean broken = MapRuntime.is(level.getBlockState(routeDoor), "doorspawn");
			// Matches the 240-tick break duration that the first stage checks for a common
			// infected.
			if (elapsed < 240L) check(!broken, "Live goal does not break prematurely");
			// Done once the marker exists and the mob is more than 0.65 blocks south of the door's
			// block coordinate.
			if (broken && routeMob.getZ() > routeDoor.getZ() + 0.65D) {
				routeComplete = true; routeMob.discard();
			}
		} catch (Exception error) { failure = error.toString(); }
	}

	/**
	 * Clears the freeze property while the action runs and puts back any earlier value afterwards,
	 * even if the action throws.
	 */
	private static void withRuntime(Runnable action) {
		String prior = System.getProperty("left2mine.verification.freezeRuntime");
		System.clearProperty("left2mine.verification.freezeRuntime");
		try { action.run(); } finally {
			if (prior != null) System.setProperty("left2mine.verification.freezeRuntime", prior);
		}
	}
	private static void check(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
}
