/*
 * Runs a scripted, step-by-step check of special infected from the client side. Each call to tick
 * advances a step counter and, at fixed step numbers, either asserts on client state or queues
 * work onto the integrated server through server(). While a server task is pending, the counter
 * does not advance, so later client checks see that task's results. An exception on the server
 * thread is stored and rethrown by the next tick. Passed messages collect in checks for report(),
 * and frame() saves a screenshot whenever a step sets capture. Two system properties cut the run
 * short: one runs only the model pivot checks, the other stops after the tongue shooting checks.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.TongueGeometry;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.ragdoll.RagdollBody;
import net.alnolia.left2mine.ragdoll.RagdollCollisions;
import net.alnolia.left2mine.session.SpecialDirector;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** Live server, collision, NBT and independent special model verification. */
final class SpecialVerification {
	/**
	 * Set by server() before queuing a task and cleared in that task's finally block; volatile
	 * because the server thread writes it and the client thread reads it.
	 */
	private static volatile boolean pending;
	/**
	 * Text of the last exception thrown inside a server task; tick turns it into a failure on its
	 * next call.
	 */
	private static volatile String failure;
	/**
	 * ticks is the script step; waiting counts consecutive calls spent blocked on pending and
	 * resets each time a step advances.
	 */
	private static int ticks, waiting;
	/**
	 * Server game time of the Smoker grab at step 10, compared with the client level's game time
	 * at step 16.
	 */
	private static volatile long smokerCapturedAt;
	/**
	 * Fixture mobs shared between steps; hunter and smoker are replaced by fresh spawns at steps
	 * 40 and 150.
	 */
	private static SpecialInfected hunter, smoker, boomer, tank, witch;
	/**
	 * Arena origin set at step 1; spawn() and every later offset depend on it, so nothing may
	 * spawn before step 1 runs.
	 */
	private static BlockPos base;
	/**
	 * Screenshot name waiting for frame(), which clears it after one capture.
	 */
	private static String capture;
	/**
	 * Copy-on-write because check() adds entries from both the client and the server thread.
	 */
	private static final List<String> checks = new CopyOnWriteArrayList<>();

