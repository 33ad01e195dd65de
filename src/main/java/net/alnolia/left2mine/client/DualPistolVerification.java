/*
 * Runs a scripted client-side check of the dual-pistol feature in a singleplayer world, advancing
 * one step per call to tick(), which follows a fixed timeline keyed by the tick count and returns
 * true at tick 390. Work that must touch the world is queued to the integrated server through
 * server(), which stores any thrown error in failure so that a later tick rethrows it on the
 * client side. Meanwhile two event handlers gather evidence: sound counts left2mine sound paths
 * while dual pistols are held, and received logs dual-pistol fire actions in arrival order.
 * Screenshots land beside the report file named by a system property.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.GunMotionNetwork;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorState;

/** Fail-fast client verification of the dual-wield pistol feature. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
final class DualPistolVerification {
	/**
	 * Centre of the test arena; the .5 on x and z puts it mid-block, and every loot, bot and drop
	 * position below is an offset from it.
	 */
	private static final Vec3 ORIGIN = new Vec3(1700.5, 200, -960.5);
	/**
	 * Accumulates over the whole run, so tick 70 expects exactly four entries and tick 125 reads
	 * the newest one.
	 */
	private static final List<GunMotionNetwork.Action> shots = new ArrayList<>();
	/**
	 * Written on the server thread by server(); volatile so the client thread's next tick sees it
	 * and throws.
	 */
	private static volatile String failure;
	/**
	 * Pre-incremented in tick(), so the first call sees 1.
	 */
	private static int tick;
	/**
	 * Counts are cumulative, so later checks expect running totals, e.g. clip_out is 2 after the
	 * tactical reload and 4 after the empty one.
	 */
	private static final Map<String, Integer> sounds = new HashMap<>();
	/**
	 * Snapshot taken at tick 125 so tick 182 can require at least two new slide-forward cues from
	 * the empty reload alone.
	 */
	private static int slideForwardBeforeEmpty;
	private static boolean pickup;
	private static UUID botId;

	/**
	 * Counts a sound only when the left2mine.dualPistolOnly property is true, the local player
	 * holds dual pistols and the sound is in the left2mine namespace; merge starts a new path at 1
	 * or adds 1.
	 */
	@SubscribeEvent
	public static void sound(PlaySoundEvent event) {
		if (!Boolean.getBoolean("left2mine.dualPistolOnly") || event.getSound() == null)
			return;
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null && GunItem.spec(player.getMainHandItem()) == WeaponSpec.DUAL_PISTOL
				&& event.getSound().getLocation().getNamespace().equals("left2mine"))
			sounds.merge(event.getSound().getLocation().getPath(), 1, Integer::sum);
	}

	/**
	 * Ignores motions for other items and keeps only the four firing actions, so reload and shove
	 * motions never enter shots.
	 */
	@SubscribeEvent
	public static void received(GunMotionNetwork.Received event) {
		if (!event.motion.item().equals(CombatContent.id("dual_pistol")))
			return;
		switch (event.motion.action()) {
			case FIRE_LEFT, FIRE_LAST_LEFT, FIRE, FIRE_LAST -> shots.add(event.motion.action());
			default -> {}
		}
	}

	/**
	 * Returns false until tick 390; a failure queued on the server surfaces here on a later call,
	 * not on the tick that scheduled it.
	 */
	static boolean tick() throws Exception {
		if (failure != null)
			throw new IllegalStateException(failure);
		int t = ++tick;
		Minecraft mc = Minecraft.getInstance();
		// Tick 1 resets the world: it stops any session, clears bots and combat leftovers, and
		// sets midday with clear weather. It then lays a 17 by 17 smooth-stone floor with five air
		// blocks above it, gives an AK47 in slot 0 and a pistol in slot 1, and drops a second
		// pistol one block east.
		if (t == 1)
			server(p -> {
				ServerLevel level = p.serverLevel();
				if (MapSavedData.get(level).inGame())
					GameSessions.stop(level);
				BotRoster.clear(level);
				CombatRuntime.cleanup(level);
				level.setDayTime(6000);
				level.setWeatherParameters(6000, 0, false, false);
				for (int x = -8; x <= 8; x++)
					for (int z = -8; z <= 8; z++) {
						BlockPos pos = BlockPos.containing(ORIGIN).offset(x, 0, z);
						// Flag 2 sends the change to clients without neighbour updates.
						level.setBlock(pos.below(), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
						for (int y = 0; y < 5; y++)
							level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
					}
				p.teleportTo(level, ORIGIN.x, ORIGIN.y, ORIGIN.z, 0, 0);
				p.getInventory().clearContent();
				p.getInventory().setItem(0, new ItemStack(CombatContent.gun(WeaponSpec.AK47)));
				p.getInventory().setItem(1, new ItemStack(CombatContent.PISTOL.get()));
				SurvivorActor.select(p, 1);
				MapLoot loot = MapLoot.create(level, new ItemStack(CombatContent.PISTOL.get()), ORIGIN.x + 1, ORIGIN.y + .1,
						ORIGIN.z);
				level.addFreshEntity(loot);
				// Pushes the rebuilt inventory to the client before the client-side checks at tick
				// 45.
				p.inventoryMenu.broadcastChanges();
			});
		// Collects the first pistol loot within 3 blocks; pairing two 15-round pistols must yield
		// dual pistols holding 30.
		if (t == 30)
			server(p -> {
				for (MapLoot entity : p.serverLevel().getEntitiesOfClass(MapLoot.class, p.getBoundingBox().inflate(3))) {
					if (entity.getItem().is(CombatContent.PISTOL.get()) && entity.collect(p)) {
						pickup = true;
						break;
					}
				}
				require(pickup, "second P220 pickup upgraded");
				require(GunItem.spec(p.getInventory().getItem(1)) == WeaponSpec.DUAL_PISTOL, "secondary item is dual pistols");
				require(GunItem.ammo(p.getInventory().getItem(1)) == 30, "upgrade contains both 15-round magazines");
			});
		// Runs on the client after a 15-tick gap, so the upgrade has had time to sync and its
		// sounds to play.
		if (t == 45) {
			require(GunItem.spec(mc.player.getMainHandItem()) == WeaponSpec.DUAL_PISTOL, "dual item synced to client");
			require(heard("dual_pistol_equip") > 0, "upgrading to dual pistols plays the original dual deploy sound");
			require(heard("pistol_slide_back") > 0 && heard("pistol_slide_forward") > 0,
					"dual draw plays both original slide cues");
			frame("dual-idle-first-person.png");
		}
		// Four presses of the client fire input, 4 ticks apart.
		if (t == 50 || t == 54 || t == 58 || t == 62) {
			CombatClient.Input.shoot(mc);
		}
		// The shots must start on the right and alternate, and the ammo must drop from 30 to 26.
		if (t == 70) {
			require(shots.size() == 4, "four shots were sent to the client");
			require(shots.equals(List.of(GunMotionNetwork.Action.FIRE, GunMotionNetwork.Action.FIRE_LEFT,
					GunMotionNetwork.Action.FIRE, GunMotionNetwork.Action.FIRE_LEFT)), "shots alternate right/left");
			require(heard("dual_pistol_fire") == 4, "each dual-pistol shot uses the original dual-fire sound");
			require(GunItem.ammo(mc.player.getMainHandItem()) == 26, "four shots consumed four rounds");
			frame("dual-after-fire.png");
			// Action 1 is the reload used here; tick 120 fires with 0 and tick 183 shoves with 2.
			server(p -> require(GunItem.act(p, 1), "tactical reload accepted"));
		}
		if (t == 80)
			frame("dual-reload-tactical-start.png");
		if (t == 96)
			frame("dual-reload-tactical-middle.png");
		if (t == 110)
			frame("dual-reload-tactical-end.png");
		// After the tactical reload finishes, this forces the magazine down to 1 round and fires
		// it from the server.
		if (t == 120) {
			require(GunItem.ammo(mc.player.getMainHandItem()) == 30, "47-tick tactical reload refilled both magazines");
			require(heard("dual_pistol_clip_out") == 2 && heard("dual_pistol_clip_in") == 2
					&& heard("pistol_clip_locked") == 2,
					"tactical reload plays each pistol's original out, in and lock cues");
			server(p -> {
				ItemStack stack = p.getMainHandItem();
				CompoundTag tag = GunItem.state(stack);
				// Leaves one round, so the next shot is the last one and the tick-125 reload
				// starts from empty.
				tag.putInt("ammo", 1);
				// The edited tag is written back to the stack as custom data; without this the
				// ammo change would not be applied.
				stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
				require(GunItem.act(p, 0), "last shot accepted");
			});
		}
		// The final round must come from the left pistol; the slide-forward count is saved before
		// the empty reload starts.
		if (t == 125) {
			require(shots.get(shots.size() - 1) == GunMotionNetwork.Action.FIRE_LAST_LEFT, "last shot uses left pistol");
			slideForwardBeforeEmpty = heard("pistol_slide_forward");
			server(p -> require(GunItem.act(p, 1), "empty reload accepted"));
		}
		if (t == 139)
			frame("dual-reload-empty-start.png");
		if (t == 157)
			frame("dual-reload-empty-middle.png");
		if (t == 174)
			frame("dual-reload-empty-end.png");
		// Cue counts double from tick 120 because both reloads add to the same totals.
		if (t == 182) {
			require(GunItem.ammo(mc.player.getMainHandItem()) == 30, "50-tick empty reload refilled both magazines");
			require(heard("dual_pistol_clip_out") == 4 && heard("dual_pistol_clip_in") == 4
					&& heard("pistol_clip_locked") == 4
					&& heard("pistol_slide_forward") >= slideForwardBeforeEmpty + 2,
					"empty reload plays both magazines and both slide-forward cues");
		}
		if (t == 183)
			server(p -> require(GunItem.act(p, 2), "dual-pistol shove accepted"));
		if (t == 188)
			frame("dual-shove.png");
		// Camera changes are spaced six ticks apart so each view has rendered before its
		// screenshot.
		if (t == 190)
			mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
		if (t == 196) {
			frame("dual-idle-third-person-front.png");
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		}
		if (t == 202) {
			frame("dual-idle-third-person-back.png");
			mc.options.setCameraType(CameraType.FIRST_PERSON);
		}
		// Selecting slot 0, the AK47, leaves the dual pistols stowed for the next third-person
		// frame.
		if (t == 205)
			server(p -> SurvivorActor.select(p, 0));
		if (t == 211)
			mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
		if (t == 217) {
			frame("dual-stowed-third-person-front.png");
			mc.options.setCameraType(CameraType.FIRST_PERSON);
		}
		// Puts a magnum pickup on the same spot the second pistol came from.
		if (t == 220)
			server(p -> {
				MapLoot loot = MapLoot.create(p.serverLevel(), new ItemStack(CombatContent.gun(WeaponSpec.MAGNUM)),
						ORIGIN.x + 1, ORIGIN.y + .1, ORIGIN.z);
				p.serverLevel().addFreshEntity(loot);
			});
		// Picking up the magnum must replace the dual pistols with two separate P220 pickups whose
		// ammo adds up to 30. A bot is then spawned next to them, and its UUID is kept for tick
		// 380.
		if (t == 245)
			server(p -> {
				MapLoot replacement = p.serverLevel().getEntitiesOfClass(MapLoot.class, p.getBoundingBox().inflate(3),
						e -> e.getItem().is(CombatContent.gun(WeaponSpec.MAGNUM))).stream().findFirst().orElseThrow();
				require(replacement.collect(p), "swapping dual pistols for magnum succeeds");
				require(GunItem.spec(p.getInventory().getItem(1)) == WeaponSpec.MAGNUM, "magnum occupies secondary slot");
				List<MapLoot> dropped = p.serverLevel().getEntitiesOfClass(MapLoot.class,
						p.getBoundingBox().inflate(4), e -> !e.isRemoved());
				require(dropped.stream().filter(e -> e.getItem().is(CombatContent.PISTOL.get())).count() == 2,
						"dual-pistol replacement drops two individual P220 pickups");
				require(dropped.stream().noneMatch(e -> e.getItem().is(CombatContent.gun(WeaponSpec.DUAL_PISTOL))),
						"dual-pistol replacement leaves no paired pickup");
				require(dropped.stream().filter(e -> e.getItem().is(CombatContent.PISTOL.get()))
						.mapToInt(e -> GunItem.ammo(e.getItem())).sum() == 30,
						"the two dropped P220s preserve the paired ammunition");
				SurvivorBot bot = BotContent.SURVIVOR.get().create(p.serverLevel());
				bot.setPos(ORIGIN.x + 1, ORIGIN.y, ORIGIN.z + 1);
				bot.equip();
				botId = bot.getUUID();
				p.serverLevel().addFreshEntity(bot);
			});
		// Gives the bot 135 ticks to act. It must leave one of the two pickups, so after it dies
		// with a single life, 1 left over plus 2 dropped gives three pistols.
		if (t == 380)
			server(p -> {
				SurvivorBot bot = (SurvivorBot) p.serverLevel().getEntity(botId);
				require(bot != null && GunItem.spec(bot.inventory.get(1)) == WeaponSpec.DUAL_PISTOL,
						"bot seeks a second P220 and upgrades to dual pistols");
				require(p.serverLevel().getEntitiesOfClass(MapLoot.class, p.getBoundingBox().inflate(4),
						e -> e.getItem().is(CombatContent.PISTOL.get())).size() == 1,
						"bot consumes exactly one of the two P220 pickups");
				SurvivorState.data(bot).putInt("lives", 1);
				bot.setHealth(0);
				bot.die(bot.damageSources().generic());
				List<MapLoot> afterDeath = p.serverLevel().getEntitiesOfClass(MapLoot.class,
						p.getBoundingBox().inflate(4));
				require(afterDeath.stream().filter(e -> e.getItem().is(CombatContent.PISTOL.get())).count() == 3,
						"dead dual-pistol bot drops two more individual P220s");
				require(afterDeath.stream().noneMatch(e -> e.getItem().is(CombatContent.gun(WeaponSpec.DUAL_PISTOL))),
						"bot death leaves no paired pickup");
			});
		// Builds a 29-round dual-pistol stack, six blocks east of the other loot, and passes it
		// through the item's createEntity hook. The 1.5-block search then finds only that drop's
		// two pistols, which must share the 29 rounds between them.
		if (t == 382)
			server(p -> {
				ItemStack dual = new ItemStack(CombatContent.gun(WeaponSpec.DUAL_PISTOL));
				GunItem.initialize(dual);
				CompoundTag tag = GunItem.state(dual);
				tag.putInt("ammo", 29);
				dual.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
				ItemEntity original = new ItemEntity(p.serverLevel(), ORIGIN.x + 6, ORIGIN.y + .1, ORIGIN.z, dual);
				Entity converted = ((GunItem) dual.getItem()).createEntity(p.serverLevel(), original, dual);
				require(converted instanceof MapLoot && p.serverLevel().addFreshEntity(converted),
						"vanilla dual-pistol drop converts");
				List<MapLoot> drops = p.serverLevel().getEntitiesOfClass(MapLoot.class,
						original.getBoundingBox().inflate(1.5));
				require(drops.size() == 2 && drops.stream().allMatch(e -> e.getItem().is(CombatContent.PISTOL.get()))
						&& drops.stream().mapToInt(e -> GunItem.ammo(e.getItem())).sum() == 29,
						"vanilla drop hook makes two P220s and splits odd ammunition");
			});
		return t == 390;
	}

	/**
	 * Queues the work on the integrated server thread and returns at once. The server player is
	 * found by the client player's UUID, and any Throwable is stored in failure instead of
	 * reaching the server loop.
	 */
	private static void server(Consumer<ServerPlayer> work) {
		Minecraft mc = Minecraft.getInstance();
		mc.getSingleplayerServer().execute(() -> {
			try {
				ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
				work.accept(player);
			} catch (Throwable error) {
				failure = error.toString();
			}
		});
	}

	/**
	 * Throws on the calling thread; inside server() that exception ends up in failure.
	 */
	private static void require(boolean okay, String message) {
		if (!okay)
			throw new IllegalStateException(message);
	}

	/**
	 * A sound that was never heard counts as 0.
	 */
	private static int heard(String id) {
		return sounds.getOrDefault(id, 0);
	}

	/**
	 * Saves the current frame next to the file named by left2mine.combatClientReport, and
	 * try-with-resources frees the native image afterwards.
	 */
	private static void frame(String name) throws Exception {
		try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
			image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name));
		}
	}

	/**
	 * Fixed text; it is built from no recorded result and is only meaningful once tick() has
	 * reached 390 without throwing.
	 */
	static String report() {
		return "PASS: dual P220 deploy, magazine out/in, lock and slide sounds follow the original model events; four client-input shots alternated right/left; tactical and empty reloads filled 30; shove accepted; client captured fire, reload, shove, third-person and stowed frames; swapping dual pistols dropped two P220s, a bot collected one to upgrade, bot death dropped two more, and the vanilla drop hook split odd ammunition.\n";
	}

	/**
	 * Static members only.
	 */
	private DualPistolVerification() {
	}
}
