/*
 * Runs a scripted in-game check of the Jockey, its riding animation and corpse collisions, one
 * stage per frame, through repeated calls to tick(). Each stage fires at a fixed frame number:
 * client-side checks run directly, and server-side work goes through server(). While that server
 * work is queued, pending is set and tick() stalls; any exception it throws is saved in failure
 * and rethrown on the next call. Static fields carry the current jockey, its id, the origin and
 * baseline positions and health, so later stages can compare against earlier ones. Screenshots are
 * written beside the path in the left2mine.combatClientReport property.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.ragdoll.RagdollBody;
import net.alnolia.left2mine.ragdoll.RagdollScene;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** Client-integrated Jockey, mod held-rider animation and corpse collision scenario. */
final class JockeyVerification {
	/**
	 * Written on the server thread and read on the client thread, hence volatile; true while a
	 * server() task is queued or running.
	 */
	private static volatile boolean pending;
	/**
	 * Message of the first exception thrown inside a server() task; once set, every later tick()
	 * call throws it.
	 */
	private static volatile String failure;
	/**
	 * tick counts only calls that got past the failure and pending guards, so frame numbers skip
	 * time spent waiting on the server; id is the current jockey's entity id, used to look up the
	 * client-side copy.
	 */
	private static int tick, id;
	private static SpecialInfected jockey;
	private static Vec3 origin, rideStart, tunnelStart; private static float health, tunnelHealth, rideYaw, ridePitch;

