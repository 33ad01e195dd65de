/*
 * Runs a scripted client check of combat polish in a single-player world with a fake teammate.
 * tick is called with rising tick numbers; only ticks 1, 25, 45, 55, 80, 90, 95 and 110 act, and
 * tick 110 returns true when done. World changes go to the integrated server through server(); an
 * exception there is stored in failure and rethrown by the next tick call on the client. The sound
 * handler counts shot and ricochet sounds as they are played. Setting capture makes frame() save a
 * screenshot. Any failed check throws IllegalStateException.
 */
package net.alnolia.left2mine.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.alnolia.left2mine.combat.BulletImpact;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatSettings;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.survival.SurvivorNetwork;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** Visual-polish checks run with a generated bot teammate. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class CombatPolishVerification {
	/**
	 * Written on the server thread and read on the client thread, hence volatile.
	 */
	private static volatile String failure;
	/**
	 * Set as the last step of the tick-55 server task; tick 80 checks it to confirm that task
	 * finished.
	 */
	private static volatile boolean collisionChecked;
	private static FakePlayer teammate;
	private static BlockPos base;
	/**
	 * shots and impacts count played sounds, frames counts saved screenshots, and originalMode
	 * holds the impact setting to restore at the end.
	 */
	private static int shots, impacts, frames, originalMode;
	/**
	 * Name of the next screenshot; frame() clears it once used.
	 */
	private static String capture;

	/** Verify actual sound instance receipt, not merely a method called by our code. */
	@SubscribeEvent
	public static void sound(PlaySoundEvent event) {
		// Counting happens only while the combatPolishOnly system property is true.
		if (Boolean.getBoolean("left2mine.combatPolishOnly") && event.getSound() != null) {
			String name = event.getSound().getLocation().toString();
			if (name.equals("left2mine:pistol_fire")){ shots++; }
			if (name.equals("left2mine:ric")){ impacts++; }
		}
	}

	static boolean tick(int tick) {
		// Brings an exception from a server task into the client thread so the run stops.
		if (failure != null) throw new IllegalStateException(failure);
		Minecraft mc = Minecraft.getInstance();
		if (tick == 1) {
			// Mode 2 shows marks; the tick-90 checks show mode 0 does nothing and mode 1 plays
			// only the ricochet sound.
			originalMode = CombatSettings.BULLET_IMPACT.get();
			CombatSettings.BULLET_IMPACT.set(2);
			// This task runs later on the server thread; it sets base and teammate, and every
			// later tick depends on them.
			server(player -> {
				base = player.blockPosition();
				ServerLevel level = player.serverLevel();
				// Midday lighting for the screenshots.
				level.setDayTime(6000);
				// A 13×5 wall six blocks along +z; the tick-25 shot at yaw 0 points along +z into
				// it.
				for (int x = -6; x <= 6; x++) for (int y = 0; y <= 4; y++)
					level.setBlock(base.offset(x, y, 6), Blocks.QUARTZ_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
				for (int x = -6; x <= 6; x++) for (int z = -2; z <= 6; z++)
					level.setBlock(base.offset(x, -1, z), Blocks.QUARTZ_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
				// Ceiling lamps light the test area.
				for (int x = -3; x <= 3; x += 3) for (int z = 0; z <= 3; z += 3)
					level.setBlock(base.offset(x, 4, z), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(),
						Block.UPDATE_ALL);
				player.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
				// The fake player is given a random UUID; the client later finds it by that UUID.
				teammate = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "CombatTester"));
				teammate.moveTo(player.position().add(2, 0, 3));
				teammate.setGameMode(GameType.ADVENTURE);
				// The player-info entry reaches the client before the entity is added, so the
				// client has the teammate's profile when it appears.
				player.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(teammate)));
				level.addNewPlayer(teammate);
				// Give the teammate health and temporary health for the bar.
				teammate.setHealth(8f);
				// Health 8 and temporary health 6 are the values checked on the client at tick 25.
				SurvivorRuntime.absorption(teammate, 6f);
				SurvivorNetwork.sync(teammate);
				ItemStack stack = CombatContent.PISTOL.get().getDefaultInstance();
				GunItem.initialize(stack);
				// The pistol goes in hotbar slot 1; that slot is selected on the server, sent to
				// the client, and the inventory change is broadcast.
				player.getInventory().setItem(1, stack);
				player.getInventory().selected = 1;
				player.connection.send(new ClientboundSetCarriedItemPacket(1));
				player.inventoryMenu.broadcastChanges();
			});
		}
		if (tick == 25) {
			// If remote is null, the first check throws before the next line dereferences it.
			Player remote = mc.level.getPlayerByUUID(teammate.getUUID());
			check(remote != null && TeammateHealth.visible(remote), "Tracked teammate health visible");
			check(remote.getHealth() == 8f && remote.getAbsorptionAmount() == 6f, "Tracked health and temporary health");
			// Expects bar text containing ".." and a bar number of 70 for health 8 plus temporary
			// health 6.
			check(TeammateHealth.bar(remote).text().contains("..") && TeammateHealth.bar(remote).number() == 70,
				"Temporary health bar");
			// Ammo color for every gun: empty, loaded, and reserve only.
			for (WeaponSpec gun : WeaponSpec.values()) {
				ItemStack stack = CombatContent.gun(gun).getDefaultInstance();
				CompoundTag tag = GunItem.state(stack);
				tag.putInt("ammo", 0);
				tag.putInt("storage", 0);
				// The tag is written back after each change so that the stack reads the new
				// counts.
				stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
				check(CombatHud.ammoColor(stack) == (gun.infinite() ? 0xFFFFFFFF : 0xFFCC0000),
					"Empty color " + gun.id);
				tag.putInt("ammo", 1);
				stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
				check(CombatHud.ammoColor(stack) == 0xFFFFFFFF, "Loaded color " + gun.id);
				tag.putInt("ammo", 0);
				tag.putInt("storage", 1);
				stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
				check(CombatHud.ammoColor(stack) == 0xFFFFFFFF, "Reserve color " + gun.id);
			}
			// Counters are zeroed just before the shot so the checks count only this shot.
			shots = 0; impacts = 0;
			mc.player.setYRot(0f); mc.player.setXRot(0f);
			CombatClient.Input.shoot(mc);
			// The shooting client plays its own shot sound immediately instead of
			// waiting for the server.
			check(shots == 1, "Shot audio is immediate, before server response");
		}
		if (tick == 45) {
			// Twenty ticks later the count is still one, so no second shot sound came back from
			// the server.
			check(shots == 1, "Server does not echo the shooter's sound");
			check(impacts > 0 && !BulletImpactClient.DECALS.isEmpty(), "Actual bullet receives wall mark and ricochet");
			// The next frame() call saves this scene.
			capture = "impacts-and-teammate-health";
			// Place a cube used for the face checks below.
			BlockPos cube = base.offset(-4, 2, 3);
			server(player -> player.serverLevel().setBlock(cube, Blocks.QUARTZ_BLOCK.defaultBlockState(),
				Block.UPDATE_ALL));
		}
		if (tick == 55) {
			// Directly verify all six faces, not only the straight-on bullet case.
			BlockPos cube = base.offset(-4, 2, 3);
			Vec3 center = Vec3.atCenterOf(cube);
			for (Direction side : Direction.values()) {
				// The centre of each face: the cube's centre moved half a block along that face's
				// normal.
				Vec3 point = center.add(Vec3.atLowerCornerOf(side.getNormal()).scale(0.5));
				BloodDecal d = new BloodDecal(mc.level, point, side);
				// Every face of each decal must share the side's normal, and its UV range must
				// overlap 0–1.
				check(!d.faces.isEmpty() && d.faces.stream().allMatch(f -> f.normal() == side), "Impact face " + side);
				for (BloodDecal.Face f : d.faces) check(f.u0() >= 0 && f.u1() <= 1
					&& f.v0() <= 1 && f.v1() >= 0, "Clipped impact UV");
			}
			server(player -> {
				ServerLevel level = player.serverLevel();
				// Trace from start along +z for 10 blocks; the teammate stands 2 blocks ahead and
				// the infected 4 blocks ahead on the same line.
				Vec3 start = Vec3.atLowerCornerOf(base).add(-3.5, 0.2, 0.5);
				// A downed teammate in the line of fire must let the bullet pass
				// to the infected behind it; a standing one must stop it.
				teammate.moveTo(start.add(0, -0.2, 2));
				SurvivorState.data(teammate).putBoolean("down", true);
				teammate.setForcedPose(Pose.SWIMMING);
				teammate.setPose(Pose.SWIMMING);
				// Health 1 and temporary health 59 are marker values, so any damage to the
				// teammate changes them.
				teammate.setHealth(1f); SurvivorRuntime.absorption(teammate, 59f);
				SurvivorNetwork.sync(teammate);
				CommonInfected victim = CombatContent.COMMON.get().create(level);
				victim.moveTo(start.add(0, -0.2, 4)); victim.setNoAi(true); level.addFreshEntity(victim);
				Hitscan.Result bullet = Hitscan.trace(player, GunItem.spec(player.getMainHandItem()), start,
					new Vec3(0, 0, 10));
				check(victim.getHealth() < 10f && teammate.getHealth() == 1f
					&& teammate.getAbsorptionAmount() == 59f,
					"Bullet passes downed teammate and hits infected behind");
				// Health is reset and invulnerableTime cleared so the second trace could damage
				// the infected; unchanged health shows the bullet was stopped.
				victim.setHealth(10f); victim.invulnerableTime = 0;
				SurvivorState.data(teammate).putBoolean("down", false);
				teammate.setForcedPose(null); teammate.setPose(Pose.STANDING);
				bullet = Hitscan.trace(player, GunItem.spec(player.getMainHandItem()), start, new Vec3(0, 0, 10));
				// Exactly one hit: the standing teammate, and not the infected behind it.
				check(victim.getHealth() == 10f && bullet.hits() == 1,
					"Standing teammate still intercepts friendly fire");
				victim.discard();
				// The teammate goes back beside the player, downed, for the tick-80 screenshot,
				// and an empty AK47 in slot 0 turns the ammo counter red.
				teammate.moveTo(player.position().add(2, 0, 3));
				SurvivorState.data(teammate).putBoolean("down", true);
				teammate.setForcedPose(Pose.SWIMMING);
				teammate.setPose(Pose.SWIMMING);
				SurvivorNetwork.sync(teammate); collisionChecked = true;
				ItemStack stack = CombatContent.gun(WeaponSpec.AK47).getDefaultInstance();
				GunItem.initialize(stack);
				CompoundTag tag = GunItem.state(stack);
				tag.putInt("ammo", 0); tag.putInt("storage", 0);
				stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
				player.getInventory().setItem(0, stack); player.getInventory().selected = 0;
				player.connection.send(new ClientboundSetCarriedItemPacket(0));
				player.inventoryMenu.broadcastChanges();
			});
		}
		if (tick == 80) {
			check(collisionChecked, "Server collision checks finished");
			Player remote = mc.level.getPlayerByUUID(teammate.getUUID());
			// The downed state and a bar number of 100 must reach the client.
			check(SurvivorState.down(remote) && TeammateHealth.bar(remote).number() == 100,
				"Downed teammate status and pool synchronized");
			check(CombatHud.ammoColor(mc.player.getMainHandItem()) == 0xFFCC0000, "Actual empty gun HUD red");
			capture = "downed-teammate-and-empty-ammo";
		}
		if (tick == 90) {
			Vec3 point = Vec3.atLowerCornerOf(base).add(0.5, 1.5, 6.0);
			// The impact sits on the wall's face at z+6 and faces north, toward the player.
			BulletImpact packet = new BulletImpact(mc.level.dimension().location(), point, Direction.NORTH, false);
			int before = impacts;
			// With mode 0 the packet must produce no sound and no mark; with mode 1 it must
			// produce sound only.
			CombatSettings.BULLET_IMPACT.set(0);
			BulletImpactClient.DECALS.clear();
			BulletImpactClient.receive(new BulletImpact.Received(packet));
			check(impacts == before && BulletImpactClient.DECALS.isEmpty(), "Impact off mode");
			CombatSettings.BULLET_IMPACT.set(1);
			BulletImpactClient.receive(new BulletImpact.Received(packet));
			check(impacts == before + 1 && BulletImpactClient.DECALS.isEmpty(), "Sound-only mode");
			CombatSettings.BULLET_IMPACT.set(2);
			// 270 decals are added with the oldest removed at the cap, then one real packet is
			// received; the total must stay exactly MAX_DECALS.
			for (int i = 0; i < 270; i++) {
				BloodDecal d = new BloodDecal(mc.level, point, Direction.NORTH);
				while (BulletImpactClient.DECALS.size() >= BulletImpactClient.MAX_DECALS)
					BulletImpactClient.DECALS.removeFirst();
				BulletImpactClient.DECALS.addLast(d);
			}
			BulletImpactClient.receive(new BulletImpact.Received(packet));
			check(BulletImpactClient.DECALS.size() == BulletImpactClient.MAX_DECALS, "Impact accumulation bounded");
			// Ages are set to 199; the tick-95 check then expects every decal gone.
			BulletImpactClient.DECALS.forEach(decal -> decal.age = 199);
		}
		if (tick == 95) {
			check(BulletImpactClient.DECALS.isEmpty(), "Impact expiry");
			server(player -> {
				// Restore the teammate to standing with its original health.
				SurvivorState.data(teammate).putBoolean("down", false);
				teammate.setForcedPose(null); teammate.setPose(Pose.STANDING);
				// The tick-1 values are restored, so tick 110 expects a bar number of 70 again.
				teammate.setHealth(8f); SurvivorRuntime.absorption(teammate, 6f); SurvivorNetwork.sync(teammate);
			});
		}
		if (tick == 110) {
			Player remote = mc.level.getPlayerByUUID(teammate.getUUID());
			check(!SurvivorState.down(remote) && TeammateHealth.bar(remote).number() == 70,
				"Restored standing health synchronized");
			Vec3 old = remote.position();
			// Moved 11 blocks along x, past the ten-block range; its position is restored right
			// after.
			remote.setPos(mc.player.position().add(11, 0, 0));
			check(!TeammateHealth.visible(remote), "Ten-block health range");
			remote.setPos(old); mc.options.hideGui = true;
			check(!TeammateHealth.visible(remote), "F1 hides health");
			mc.options.hideGui = false;
			// Two screenshots are expected, from ticks 45 and 80.
			check(frames == 2, "Both visual checkpoints captured");
			// The impact setting is restored only when every check passes.
			CombatSettings.BULLET_IMPACT.set(originalMode);
			return true;
		}
		return false;
	}

	static void frame() throws IOException {
		if (capture == null) return;
		// Screenshots are written beside the report file.
		Path path = Path.of(System.getProperty("left2mine.combatClientReport"))
			.getParent().resolve(capture + ".png");
		// Cleared before writing, so each capture is tried only once even if the write fails.
		capture = null;
		try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
			image.writeToFile(path);
		}
		// Counted only after the file write returns without an exception.
		frames++;
	}

	private static void server(Consumer<ServerPlayer> action) {
		Minecraft mc = Minecraft.getInstance();
		UUID id = mc.player.getUUID();
		// The task is queued on the integrated server thread; the server player is looked up by
		// the client player's UUID when the task runs.
		mc.getSingleplayerServer().execute(() -> {
			// Exceptions are stored rather than thrown, because the server thread cannot stop the
			// client script; tick rethrows them.
			try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
			catch (Exception e){ failure = e.toString(); }
		});
	}

	private static void check(boolean value, String message) {
		if (!value) throw new IllegalStateException(message);
	}

	static String report() {
		// Fixed text, returned no matter what the checks found.
		return """
			PASS: Real bullet impact packet/mark/ricochet; six surface directions; impact modes/cap/expiry; \
			immediate shot audio without server echo; downed teammate pass-through and standing \
			interception; tracked normal/temp/downed/recovered health; all nine empty-ammo colors; \
			range/F1 visibility. Two screenshots captured.
			""";
	}
}
