/*
 * Runs a scripted in-game check of the map authoring tools and combat visuals, driven one client
 * tick at a time by tick(), which returns true when the script finishes. World-changing steps are
 * handed to the integrated server through server(), and the tick counter stays frozen until each
 * one finishes, so the numbered steps always see the server step before them completed.
 * Client-side steps read the entities the server created and set capture, which the next frame()
 * call turns into a screenshot. Any failed check throws, either directly or on the next tick after
 * a server step records it in failure. report() should be read after tick 1's server step, because
 * that step fills in the preset summary it begins with.
 */
package net.alnolia.left2mine.client;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.alnolia.left2mine.combat.CarryableEntity;
import net.alnolia.left2mine.combat.CarryableKind;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatEffects;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.MeleeItem;
import net.alnolia.left2mine.combat.MolotovFire;
import net.alnolia.left2mine.combat.ThrownWeapon;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapAuthoring;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapChunkLoaders;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.session.ProximitySensors;

final class MapToolsVerification {
	/**
	 * Holds the text of an exception caught on the server thread; it is volatile because the
	 * client thread reads it at the start of each tick.
	 */
	private static volatile String failure;
	/**
	 * True while a server task is queued or running; written on both threads.
	 */
	private static volatile boolean pending;
	private static int ticks, waiting, frames;
	private static BlockPos base;
	private static String capture;
	/**
	 * Entity id of the server-spawned pipe bomb, read later on the client to find the same entity
	 * through tracking.
	 */
	private static volatile int pipeId;
	/**
	 * Preset summary that report() puts first; it stays null until verifyMeleeAndCarryables has
	 * run.
	 */
	private static String presetEvidence;