	/**
	 * Returns false while the script is still running and true from frame 470 onward. Each call
	 * advances the frame counter by one and runs whichever stage matches that frame.
	 */
	static boolean tick() {
		if (failure != null) throw new IllegalStateException(failure);
		if (pending) return false;
		Minecraft mc = Minecraft.getInstance(); int frame = ++tick;
		if (frame == 1) server(p -> {
			SurvivorRuntime.reset(p); p.setHealth(20f); p.setGameMode(GameType.ADVENTURE); origin = p.position();
			var level = p.serverLevel();
			// Natural regeneration is turned off so that the health drop checked at frame 70
			// cannot be healed back before the comparison.
			level.getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(false, level.getServer());
			MapSavedData.get(level).edit(t -> { t.putBoolean("inGame", true); t.putLong("survivorWipeAt", level.getGameTime() + 10000); });
			// toList() copies the entities first, so discarding them does not change the
			// collection being walked.
			for (Entity old : java.util.stream.StreamSupport.stream(level.getAllEntities().spliterator(), false).toList()) if (old instanceof SpecialInfected) old.discard();
			// Clears a 19 by 37 block area (x from -9 to 9, z from -8 to 28) down to a stone floor
			// just below the player's feet, with air up to build height. Flag 2 sends each change
			// to clients.
			for (int x = -9; x <= 9; x++) for (int z = -8; z <= 28; z++) {
				level.setBlock(p.blockPosition().offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
				for (int y = 0; y < level.getMaxBuildHeight() - p.blockPosition().getY(); y++) level.setBlock(p.blockPosition().offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
			}
			p.connection.teleport(origin.x, origin.y, origin.z, 0, 0);
			// The jockey spawns four blocks along +z and gets the player as its target, so it
			// should leap and capture by frame 40.
			jockey = spawn(p, SpecialKind.JOCKEY, origin.add(0, 0, 4)); id = jockey.getId(); jockey.setTarget(p);
			// A jockey that has not leapt must refuse a direct capture.
			check(!jockey.capture(p), "Cannot capture outside leap");
			check(!net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.containsKey(net.alnolia.left2mine.combat.CombatContent.id("charger_pain")), "Charger hurt sound remains registered");
		});
		if (frame == 40) server(p -> {
			// The action value must match the state the mod sets on a successful capture.
			check(jockey.victimId() == p.getId() && jockey.action() == 3, "Leap did not capture");
			check(jockey.getVehicle() == p && p.hasPassenger(jockey), "Jockey is not a real passenger");
			check(p.getPose() == Pose.STANDING && p.hasEffect(SpecialContent.JOCKEYED), "Server upright restraint");
			// The rider must sit 1.25 blocks above the survivor, within a tolerance of 0.1.
			check(Math.abs(jockey.getY() - p.getY() - 1.25) < .1, "Rider seat position");
			SpecialInfected hunter = SpecialContent.TYPES.get(SpecialKind.HUNTER).get().create(p.level());
			// A survivor who is already held must refuse a capture attempt from a second infected.
			check(!hunter.capture(p), "Captive stolen by another infected"); hunter.discard();
			// The baseline position and health are saved here so frame 70 can check that the ride
			// moved and hurt the survivor.
			rideStart = p.position(); health = p.getHealth();
		});
		if (frame == 45) {
			check(mc.player.getPose() == Pose.STANDING, "Client not upright"); check(mc.options.getCameraType() == net.minecraft.client.CameraType.THIRD_PERSON_BACK, "Ride not third person");
			check(SurvivorState.locked(mc.player), "Ride controls not locked"); check(mc.level.getEntity(id).getVehicle() == mc.player, "Passenger attachment not synchronized");
			check(mc.player.walkAnimation.speed() > 0, "Ridden survivor slides without walking animation");
			PlayerModel<AbstractClientPlayer> playerModel = ((PlayerRenderer) mc.getEntityRenderDispatcher().getRenderer(mc.player)).getModel();
			// The leg angle is sampled at limb swing 0 and again at 2; a difference of no more
			// than 0.1 means the legs are not animating.
			playerModel.prepareMobModel(mc.player, 0f, 1f, 0f); playerModel.setupAnim(mc.player, 0f, 1f, mc.player.tickCount, 0f, 0f);
			float firstStep = playerModel.rightLeg.xRot; playerModel.setupAnim(mc.player, 2f, 1f, mc.player.tickCount, 0f, 0f);
			check(Math.abs(firstStep - playerModel.rightLeg.xRot) > .1, "Rendered survivor legs are frozen");
			var music = SpecialAmbience.restraintMusic();
			check(music != null && music.cue.equals("jockey_music") && mc.getSoundManager().isActive(music), "Jockey riding music not playing");
			SpecialInfected dummy = SpecialContent.TYPES.get(SpecialKind.JOCKEY).get().create(mc.level);
			SpecialModel model = new SpecialModel(SpecialModel.layer(SpecialKind.JOCKEY).bakeRoot(), SpecialKind.JOCKEY);
			model.setupAnim(dummy, 0, 1, 0, 0, 0); float first = model.rightLeg.xRot; model.setupAnim(dummy, 2, 1, 2, 0, 0);
			check(Math.abs(first - model.rightLeg.xRot) > .1, "Custom run does not animate");
			check(model.rightArm.x < 0 && model.leftArm.x > 0, "Arm sides swapped");
			for (SpecialKind kind : new SpecialKind[]{SpecialKind.JOCKEY, SpecialKind.CHARGER}) {
				SpecialInfected attacker = SpecialContent.TYPES.get(kind).get().create(mc.level);
				SpecialModel attackModel = new SpecialModel(SpecialModel.layer(kind).bakeRoot(), kind);
				for (InteractionHand hand : InteractionHand.values()) {
					attacker.swingingArm = hand; attacker.attackAnim = .25f; attackModel.setupAnim(attacker, 0f, 0f, attacker.tickCount + 1, 0f, 0f);
					// The Charger always strikes with its right arm. For other kinds, the off hand
					// maps to the left arm.
					ModelPart striking = kind != SpecialKind.CHARGER && hand != InteractionHand.MAIN_HAND ? attackModel.leftArm : attackModel.rightArm;
					check(striking.xRot < -1.4f, kind + " normal hit has no punch: " + hand);
					check(attackModel.rightArm.x < 0 && attackModel.leftArm.x > 0, kind + " punch moved shoulder sides");
				}
			}
			// The view is turned 65 degrees and pitched to 28. Frame 50 checks that riding left
			// this turn in place.
			rideYaw = mc.player.getYRot() + 65; ridePitch = 28; mc.player.setYRot(rideYaw); mc.player.setXRot(ridePitch);
		}
		// wrapDegrees folds the yaw difference into the -180 to 180 range, so 359 against -1
		// counts as a difference of 0.
		if (frame == 50) check(Math.abs(Mth.wrapDegrees(mc.player.getYRot() - rideYaw)) < 1 && Math.abs(mc.player.getXRot() - ridePitch) < 1, "Jockey ride snapped the third-person view back after a turn");
		if (frame == 55) capture("jockey-riding.png");
		if (frame == 70) server(p -> {
			// The ride must have carried the survivor more than two blocks from rideStart and
			// lowered their health.
			check(p.position().distanceTo(rideStart) > 2, "Ride did not steer survivor"); check(p.getHealth() < health, "Ride does not damage");
			jockey.shove(p); check(!SpecialContent.restrained(p), "Shove failed to release");
			check(!jockey.isPassenger() && !p.hasPassenger(jockey), "Rescue left passenger attached");
			check(!jockey.isNoGravity(), "Release left rider floating");
			// The state is reset and a fresh jockey spawned, so frame 110 can test release on the
			// rider's death after a second leap.
			jockey.discard(); SurvivorRuntime.reset(p); p.setHealth(20); p.connection.teleport(origin.x, origin.y, origin.z, 0, 0);
			jockey = spawn(p, SpecialKind.JOCKEY, origin.add(0, 0, 4)); jockey.setTarget(p); id = jockey.getId();
		});
		// 10000 generic-kill damage kills the rider outright, and the restraint must end with it.
		if (frame == 110) server(p -> { check(jockey.victimId() == p.getId(), "Second leap did not capture"); jockey.hurt(p.damageSources().genericKill(), 10000); check(!SpecialContent.restrained(p), "Death failed to release");
			SurvivorRuntime.reset(p); SurvivorRuntime.cancelWipe(p.serverLevel());
			RagdollBody corpse = new RagdollBody(java.util.UUID.randomUUID(), 14, p.position(), 0, Vec3.ZERO);
			check(corpse.skin == 14 && corpse.finite(), "Jockey corpse invalid"); });
		if (frame == 120) {
			// The GUI is hidden, FOV set to 45 and first-person view used, so the lineup
			// screenshot frames only the world.
			mc.options.hideGui = true; mc.options.fov().set(45); mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
			server(p -> { p.setGameMode(GameType.CREATIVE); p.connection.teleport(origin.x, origin.y, origin.z, 0, 2); p.serverLevel().setDayTime(6000); p.serverLevel().setWeatherParameters(6000, 0, false, false);
			SpecialKind[] kinds = {SpecialKind.SMOKER, SpecialKind.BOOMER, SpecialKind.HUNTER, SpecialKind.JOCKEY, SpecialKind.CHARGER};
			// Five kinds stand twelve blocks ahead at x offsets 6, 3, 0, -3 and -6, with AI and
			// sound off so they keep their pose for the frame 155 screenshot.
			for (int i = 0; i < kinds.length; i++) { SpecialInfected mob = spawn(p, kinds[i], origin.add(6 - i * 3, 0, 12)); mob.setNoAi(true); mob.setSilent(true); } });
		}
		if (frame == 155) capture("jockey-lineup.png");
		if (frame == 160) {
			var scene = corpseScene(); scene.clear();
			// Two bodies, skin 13 at x -2 and skin 14 at x +2, are each added five blocks ahead
			// with velocity (0, 0, 200).
			for (int skin = 13; skin <= 14; skin++) scene.add(new RagdollBody(java.util.UUID.randomUUID(), skin, origin.add(skin == 13 ? -2 : 2, 0, 5), 180, new Vec3(0, 0, 200)), mc.player.position(), 40);
			mc.player.getAbilities().flying = true;
			// The player is lifted three blocks and pitched down 40 degrees to look at the bodies.
			server(p -> { p.getAbilities().flying = true; p.onUpdateAbilities(); p.connection.teleport(origin.x, origin.y + 3, origin.z, 0, 40); });
		}
		if (frame == 240) capture("jockey-charger-ragdolls.png");
		if (frame == 250) server(p -> {
			SurvivorRuntime.reset(p); p.setHealth(20); p.setGameMode(GameType.ADVENTURE); p.connection.teleport(origin.x, origin.y, origin.z, 0, 0);
			MapSavedData.get(p.serverLevel()).edit(t -> { t.putBoolean("inGame", true); t.putLong("survivorWipeAt", p.level().getGameTime() + 10000); });
			jockey = spawn(p, SpecialKind.JOCKEY, origin.add(0, 0, 4)); jockey.setTarget(p); id = jockey.getId();
		});
		if (frame == 290) server(p -> {
			// At 1 health, 2 damage should down the survivor rather than kill them.
			// invulnerableTime is cleared so the hit is not ignored.
			check(jockey.getVehicle() == p, "Knockdown fixture did not mount"); p.setHealth(1); p.invulnerableTime = 0; p.hurt(p.damageSources().generic(), 2);
			check(SurvivorState.down(p) && p.getPose() == Pose.SWIMMING, "Knockdown did not enter downed pose");
			check(!jockey.isPassenger() && jockey.victimId() < 0 && !p.hasEffect(SpecialContent.JOCKEYED), "Knockdown left a stale Jockey restraint");
			jockey.setNoAi(true);
		});
		if (frame == 300) {
			// The client copy must also show the survivor downed, with no upright pose and no
			// jockey attached.
			check(SurvivorState.down(mc.player) && !SurvivorClient.uprightRestraint(mc.player), "Client kept upright riding pose after knockdown"); check(mc.level.getEntity(id).getVehicle() == null && SurvivorClient.captor(mc.player) == null, "Client kept Jockey attached after knockdown");
			server(p -> { jockey.discard(); SurvivorRuntime.reset(p); SurvivorRuntime.cancelWipe(p.serverLevel()); p.setGameMode(GameType.CREATIVE); });
		}
		if (frame == 315) {
			var scene = corpseScene(); scene.clear();
			// Ten bodies with fixed UUIDs stack in a grid three wide. Their x offsets cycle -0.25,
			// 0 and 0.25, and their height rises 0.2 per row of three, so body 9 sits at x -0.25
			// and 1.6 blocks up.
			for (int i = 0; i < 10; i++) scene.add(new RagdollBody(new java.util.UUID(4, i), i == 0 ? 13 : i == 1 ? 14 : 8, origin.add((i % 3 - 1) * .25, 1 + i / 3 * .2, 5), i * 35, new Vec3(50, 0, 0)), mc.player.position(), 40);
			mc.options.hideGui = true; mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON); mc.player.getAbilities().flying = true;
			server(p -> { p.getAbilities().flying = true; p.onUpdateAbilities(); p.connection.teleport(origin.x, origin.y + 3, origin.z, 0, 40); });
		}
		if (frame == 415) capture("corpse-collision-pile.png");
		// With left2mine.corpseFps set, every frame from 420 onward is handed to
		// CorpseFpsVerification and the tunnel stage is skipped.
		if (frame >= 420 && Boolean.getBoolean("left2mine.corpseFps")) return CorpseFpsVerification.tick(origin);
		if (frame == 420) server(p -> {
			var level = p.serverLevel();
			for (Entity old : java.util.stream.StreamSupport.stream(level.getAllEntities().spliterator(), false).toList()) if (old instanceof SpecialInfected) old.discard();
			SurvivorRuntime.reset(p); p.setHealth(20); p.setGameMode(GameType.ADVENTURE); p.getAbilities().flying = false; p.onUpdateAbilities();
			BlockPos base = BlockPos.containing(origin);
			// Builds a tunnel one block wide along z: a floor at y -1, a ceiling at y 2 and walls
			// at x ±1. The only open space is x 0 at y 0 and 1, two blocks high.
			for (int x = -2; x <= 2; x++) for (int z = -2; z <= 12; z++) for (int y = -1; y <= 3; y++) {
				boolean wall = Math.abs(x) == 1 && y >= 0 && y <= 2;
				boolean solid = y == -1 || y == 2 || wall;
				level.setBlock(base.offset(x, y, z), (solid ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
			}
			p.connection.teleport(origin.x, origin.y, origin.z, 0, 0); p.setDeltaMovement(Vec3.ZERO);
			jockey = spawn(p, SpecialKind.JOCKEY, origin.add(0, 0, 1)); jockey.setTarget(p);
			try {
				// Frame 1 shows that capture is refused outside a leap. This sets the private
				// action value to 2 by reflection before the capture below.
				Method action = SpecialInfected.class.getDeclaredMethod("action", int.class);
				action.setAccessible(true); action.invoke(jockey, 2);
			} catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
			check(jockey.capture(p), "Could not mount Jockey in two-block tunnel");
			tunnelStart = p.position(); tunnelHealth = jockey.getHealth();
		});
		if (frame == 460) server(p -> {
			check(jockey.victimId() == p.getId(), "Low ceiling released Jockey capture");
			// The survivor must have moved more than three blocks along +z from where the capture
			// started.
			check(p.getZ() - tunnelStart.z > 3, "Jockey could not steer through two-block tunnel");
			// If the jockey's health has dropped, the rider took damage, such as suffocation,
			// under the low ceiling.
			check(jockey.getHealth() >= tunnelHealth, "Mounted Jockey suffocated under two-block ceiling");
			jockey.release(); jockey.discard(); SurvivorRuntime.reset(p); SurvivorRuntime.cancelWipe(p.serverLevel());
		});
		return frame >= 470;
	}

	/**
	 * Creates the mob, places it facing yaw 180 (toward -z, back toward the origin) and adds it to
	 * the server level.
	 */
	private static SpecialInfected spawn(ServerPlayer p, SpecialKind kind, Vec3 position) {
		SpecialInfected mob = SpecialContent.TYPES.get(kind).get().create(p.level());
		mob.moveTo(position.x, position.y, position.z, 180, 0); mob.yHeadRot = 180; mob.yBodyRot = 180;
		p.serverLevel().addFreshEntity(mob); return mob;
	}

	/**
	 * Reads RagdollClient's private static SCENE field by reflection, so bodies can be added to
	 * the client scene directly.
	 */
	private static RagdollScene corpseScene() {
		try {
			Field field = RagdollClient.class.getDeclaredField("SCENE");
			field.setAccessible(true); return (RagdollScene) field.get(null);
		} catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
	}

	/**
	 * Captures the main render target and writes it beside the report path. The try-with-resources
	 * closes the native image even if the write fails.
	 */
	private static void capture(String name) {
		try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
			image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name));
		} catch (IOException e) { throw new IllegalStateException(e); }
	}

	/**
	 * Queues the task on the integrated server and looks up the ServerPlayer by UUID on that
	 * thread. pending is cleared in finally, so the client resumes even after a failure, which the
	 * next tick() then throws.
	 */
	private static void server(Consumer<ServerPlayer> task) {
		Minecraft mc = Minecraft.getInstance(); UUID uuid = mc.player.getUUID(); pending = true;
		mc.getSingleplayerServer().execute(() -> { try { task.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(uuid)); } catch (Exception e) { failure = e.toString(); } finally { pending = false; } });
	}

	private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
}
