/*
 * Runs a server-side self-test of gun behaviour and throws IllegalStateException at the first
 * failed check. run walks every non-special WeaponSpec on one player. For each weapon it converts
 * a legacy-format stack, then drives reload, fire, cooldown, hitscan damage, save round-trip, drop
 * protection and custom spawning through GunItem.handle and inventoryTick. After the loop it runs
 * focused scenarios for spread recovery, shell reloads, transparent blocks, item-spawn presets and
 * pickups. Every step reuses hotbar slot 0, the selected slot, per-player weapon timing and nearby
 * world blocks, so the call order matters; the run ends by clearing the inventory and
 * re-equipping.
 */
package net.alnolia.left2mine.dev;

import com.mojang.serialization.Dynamic;

import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.Bullet;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GrenadeItem;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.combat.WeaponTiming;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorState;

/** Exercises the common pistol/primary server contracts for every non-special weapon. */
public final class WeaponVerification {
	/**
	 * Pins map difficulty, view angles and velocity before the loop so every weapon iteration
	 * starts from the same player state.
	 */
	public static void run(ServerPlayer player) {
		ServerLevel level = player.serverLevel();
		MapSavedData.get(level).edit(tag -> tag.putInt("difficulty", 2));
		player.setXRot(0.0F);
		player.setYRot(0.0F);
		player.setDeltaMovement(Vec3.ZERO);
		for (WeaponSpec spec : WeaponSpec.values()) {
			// Special weapons are skipped entirely; only the shared pistol/primary contract is
			// asserted here.
			if (spec.specialWeapon()) continue;
			// Resets the player's weapon timing so cooldown left by the previous weapon's shots
			// cannot make this weapon's first reload or fire check fail.
			WeaponTiming.clear(player);
			// Builds a stack in the old NBT layout: id, a byte Count and a nested "tag" compound.
			// The Long.MAX_VALUE reloadTime stands for an in-progress reload that conversion must
			// drop, which the check below requires as reloadTicks == 0.
			CompoundTag old = new CompoundTag();
			old.putString("id", "left2mine:" + spec.id);
			old.putByte("Count", (byte) 1);
			CompoundTag legacy = new CompoundTag();
			legacy.putInt("ammo", 3);
			legacy.putInt("storage", 2);
			legacy.putLong("reloadTime", Long.MAX_VALUE);
			// An unknown key that the conversion check requires to survive into GunItem.state
			// unchanged.
			legacy.putString("authoredWeaponField", "preserved");
			old.put("tag", legacy);
			// Passes the old compound through the game's DataFixer from data version 1343 up to
			// the running version, then parses the fixed result as a modern stack.
			CompoundTag fixed = (CompoundTag) DataFixers.getDataFixer().update(References.ITEM_STACK, new Dynamic<>(NbtOps.INSTANCE, old), 1343, SharedConstants.getCurrentVersion().getDataVersion().getVersion()).getValue();
			ItemStack stack = ItemStack.parseOptional(level.registryAccess(), fixed);
			GunItem.initialize(stack);
			check(stack.is(CombatContent.gun(spec)) && GunItem.ammo(stack) == 3 && GunItem.reloadTicks(stack) == 0 && GunItem.state(stack).getString("authoredWeaponField").equals("preserved"), spec.id + " legacy conversion");
			player.getInventory().setItem(0, stack);
			player.getInventory().selected = 0;
			// The first GunAction value names a slot; with slot 0 selected, an action naming slot
			// 1 must be refused.
			check(!GunItem.handle(player, new GunAction(1, 0)), spec.id + " rejects stale slot");
			check(GunItem.handle(player, new GunAction(0, 1)), spec.id + " reload starts");
			// Ticks until the reload finishes, capped at 200 ticks so a reload that never ends
			// fails the check instead of hanging.
			for (int i = 0; i < 200 && GunItem.reloadTicks(stack) > 0; i++) stack.inventoryTick(level, player, 0, true);
			// Worked case: 3 loaded plus 2 in storage gives 5 loaded and 0 reserve. Infinite
			// weapons must instead fill to the full magazine.
			check(GunItem.ammo(stack) == (spec.infinite() ? spec.ammo.magazine() : 5) && GunItem.reserve(stack) == 0, spec.id + " partial reserve conserved during reload");
			if (!spec.infinite()) {
				// With reserve now 0, a second reload must be refused. refill must then restore
				// the spec reserve while leaving the 5 loaded rounds untouched.
				check(!GunItem.handle(player, new GunAction(0, 1)), spec.id + " cannot reload without reserves");
				check(GunItem.refill(stack) && GunItem.reserve(stack) == spec.ammo.reserve() && GunItem.ammo(stack) == 5, spec.id + " refill supplies reserves only");
			}
			check(GunItem.handle(player, new GunAction(0, 0)), spec.id + " fires");
			// The shot just fired starts a cooldown, so an immediate second shot on the same tick
			// must be refused.
			check(!GunItem.handle(player, new GunAction(0, 0)), spec.id + " server rejects premature repeated shot");
			// Firing is hitscan, so no Bullet entity may exist within 100 blocks.
			check(level.getEntitiesOfClass(Bullet.class, player.getBoundingBox().inflate(100.0)).isEmpty(), spec.id + " trigger creates no bullet entities");
			// A 1000-health, AI-less witch placed 3 blocks along +Z. The trace starts half a block
			// above its feet and runs 10 blocks along +Z. Health must drop by exactly one
			// shot.damage() (0.01 tolerance).
			SpecialInfected target = new SpecialInfected(SpecialContent.TYPES.get(SpecialKind.WITCH).get(), level, SpecialKind.WITCH);
			target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
			target.setHealth(1000.0F);
			target.setNoAi(true);
			target.setPos(player.position().add(0.0D, 0.0D, 3.0D));
			level.addFreshEntity(target);
			Hitscan.trace(player, spec, target.position().add(0.0D, 0.5D, 0.0D), new Vec3(0.0D, 0.0D, 10.0D));
			check(Math.abs(target.getHealth() - (1000.0F - spec.shot.damage())) < 0.01, spec.id + " native per-pellet hitscan damage");
			// Removed so later traces and loot checks in this loop do not see it.
			target.discard();
			// Ticks one short of fireInterval, so a fire request must still be refused and spend
			// no ammo. Example: an interval of 4 gives 3 ticks, a refusal, then the 4th tick fires
			// the buffered request and ammo drops by exactly 1.
			for (int i = 0; i < spec.fireInterval() - 1; i++) stack.inventoryTick(level, player, 0, true);
			int beforeBuffered = GunItem.ammo(stack);
			check(!GunItem.handle(player, new GunAction(0, 0)) && GunItem.ammo(stack) == beforeBuffered, spec.id + " early input waits for server cooldown");
			stack.inventoryTick(level, player, 0, true);
			check(GunItem.ammo(stack) == beforeBuffered - 1, spec.id + " buffered shot fires once after full cooldown");
			check(level.getEntitiesOfClass(Bullet.class, player.getBoundingBox().inflate(100.0)).isEmpty(), "No bullet entities after buffered/interrupt shot");
			// A full interval of ticks clears the cooldown so the reload request below is
			// accepted.
			for (int i = 0; i < spec.fireInterval(); i++) stack.inventoryTick(level, player, 0, true);
			check(GunItem.handle(player, new GunAction(0, 1)), spec.id + " can reload after firing");
			int before = GunItem.ammo(stack);
			if (spec.ammo.shells()) {
				// Shell-fed weapons: after initialReloadTicks(before) ticks exactly one shell is
				// in and the reload is still running. A fire request must then be accepted and end
				// the reload.
				for (int i = 0; i < spec.initialReloadTicks(before); i++) stack.inventoryTick(level, player, 0, true);
				check(GunItem.ammo(stack) == before + 1 && GunItem.reloadTicks(stack) > 0, spec.id + " reloads one shell at a time");
				check(GunItem.handle(player, new GunAction(0, 0)) && GunItem.reloadTicks(stack) == 0, spec.id + " shooting interrupts shell reload");
				check(level.getEntitiesOfClass(Bullet.class, player.getBoundingBox().inflate(100.0)).isEmpty(), "No bullet entities after buffered/interrupt shot");
			} else {
				// Magazine weapons refuse to fire mid-reload. The inventoryTick with the selected
				// flag false stands for switching away, which must cancel the reload and add no
				// rounds.
				check(!GunItem.handle(player, new GunAction(0, 0)), spec.id + " magazine reload blocks firing");
				stack.inventoryTick(level, player, 0, false);
				check(GunItem.reloadTicks(stack) == 0 && GunItem.ammo(stack) == before, spec.id + " switching cancels reload without granting ammunition");
			}
			// Round-trips the stack through save and parse; item and components must match.
			ItemStack loaded = ItemStack.parseOptional(level.registryAccess(), (CompoundTag) stack.save(level.registryAccess()));
			check(ItemStack.isSameItemSameComponents(stack, loaded), spec.id + " stack save/reload");
			// onDroppedByPlayer must allow dropping primaries and refuse it for infinite-ammo
			// weapons.
			check(stack.getItem().onDroppedByPlayer(stack, player) != spec.infinite(), spec.id + " primary drop / pistol protection");
			customSpawn(player, stack);
		}
		sourceBloomRecovery(player);
		sourceShotgunPump(player);
		sourceAutomaticShotgunReload(player);
		sourceTransparentSurfaces(player);
		// Presets 2 to 4 each place an itemspawn block 4 above the player set to spawn 8 items.
		// One spawnItem call must create exactly 8 loot entities and clear the node's active flag.
		for (int type = 2; type <= 4; type++) {
			BlockPos pos = player.blockPosition().offset(0, 4, 0);
			level.setBlock(pos, MapBlocks.BY_NAME.get("itemspawn").get().defaultBlockState(), 3);
			MapBlockEntity node = (MapBlockEntity) level.getBlockEntity(pos);
			// Copied into a local because the lambda below needs an effectively final value.
			int preset = type;
			node.edit(tag -> {
				tag.putInt("type", preset);
				tag.putInt("amount", 8);
				tag.putBoolean("active", true);
			});
			CombatRuntime.spawnItem(level, node, 1);
			List<MapLoot> loot = level.getEntitiesOfClass(MapLoot.class, new AABB(pos).inflate(2.0));
			check(loot.size() == 8 && !node.flag("active"), "Preset " + type + " spawns its configured amount once");
			// Preset 4 must yield only grenades; presets 2 and 3 only guns without infinite ammo.
			for (MapLoot item : loot) check(type == 4 ? item.getItem().getItem() instanceof GrenadeItem : item.getItem().getItem() instanceof GunItem && !GunItem.spec(item.getItem()).infinite(), "Preset item category");
			// Loot and block are removed so the next preset counts only its own spawns.
			loot.forEach(Entity::discard);
			level.removeBlock(pos, false);
		}
		pickupSlots(player);
		// Final reset: empty the inventory, re-equip from scratch and push the inventory contents
		// to the client.
		player.getInventory().clearContent();
		CombatRuntime.equip(player, 0);
		player.inventoryMenu.broadcastChanges();
	}

