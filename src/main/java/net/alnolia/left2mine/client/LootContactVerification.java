/*
 * Drives a staged physics test of map loot pickups from server level ticks. It runs only when the
 * left2mine.lootContactOnly system property is set, and only after the first tick() call. Phase 0
 * builds a plank floor with steps and stone walls and fills real item spawners. Later phases,
 * tracked by the shared phase and age fields, check settling, repeated inventory swaps, a thrown
 * pipe bomb striking a medkit, and a three-item pile. Any failed check or terrain intersection
 * throws; server() turns that into the failure string that tick() rethrows, while passing checks
 * build up in checks for report().
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.ThrownBox;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class LootContactVerification {
	/**
	 * Set by tick() and read in server(). It is volatile, like done and failure, because the
	 * polling side and the level tick may run on different threads.
	 */
	private static volatile boolean started;

	private static volatile boolean done;

	/**
	 * Non-null once a step has thrown. It stops all further server steps and holds the phase, age
	 * and passed checks.
	 */
	private static volatile String failure;

	private static BlockPos base;

	/**
	 * Current stage, 0 to 5. The age field counts ticks since the stage, or the current swap,
	 * began and is reset to 0 on each transition.
	 */
	private static int phase;

	private static int age;

	/**
	 * Number of rest checks made in phase 2. The stage ends when the check made at swaps 12
	 * passes.
	 */
	private static int swaps;

	private static MapLoot target;

	private static MapLoot bag;

	private static MapLoot projectile;

	/**
	 * Pickups under per-tick terrain checks. drop() appends to it, so stages clear it before
	 * placing new loot.
	 */
	private static final List<MapLoot> items = new ArrayList<>();

	private static final List<String> checks = new ArrayList<>();

	private LootContactVerification() {}

	/**
	 * Polled by the caller. The first call arms server(), a recorded failure is rethrown here, and
	 * true means every phase passed.
	 */
	static boolean tick() {
		started = true;
		if (failure != null) {
			throw new IllegalStateException(failure);
		}

		return done;
	}

	@SubscribeEvent
	public static void server(LevelTickEvent.Post event) {
		// Proceeds only for a server level with a player, and only between tick() starting the
		// test and it finishing or failing.
		if (!Boolean.getBoolean("left2mine.lootContactOnly")
				|| !started || done || failure != null || !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) {
			return;
		}

		try {
			run(level, level.players().getFirst());
		} catch (Exception error) {
			// The message keeps the stage, the tick and every passed check, so the failing step
			// can be located.
			failure = "phase=" + phase + ", age=" + age + ": " + error + "\n" + String.join("\n", checks);
		}
	}

	/**
	 * Phase 0 does all setup in one tick. Later ticks increment age first, so the first tick after
	 * a transition sees age 1.
	 */
	private static void run(ServerLevel level, ServerPlayer player) {
		if (phase == 0) {
			if (MapSavedData.get(level).inGame()) {
				GameSessions.stop(level);
			}

			BotRoster.clear(level);
			CombatRuntime.cleanup(level);
			// The arena sits at Y 180 in the player's column, across x -8..30 and z -6..8. Rows y
			// -2 and -1 become planks and y 0 to 6 become air.
			base = player.blockPosition().atY(180);
			for (int x = -8; x <= 30; x++) {
				for (int z = -6; z <= 8; z++) {
					for (int y = -2; y <= 6; y++) {
						level.setBlock(base.offset(x, y, z), (y < 0 ? Blocks.OAK_PLANKS : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
					}
				}
			}

			player.setGameMode(GameType.SPECTATOR);
			player.teleportTo(level, base.getX() + 8.0, base.getY() + 9.0, base.getZ() - 8.0, 0.0F, 40.0F);
			List<Item> types = List.of(
				CombatContent.gun(WeaponSpec.SMG), CombatContent.gun(WeaponSpec.M16), CombatContent.gun(WeaponSpec.COMBAT_SHOTGUN),
				CombatContent.FIRST_AID.get(), CombatContent.PIPE_BOMB.get(), CombatContent.MOLOTOV.get()
			);
			// Each of the six spawners is 4 blocks east of the previous one. Each gets a plank
			// step just east of it and a 3 by 3 stone wall one block south, so drops land beside
			// both.
			for (int i = 0; i < types.size(); i++) {
				BlockPos origin = base.east(i * 4);
				level.setBlock(origin.east(), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
				for (int x = -1; x <= 1; x++) {
					for (int y = 0; y < 3; y++) {
						level.setBlock(origin.offset(x, y, 1), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
					}
				}

				// Uses the real item spawn block. The edit asks for 3 pickups of a 10-count custom
				// stack and drops the seed, so 6 spawners should give the 18 pickups checked
				// below.
				level.setBlock(origin, MapBlocks.BY_NAME.get("itemspawn").get().defaultBlockState(), Block.UPDATE_CLIENTS);
				MapBlockEntity node = (MapBlockEntity) level.getBlockEntity(origin);
				ItemStack stack = new ItemStack(types.get(i), 10);
				node.edit(tag -> {
					tag.putInt("amount", 3);
					tag.put("customSpawn", stack.save(level.registryAccess()));
					tag.remove("itemSpawnSeed");
				});
				CombatRuntime.spawnItem(level, node, 1);
			}

			for (Entity entity : level.getAllEntities()) {
				if (entity instanceof MapLoot loot && !loot.isRemoved()) {
					items.add(loot);
				}
			}

			check(items.size() == 18, "Real spawners produced eighteen weapons and supplies beside steps and walls");
			for (MapLoot loot : items) {
				clearTerrain(level, loot, "Initial authored placement");
			}

			phase = 1;
			age = 0;
		} else {
			age++;
			if (phase == 1) {
				for (MapLoot loot : items) {
					clearTerrain(level, loot, "Spawner settling");
				}

				// Logs still-moving pickups at ticks 160, 240 and 320, so a timeout at 400 comes
				// with a history.
				if (age == 160 || age == 240 || age == 320) {
					checks.add("Settling " + age + ": " + String.valueOf(items.stream().filter(e -> !e.resting()).map(LootContactVerification::status).toList()));
				}

				// Passes as soon as every pickup rests from tick 160 on. At tick 400 the check
				// runs regardless and, on failure, lists each moving item's position, motion and
				// ground flag.
				if (age >= 160 && items.stream().allMatch(MapLoot::resting) || age == 400) {
					check(items.stream().allMatch(MapLoot::resting), "Spawner pickups settle without entering the bench or wall: "
						+ String.valueOf(items.stream().filter(e -> !e.resting()).map(e -> String.valueOf(e.getItem()) + " at " + String.valueOf(e.position()) + " motion="
							+ String.valueOf(e.getDeltaMovement()) + " ground=" + e.onGround()).toList()));
					items.forEach(Entity::discard);
					items.clear();
					// Starts the swap stage with an M16 resting 4 blocks west of base. The player,
					// now in adventure mode and invulnerable, holds only an initialised SMG in
					// slot 0 to trade.
					target = drop(level, CombatContent.gun(WeaponSpec.M16).getDefaultInstance(), at(-4.0, 0.0, 0.0), Vec3.ZERO);
					target.rest(17.0F, 0.0F, 0.0F);
					player.setGameMode(GameType.ADVENTURE);
					player.setInvulnerable(true);
					player.getInventory().clearContent();
					ItemStack carried = CombatContent.gun(WeaponSpec.SMG).getDefaultInstance();
					GunItem.initialize(carried);
					player.getInventory().setItem(0, carried);
					phase = 2;
					age = 0;
				}
			} else if (phase == 2) {
				clearTerrain(level, target, "Replacement drop");
				// Each swap gets 70 ticks to settle. The current target must then rest no more
				// than 0.003 below the floor top.
				if (age == 70) {
					check(target.resting() && target.getY() >= base.getY() - 0.003, "Swap " + swaps + " rests on the original floor: " + String.valueOf(target.position()));
					// Post-increment: the checks at swaps 0 to 11 each lead to a swap, and the
					// check at 12 ends the stage, so 13 rest checks cover 12 swaps.
					if (swaps++ == 12) {
						target.discard();
						items.clear();
						player.setGameMode(GameType.SPECTATOR);
						bag = drop(level, CombatContent.FIRST_AID.get().getDefaultInstance(), at(-4.0, 0.0, 0.0), Vec3.ZERO);
						bag.rest(0.0F, 90.0F, 0.0F);
						phase = 3;
						age = 0;
					} else {
						// Stands the player 1.2 blocks north of the target at floor height, so
						// collect() runs against a real player inventory.
						player.teleportTo(level, target.getX(), base.getY(), target.getZ() - 1.2, 0.0F, 35.0F);
						check(target.collect(player), "Actual player inventory swap succeeds");
						// The next target is the first live MapLoot within 35 blocks of base.
						// orElseThrow fails the test if none is found.
						target = level.getEntitiesOfClass(MapLoot.class, new AABB(base).inflate(35.0), e -> !e.isRemoved()).stream().findFirst().orElseThrow();
						age = 0;
					}
				}
			} else if (phase == 3) {
				if (age == 60) {
					check(bag.resting(), "Upright medkit is settled before impact");
					// The medkit sits at x offset -4. The pipe bomb starts 1.5 blocks west of it,
					// 0.15 up, moving 0.65 blocks per tick east.
					projectile = drop(level, CombatContent.PIPE_BOMB.get().getDefaultInstance(), at(-5.5, 0.15, 0.0), new Vec3(0.65, 0.0, 0.0));
					phase = 4;
					age = 0;
				}
			} else if (phase == 4) {
				for (MapLoot loot : items) {
					clearTerrain(level, loot, "Thrown contact");
				}

				if (age == 140) {
					check(!overlap(bag, projectile), "Thrown pipe bomb does not remain embedded in the medkit");
					// Ending more than 0.45 east of the medkit's centre counts as the throw
					// passing through it.
					check(projectile.getX() < bag.getX() + 0.45, "Fast throw contacts the medkit instead of passing through it");
					// Pills placed 0.08 above the medkit overlap it on purpose. Phase 5 expects
					// all three bodies to separate and sleep.
					drop(level, CombatContent.PILLS.get().getDefaultInstance(), bag.position().add(0.0, 0.08, 0.0), Vec3.ZERO);
					phase = 5;
					age = 0;
				}
			} else if (phase == 5 && age == 180) {
				for (MapLoot loot : items) {
					clearTerrain(level, loot, "Pile settling");
				}

				for (int i = 0; i < items.size(); i++) {
					for (int j = i + 1; j < items.size(); j++) {
						check(!overlap(items.get(i), items.get(j)), "Pickup bodies separate after overlapping placement");
					}
				}

				check(items.stream().allMatch(MapLoot::resting), "Contact pile sleeps without continuous jitter");
				player.setGameMode(GameType.CREATIVE);
				player.setInvulnerable(false);
				done = true;
			}
		}
	}

	/**
	 * Guns are initialised before spawning. Every dropped pickup joins items, which puts it under
	 * the per-tick terrain checks.
	 */
	private static MapLoot drop(ServerLevel level, ItemStack stack, Vec3 pos, Vec3 velocity) {
		if (stack.getItem() instanceof GunItem) {
			GunItem.initialize(stack);
		}

		MapLoot loot = MapLoot.create(level, stack, pos.x, pos.y, pos.z);
		loot.setDeltaMovement(velocity);
		level.addFreshEntity(loot);
		items.add(loot);
		return loot;
	}

	/**
	 * Reads the tumbling body's quiet counter by serialising the entity's save data into a fresh
	 * tag.
	 */
	private static String status(MapLoot e) {
		CompoundTag tag = new CompoundTag();
		e.addAdditionalSaveData(tag);
		return String.valueOf(e.getItem()) + " quiet=" + tag.getCompound("tumblingBody").getInt("quiet") + " ground=" + e.onGround()
			+ " pos=" + String.valueOf(e.position()) + " q=" + e.bodyRotation(1.0F);
	}

	/**
	 * Offsets are measured from the bottom centre of the base block, so at(-4, 0, 0) lies on the
	 * floor surface 4 blocks west.
	 */
	private static Vec3 at(double x, double y, double z) {
		return base.getBottomCenter().add(x, y, z);
	}

	/**
	 * Builds an oriented box at the full-tick rotation, centred bodyHeight above the entity's
	 * position, using the profile's half extents.
	 */
	private static ThrownBox shape(MapLoot loot) {
		return new ThrownBox(loot.position().add(0.0, loot.bodyHeight(1.0F), 0.0), loot.bodyProfile().half(), loot.bodyRotation(1.0F));
	}

	/**
	 * Penetrations up to 0.005 are tolerated as resting contact.
	 */
	private static boolean overlap(MapLoot a, MapLoot b) {
		Vec3 push = shape(a).penetration(shape(b));
		return push != null && push.length() > 0.005;
	}

	/**
	 * Splits each block collision shape inside the pickup's bounding box into boxes and tests each
	 * against the oriented body. A penetration over 0.004 throws with the stage name.
	 */
	private static void clearTerrain(ServerLevel level, MapLoot loot, String stage) {
		for (VoxelShape obstacle : level.getBlockCollisions(null, loot.getBoundingBox())) {
			for (AABB bounds : obstacle.toAabbs()) {
				Vec3 push = shape(loot).penetration(new ThrownBox(bounds));
				if (push != null && push.length() > 0.004) {
					throw new IllegalStateException(stage + ": " + String.valueOf(loot.getItem()) + " intersects terrain at " + String.valueOf(loot.position())
						+ " correction=" + push);
				}
			}
		}
	}

	/**
	 * A failure throws to server()'s handler. Passes are kept in order for the report and for any
	 * later failure message.
	 */
	private static void check(boolean ok, String text) {
		if (!ok) {
			throw new IllegalStateException(text);
		}

		checks.add(text);
	}

	/**
	 * Returns a fixed PASS header followed by every passed check, one per line.
	 */
	static String report() {
		return "PASS: Equipment placement and contacts\n" + String.join("\n", checks) + "\n";
	}
}