	/**
	 * Returns true once the script is finished and throws to fail it; the caller keeps calling it
	 * once per frame or tick until it returns true.
	 */
	static boolean tick() {
		if (failure != null) throw new IllegalStateException(failure);
		if (pending) {
			// A server task still pending after 600 consecutive calls fails the run instead of
			// waiting forever.
			if (++waiting > 600) throw new IllegalStateException("Special fixture timeout");
			return false;
		}
		waiting = 0;
		int tick = ++ticks;
		// Step 1 builds a 25 by 25 stone floor (x and z from -12 to 12) one block below base,
		// clears six layers of air above it, and moves the player there.
		if (tick == 1) server(p -> {
			ServerLevel level = p.serverLevel();
			base = p.blockPosition().above(50);
			for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) {
				level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
				for (int y = 0; y < 6; y++)
					level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
			}
			// Adventure mode plus invulnerability keeps the fixture mobs from killing the player
			// or the player from breaking the arena.
			p.setGameMode(GameType.ADVENTURE);
			p.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
			p.getAbilities().invulnerable = true;
			p.onUpdateAbilities();
			// In models-only mode, step 1 still prepares the arena, because the lineup at step 220
			// needs base.
			if (Boolean.getBoolean("left2mine.specialModelsOnly")) return;
			hunter = spawn(p, SpecialKind.HUNTER, 0, 5);
			smoker = spawn(p, SpecialKind.SMOKER, 5, 0);
			boomer = spawn(p, SpecialKind.BOOMER, -5, 0);
			tank = spawn(p, SpecialKind.TANK, -5, 6);
			witch = spawn(p, SpecialKind.WITCH, 5, 6);
			for (SpecialInfected mob : List.of(hunter, smoker, boomer, tank, witch)) {
				// AI is switched off so each mob stays where it was placed and only the scripted
				// calls act on it.
				mob.setNoAi(true);
				check(mob.getMaxHealth() >= mob.kind.health, "Attributes: " + mob.kind);
			}
			// The yaw is set before capture so that step 8 can compare the synced restraint angle
			// of 73 against a value unrelated to the player's own yaw.
			hunter.setYRot(73.0F);
			check(hunter.capture(p), "Hunter captures survivor");
			hunter.setNoAi(false);
			check(!smoker.capture(p), "A second infected cannot steal a pinned survivor");
			check(!GunItem.handle(p, new net.alnolia.left2mine.combat.GunAction(
					p.getInventory().selected, net.alnolia.left2mine.combat.GunAction.SHOOT)), "Pinned survivor cannot fire");
		});
		// Models-only mode jumps from step 2 to 219, so the next call is step 220, which spawns
		// the lineup. The screenshot follows at 232 and the run ends at 236.
		if (Boolean.getBoolean("left2mine.specialModelsOnly") && tick == 2) {
			ticks = 219;
			for (SpecialKind kind : List.of(SpecialKind.SMOKER, SpecialKind.TANK)) {
				SpecialInfected mob = SpecialContent.TYPES.get(kind).get()
						.create(Minecraft.getInstance().level);
				SpecialModel model = new SpecialModel(SpecialModel.layer(kind).bakeRoot(), kind);
				for (int frame = 0; frame < 20; frame++) {
					// Arguments follow the usual entity model order: limb swing, limb swing
					// amount, age, head yaw, head pitch. The pivots checked below must stay fixed
					// on all 20 frames whatever the animation does.
					model.setupAnim(mob, frame, 0.7F, frame, frame * 3, frame * 3);
					check(kind == SpecialKind.SMOKER
							? model.rightArm.y == 0.0F && model.leftArm.y == 0.0F
							: model.head.y == -11.0F && model.head.z == -8.0F
									&& model.body.y == 10.0F,
							"Live model pivots: " + kind + " frame " + frame);
				}
			}
		}
		if (Boolean.getBoolean("left2mine.specialModelsOnly") && tick == 236) return true;
		// Step 8 leaves a few steps after the step 1 capture so the pin effect and the pose can
		// reach the client.
		if (tick == 8) {
			check(Minecraft.getInstance().player.hasEffect(SpecialContent.PINNED),
					"Hunter pin synchronizes to client");
			check(Minecraft.getInstance().player.getPose() == Pose.SWIMMING,
					"Hunter victim lies down on client");
		}
		if (tick == 8) {
			SpecialInfected captor = SurvivorClient.captor(Minecraft.getInstance().player);
			check(captor != null && Math.abs(captor.restraintAngle() - 73.0F) < 0.001F,
					"Hunter capture angle synchronizes independently of survivor yaw");
		}
		// Step 10 rescues the player from the Hunter and has the Smoker grab the same player,
		// recording the server time of the grab.
		if (tick == 10) server(p -> {
			hunter.shove(p);
			check(!SpecialContent.restrained(p), "Shove releases pin immediately");
			hunter.setNoAi(true);
			check(smoker.capture(p), "Smoker can grab rescued player");
			smokerCapturedAt = p.serverLevel().getGameTime();
			smoker.setNoAi(false);
		});
		// Holds at step 16 until the client has seen 25 game ticks since the grab. Decrementing
		// ticks makes the next call recompute 16. Example: a grab at 1000 keeps this step waiting
		// until client time reaches 1025.
		if (tick == 16 && Minecraft.getInstance().level.getGameTime() < smokerCapturedAt + 25L) {
			ticks--;
			return false;
		}
		if (tick == 16) {
			check(Minecraft.getInstance().player.getPose() == Pose.SWIMMING,
					"Smoker victim lies down on client");
			server(p -> {
				check(p.getPose() == Pose.SWIMMING, "Smoker victim lies down on server");
				check(smoker.victimId() == p.getId(), "Smoker tether persists");
			});
		}
		// Step 18 tests two release paths: the captor dies, or the captor is removed without
		// dying.
		if (tick == 18) server(p -> {
			smoker.hurt(p.damageSources().genericKill(), 1000.0F);
			check(!SpecialContent.restrained(p), "Smoker death releases victim");
			hunter.capture(p);
			hunter.discard();
			check(!SpecialContent.restrained(p), "Removal releases victim without death");
		});
		// Step 25 places the Boomer one block from the player before killing it, so the player is
		// inside the bile burst.
		if (tick == 25) server(p -> {
			boomer.setPos(p.getX() + 1.0, p.getY(), p.getZ());
			boomer.hurt(p.damageSources().genericKill(), 1000.0F);
			check(p.hasEffect(SpecialContent.BILE), "Boomer explosion coats nearby player");
			check(!tank.shove(p), "Tank resists shove");
			witch.startle(p);
			check(witch.action() == 2 && witch.getTarget() == p,
					"Witch targets the player who startles her");
			CompoundTag tag = new CompoundTag();
			tank.addAdditionalSaveData(tag);
			SpecialInfected copy = SpecialContent.TYPES.get(SpecialKind.TANK).get()
					.create(p.serverLevel());
			copy.readAdditionalSaveData(tag);
			check(copy.getMaxHealth() == tank.getMaxHealth(), "Tank attributes survive NBT round trip");
			// Every kind except the Boomer gets a corpse, matching the step 40 check that a Boomer
			// leaves none. Each corpse must stay finite over 120 physics ticks.
			for (SpecialKind kind : SpecialKind.values()) {
				if (kind == SpecialKind.BOOMER) continue;
				RagdollBody corpse = new RagdollBody(java.util.UUID.randomUUID(),
						8 + kind.ordinal(), p.position(), 0.0F, new Vec3(0.2, 0.1, 0.0));
				for (int i = 0; i < 120; i++) corpse.tick(RagdollCollisions.in(p.serverLevel()));
				check(corpse.finite(), "Stable corpse physics: " + kind);
			}
			// Together with the Smoker killed at step 18, these deaths give the three special
			// corpses that step 40 expects on the client.
			tank.hurt(p.damageSources().genericKill(), 10000.0F);
			witch.hurt(p.damageSources().genericKill(), 10000.0F);
		});
		// Step 40 leaves 110 steps, until step 150, for a fresh AI Hunter spawned six blocks away
		// to charge and pin the player.
		if (tick == 40) {
			check(RagdollClient.corpseCount() >= 3, "Special death packets create client corpses");
			check(RagdollClient.corpse(boomer.getUUID()) == null,
					"Boomer death produces bile without a corpse, matching the release");
			server(p -> {
				p.removeEffect(SpecialContent.BILE);
				hunter = spawn(p, SpecialKind.HUNTER, 0, 6);
				hunter.setTarget(p);
			});
		}
		if (tick == 150) server(p -> {
			check(hunter.victimId() == p.getId(), "Hunter AI charges, leaps and pins a live target");
			hunter.discard();
			smoker = spawn(p, SpecialKind.SMOKER, 0, 7);
			smoker.setTarget(p);
		});
		// Step 210 first confirms the AI grab, then freezes the Smoker and runs bullet traces
		// through the midpoint of the tongue.
		if (tick == 210) server(p -> {
			check(smoker.victimId() == p.getId(), "Smoker AI charges and grabs visible target");
			smoker.setNoAi(true);
			Vec3 midpoint = smoker.getEyePosition().lerp(
					TongueGeometry.attachment(smoker, p, 1.0F), 0.5);
			SurvivorBot rescuer = BotContent.SURVIVOR.get().create(p.serverLevel());
			rescuer.setNoAi(true);
			rescuer.equip();
			rescuer.setPos(p.position().add(4, 0, 0));
			p.serverLevel().addFreshEntity(rescuer);
			tongueShot(p, midpoint);
			check(smoker.victimId() == p.getId(), "Captive cannot sever their own tongue with a bullet");
			tongueShot(rescuer, midpoint);
			check(smoker.victimId() == p.getId(), "Bot bullet crossing a tongue does not accidentally sever it");
			smoker.release();
			check(smoker.capture(rescuer), "Smoker can capture bot for human rescue checks");
			midpoint = smoker.getEyePosition().lerp(
					TongueGeometry.attachment(smoker, rescuer, 1.0F), 0.5);
			// Raising the trace by 0.08 blocks must pass outside the tongue's thin hit volume.
			tongueShot(p, midpoint.add(0, 0.08, 0));
			check(smoker.victimId() == rescuer.getId(), "Human bullet just outside the thin tongue misses");
			// The wall sits one block toward the shooter's side of the tongue, between the start
			// of the trace and the tongue.
			BlockPos wall = BlockPos.containing(midpoint.add(-1, 0, 0));
			p.serverLevel().setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
			tongueShot(p, midpoint);
			check(smoker.victimId() == rescuer.getId(), "Wall before tongue blocks a human rescue shot");
			p.serverLevel().setBlock(wall, Blocks.AIR.defaultBlockState(), 3);
			CommonInfected shield = new CommonInfected(CombatContent.COMMON.get(), p.serverLevel());
			shield.setNoAi(true);
			shield.setInvulnerable(true);
			// The shield is centred vertically on the trace line, 1.5 blocks before the tongue.
			shield.setPos(midpoint.add(-1.5, -shield.getBbHeight() * 0.5, 0));
			p.serverLevel().addFreshEntity(shield);
			tongueShot(p, midpoint);
			check(smoker.victimId() == rescuer.getId(), "Infected before tongue blocks a human rescue shot");
			shield.discard();
			Hitscan.Result bullet = tongueShot(p, midpoint);
			check(!SpecialContent.restrained(rescuer) && smoker.victimId() < 0 && bullet.tongue(),
					"Human ally can shoot the thin tongue to rescue a bot");
			rescuer.discard();
			smoker.discard();
			// Posture 1 uses id 8 and posture 2 uses id 12; both corpses start at rest and must
			// stay finite over 120 ticks.
			for (int posture = 1; posture <= 2; posture++) {
				RagdollBody corpse = new RagdollBody(java.util.UUID.randomUUID(),
						posture == 1 ? 8 : 12, p.position(), 0.0F, Vec3.ZERO, posture);
				for (int i = 0; i < 120; i++) corpse.tick(RagdollCollisions.in(p.serverLevel()));
				check(corpse.finite(), "Stable corpse from " + (posture == 1
						? "Hunter pin" : "seated Witch"));
			}
			check(!SpecialContent.restrained(p), "Final cleanup restores survivor controls");
		});
		// In tongue-only mode, the run ends at the first non-pending call at step 215 or later.
		if (Boolean.getBoolean("left2mine.hitscanTongueOnly"))
			return tick >= 215 && !pending;
		// Step 218 keeps vanilla difficulty at HARD and steps the mod difficulty from 1 to 4. One
		// Tank tick must take exactly 3, 5, 7 or 10 health, so difficulty 2 leaves 15 of 20.
		if (tick == 218) {
			server(p -> {
				ServerLevel level = p.serverLevel();
				MapSavedData data = MapSavedData.get(level);
				Difficulty oldDifficulty = level.getDifficulty();
				int oldModDifficulty = data.configuration().getInt("difficulty");
				p.getServer().setDifficulty(Difficulty.HARD, true);
				p.getAbilities().invulnerable = false;
				// Absorption is cleared and invulnerableTime reset so each Tank hit comes straight
				// off health and is not ignored as a repeat hit.
				p.setAbsorptionAmount(0.0F);
				float[] damage = {3, 5, 7, 10};
				for (int d = 1; d <= 4; d++) {
					int difficulty = d;
					data.edit(t -> t.putInt("difficulty", difficulty));
					p.setHealth(20.0F);
					p.invulnerableTime = 0;
					SpecialInfected attacker = spawn(p, SpecialKind.TANK, 0, 0);
					attacker.setPos(p.position().add(1, 0, 0));
					attacker.setTarget(p);
					attacker.tick();
					check(Math.abs(p.getHealth() - (20.0F - damage[d - 1])) < 0.001,
							"Tank damage applies difficulty exactly once: " + d);
					attacker.discard();
				}
				p.setHealth(20.0F);
				p.getAbilities().invulnerable = true;
				p.onUpdateAbilities();
				// Both difficulty settings are restored before the downed-survivor checks use the
				// same map data.
				p.getServer().setDifficulty(oldDifficulty, true);
				data.edit(t -> {
					t.putInt("difficulty", oldModDifficulty);
					t.putBoolean("inGame", true);
				});
				// Marks the player as downed, with an anchor two blocks toward -x. While dragged,
				// a runtime tick must neither move the player back to that anchor nor change the
				// 0.7 velocity.
				CompoundTag state = SurvivorState.data(p);
				state.putBoolean("down", true);
				state.putInt("recoveryTicks", 0);
				state.putInt("tankPushTicks", 0);
				state.putDouble("anchorX", p.getX() - 2.0);
				state.putDouble("anchorY", p.getY());
				state.putDouble("anchorZ", p.getZ());
				SpecialInfected dragger = spawn(p, SpecialKind.SMOKER, 5, 0);
				dragger.setNoAi(true);
				check(dragger.capture(p), "Smoker can capture a downed survivor");
				Vec3 position = p.position();
				p.setDeltaMovement(0.7, 0, 0);
				SurvivorRuntime.tick(new PlayerTickEvent.Post(p));
				check(p.position().distanceToSqr(position) < 0.0001
						&& p.getDeltaMovement().x == 0.7,
						"Downed tick preserves Smoker dragging instead of snapping to old anchor");
				dragger.release();
				// After release, the player is nudged 0.1 blocks, and one runtime tick must bring
				// them back to the dragged position rather than to the old anchor.
				p.setPos(position.add(0.1, 0, 0));
				SurvivorRuntime.tick(new PlayerTickEvent.Post(p));
				check(p.position().distanceToSqr(position) < 0.0001,
						"Released downed survivor stays at the last dragged position");
				dragger.discard();
				SurvivorRuntime.reset(p);
				data.edit(t -> t.putBoolean("inGame", false));
				SpecialInfected calm = spawn(p, SpecialKind.WITCH, 0, 11);
				calm.setPos(p.position().add(0, 0, 11));
				// The Witch is 11 blocks toward +z. Yaw 180 faces -z, away from her, and yaw 0
				// faces her.
				p.setYRot(180.0F);
				p.setXRot(0.0F);
				p.getPersistentData().putBoolean("left2mineFlashlight", true);
				for (int i = 0; i < 10; i++) calm.tick();
				check(calm.anger() == 0, "Flashlight facing away does not anger a distant Witch");
				p.setYRot(0.0F);
				for (int i = 0; i < 10; i++) calm.tick();
				check(calm.anger() > 0, "Flashlight aimed at a distant Witch increases anger");
				calm.discard();
				p.getPersistentData().putBoolean("left2mineFlashlight", false);
				checks.add(AiVerification.run(p));
			});
		}
		// Step 220 puts the player 10.5 blocks toward -z and lines up every kind 4 blocks apart,
		// starting at x -8, for the step 232 screenshot.
		if (tick == 220) server(p -> {
			p.teleportTo(p.serverLevel(), base.getX() + 0.5, base.getY(), base.getZ() - 10.5, 0, 0);
			int x = -8;
			for (SpecialKind kind : SpecialKind.values()) {
				SpecialInfected mob = spawn(p, kind, x, 2);
				mob.setNoAi(true);
				x += 4;
			}
		});
		if (tick == 232) capture = "special-lineup";
		// Step 240 clears all specials and builds a stone wall at z+5 between the player and a
		// horde spawn node at z+10, so that node is hidden. It then enables only the
		// queued-special path and queues one Smoker.
		if (tick == 240) server(p -> {
			ServerLevel level = p.serverLevel();
			// The entities are copied to a list first so discarding does not change the collection
			// being iterated.
			for (Entity entity : java.util.stream.StreamSupport.stream(level.getAllEntities().spliterator(), false).toList()) {
				if (entity instanceof SpecialInfected) entity.discard();
			}
			p.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
			for (int x = -3; x <= 3; x++) for (int y = 0; y < 5; y++)
				level.setBlock(base.offset(x, y, 5), Blocks.STONE.defaultBlockState(), 2);
			BlockPos pos = base.offset(0, 0, 10);
			level.setBlock(pos, MapBlocks.BY_NAME.get("hordespawn").get().defaultBlockState(), 3);
			MapSavedData.get(level).edit(t -> {
				t.putBoolean("inGame", true);
				t.putInt("gameSeed", 501);
				t.putBoolean("directorEnabled", false);
				t.putBoolean("survivalInGame", false);
				t.put("lurkingSpecialList", new net.minecraft.nbt.ListTag());
				MapSavedData.putPositions(t, "hordeList", List.of(pos));
			});
			SpecialDirector.queue(level, "smoker");
		});
		// Steps 241 to 259 give the director 19 ticks to spawn the queued Smoker.
		if (tick > 240 && tick < 260)
			server(p -> SpecialDirector.tick(p.serverLevel(), List.of(p)));
		if (tick == 260) server(p -> {
			boolean found = false;
			for (Entity entity : p.serverLevel().getAllEntities())
				if (entity instanceof SpecialInfected mob && mob.kind == SpecialKind.SMOKER)
					found = true;
			check(found, "Director consumes queued special at a hidden reachable node");
			check(MapSavedData.get(p.serverLevel()).configuration().getList("lurkingSpecialList", 10)
					.isEmpty(), "Successful spawn consumes queue exactly once");
			for (int d = 1; d <= 4; d++)
				check(SpecialDirector.interval(d, true) < SpecialDirector.interval(d, false),
						"Panic special cadence: difficulty " + d);
			CombatRuntime.cleanup(p.serverLevel());
			MapSavedData.get(p.serverLevel()).edit(t -> t.putBoolean("inGame", false));
		});
		// The full script finishes at step 270.
		return tick >= 270;
	}

	/**
	 * Places the mob at the block centre offset from base, with yaw 180.
	 */
	private static SpecialInfected spawn(ServerPlayer p, SpecialKind kind, int x, int z) {
		SpecialInfected mob = SpecialContent.TYPES.get(kind).get().create(p.serverLevel());
		mob.moveTo(base.getX() + x + 0.5, base.getY(), base.getZ() + z + 0.5, 180, 0);
		p.serverLevel().addFreshEntity(mob);
		return mob;
	}

	/**
	 * Traces 6 blocks along +x from 3 blocks before the midpoint, so the midpoint lies at the
	 * centre of the ray. The shooter's held gun decides the weapon data.
	 */
	private static net.alnolia.left2mine.combat.Hitscan.Result tongueShot(
			net.minecraft.world.entity.LivingEntity shooter, Vec3 midpoint) {
		return net.alnolia.left2mine.combat.Hitscan.trace(shooter,
				GunItem.spec(shooter.getMainHandItem()), midpoint.add(-3.0, 0, 0),
				new Vec3(6.0, 0, 0));
	}

	/**
	 * The server-side player is looked up by UUID on the server thread. Any exception is kept in
	 * failure, and pending is cleared in finally, so tick resumes and then rethrows.
	 */
	private static void server(Consumer<ServerPlayer> task) {
		var mc = Minecraft.getInstance();
		UUID id = mc.player.getUUID();
		pending = true;
		mc.getSingleplayerServer().execute(() -> {
			try {
				task.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
			} catch (Exception e) {
				failure = e.toString();
			} finally {
				pending = false;
			}
		});
	}

	/**
	 * A failed check throws at once, so checks only ever holds messages that passed.
	 */
	private static void check(boolean ok, String message) {
		if (!ok) throw new IllegalStateException(message);
		checks.add(message);
	}

	static String report() {
		return "PASS: Special-infected checks\n" + String.join("\n", checks) + "\n";
	}

	/**
	 * Writes the screenshot as name.png next to the report path given by the
	 * left2mine.combatClientReport property; capture is cleared first, so each request saves one
	 * frame.
	 */
	static void frame() throws IOException {
		if (capture == null) return;
		String name = capture;
		capture = null;
		try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
			image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
					.getParent().resolve(name + ".png"));
		}
	}
}