	/**
	 * Forces SMG spread to 3.0 on a still, grounded, non-sneaking player. Two ticks must land on
	 * fixed values: 3.0 to about 2.52, then about 2.16, so the first step is about 0.48 and the
	 * second about 0.36.
	 */
	private static void sourceBloomRecovery(ServerPlayer player) {
		ItemStack stack = CombatContent.gun(WeaponSpec.SMG).getDefaultInstance();
		GunItem.initialize(stack);
		player.getInventory().setItem(0, stack);
		player.getInventory().selected = 0;
		player.setOnGround(true);
		player.setShiftKeyDown(false);
		// Previous-position fields are set to the current position so the tick sees zero movement.
		// The stored motion key is also removed for the same reason.
		player.xo = player.getX();
		player.yo = player.getY();
		player.zo = player.getZ();
		player.getPersistentData().remove("gunAccuracyMotion");
		CompoundTag state = GunItem.state(stack);
		state.putFloat("spread", 3.0F);
		// The edited state is written back as CUSTOM_DATA so GunItem reads the new spread.
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
		stack.inventoryTick(player.level(), player, 0, true);
		check(Math.abs(GunItem.spread(stack) - 2.5214515F) < 0.001, "SMG recovers toward its standing spread at the native proportional rate");
		stack.inventoryTick(player.level(), player, 0, true);
		check(Math.abs(GunItem.spread(stack) - 2.1574073F) < 0.001, "SMG recovery slows as it approaches its resting spread");
	}