	/**
	 * Steps are keyed to the value of ticks, which only advances on ticks that are not waiting.
	 * For example, tick 15 runs fourteen non-waiting ticks after the tick-1 server fixture
	 * completes, however long that fixture took.
	 */
	static boolean tick(int ignored) {
		if (failure != null) throw new IllegalStateException(failure);
		// While a server step is pending, each tick uses up one unit of a 600-tick budget; the
		// 600th waiting tick fails the run.
		if (pending) { check(++waiting < 600, "Server fixture timeout"); return false; }
		// Resetting here gives every server step its own full waiting budget.
		waiting = 0;
		var tick = ++ticks;
		var mc = Minecraft.getInstance();
		// Ends any running session and switches the player to creative before authoring, then
		// places every fixture relative to base, the player's starting block.
		if (tick == 1) server(p -> {
			var level = p.serverLevel();
			base = p.blockPosition();
			if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
			p.setGameMode(GameType.CREATIVE);
			var spawn = place(p, "playerspawn", base.offset(-3, 0, 2));
			check(MapSavedData.get(level).position("spawn").equals(spawn.getBlockPos()), "Placed spawn updates map start");
			var z = place(p, "zombiespawn", base.offset(-3, 0, 3));
			// Placing a child node right after a spawn links it to that spawn without a linker.
			check(spawn.hasChild(z.getBlockPos()) && z.parent().equals(spawn.getBlockPos()), "Auto-linked child");
			var spawn2 = place(p, "playerspawn", base.offset(-5, 0, 2));
			MapAuthoring.link(level, spawn2, z);
			MapAuthoring.link(level, spawn2, z); // duplicate selection is a no-op
			check(!spawn.hasChild(z.getBlockPos()) && spawn2.children().size() == 1, "Relink removes old reference and avoids duplicates");
			p.setItemInHand(InteractionHand.MAIN_HAND, MapBlocks.NODE_LINKER.get().getDefaultInstance());
			// Sneak-use with the linker on a linked child removes it from its parent.
			p.setShiftKeyDown(true); use(p, z.getBlockPos()); p.setShiftKeyDown(false);
			check(!spawn2.hasChild(z.getBlockPos()), "Actual linker interaction unlinks child");
			// Using the parent first selects it, and using the child then links it to the
			// selection.
			use(p, spawn2.getBlockPos()); use(p, z.getBlockPos());
			check(spawn2.hasChild(z.getBlockPos()), "Actual linker interaction selects and links");
			// Another player keeps a distinct current selection.
			var other = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "MapMakerTwo"));
			MapAuthoring.select(other, spawn);
			check(MapAuthoring.selected(p) == spawn2 && MapAuthoring.selected(other) == spawn, "Selections isolated per player");
			var item = place(p, "itemspawn", base.offset(-5, 0, 3));
			MapAuthoring.configureItem(p, item, CombatContent.PIPE_BOMB.get().getDefaultInstance());
			// The check expects a count of 10 to mean 100 percent; configuring the same item a
			// second time turns it into a count of 1.
			check(item.configuration().getCompound("customSpawn").getInt("count") == 10, "Custom item starts at 100 percent");
			MapAuthoring.configureItem(p, item, CombatContent.PIPE_BOMB.get().getDefaultInstance());
			check(item.configuration().getCompound("customSpawn").getInt("count") == 1, "Custom chance cycles to ten percent");
			// Sneaking with an empty stack changes the amount rather than the preset.
			p.setShiftKeyDown(true); MapAuthoring.configureItem(p, item, ItemStack.EMPTY); p.setShiftKeyDown(false);
			check(item.number("amount") == 1L, "Spawn amount increments");
			// Without sneaking, an empty stack moves to the next preset type, which is 1 here, and
			// drops the custom item.
			MapAuthoring.configureItem(p, item, ItemStack.EMPTY);
			check(!item.has("customSpawn") && item.number("type") == 1L, "Preset cycling clears custom item");

			// Right-clicking with an empty hand cycles through the presets in order.
			p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			// After type 1, eight more uses visit types 2 through 8 and wrap to 0, so all nine
			// preset IDs are reached in order.
			for (int expected : new int[] { 2, 3, 4, 5, 6, 7, 8, 0 }) {
				use(p, item.getBlockPos());
				check(item.number("type") == expected, "Preset cycle reaches " + expected + " without changing existing IDs");
			}

			// Special weapons preset spawns the configured amount with fresh ammunition and fuel.
			var special = place(p, "itemspawn", base.offset(0, 0, 9));
			// Editing the tag directly skips the authoring clicks and sets the type and a
			// 64-pickup amount in one step.
			special.edit(tag -> { tag.putInt("type", 5); tag.putInt("amount", 64); });
			// A fixed seed makes the 64 rolls repeatable, so the full weapon set checked below
			// appears on every run.
			level.random.setSeed(60L);
			CombatRuntime.spawnItem(level, special, 1);
			var loot = level.getEntitiesOfClass(MapLoot.class, new AABB(special.getBlockPos()).inflate(2));
			// Spawning clears the block's active flag.
			check(loot.size() == 64 && !special.flag("active"), "Special weapons preset spawns the configured amount");
			var weapons = new HashSet<Item>();
			for (var sample : loot) {
				weapons.add(sample.getItem().getItem());
				if (sample.getItem().is(CombatContent.CHAINSAW.get())) {
					check(sample.getItem().getDamageValue() == 0, "Fresh chainsaw fuel");
				} else {
					check(sample.getItem().getItem() instanceof GunItem, "Other special pickups are guns");
					var spec = GunItem.spec(sample.getItem());
					check(spec.specialWeapon() && GunItem.ammo(sample.getItem()) == spec.ammo.magazine() && GunItem.reserve(sample.getItem()) == spec.ammo.reserve(), "Special pickup has correct fresh ammunition");
				}
			}
			check(weapons.equals(Set.of(CombatContent.gun(WeaponSpec.M60), CombatContent.gun(WeaponSpec.GRENADE_LAUNCHER), CombatContent.CHAINSAW.get())), "Special preset contains M60, grenade launcher and chainsaw");
			// Loot is discarded and the block removed so the next fixture can reuse the same
			// position without old drops landing in its search box.
			loot.forEach(Entity::discard);
			level.removeBlock(special.getBlockPos(), false);

			// Secondary weapon preset: pistols, magnums and every ordinary melee weapon.
			var secondary = place(p, "itemspawn", base.offset(0, 0, 9));
			secondary.edit(tag -> { tag.putInt("type", 6); tag.putInt("amount", 64); });
			level.random.setSeed(61L);
			CombatRuntime.spawnItem(level, secondary, 1);
			var secondaryLoot = level.getEntitiesOfClass(MapLoot.class, new AABB(secondary.getBlockPos()).inflate(2));
			var secondaryWeapons = new HashSet<Item>();
			check(secondaryLoot.size() == 64 && !secondary.flag("active"), "Secondary preset spawns its configured amount");
			for (var sample : secondaryLoot) {
				check(MapLoot.slot(sample.getItem()) == 1, "Secondary preset pickups occupy the secondary slot");
				secondaryWeapons.add(sample.getItem().getItem());
				// Pistols and magnums are checked for a full magazine; melee items skip this
				// check.
				if (sample.getItem().getItem() instanceof GunItem gun) check(GunItem.ammo(sample.getItem()) == gun.spec.ammo.magazine(), "Secondary pistol pickup has a fresh magazine");
			}
			var expectedSecondary = new HashSet<Item>();
			expectedSecondary.add(CombatContent.PISTOL.get());
			expectedSecondary.add(CombatContent.gun(WeaponSpec.MAGNUM));
			CombatContent.MELEE.forEach(melee -> expectedSecondary.add(melee.get()));
			check(secondaryWeapons.equals(expectedSecondary), "Secondary preset contains pistols, magnums and all six ordinary melee weapons");
			secondaryLoot.forEach(Entity::discard);
			level.removeBlock(secondary.getBlockPos(), false);
			// This runs after the secondary spawn block is removed, because it places its own
			// spawners at the same base offset.
			verifyMeleeAndCarryables(p);

			// Unique door slots, exact marker identity, authored persistence and two-high cleanup.
			var room = place(p, "saferoomnode", base.offset(4, 0, 2));
			place(p, "saferoomdoor", base.offset(4, 0, 4));
			place(p, "saferoomdoor", base.offset(6, 0, 4));
			var entrance = MapSavedData.position(room.configuration(), "entrance");
			var exit = MapSavedData.position(room.configuration(), "exit");
			// The stored slot positions are door markers whose parent is the room node.
			check(!entrance.equals(exit) && ((MapBlockEntity) level.getBlockEntity(entrance)).parent().equals(room.getBlockPos()), "Door slots and marker links");
			// The recorded entrance is the block under the door, and the door block sits two above
			// it.
			check(level.getBlockState(entrance.above(2)).is(MapBlocks.BY_NAME.get("saferoomdoor").get()), "Both door halves placed");
			var saved = room.saveWithFullMetadata(level.registryAccess());
			// Loading the saved tag into a newly built entity, instead of back into room, shows
			// the configuration comes from NBT alone.
			var restored = MapBlocks.newEntity("saferoomnode", room.getBlockPos(), room.getBlockState());
			restored.loadWithComponents(saved, level.registryAccess());
			check(restored.configuration().equals(room.configuration()), "Authored data NBT round trip");
			// Destroying the upper door half above exit must free the exit slot and put the iron
			// floor back at exit.
			p.gameMode.destroyBlock(exit.above(2));
			check(!room.has("exitX") && level.getBlockState(exit).is(Blocks.IRON_BLOCK), "Creative door removal frees slot and restores iron floor");
			place(p, "saferoomdoor", exit.above()); check(room.has("exitX"), "Freed saferoom slot can be placed again");

			// Connected sensor bank, redstone output, exclusions and paired-block failure safety.
			var sa = base.offset(-2, 1, 6); var sb = base.offset(2, 1, 6);
			level.setBlock(sa, MapBlocks.BY_NAME.get("proximitysensor").get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), Block.UPDATE_ALL);
			level.setBlock(sb, MapBlocks.BY_NAME.get("proximitysensor").get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST), Block.UPDATE_ALL);
			level.setBlock(sa.above(), MapBlocks.BY_NAME.get("proximitysensor").get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), Block.UPDATE_ALL);
			// Each sensor is registered with the runtime; the same call later brings sb back after
			// it is unloaded.
			for (var pos : List.of(sa, sb, sa.above())) MapRuntime.loaded((MapBlockEntity) level.getBlockEntity(pos));
			p.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 6.5, 0, 0);
			p.setGameMode(GameType.ADVENTURE);
			ProximitySensors.update(level);
			check(((MapBlockEntity) level.getBlockEntity(sa)).triggered() && ((MapBlockEntity) level.getBlockEntity(sb)).triggered() && ((MapBlockEntity) level.getBlockEntity(sa.above())).triggered(), "Head-height detection and connected-bank propagation");
			// A triggered sensor emits full strength 15, checked here from its north side.
			check(level.getBlockState(sa).getSignal(level, sa, Direction.NORTH) == 15, "Sensor supplies redstone");
			p.setGameMode(GameType.CREATIVE); ProximitySensors.update(level);
			check(!((MapBlockEntity) level.getBlockEntity(sa)).triggered(), "Creative excluded and output clears");
			p.setGameMode(GameType.SPECTATOR); ProximitySensors.update(level);
			check(!((MapBlockEntity) level.getBlockEntity(sa)).triggered(), "Spectators excluded");
			p.setGameMode(GameType.ADVENTURE);
			// Unloading the partner while the player still stands between the pair must clear the
			// output and the init pairing flag.
			MapRuntime.unloaded((MapBlockEntity) level.getBlockEntity(sb));
			ProximitySensors.update(level);
			check(!((MapBlockEntity) level.getBlockEntity(sa)).triggered() && !((MapBlockEntity) level.getBlockEntity(sa)).flag("init"), "Unloaded partner clears output");
			MapRuntime.loaded((MapBlockEntity) level.getBlockEntity(sb));
			ProximitySensors.update(level);
			check(((MapBlockEntity) level.getBlockEntity(sa)).triggered(), "Reloaded partner restores detection");
			p.setGameMode(GameType.CREATIVE);
			// Removing sb with a plain block removal must still clear sa's pairing on the next
			// update.
			level.removeBlock(sb, false);
			ProximitySensors.update(level);
			check(!((MapBlockEntity) level.getBlockEntity(sa)).flag("init"), "Breaking pair clears pairing");

			// Two independent three-by-three chunk-loader owners, save/load and removal.
			p.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 12);
			p.setItemInHand(InteractionHand.MAIN_HAND, MapBlocks.NODE_LINKER.get().getDefaultInstance());
			// The two loaders are one block apart, so their 3x3 areas can share chunks, yet each
			// owner keeps its own nine tickets.
			var loaderA = place(p, "chunkloader", base.offset(-6, 0, 8));
			var loaderB = place(p, "chunkloader", base.offset(-5, 0, 8));
			var beforeTickets = tickets(level);
			// Ticking loaderA twice must not add tickets beyond its nine.
			MapChunkLoaders.tick(level, loaderA); MapChunkLoaders.tick(level, loaderA); MapChunkLoaders.tick(level, loaderB);
			check(tickets(level) == beforeTickets + 18, "Two independent 3x3 loaders, repeated tick does not duplicate tickets");
			var forced = level.getDataStorage().get(ForcedChunksSavedData.factory(), "chunks");
			// The forced-chunk data is written to a fresh tag and read back to show that per-owner
			// tickets survive saving.
			var reloadedTicketData = ForcedChunksSavedData.load(forced.save(new CompoundTag(), level.registryAccess()), level.registryAccess());
			check(reloadedTicketData.getBlockForcedChunks().getTickingChunks().values().stream().mapToInt(column -> column.size()).sum() == beforeTickets + 18, "Chunk ticket ownership survives save/load");
			level.removeBlock(loaderA.getBlockPos(), false);
			// Removing loaderA drops only its nine tickets, even where it shared chunks with
			// loaderB.
			check(tickets(level) == beforeTickets + 9, "Removing one loader preserves other owner's tickets");
			level.removeBlock(loaderB.getBlockPos(), false);
			check(tickets(level) == beforeTickets, "Last loader releases all nine tickets");

			// Two-high fake wall placement and creative removal clears both halves.
			var wall = base.offset(-6, 0, 6);
			// Placing one fake wall also fills the block above it.
			place(p, "fakewall", wall);
			check(MapRuntime.is(level.getBlockState(wall.above()), "fakewall"), "Two-high fake wall placement");
			p.gameMode.destroyBlock(wall);
			check(level.isEmptyBlock(wall.above()), "Creative fake wall removal removes other half");
			// The linker goes back into the main hand because place() left a block item there; the
			// client checks its tint at tick 15.
			p.setItemInHand(InteractionHand.MAIN_HAND, MapBlocks.NODE_LINKER.get().getDefaultInstance());

			// Lights and a real thrown pipe bomb for the client render checks.
			for (int x = -4; x <= 4; x += 4)
				level.setBlock(base.offset(x, 4, 2), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), Block.UPDATE_ALL);
			var pipe = ThrownWeapon.thrown(level, p, true);
			// The pipe bomb is held still at floor level so it stays put until the client checks
			// and tick 20 removes it.
			pipe.setPos(Vec3.atLowerCornerOf(base).add(.5, 1, 4)); pipe.setDeltaMovement(0, 0, 0);
			level.addFreshEntity(pipe); pipeId = pipe.getId();
			// The render check must pass at 64 blocks and fail at 81, measured as squared
			// distances.
			check(pipe.shouldRenderAtSqrDistance(64 * 64.) && !pipe.shouldRenderAtSqrDistance(81 * 81.), "Throwable visible across tracking range");
		});
		// This runs on the client: the pipe bomb must have reached the client through tracking by
		// its server id and must not be culled from the player's position.
		if (tick == 15) {
			check(mc.level.getEntity(pipeId) instanceof ThrownWeapon, "Real thrown entity tracked by client");
			var pipe = (ThrownWeapon) mc.level.getEntity(pipeId);
			check(pipe.shouldRender(mc.player.getX(), mc.player.getY(), mc.player.getZ()), "Client no longer culls distant pipebomb");
			check(mc.player.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains("rgbCustom"), "Linker tint reaches client");
			// The screenshot is taken by the next frame() call, not here.
			capture = "pipebomb-and-map-tools";
		}
		// The pipe bomb is removed first so the blast, just above the floor at the pipe's spot, is
		// the only effect in the explosion screenshot.
		if (tick == 20) server(p -> {
			var e = p.serverLevel().getEntity(pipeId); if (e != null) e.discard();
			CombatEffects.blast(p.serverLevel(), Vec3.atLowerCornerOf(base).add(.5, .02, 4));
		});
		if (tick == 23) capture = "explosion";
		if (tick == 35) {
			// The scorch list is filled on the client, so it being non-empty shows the blast
			// reached the client.
			check(!BlastEffects.SCORCHES.isEmpty(), "Blast packet projects scorch onto floor");
			capture = "scorch";
		}
		if (tick == 40) server(p -> {
			// A molotov fire is lit at the blast spot, and an infected without AI is placed two
			// blocks east of it and touched by the fire for the molotov screenshot.
			MolotovFire.ignite(p.serverLevel(), base.offset(0, 0, 4), 1);
			var zombie = new CommonInfected(CombatContent.COMMON.get(), p.serverLevel());
			zombie.setNoAi(true); zombie.setPos(Vec3.atLowerCornerOf(base).add(2.5, 0, 4));
			p.serverLevel().addFreshEntity(zombie); MolotovFire.touch(zombie);
		});
		if (tick == 65) capture = "molotov-fire";
		// Four captures were requested (pipebomb-and-map-tools, explosion, scorch, molotov-fire),
		// so frames must be 4 before the run reports success.
		if (tick == 75) { check(frames == 4, "Four visual captures"); return true; }
		return false;
	}

	/**
	 * Imitates a player placing the named map block by clicking the top face of the block below
	 * pos. It returns the MapBlockEntity at pos, or null if there is none. The block item stays in
	 * the main hand afterwards.
	 */
	private static MapBlockEntity place(ServerPlayer p, String name, BlockPos pos) {
		var item = MapBlocks.BY_NAME.get(name).get().asItem();
		p.setItemInHand(InteractionHand.MAIN_HAND, item.getDefaultInstance());
		var ctx = new BlockPlaceContext(new UseOnContext(p, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos.below()).add(0, .5, 0), Direction.UP, pos.below(), false)));
		check(((BlockItem) item).place(ctx).consumesAction(), "Placement: " + name);
		return p.level().getBlockEntity(pos) instanceof MapBlockEntity authored ? authored : null;
	}

	/**
	 * Tests the carryables preset (type 7) and the melee preset (type 8) at one shared position,
	 * then records the summary that report() begins with.
	 */
	private static void verifyMeleeAndCarryables(ServerPlayer player) {
		var level = player.serverLevel();
		var pos = base.offset(0, 0, 9);
		var region = new AABB(pos).inflate(4);
		var carryables = place(player, "itemspawn", pos);
		// active is set to true by hand, and clearing it afterwards shows that the spawn was
		// handled.
		carryables.edit(tag -> { tag.putInt("type", 7); tag.putInt("amount", 64); tag.putBoolean("active", true); });
		level.random.setSeed(77L);
		CombatRuntime.spawnItem(level, carryables, 1);
		var objects = level.getEntitiesOfClass(CarryableEntity.class, region);
		var kinds = objects.stream().map(CarryableEntity::kind).collect(Collectors.toSet());
		check(objects.size() == 64 && !carryables.flag("active"), "Carryables preset spawns the configured physical objects");
		check(kinds.equals(Set.of(CarryableKind.values())), "Carryables preset includes every registered carryable");
		// The carryables preset spawns CarryableEntity objects and no MapLoot in the same box.
		check(level.getEntitiesOfClass(MapLoot.class, region).isEmpty(), "Carryables use recoverable physical entities instead of weapon loot");
		objects.forEach(Entity::discard);
		level.removeBlock(pos, false);

		int chainsaws = 0;
		int total = 0;
		var ordinary = new HashSet<Item>();
		// Eight seeded batches of 64 give 512 melee pickups, enough to show both the rare chainsaw
		// and every ordinary melee weapon.
		for (int batch = 0; batch < 8; batch++) {
			var melee = place(player, "itemspawn", pos);
			melee.edit(tag -> { tag.putInt("type", 8); tag.putInt("amount", 64); tag.putBoolean("active", true); });
			// The entity is saved and loaded back into itself before spawning, so the spawn below
			// uses the reloaded type and amount.
			var saved = melee.saveWithFullMetadata(level.registryAccess());
			melee.loadWithComponents(saved, level.registryAccess());
			check(melee.number("type") == 8L && melee.number("amount") == 64L, "Melee preset survives authored NBT round trip");
			level.random.setSeed(80 + batch);
			CombatRuntime.spawnItem(level, melee, 1);
			var loot = level.getEntitiesOfClass(MapLoot.class, region);
			check(loot.size() == 64 && !melee.flag("active"), "Melee preset spawns its configured amount");
			for (var drop : loot) {
				var item = drop.getItem();
				total++;
				check(MapLoot.slot(item) == 1, "Melee preset pickup occupies the secondary slot");
				if (item.is(CombatContent.CHAINSAW.get())) {
					chainsaws++;
					check(item.getDamageValue() == 0, "Rare chainsaw starts with full fuel");
				} else {
					check(item.getItem() instanceof MeleeItem, "Melee preset never includes firearms or supplies");
					ordinary.add(item.getItem());
				}
			}
			loot.forEach(Entity::discard);
			level.removeBlock(pos, false);
		}
		var expectedOrdinary = new HashSet<Item>();
		CombatContent.MELEE.forEach(item -> expectedOrdinary.add(item.get()));
		check(ordinary.equals(expectedOrdinary), "Melee preset covers all six ordinary weapons");
		// With seeds 80 to 87 the chainsaw count must land between 10 and 42 of the 512, so a
		// broken rare roll (too few or too many) fails.
		check(chainsaws >= 10 && chainsaws <= 42, "Seeded 512-pickup sample retains a rare chainsaw roll: " + chainsaws);

		var unlimited = place(player, "itemspawn", pos);
		unlimited.edit(tag -> { tag.putInt("type", 8); tag.putInt("amount", 0); });
		// With amount 0 the pickup count follows the last argument: passing 3 must produce exactly
		// 3 pickups.
		CombatRuntime.spawnItem(level, unlimited, 3);
		var exactLoot = level.getEntitiesOfClass(MapLoot.class, region);
		check(exactLoot.size() == 3, "Melee preset supports one pickup per player");
		exactLoot.forEach(Entity::discard);
		level.removeBlock(pos, false);
		presetEvidence = "PASS: All nine presets cycle through real authoring interactions. Carryables produced 64 physical pickups across both kinds. Melee produced " + total + " pickups covering all six ordinary weapons, with " + chainsaws + " full-fuel chainsaws; saved preset and per-player amount checks passed.\n";
	}

	/**
	 * Adds up the entries of every column in the block-forced ticking map, so two owners in one
	 * chunk count twice. It returns 0 when no forced-chunk data is stored yet.
	 */
	private static int tickets(ServerLevel level) {
		var data = level.getDataStorage().get(ForcedChunksSavedData.factory(), "chunks");
		return data == null ? 0 : data.getBlockForcedChunks().getTickingChunks().values().stream().mapToInt(column -> column.size()).sum();
	}

	/**
	 * Imitates a right-click on the centre of pos with whatever is in the main hand, and fails
	 * unless the game handles it.
	 */
	private static void use(ServerPlayer p, BlockPos pos) {
		var result = p.gameMode.useItemOn(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
		check(result.consumesAction(), "Creative authoring interaction handled");
	}

	/**
	 * Queues task on the integrated server thread with the server's copy of the local player,
	 * found by UUID. Any exception, including a failed check, is stored in failure, and pending is
	 * always cleared so tick() can continue or report the failure.
	 */
	private static void server(Checked task) {
		var mc = Minecraft.getInstance(); var id = mc.player.getUUID(); pending = true;
		mc.getSingleplayerServer().execute(() -> {
			try { task.run(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
			catch (Exception exception) { failure = exception.toString(); }
			finally { pending = false; }
		});
	}

	/**
	 * Saves one screenshot per request and then clears it, named after capture, into the folder of
	 * the file set by the left2mine.combatClientReport system property. That property must be set
	 * when a capture is pending.
	 */
	static void frame() throws IOException {
		if (capture == null) return;
		var name = capture; capture = null;
		try (var image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
			image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).getParent().resolve(name + ".png"));
		}
		frames++;
	}

	/**
	 * The exception thrown here stops the client tick directly, or is recorded in failure when it
	 * is thrown inside a server task.
	 */
	private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }

	static String report() { return presetEvidence + "PASS: Parent placement, auto-link/relink/deduplication, real linker select/link/unlink interactions, independent author selections, synchronized linker tint, item presets/chance/amount, original preset IDs preserved, 64 special-weapon pickups containing M60, grenade launcher and chainsaw with correct fresh ammo/fuel, 64 secondary pickups containing pistols, magnums and all six ordinary melee weapons with correct slot/ammo, saferoom slots/halves/removal/replacement, two-high fake walls/removal, authored NBT round trip, paired sensor head-height/creative/spectator filtering/connected banks/redstone/broken and unloaded pair, overlapping chunk-loader ownership/repeated tick/save-load/removal, tracked throwable range and blast scorch. Four screenshots including floor and infected flames.\n"; }

	/**
	 * Unlike Consumer, this interface lets server tasks throw checked exceptions, which server()
	 * catches.
	 */
	@FunctionalInterface private interface Checked { void run(ServerPlayer player) throws Exception; }
}
