/*
 * Checks how map loot entities are kept or removed as the map's inGame and gameSeed change, using
 * a frame counter on the client thread. Once the player is 80 ticks old, each tick raises frames;
 * frames 1, 20, 40, 60 and 80 post server actions, and frames 20, 60, 80 and 100 check what the
 * client level sees. Idle loot must keep seed 0, adopt seed 702 when a run starts, survive an NBT
 * reload, and vanish when the seed changes to 703 or the game stops. phase is set on the server
 * thread so the client can confirm that each step ran.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapSavedData;

/** Drives real integrated-client pickup packets for preserved idle loot vs active-run pickups. */
final class LootCleanupVerification {
	/**
	 * Set on the server thread when an action throws, and rethrown by every later tick.
	 */
	private static volatile String failure;
	private static volatile int phase;
	/**
	 * Counts only ticks after the 80-tick gate; each scheduled step matches one exact value.
	 */
	private static int frames;
	private static final List<MapLoot> pickups = new ArrayList<>();
	private static final List<Integer> ids = new ArrayList<>();

	static boolean tick() {
		if (failure != null) throw new IllegalStateException(failure);
		Minecraft mc = Minecraft.getInstance();
		if (mc.player.tickCount < 80) return false;
		int tick = ++frames;
		if (tick == 1) server(p -> {
			MapSavedData.get(p.serverLevel()).edit(t -> {
				t.putBoolean("inGame", false);
				t.putInt("gameSeed", 701);
			});
			int x = 0;
			for (Item item : List.of(CombatContent.gun(WeaponSpec.AK47), CombatContent.FIRST_AID.get(), CombatContent.PIPE_BOMB.get())) {
				MapLoot loot = MapLoot.create(p.serverLevel(), item.getDefaultInstance(), p.getX() + x++, p.getY() + 1.0, p.getZ() + 2.0);
				CompoundTag tag = new CompoundTag();
				// Each new entity is saved and reloaded before spawning, so the spawned state has
				// been through NBT.
				loot.saveWithoutId(tag);
				loot.load(tag);
				check(p.serverLevel().addFreshEntity(loot), "Spawn pre-game pickup");
				pickups.add(loot);
				ids.add(loot.getId());
			}
			phase = 1;
		});
		if (tick == 20) {
			check(phase == 1, "Pre-game setup complete");
			for (int id : ids) check(mc.level.getEntity(id) instanceof MapLoot, "Pre-game pickup reaches client");
			server(p -> {
				// Loot spawned while idle must stay alive with seed 0, even though the map seed is
				// 701.
				for (MapLoot loot : pickups) check(!loot.isRemoved() && savedSeed(loot) == 0,
						"Pre-game pickup retained without adopting idle seed");
				MapSavedData.get(p.serverLevel()).edit(t -> {
					t.putBoolean("inGame", true);
					t.putInt("gameSeed", 702);
				});
			});
		}
		if (tick == 40) server(p -> {
			for (MapLoot loot : pickups) {
				// After inGame turns true with seed 702, every pickup must carry 702.
				check(!loot.isRemoved() && savedSeed(loot) == 702, "Pickup adopts active run");
				CompoundTag tag = new CompoundTag();
				loot.saveWithoutId(tag);
				MapLoot restored = new MapLoot(CombatContent.LOOT.get(), p.serverLevel());
				restored.load(tag);
				check(savedSeed(restored) == 702 && !restored.getItem().isEmpty(), "Entity NBT preserves run and equipment");
				// The original is discarded and a reloaded copy added; both ids stay tracked, so
				// frame 60 expects all of them gone.
				loot.discard();
				check(p.serverLevel().addFreshEntity(restored), "Reload saved pickup");
				ids.add(restored.getId());
			}
			// Changing the seed to 703 mid-run stands for a restart; frame 60 checks that every
			// tracked entity has left the client.
			MapSavedData.get(p.serverLevel()).edit(t -> t.putInt("gameSeed", 703));
			phase = 2;
		});
		if (tick == 60) {
			check(phase == 2, "Restart setup complete");
			for (int id : ids) check(mc.level.getEntity(id) == null, "Restart removal reaches client");
			server(p -> {
				pickups.clear();
				ids.clear();
				MapLoot loot = MapLoot.create(p.serverLevel(), CombatContent.FIRST_AID.get().getDefaultInstance(), p.getX(), p.getY() + 1.0, p.getZ() + 2.0);
				check(p.serverLevel().addFreshEntity(loot), "Spawn active pickup");
				pickups.add(loot);
				ids.add(loot.getId());
				phase = 3;
			});
		}
		if (tick == 80) {
			check(phase == 3 && mc.level.getEntity(ids.getFirst()) instanceof MapLoot, "Active pickup visible");
			// Turning inGame off must remove the active pickup by frame 100.
			server(p -> MapSavedData.get(p.serverLevel()).edit(t -> t.putBoolean("inGame", false)));
		}
		if (tick == 100) {
			check(mc.level.getEntity(ids.getFirst()) == null, "Stop removal reaches client");
			return true;
		}
		return false;
	}

	/**
	 * Reads the seed through a full save; a missing key reads as 0.
	 */
	private static int savedSeed(MapLoot loot) {
		CompoundTag tag = new CompoundTag();
		loot.saveWithoutId(tag);
		return tag.getInt("gameSeed");
	}

	/**
	 * Runs the action on the server thread for this client's player; a thrown Exception is stored
	 * in failure for the client to rethrow.
	 */
	private static void server(Consumer<ServerPlayer> action) {
		Minecraft mc = Minecraft.getInstance();
		UUID id = mc.player.getUUID();
		mc.getSingleplayerServer().execute(() -> {
			try {
				action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
			} catch (Exception e) {
				failure = e.toString();
			}
		});
	}

	private static void check(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}
}