	/**
	 * With 7 loaded and 1 in storage, the reload inserts the last shell. Reload time must then
	 * switch to reloadFinishTicks with the shellPump flag set. Running those ticks must end the
	 * reload and clear the flag.
	 */
	private static void sourceShotgunPump(ServerPlayer player) {
		ItemStack stack = CombatContent.gun(WeaponSpec.PUMP_SHOTGUN).getDefaultInstance();
		GunItem.initialize(stack);
		player.getInventory().setItem(0, stack);
		player.getInventory().selected = 0;
		WeaponTiming.clear(player);
		CompoundTag state = GunItem.state(stack);
		state.putInt("ammo", 7);
		state.putInt("storage", 1);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
		check(GunItem.act(player, 1), "Shotgun final-shell reload starts");
		for (int i = 0; i < WeaponSpec.PUMP_SHOTGUN.initialReloadTicks(7); i++) stack.inventoryTick(player.level(), player, 0, true);
		check(GunItem.ammo(stack) == 8 && GunItem.reserve(stack) == 0 && GunItem.reloadTicks(stack) == WeaponSpec.PUMP_SHOTGUN.ammo.reloadFinishTicks() && GunItem.state(stack).getBoolean("shellPump"), "Last shell enters the native final pump delay");
		for (int i = 0; i < WeaponSpec.PUMP_SHOTGUN.ammo.reloadFinishTicks(); i++) stack.inventoryTick(player.level(), player, 0, true);
		check(GunItem.reloadTicks(stack) == 0 && !GunItem.state(stack).getBoolean("shellPump"), "Final pump completes without inserting another shell");
	}

