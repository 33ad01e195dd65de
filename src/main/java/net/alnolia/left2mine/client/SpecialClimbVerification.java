/*
 * Runs a staged check of special infected climbing, driven from the client and executed on the
 * integrated server. Each call to tick() queues one job through server(), and waits while that job
 * is pending. Setup builds a 20-block stone hill. Then each SpecialKind in turn spawns below it
 * and must climb, mantle, land on top and attack. A final stage checks that a special spawned at a
 * node the player cannot see on a pole survives recycling. frame() runs every rendered frame,
 * follows a climbing special with a separate camera and saves screenshots beside the report file.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.SpecialDirector;

/** Exercises each special from spawn through climbing and into the resumed attack state. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SpecialClimbVerification {
	/**
	 * Set before a server job is queued and cleared in that job's finally block on the server
	 * thread; it is volatile because the client thread polls it.
	 */
	private static volatile boolean pending;
	/**
	 * Text of an exception caught on the server thread or while saving a screenshot; the next
	 * tick() rethrows it on the client thread.
	 */
	private static volatile String failure;
	/**
	 * Counts only tick() calls made while no server job was pending; only the value 1 (setup) is
	 * tested.
	 */
	private static int ticks;
	/**
	 * Index into SpecialKind.values() during the climb stage; length means pole setup, length + 1
	 * means the pole check, and anything higher means done.
	 */
	private static int kindIndex;
	/**
	 * Server ticks spent in the current stage; the climb stage fails after 500 and the pole stage
	 * after 50.
	 */
	private static int phaseTicks;
	/**
	 * Ground level at y 150 under the player; it stays null until setup runs, which keeps frame()
	 * idle.
	 */
	private static BlockPos base;
	private static BlockPos spawn;
	private static SpecialInfected runner;
	/**
	 * Per-kind progress flags, all reset by begin().
	 */
	private static boolean sawClimb, sawMantle, sawClient, landed, acted;
	private static final StringBuilder results = new StringBuilder();
	private static final EnumSet<SpecialKind> checked = EnumSet.noneOf(SpecialKind.class);
	/**
	 * Screenshot names already written, so each kind and pose pair is saved at most once.
	 */
	private static final Set<String> captured = new HashSet<>();

	private static ArmorStand camera;
	private static int cameraFrames;

	/** Moves a fixed camera beside a climbing special and saves one screenshot per climb phase. */
	@SubscribeEvent
	public static void frame(RenderFrameEvent.Post event) {
		if (!Boolean.getBoolean("left2mine.specialClimbOnly") || base == null) return;
		Minecraft mc = Minecraft.getInstance();
		// runner is the server entity, so the client copy is found through the shared entity id.
		Entity copy = runner == null ? null : mc.level.getEntity(runner.getId());
		if (!(copy instanceof SpecialInfected special) || !special.climbing()) {
			// With no climb to film, the view returns to the player and the HUD comes back.
			if (camera != null) {
				mc.setCameraEntity(mc.player);
				mc.options.hideGui = false;
				cameraFrames = 0;
			}
			return;
		}
		if (camera == null) camera = new ArmorStand(mc.level, 0, 0, 0);
		// Places the camera 6 blocks toward -x and -z; yaw -45 points it toward +x and +z, back at
		// the special.
		double dx = special.getX() - 6, dz = special.getZ() - 6;
		camera.setPos(dx, special.getY() + 2, dz);
		camera.setYRot(-45);
		camera.setXRot(8);
		// Copies the new position into the previous-frame fields so rendering does not interpolate
		// from the old spot.
		camera.setOldPosAndRot();
		mc.setCameraEntity(camera);
		mc.options.hideGui = true;
		cameraFrames++;
		// Climb pose 2 is saved as "<id>-mantle.png" and any other pose as "<id>-ascent.png".
		String name = special.kind.id() + "-" + (special.climbPose() == 2 ? "mantle" : "ascent") + ".png";
		// Skips the first 5 frames so the camera settles, and requires the special to be more than
		// 4 blocks up so the shot shows it climbing.
		if (cameraFrames > 5 && special.getY() > base.getY() + 4 && captured.add(name)) {
			try (var image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
				// An unset report property makes Path.of throw; the catch below records that as
				// the failure.
				Path report = Path.of(System.getProperty("left2mine.combatClientReport"));
				image.writeToFile(report.resolveSibling(name));
			} catch (Exception e) {
				failure = e.toString();
			}
		}
	}

	static boolean tick() {
		if (failure != null) throw new IllegalStateException(failure);
		if (pending) return false;
		var mc = Minecraft.getInstance();
		// While the client copy climbs, its model is rebuilt and posed for the current tick. In
		// pose 1 with crouch under 0.1, a left arm xRot above -1.0 counts as a missing reaching
		// pose.
		if (runner != null && mc.level.getEntity(runner.getId()) instanceof SpecialInfected copy && copy.climbing()) {
			sawClient = true;
			SpecialModel model = new SpecialModel(SpecialModel.layer(copy.kind).bakeRoot(), copy.kind);
			model.setupAnim(copy, 0, 0, copy.tickCount, 0, 0);
			if (copy.climbPose() == 1 && copy.climbCrouch() < 0.1F && model.leftArm.xRot > -1.0F) {
				throw new IllegalStateException("Special climb has no reaching pose: " + copy.kind);
			}
		}
		int t = ++ticks;
		if (t == 1) server(p -> {
			ServerLevel level = p.serverLevel();
			CombatRuntime.cleanup(level);
			BotRoster.clear(level);
			MapSavedData.get(level).edit(tag -> {
				tag.putBoolean("inGame", false);
				tag.putBoolean("inPanicEvent", true);
			});
			p.setGameMode(GameType.ADVENTURE);
			p.getAbilities().invulnerable = true;
			p.onUpdateAbilities();
			base = p.blockPosition().atY(150);
			spawn = base.offset(-10, 0, -22);
			// Clears a 27 by 38 area, 26 blocks high, over a stone floor at y -1; flag 2 sends the
			// changes to clients without neighbor updates.
			for (int x = -14; x <= 12; x++) {
				for (int z = -25; z <= 12; z++) {
					for (int y = -1; y <= 25; y++) level.setBlock(base.offset(x, y, z),
							(y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
				}
			}
			// The hill is 9 by 13 by 20 blocks, so its top surface is at base + 20, where place()
			// keeps the player.
			for (int x = 0; x <= 8; x++) {
				for (int z = -6; z <= 6; z++) {
					for (int y = 0; y < 20; y++) level.setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
				}
			}
			place(p);
			begin(p);
		});
		if (t > 1 && kindIndex < SpecialKind.values().length) server(p -> {
			phaseTicks++;
			place(p);
			// While climbing, the special must have a negative victimId and its box, shrunk by
			// 0.005 so touching faces do not count, must not overlap any collision shape.
			if (runner.climbing()) {
				sawClimb = true;
				sawMantle |= runner.climbPose() == 2;
				check(runner.victimId() < 0, "", false);
				for (var shape : p.level().getBlockCollisions(runner, runner.getBoundingBox().deflate(0.005))) {
					if (!shape.isEmpty()) throw new IllegalStateException("Special climbed into terrain: " + runner.kind);
				}
			}
			// Landing counts only after a climb, on ground within 0.1 of base + 20, which is the
			// hilltop.
			if (sawClimb && !runner.climbing() && runner.onGround() && Math.abs(runner.getY() - base.getY() - 20) < 0.1) landed = true;
			if (landed && (runner.action() != 0 || runner.swinging)) acted = true;
			// The kind passes once it has landed, acted and spent more than 20 ticks in its phase.
			if (landed && acted && phaseTicks > 20) {
				check(sawClimb && sawMantle && sawClient,
						runner.kind + " ascends, mantles and synchronizes its client pose", true);
				check(acted, runner.kind + " resumes attacks after reaching the ledge", true);
				checked.add(runner.kind);
				SpecialContent.clear(p);
				runner.discard();
				runner = null;
				kindIndex++;
				// The next kind spawns at once; after the last one, runner stays null and
				// kindIndex equals length, which starts the pole setup.
				if (kindIndex < SpecialKind.values().length) begin(p);
			}
			if (phaseTicks > 500) throw new IllegalStateException("Special did not complete climb/attack: "
					+ runner.kind + " pos=" + runner.position() + " phase=" + runner.climbPose()
					+ " action=" + runner.action() + " landed=" + landed
					+ " path=" + runner.getNavigation().getPath());
		});
		// Runs once, because it advances kindIndex past its own condition.
		if (kindIndex == SpecialKind.values().length) server(p -> {
			// Reduce the hill to a single pole and wall the spawn node off from the survivor.
			ServerLevel level = p.serverLevel();
			for (int x = 0; x <= 8; x++) {
				for (int z = -6; z <= 6; z++) {
					for (int y = 0; y < 20; y++) {
						level.setBlock(base.offset(x, y, z), (x == 0 && z == 0 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
					}
				}
			}
			// Puts the survivor on the single pole at (0, 20, 0) facing yaw 180.
			p.teleportTo(level, base.getX() + 0.5, base.getY() + 20, base.getZ() + 0.5, 180, 20);
			p.setOnGround(true);
			// A wall at z -14, from x -14 to 2 and 24 blocks high, stands between the spawn node
			// at z -22 and the pole.
			for (int x = -14; x <= 2; x++) {
				for (int y = 0; y < 24; y++) level.setBlock(base.offset(x, y, -14), Blocks.STONE.defaultBlockState(), 2);
			}
			// Flag 3 also notifies neighbors when the spawn node block is placed.
			level.setBlock(spawn, MapBlocks.BY_NAME.get("hordespawn").get().defaultBlockState(), 3);
			check(!CombatRuntime.visible(level, spawn, java.util.List.of(p)),
					"Special spawn node is hidden from the pole survivor", true);
			MapSavedData.get(level).edit(tag -> {
				tag.putBoolean("inGame", true);
				tag.putInt("gameSeed", 923);
				tag.putBoolean("survivalInGame", true);
				tag.putBoolean("survivalStarted", true);
				tag.putBoolean("directorEnabled", false);
				tag.putBoolean("inPanicEvent", true);
				tag.remove("lurkingSpecialList");
				MapSavedData.putPositions(tag, "hordeList", java.util.List.of(spawn));
			});
			SpecialDirector.queue(level, "boomer");
			phaseTicks = 0;
			kindIndex++;
		});
		if (kindIndex == SpecialKind.values().length + 1) server(p -> {
			phaseTicks++;
			SpecialDirector.tick(p.serverLevel(), java.util.List.of(p));
			var specials = p.serverLevel().getEntitiesOfClass(SpecialInfected.class,
					new net.minecraft.world.phys.AABB(base).inflate(50));
			// Disabling AI keeps the spawned specials still while recycling is tested.
			for (SpecialInfected special : specials) special.setNoAi(true);
			if (!specials.isEmpty()) {
				SpecialInfected mob = specials.getFirst();
				mob.setTarget(p);
				// Sets tickCount to the value from recycleCheck(), and the director tick below
				// then decides whether to remove the mob.
				mob.tickCount = mob.recycleCheck();
				InfectedPaths.clear(p.serverLevel());
				SpecialDirector.tick(p.serverLevel(), java.util.List.of(p));
				check(!mob.isRemoved(), "Special spawns and survives recycling when the player stands on a pole", true);
				CombatRuntime.cleanup(p.serverLevel());
				MapSavedData.get(p.serverLevel()).edit(tag -> {
					tag.putBoolean("inGame", false);
					tag.putBoolean("inPanicEvent", false);
					tag.putBoolean("survivalInGame", false);
				});
				kindIndex++;
			} else if (phaseTicks > 50) throw new IllegalStateException("No special spawned for the pole survivor");
		});
		// Finished only after the pole check advances kindIndex and no server job remains.
		return kindIndex > SpecialKind.values().length + 1 && !pending;
	}

	/**
	 * Spawns the current kind 4 blocks west of the hill at floor level, targeting the player with
	 * tickCount 500. Witches also get startle().
	 */
	private static void begin(ServerPlayer p) {
		SpecialKind kind = SpecialKind.values()[kindIndex];
		runner = SpecialContent.TYPES.get(kind).get().create(p.level());
		runner.setPos(base.offset(-4, 0, 0).getBottomCenter());
		runner.setOnGround(true);
		runner.setTarget(p);
		runner.tickCount = 500;
		p.serverLevel().addFreshEntity(runner);
		if (kind == SpecialKind.WITCH) runner.startle(p);
		phaseTicks = 0;
		landed = acted = sawClient = sawMantle = sawClimb = false;
	}

	private static void place(ServerPlayer p) {
		// Center of the hilltop at x 5.5; yaw 90 and pitch 30 look down toward -x, where runners
		// spawn. The teleport and health reset repeat every climb tick.
		p.teleportTo(p.serverLevel(), base.getX() + 5.5, base.getY() + 20, base.getZ() + 0.5, 90, 30);
		p.setOnGround(true);
		p.setHealth(20);
	}

	private static void server(java.util.function.Consumer<ServerPlayer> work) {
		pending = true;
		var mc = Minecraft.getInstance();
		UUID id = mc.player.getUUID();
		mc.getSingleplayerServer().execute(() -> {
			// The server's own player object is looked up by UUID; exceptions become failure
			// instead of being thrown on the server thread.
			try { work.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
			catch (Exception e) { failure = e.toString(); }
			finally { pending = false; }
		});
	}

	private static void check(boolean ok, String text, boolean record) {
		// An empty text is used only by the climbing victim check.
		if (!ok) throw new IllegalStateException(text.isEmpty() ? "Special attacked while climbing" : text);
		if (record) {
			results.append("PASS: ").append(text).append('\n');
			try {
				// Rewrites the whole checks.txt with every PASS line so far each time a check is
				// recorded.
				Files.writeString(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling("checks.txt"), results.toString());
			} catch (Exception e) { throw new RuntimeException(e); }
		}
	}

	static String report() { return results.toString(); }
}
