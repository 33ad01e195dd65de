/*
 * Runs a scripted client-side check of the blood effects, one step per call to tick with a rising
 * tick number, and returns true once the last step passes. Steps that touch the world go through
 * server(), which queues them on the integrated server thread and stores any exception in failure;
 * the next tick rethrows it on the client thread. The received listener counts hit and death
 * bursts and requests screenshots, which frame writes beside the report file. Blood settings are
 * saved at tick 1 and restored at tick 115, and report formats the summary after that.
 */
package net.alnolia.left2mine.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.alnolia.left2mine.blood.BloodNetwork;
import net.alnolia.left2mine.blood.BloodSettings;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BloodVerification {
	/**
	 * Volatile because server-thread tasks write it while the client thread reads it in tick.
	 */
	private static volatile String failure;
	private static BlockPos base;
	private static CommonInfected victim;
	private static CommonInfected protectedVictim;
	/**
	 * hits, deaths and the particle snapshots are updated only by received; captured counts
	 * screenshots that frame has written.
	 */
	private static int hits, deaths, hitParticles, deathParticles, captured;
	private static String capture;
	private static BloodNetwork.Burst deathBurst;
	/**
	 * Values the user had before tick 1, written back at tick 115.
	 */
	private static int originalAmount, originalDecals, originalParticles;
	private static double overlapMillis;

	// Keeps the protected victim alive by canceling its death event
	private static final Consumer<LivingDeathEvent> CANCEL = event -> {
		// Compares identity, so deaths of any other entity go through.
		if (event.getEntity() == protectedVictim) {
			event.setCanceled(true);
			// The canceled hit has already taken the health down, so it is set to 10 to leave the
			// entity alive.
			protectedVictim.setHealth(10F);
		}
	};

	/**
	 * Each step fires on one exact tick number, so a caller that skips a number skips that step. A
	 * stored server failure is thrown first, so a check that failed inside server() stops the run
	 * on the next tick.
	 */
	static boolean tick(int tick) {
		if (failure != null) throw new IllegalStateException(failure);
		var mc = Minecraft.getInstance();
		// Forces the full blood mode and large caps, then builds a 13 by 10 quartz floor, lanterns
		// every three blocks, a 5-wide, 4-high wall at z+4, a slab and south-facing stairs, and
		// places an AI-less victim at z+3.6, just in front of the wall.
		if (tick == 1) {
			originalAmount = BloodSettings.AMOUNT.get();
			originalDecals = BloodSettings.MAX_DECALS.get();
			originalParticles = BloodSettings.MAX_PARTICLES.get();
			BloodSettings.AMOUNT.set(3);
			BloodSettings.MAX_DECALS.set(256);
			BloodSettings.MAX_PARTICLES.set(1024);
			BloodClient.clear();
			server(player -> {
				var level = player.serverLevel();
				base = player.blockPosition();
				level.setDayTime(6000);
				level.setWeatherParameters(6000, 0, false, false);
				player.teleportTo(level, base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0F, 12F);
				for (int x = -6; x <= 6; x++) for (int z = -1; z <= 8; z++) level.setBlock(base.offset(x, -1, z),
					Blocks.QUARTZ_BLOCK.defaultBlockState(), 3);
				for (int x = -6; x <= 6; x += 3) for (int z = -1; z <= 8; z += 3) level.setBlock(base.offset(x, 4, z),
					Blocks.SEA_LANTERN.defaultBlockState(), 3);
				for (int x = -2; x <= 2; x++) for (int y = 0; y < 4; y++) level.setBlock(base.offset(x, y, 4),
					Blocks.QUARTZ_BLOCK.defaultBlockState(), 3);
				level.setBlock(base.offset(-3, 0, 2), Blocks.QUARTZ_SLAB.defaultBlockState(), 3);
				level.setBlock(base.offset(3, 0, 2), Blocks.QUARTZ_STAIRS.defaultBlockState().setValue(StairBlock.FACING,
					Direction.SOUTH), 3);
				victim = new CommonInfected(CombatContent.COMMON.get(), level);
				victim.setNoAi(true);
				victim.setPos(base.getX() + 0.5D, base.getY(), base.getZ() + 3.6D);
				level.addFreshEntity(victim);
			});
		}
		// GunItem.handle must return true for the shot to count as accepted.
		if (tick == 20) server(player -> check(GunItem.handle(player, new GunAction(1, GunAction.SHOOT)),
			"Real pistol shot accepted"));
		// Eight ticks after the shot, received must have seen exactly one non-death burst that
		// left particles.
		if (tick == 28) {
			check(hits == 1 && hitParticles > 0, "Nonlethal bullet delivers blood particles once: " + hits
				+ "/" + hitParticles);
		}
		if (tick == 35) server(player -> {
			// Health 1 makes the next bullet lethal, so the same gun path now yields a death
			// burst.
			victim.setHealth(1F);
			check(GunItem.handle(player, new GunAction(1, GunAction.SHOOT)), "Killing shot accepted");
		});
		// The victim stands in front of the wall, so its death must leave both upward floor faces
		// and north-facing faces on the wall front.
		if (tick == 45) {
			check(deaths == 1 && deathParticles >= 65 && deathBurst != null, "One complete death burst survives "
				+ "ragdoll entity removal: " + deaths + "/" + deathParticles);
			check(deathBurst.screenKind() == BloodNetwork.SCREEN_BLOOD && ScreenBloodClient.burstCount() == 0,
				"Real infected kill is classified but too distant to stain the screen");
			check(BloodClient.DECALS.stream().flatMap(d -> d.faces.stream())
				.anyMatch(f -> f.normal() == Direction.UP), "Death leaves floor blood");
			check(BloodClient.DECALS.stream().flatMap(d -> d.faces.stream())
				.anyMatch(f -> f.normal() == Direction.NORTH), "Death leaves wall blood");
			capture = "blood-floor-wall";
		}
		if (tick == 55) {
			// A decal at the slab top must yield an upward face 0.002 above the half-block top;
			// with base y 64 that is 64.502.
			var slab = new BloodDecal(mc.level, base.offset(-3, 0, 2).getBottomCenter().add(0D, 0.5D, 0D), 0, true);
			check(slab.faces.stream().anyMatch(f -> f.normal() == Direction.UP
				&& Math.abs(f.a().y - (base.getY() + 0.502D)) < 0.000001D), "Blood conforms to slab top");
			var stairs = new BloodDecal(mc.level, base.offset(3, 0, 2).getBottomCenter().add(0D, 1D, 0D), 1, true);
			// Rounding heights to thousandths and counting distinct values separates the lower and
			// upper stair treads.
			check(stairs.faces.stream().filter(f -> f.block().equals(base.offset(3, 0, 2))
				&& f.normal() == Direction.UP).map(f -> Math.round(f.a().y * 1000D)).distinct().count() == 2L,
				"Both exposed stair treads receive clipped blood");
			BloodClient.DECALS.add(slab);
			BloodClient.DECALS.add(stairs);
			// Moves the camera 2.5 blocks north of base, yaw 0 (south) and pitched 30 degrees
			// down, so the screenshot frames the slab and stairs.
			mc.player.setPos(base.getX() + 0.5D, base.getY() + 1D, base.getZ() - 2.5D);
			mc.player.setYRot(0F);
			mc.player.yRotO = 0F;
			mc.player.setXRot(30F);
			mc.player.xRotO = 30F;
			capture = "blood-slabs-stairs";
			server(player -> {
				protectedVictim = new CommonInfected(CombatContent.COMMON.get(), player.level());
				protectedVictim.setNoAi(true);
				protectedVictim.setPos(base.getX() + 5.5D, base.getY(), base.getZ() + 2D);
				player.serverLevel().addFreshEntity(protectedVictim);
				protectedVictim.setInvulnerable(true);
				// An invulnerable entity must refuse the hit, so hurt returns false and no hit
				// burst may follow.
				check(!protectedVictim.hurt(player.damageSources().generic(), 1F), "Invulnerable hit rejected");
				protectedVictim.setInvulnerable(false);
				// Registered at HIGHEST and removed in the same server task, so the cancel applies
				// only to this one lethal hit.
				NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, CANCEL);
				protectedVictim.hurt(player.damageSources().generic(), 100F);
				NeoForge.EVENT_BUS.unregister(CANCEL);
			});
		}
		if (tick == 70) {
			// Counters unchanged since tick 45 prove that neither the refused hit nor the canceled
			// death sent a burst.
			check(hits == 1 && deaths == 1, "Blocked hits and canceled deaths emit no blood");
			server(player -> protectedVictim.discard());
		}
		if (tick == 75) {
			// Runs before the clear because checkProjection inspects the decals already placed.
			checkProjection();
			checkModes();
			BloodClient.clear();
			BloodSettings.MAX_DECALS.set(4);
			BloodSettings.MAX_PARTICLES.set(16);
			// Replays the stored death burst 32 times under caps of 4 decals and 16 particles; the
			// elapsed milliseconds go into report.
			long start = System.nanoTime();
			for (int i = 0; i < 32; i++) BloodClient.receive(new BloodNetwork.Received(deathBurst));
			overlapMillis = (System.nanoTime() - start) / 1_000_000D;
			check(BloodClient.decalCount() == 4 && BloodClient.particleCount() <= 16,
				"Repeated impacts respect both effect caps");
			capture = "blood-overlap";
			// Caps go back to the test values so later steps are not limited.
			BloodSettings.MAX_DECALS.set(256);
			BloodSettings.MAX_PARTICLES.set(1024);
		}
		if (tick == 80) {
			// One block in front of the eyes, close enough to stain the screen.
			var here = mc.player.getEyePosition().add(mc.player.getLookAngle());
			var near = new BloodNetwork.Burst(mc.level.dimension().location(), here, Vec3.ZERO, 0F, true, false, false,
				11, BloodNetwork.SCREEN_BLOOD);
			ScreenBloodClient.receive(near);
			check(ScreenBloodClient.burstCount() == 1 && ScreenBloodClient.newestSplatCount() == 14,
				"Nearby kill adds the two-layer screen-space blood burst");
		}
		if (tick == 83) capture = "blood-screen-ordinary";
		if (tick == 85) {
			var here = mc.player.getEyePosition().add(mc.player.getLookAngle());
			ScreenBloodClient.receive(new BloodNetwork.Burst(mc.level.dimension().location(), here, Vec3.ZERO, 0F,
				true, false, false, 12, BloodNetwork.SCREEN_MELEE_SHARP));
			// newestSplatCount reflects only the latest burst, so each kind is checked right after
			// it arrives.
			check(ScreenBloodClient.newestSplatCount() == 56, "Sharp melee uses the dense screen-blood burst");
			ScreenBloodClient.receive(new BloodNetwork.Burst(mc.level.dimension().location(), here, Vec3.ZERO, 0F,
				true, false, false, 13, BloodNetwork.SCREEN_MELEE_BLUNT));
			check(ScreenBloodClient.burstCount() == 3 && ScreenBloodClient.newestSplatCount() == 21,
				"Blunt melee is sparser and layers over existing blood");
		}
		if (tick == 88) capture = "blood-screen-layered";
		if (tick == 89) {
			// Four blocks along +Z from the eyes, so the burst count must stay at 3.
			ScreenBloodClient.receive(new BloodNetwork.Burst(mc.level.dimension().location(),
				mc.player.getEyePosition().add(0D, 0D, 4D), Vec3.ZERO, 0F, true, false, false,
				14, BloodNetwork.SCREEN_BLOOD));
			check(ScreenBloodClient.burstCount() == 3, "Distant kills cannot stain the screen");
		}
		if (tick == 90) {
			// Starts 0.2 above the floor and falls 0.5 per tick, so a single tick must reach the
			// floor and kill the droplet.
			var floorDrop = mc.particleEngine.createParticle(BloodNetwork.BLOOD.get(), base.getX() + 0.5D,
				base.getY() + 0.2D, base.getZ() + 1.5D, 0D, 0D, 0D);
			check(floorDrop != null, "Blood particle provider loaded");
			floorDrop.setParticleSpeed(0D, -0.5D, 0D);
			floorDrop.tick();
			check(!floorDrop.isAlive(), "Droplet removed on floor contact");
			// At z+3.75 moving 0.5 along +Z, one tick carries it into the wall at z+4.
			var wallDrop = mc.particleEngine.createParticle(BloodNetwork.BLOOD.get(), base.getX() + 0.5D,
				base.getY() + 1.5D, base.getZ() + 3.75D, 0D, 0D, 0D);
			check(wallDrop != null, "Wall droplet created");
			wallDrop.setParticleSpeed(0D, 0D, 0.5D);
			wallDrop.tick();
			check(!wallDrop.isAlive(), "Droplet removed on wall contact");
			// Age 450 is half of the 900-tick life; opacity there must be about 0.425.
			BloodClient.DECALS.forEach(d -> d.age = 450);
			capture = "blood-half-faded";
			check(Math.abs(BloodDecal.opacity(450F) - 0.425F) < 0.001, "Original gradual fade");
		}
		// One tick short of 900, so the decals are gone by the check at tick 98.
		if (tick == 95) BloodClient.DECALS.forEach(d -> d.age = 899);
		if (tick == 96) {
			// Calling ScreenBloodClient.tick directly ages the screen bursts 70 steps, then 50
			// more, within one test tick.
			for (int i = 0; i < 70; i++) ScreenBloodClient.tick();
			check(ScreenBloodClient.burstCount() == 2, "Four-second ordinary blood expires before melee blood");
			for (int i = 0; i < 50; i++) ScreenBloodClient.tick();
			check(ScreenBloodClient.burstCount() == 0, "Melee blood fades out after 5.5 seconds");
		}
		if (tick == 98) {
			check(BloodClient.decalCount() == 0, "Splatter expires after 900 ticks");
			// Adds fresh blood and a dying victim just before CombatRuntime.cleanup, so tick 105
			// can show the reset removed both and that deaths stayed at 1.
			BloodClient.receive(new BloodNetwork.Received(deathBurst));
			server(player -> {
				var resetVictim = new CommonInfected(CombatContent.COMMON.get(), player.level());
				resetVictim.setNoAi(true);
				resetVictim.setPos(base.getBottomCenter().add(0D, 0D, 2D));
				player.serverLevel().addFreshEntity(resetVictim);
				resetVictim.hurt(player.damageSources().generic(), 100F);
				CombatRuntime.cleanup(player.serverLevel());
			});
		}
		if (tick == 105) {
			check(BloodClient.decalCount() == 0 && BloodClient.particleCount() == 0
				&& ScreenBloodClient.burstCount() == 0 && deaths == 1,
				"Session reset clears world and screen blood and discards queued death bursts");
			// Places the death splatter again, then clears a 5 by 3 by 5 block volume around the
			// wall, including the floor beneath it, so the decals lose their support.
			BloodClient.receive(new BloodNetwork.Received(deathBurst));
			server(player -> {
				for (int x = -2; x <= 2; x++) for (int z = 2; z <= 4; z++) for (int y = -1; y <= 3; y++)
					player.serverLevel().setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
			});
		}
		if (tick == 115) {
			check(BloodClient.decalCount() == 0, "Removing support blocks removes splatters");
			// Called with null, and must still remove every droplet.
			BloodClient.logout(null);
			check(BloodClient.particleCount() == 0, "Disconnect cleanup removes droplets");
			BloodSettings.AMOUNT.set(originalAmount);
			BloodSettings.MAX_DECALS.set(originalDecals);
			BloodSettings.MAX_PARTICLES.set(originalParticles);
			// Five or more tick steps set capture, and each request becomes one screenshot in
			// frame.
			check(captured >= 5, "Blood screenshots captured");
			return true;
		}
		return false;
	}

	private static void checkModes() {
		var p = deathBurst;
		// Sends a hit and a death burst at every AMOUNT from 0 to 3; a death shows particles and
		// splatter from mode 1, a hit needs mode 2 for particles and mode 3 for splatter. For
		// example, mode 2 with a hit must give particles but no decals.
		for (int mode = 0; mode <= 3; mode++) for (boolean death : new boolean[] {false, true}) {
			BloodClient.clear();
			BloodSettings.AMOUNT.set(mode);
			BloodClient.receive(new BloodNetwork.Received(new BloodNetwork.Burst(p.dimension(), p.position(),
				p.velocity(), p.height(), death, true, false, 5)));
			check((BloodClient.particleCount() > 0) == (mode >= (death ? 1 : 2)),
				"Particle mode " + mode + "/" + death);
			check((BloodClient.decalCount() > 0) == (mode >= (death ? 1 : 3)),
				"Splatter mode " + mode + "/" + death);
		}
		BloodClient.clear();
		BloodSettings.AMOUNT.set(3);
		// Same burst, but tagged with the Nether while the client is in another dimension, so
		// nothing may appear.
		BloodClient.receive(new BloodNetwork.Received(new BloodNetwork.Burst(Level.NETHER.location(), p.position(),
			p.velocity(), p.height(), true, true, false, 1)));
		check(BloodClient.decalCount() == 0 && BloodClient.particleCount() == 0, "Other-dimension packets ignored");
	}

	private static void checkProjection() {
		var mc = Minecraft.getInstance();
		// Every face of every current decal must have texture coordinates inside the 0 to 1
		// square.
		for (var patch : BloodClient.DECALS) for (var face : patch.faces) check(face.u0() >= 0F && face.u1() <= 1F
			&& face.v0() <= 1F && face.v1() >= 0F, "UVs clipped to splatter bounds");
		// A decal one block in front of the wall at z+4 must not reach the wall's south face on
		// its far side.
		var behind = new BloodDecal(mc.level, base.offset(0, 0, 3).getBottomCenter(), 0, false);
		check(behind.faces.stream().noneMatch(face -> face.normal() == Direction.SOUTH),
			"Near wall does not project onto its hidden back");
	}

	/**
	 * LOWEST priority runs it after the higher-priority listeners of the same event, so
	 * particleCount is read once those listeners have run. It does nothing unless the
	 * left2mine.bloodOnly system property is true.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void received(BloodNetwork.Received event) {
		if (!Boolean.getBoolean("left2mine.bloodOnly")) return;
		if (event.burst.death()) {
			deaths++;
			// The last death burst is kept and replayed by later steps, which all assume it is
			// non-null after tick 45.
			deathBurst = event.burst;
			deathParticles = BloodClient.particleCount();
			capture = "blood-death-burst";
		} else {
			hits++;
			hitParticles = BloodClient.particleCount();
			capture = "blood-hit-burst";
		}
	}

	/**
	 * Clears capture before writing, so each request yields one screenshot. The PNG goes next to
	 * the path in left2mine.combatClientReport, and captured rises only after the write returns.
	 */
	static void frame() throws IOException {
		if (capture == null) return;
		String name = capture;
		capture = null;
		try (var image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
			image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name + ".png"));
			captured++;
		}
	}

	/**
	 * The player is looked up by UUID on the server thread. Any exception, a failed check
	 * included, is stored as text rather than thrown there.
	 */
	private static void server(Consumer<ServerPlayer> action) {
		var mc = Minecraft.getInstance();
		UUID id = mc.player.getUUID();
		mc.getSingleplayerServer().execute(() -> {
			try {
				action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
			} catch (Exception e) {
				failure = e.toString();
			}
		});
	}

	/**
	 * Fixed pass text plus the overlap timing and the screenshot count; it is meaningful only
	 * after tick returned true.
	 */
	static String report() {
		return "PASS: Real pistol hit/death blood packets, near/far screen-blood gating and layered sharp/blunt bursts, "
			+ "particles after ragdoll handover, floor/wall/slab/stair projection, blocked damage/canceled death, "
			+ "all four original blood modes, effect caps, collision cleanup, 45-second fade/expiry, reset packet, "
			+ "removed support and disconnect cleanup.\n32 overlapping bursts built in " + overlapMillis
			+ " ms. Screenshots: " + captured + ".\n";
	}

	/**
	 * Throws with the message as its text; inside server() the exception is caught and surfaces on
	 * the next tick.
	 */
	private static void check(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}

	private BloodVerification() {
	}
}