	/**
	 * Timeline at 20 ticks per second with 0 loaded and 3 in storage. The 0.450 s start phase is 9
	 * ticks. Each 0.375 s insert is 7.5 ticks, so inserts alternate 8 then 7 as the fraction
	 * carries over. After the third shell, the end phase sets shellPump. That phase is 0.675 s,
	 * about 13.5 ticks, so 14 ticks must finish it.
	 */
	private static void sourceAutomaticShotgunReload(ServerPlayer player) {
		WeaponSpec spec = WeaponSpec.AUTO_SHOTGUN;
		ItemStack stack = CombatContent.gun(spec).getDefaultInstance();
		GunItem.initialize(stack);
		player.getInventory().setItem(0, stack);
		player.getInventory().selected = 0;
		WeaponTiming.clear(player);
		CompoundTag state = GunItem.state(stack);
		state.putInt("ammo", 0);
		state.putInt("storage", 3);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
		check(GunItem.act(player, 1) && GunItem.reloadTicks(stack) == 9, "Auto shotgun starts with its native 0.450 second phase");
		// Eight ticks leave the magazine empty, proving the 9-tick start phase is not shortened.
		for (int i = 0; i < 8; i++) stack.inventoryTick(player.level(), player, 0, true);
		check(GunItem.ammo(stack) == 0, "Auto shotgun does not round its start phase down");
		stack.inventoryTick(player.level(), player, 0, true);
		check(GunItem.ammo(stack) == 1 && GunItem.reloadTicks(stack) == 8, "Auto shotgun first shell begins the 0.375 second insert phase");
		for (int i = 0; i < 7; i++) stack.inventoryTick(player.level(), player, 0, true);
		check(GunItem.ammo(stack) == 1, "First fractional insert waits for its eighth server tick");
		stack.inventoryTick(player.level(), player, 0, true);
		check(GunItem.ammo(stack) == 2 && GunItem.reloadTicks(stack) == 7, "Fractional carry makes the next insert seven ticks");
		for (int i = 0; i < 7; i++) stack.inventoryTick(player.level(), player, 0, true);
		check(GunItem.ammo(stack) == 3 && GunItem.state(stack).getBoolean("shellPump"), "Final shell enters the native end phase");
		for (int i = 0; i < 14; i++) stack.inventoryTick(player.level(), player, 0, true);
		check(GunItem.reloadTicks(stack) == 0, "Auto shotgun completes its 0.675 second end phase without another shell");
	}

	private static void sourceTransparentSurfaces(ServerPlayer player) {
		ServerLevel level = player.serverLevel();
		// A test block 4 east and 6 up from the player. Its old state is saved so the finally
		// block can restore it.
		BlockPos wall = player.blockPosition().offset(4, 6, 0);
		BlockState previous = level.getBlockState(wall);
		SpecialInfected target = new SpecialInfected(SpecialContent.TYPES.get(SpecialKind.HUNTER).get(), level, SpecialKind.HUNTER);
		target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
		target.setHealth(1000.0F);
		target.setNoAi(true);
		// The hunter stands 2 blocks past the test block along +X. The trace starts half a block
		// before that block and runs 10 blocks along +X.
		target.setPos(wall.getX() + 2, wall.getY(), wall.getZ() + 0.5D);
		level.addFreshEntity(target);
		ItemStack stack = CombatContent.gun(WeaponSpec.PISTOL).getDefaultInstance();
		GunItem.initialize(stack);
		player.getInventory().setItem(0, stack);
		player.getInventory().selected = 0;
		Vec3 start = new Vec3(wall.getX() - 0.5D, wall.getY() + 0.8D, wall.getZ() + 0.5D);
		try {
			for (Block surface : java.util.List.of(Blocks.GLASS, Blocks.IRON_BARS)) {
				level.setBlock(wall, surface.defaultBlockState(), 3);
				target.setHealth(1000.0F);
				// Health is reset and invulnerableTime zeroed so the glass hit's damage immunity
				// cannot hide a hit through iron bars.
				target.invulnerableTime = 0;
				Hitscan.trace(player, WeaponSpec.PISTOL, start, new Vec3(10.0D, 0.0D, 0.0D));
				check(target.getHealth() < 1000.0F, "Pistol shoots through " + surface.getName().getString());
			}
		} finally {
			target.discard();
			level.setBlock(wall, previous, 3);
		}
	}

	private static void pickupSlots(ServerPlayer player) {
		ServerLevel level = player.serverLevel();
		Vec3 pos = player.position();
		// Healing items go in slots 2 and 3. The pistol check below requires slot 1 to hold the
		// pistol, which only equip can have put there.
		player.getInventory().clearContent();
		ItemStack medkit = CombatContent.FIRST_AID.get().getDefaultInstance();
		ItemStack pills = CombatContent.PILLS.get().getDefaultInstance();
		player.getInventory().setItem(2, medkit);
		player.getInventory().setItem(3, pills);
		CombatRuntime.equip(player, 0);
		for (Item item : java.util.List.of(CombatContent.gun(WeaponSpec.AK47), CombatContent.gun(WeaponSpec.M16), CombatContent.PIPE_BOMB.get(), CombatContent.MOLOTOV.get())) {
			MapLoot loot = MapLoot.create(level, item.getDefaultInstance(), pos.x + 1.0D, pos.y, pos.z);
			level.addFreshEntity(loot);
			// 22 ticks let each loot entity, spawned one block east, fall and settle before the
			// on-ground check.
			for (int i = 0; i < 22; i++) loot.tick();
			check(loot.onGround(), "Weapon pickup settles on floor");
			loot.interact(player, InteractionHand.MAIN_HAND);
			// Guns must land in slot 0 and grenades in slot 4. Slots 1 to 3 must keep the pistol
			// and the very same medkit and pills instances, compared with ==.
			check(loot.isRemoved() && player.getInventory().getItem(item instanceof GrenadeItem ? 4 : 0).is(item), "Weapon pickup uses original hotbar slot");
			check(player.getInventory().getItem(1).is(CombatContent.PISTOL.get()) && player.getInventory().getItem(2) == medkit && player.getInventory().getItem(3) == pills, "Primary/grenade pickup preserves pistol and healing slots");
		}
		// Removes any loot entities still near the player.
		level.getEntitiesOfClass(MapLoot.class, player.getBoundingBox().inflate(5.0D)).forEach(Entity::discard);
		BlockPos pile = player.blockPosition().offset(1, 0, 1);
		level.setBlock(pile, MapBlocks.BY_NAME.get("ammopile").get().defaultBlockState(), 3);
		// Slot 0 now holds the M16, the last gun picked up, so the ammo pile is checked against
		// the M16 reserve. With 1 loaded and 0 stored, using the pile must restore the full
		// reserve and leave the single loaded round.
		ItemStack primary = player.getInventory().getItem(0);
		GunItem.initialize(primary);
		CompoundTag data = GunItem.state(primary);
		data.putInt("ammo", 1);
		data.putInt("storage", 0);
		primary.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
		level.getBlockState(pile).useWithoutItem(level, player, new BlockHitResult(pile.getCenter(), Direction.UP, pile, false));
		check(GunItem.ammo(primary) == 1 && GunItem.reserve(primary) == WeaponSpec.M16.ammo.reserve(), "Right-click ammo pile refills primary reserves");
		level.removeBlock(pile, false);
		SurvivorState.data(player).putBoolean("down", true);
		// Slot 4 holds the molotov, the last grenade picked up. While the survivor is marked down,
		// using it must not consume the action, and the molotov must stay in hand.
		player.getInventory().selected = 4;
		check(!CombatContent.MOLOTOV.get().use(level, player, InteractionHand.MAIN_HAND).getResult().consumesAction() && player.getMainHandItem().is(CombatContent.MOLOTOV.get()), "Downed survivors cannot throw grenades");
		// Clears the downed state so it does not carry past this test.
		SurvivorState.clear(player);
	}

	/**
	 * Stores the saved weapon stack as the spawner's customSpawn with count overridden to 10 and
	 * amount 1. Exactly one loot entity must appear with the same item and components and the
	 * active flag cleared. isSameItemSameComponents ignores count, so the 10 does not affect the
	 * match.
	 */
	private static void customSpawn(ServerPlayer player, ItemStack stack) {
		ServerLevel level = player.serverLevel();
		BlockPos pos = player.blockPosition().offset(0, 4, 0);
		level.setBlock(pos, MapBlocks.BY_NAME.get("itemspawn").get().defaultBlockState(), 3);
		MapBlockEntity node = (MapBlockEntity) level.getBlockEntity(pos);
		CompoundTag definition = (CompoundTag) stack.save(level.registryAccess());
		definition.putInt("count", 10);
		node.edit(tag -> {
			tag.put("customSpawn", definition);
			tag.putInt("amount", 1);
			tag.putBoolean("active", true);
		});
		CombatRuntime.spawnItem(level, node, 1);
		List<MapLoot> loot = level.getEntitiesOfClass(MapLoot.class, new AABB(pos).inflate(2.0));
		check(loot.size() == 1 && ItemStack.isSameItemSameComponents(stack, loot.getFirst().getItem()) && !node.flag("active"), "Authored weapon pickup preserves components");
		loot.forEach(Entity::discard);
		level.removeBlock(pos, false);
	}

	/**
	 * Each failed condition throws at once, which ends the whole run at that point.
	 */
	private static void check(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}

	private WeaponVerification() {
	}
}
