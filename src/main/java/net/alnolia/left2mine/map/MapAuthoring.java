/*
 * Handles creative-mode map authoring of node blocks. Each player keeps a selected parent node in
 * their persistent data, and child nodes are linked to it. Right-clicks configure item spawns, and
 * breaking nodes or saferoom doors triggers cleanup. A link is stored at both ends: the parent's
 * childNodeList, and the child's nodeX/Y/Z plus its copied colour. link and unlink update both
 * sides together. Breaking a parent must be confirmed by a second break within 100 game ticks. The
 * lowest-priority break handler skips cancelled events, so cleanup runs only for breaks that go
 * through.
 */
package net.alnolia.left2mine.map;

import static net.alnolia.left2mine.map.MapBlocks.NODE_LINKER;
import static net.alnolia.left2mine.session.MapRuntime.CHILDREN;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.alnolia.left2mine.combat.CarryableItem;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.session.MapRuntime;

@EventBusSubscriber(modid = "left2mine")
public final class MapAuthoring {
	public static final Set<String> PARENTS = Set.of("playerspawn", "survivalspawn", "saferoomnode");
	private static final String SELECTION = "left2mineAuthoringSelection";
	/**
	 * Maps a parent node to the last game tick at which a confirming break is accepted. Weak keys
	 * let entries for discarded block entities be collected. Warnings are kept per node, not per
	 * player.
	 */
	private static final Map<MapBlockEntity, Long> breakWarnings = new WeakHashMap<>();

	@SubscribeEvent
	public static void confirmParentBreak(final BlockEvent.BreakEvent event) {
		// A first break at tick 1000 is cancelled and sets a deadline of 1100. A second break at
		// tick 1100 or earlier removes the entry and goes through, while one at 1101 warns again.
		if (!(event.getLevel() instanceof ServerLevel level) || !event.getPlayer().isCreative()
				|| !(level.getBlockEntity(event.getPos()) instanceof MapBlockEntity node) || !PARENTS.contains(name(node)))
			return;
		final Long deadline = breakWarnings.get(node);
		if (deadline != null && deadline >= level.getGameTime()) {
			breakWarnings.remove(node);
			return;
		}
		breakWarnings.put(node, level.getGameTime() + 100);
		event.setCanceled(true);
		event.getPlayer().sendSystemMessage(
				Component.literal("Breaking this parent disconnects its child nodes. Break again within 5 seconds to confirm."));
	}

	public static String name(final MapBlockEntity node) {
		// Gives the registry path without its namespace, which is what PARENTS, CHILDREN and every
		// name check here compare against.
		return BuiltInRegistries.BLOCK.getKey(node.getBlockState().getBlock()).getPath();
	}

	public static MapBlockEntity selected(final ServerPlayer player) {
		// A stale selection is not cleared. It gives null when the stored dimension differs from
		// the player's current one, the chunk is unloaded, or the position no longer holds a
		// parent node.
		final CompoundTag t = player.getPersistentData().getCompound(SELECTION);
		if (!t.getString("dimension").equals(player.level().dimension().location().toString()))
			return null;
		final BlockPos pos = new BlockPos(t.getInt("X"), t.getInt("Y"), t.getInt("Z"));
		return player.level().hasChunkAt(pos)
				&& player.level().getBlockEntity(pos) instanceof MapBlockEntity node && PARENTS.contains(name(node))
						 ? node : null;
	}

	public static void select(final ServerPlayer player, final MapBlockEntity node) {
		final CompoundTag tag = new CompoundTag();
		tag.putString("dimension", player.level().dimension().location().toString());
		tag.putInt("X", node.getBlockPos().getX());
		tag.putInt("Y", node.getBlockPos().getY());
		tag.putInt("Z", node.getBlockPos().getZ());
		// Replaces any earlier selection, since a player holds only one.
		player.getPersistentData().put(SELECTION, tag);
		tell(player, "Selected " + name(node) + " at " + node.getBlockPos().toShortString());
	}

	public static void link(final ServerLevel level, final MapBlockEntity parent, final MapBlockEntity child) {
		// Unlinking first removes the child from any previous loaded parent's list. The
		// LinkedHashSet keeps the list's order and still prevents a duplicate when the child's old
		// parent could not be reached. A child relinked to the same parent moves to the end of the
		// list.
		if (!PARENTS.contains(name(parent)) || !CHILDREN.contains(name(child)))
			throw new IllegalArgumentException("Select a parent, then an infected or item spawn node.");
		unlink(level, child);
		final LinkedHashSet<BlockPos> positions = new LinkedHashSet<>(parent.children());
		positions.add(child.getBlockPos());
		parent.edit(t -> MapSavedData.putPositions(t, "childNodeList", positions));
		final BlockPos pos = parent.getBlockPos();
		child.edit(t -> {
			t.putInt("nodeX", pos.getX());
			t.putInt("nodeY", pos.getY());
			t.putInt("nodeZ", pos.getZ());
			for (final String key : List.of("redColour", "greenColour", "blueColour"))
				t.putFloat(key, parent.colour(key));
			t.remove("sessionGeneration");
		});
	}

	public static void unlink(final ServerLevel level, final MapBlockEntity child) {
		// The parent's list is only updated when the parent is loaded and still a parent block.
		// The child side below is always cleared, and its colour is reset to white.
		if (level.hasChunkAt(child.parent())
				&& level.getBlockEntity(child.parent()) instanceof MapBlockEntity parent && PARENTS.contains(name(parent))) {
			final ArrayList<BlockPos> positions = new ArrayList<>(parent.children());
			// Removes only the first matching entry.
			positions.remove(child.getBlockPos());
			parent.edit(t -> MapSavedData.putPositions(t, "childNodeList", positions));
		}
		child.edit(t -> {
			t.remove("nodeX");
			t.remove("nodeY");
			t.remove("nodeZ");
			t.putBoolean("active", false);
			for (final String key : List.of("redColour", "greenColour", "blueColour"))
				t.putFloat(key, 1F);
		});
	}

	/**
	 * Reached from AuthoringBlockItem after a successful placement. A new parent gets a random
	 * colour with each channel between 0.25 and 1, so a roll of 0.5 gives 0.625. Spawn parents
	 * also record their position in the level's saved data, and the new parent becomes the
	 * selection so children placed next attach to it. A new child links to the current selection,
	 * if any.
	 */
	public static void placed(final ServerPlayer player, final BlockPos pos) {
		if (!(player.level().getBlockEntity(pos) instanceof MapBlockEntity node))
			return;
		final String name = name(node);
		final ServerLevel level = player.serverLevel();
		if (PARENTS.contains(name)) {
			node.edit(t -> {
				for (final String key : List.of("redColour", "greenColour", "blueColour"))
					t.putFloat(key, 0.25F + level.random.nextFloat() * 0.75F);
			});
			if (!name.equals("saferoomnode"))
				MapSavedData.get(level).edit(t -> MapSavedData.putPosition(t,
						name.equals("playerspawn") ? "spawn" : "survivalspawn", pos));
			select(player, node);
		} else if (CHILDREN.contains(name)) {
			if (selected(player) instanceof MapBlockEntity parent)
				link(level, parent, node);
			// Runs after linking, so a placed itemspawn starts with amount 0 and preset 0.
			if (name.equals("itemspawn"))
				node.edit(t -> {
					t.putInt("amount", 0);
					t.putInt("type", 0);
				});
		}
	}

	@SubscribeEvent
	public static void use(final PlayerInteractEvent.RightClickBlock event) {
		// Only main-hand clicks by creative players on map node blocks are handled.
		if (!event.getEntity().isCreative() || event.getHand() != InteractionHand.MAIN_HAND
				|| !(event.getLevel().getBlockEntity(event.getPos()) instanceof MapBlockEntity node))
			return;
		final ItemStack held = event.getItemStack();
		final String name = name(node);
		final boolean linker = held.is(NODE_LINKER.get());
		// Handles parents, itemspawns, and any child clicked while holding the node linker. Every
		// other click keeps vanilla behaviour.
		if (!PARENTS.contains(name) && !name.equals("itemspawn") && (!linker || !CHILDREN.contains(name)))
			return;
		// The click is cancelled on both client and server, but only the server carries out the
		// action below.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		// On a parent, a sneak with an empty hand clears the selection and any other click selects
		// it. On any other node, holding the linker always takes the link branch, even for an
		// itemspawn.
		if (PARENTS.contains(name))
			if (player.isShiftKeyDown() && held.isEmpty()) {
				player.getPersistentData().remove(SELECTION);
				tell(player, "Node selection cleared.");
			} else
				select(player, node);
		else if (linker)
			if (player.isShiftKeyDown()) {
				unlink(player.serverLevel(), node);
				tell(player, "Node unlinked.");
			} else if (selected(player) instanceof MapBlockEntity parent) {
				link(player.serverLevel(), parent, node);
				tell(player, "Node linked to " + parent.getBlockPos().toShortString());
			} else
				tell(player, "Select a parent node first.");
		else
			configureItem(player, node, held);
	}

	public static void configureItem(final ServerPlayer player, final MapBlockEntity node, final ItemStack held) {
		if (player.isShiftKeyDown()) {
			// Cycles 0 through 10 and wraps 10 back to 0, where 0 means one item per player.
			final int amount = ((int) node.number("amount") + 1) % 11;
			node.edit(t -> t.putInt("amount", amount));
			tell(player, amount == 0 ? "Spawn amount: one per player" : "Spawn amount: " + amount);
		} else if (held.isEmpty()) {
			// Cycles 0 through 8, indexing the preset names below. Choosing a preset drops any
			// custom item.
			final int type = ((int) node.number("type") + 1) % 9;
			node.edit(t -> {
				t.putInt("type", type);
				t.remove("customSpawn");
			});
			tell(player, "Spawn preset: " + List.of("minor healing", "major healing", "tier 1 weapons",
					"tier 2 weapons", "throwables", "special weapons", "secondary weapons", "carryables",
					"melee weapons").get(type));
		} else {
			if (MapLoot.slot(held) < 0 && !(held.getItem() instanceof CarryableItem)) {
				tell(player, "Use a weapon, throwable, healing item or carryable.");
				return;
			}
			final ItemStack old = ItemStack.parseOptional(player.registryAccess(),
					node.configuration().getCompound("customSpawn"));
			// The stored stack's count is the spawn chance in tenths. Clicking again with the same
			// item steps it up, with 3 becoming 4 and 10 wrapping to 1. A different item starts at
			// 10, which is 100%.
			final int chance = ItemStack.isSameItemSameComponents(old.copyWithCount(1), held.copyWithCount(1))
					? old.getCount() % 10 + 1 : 10;
			final ItemStack custom = held.copyWithCount(chance);
			node.edit(t -> t.put("customSpawn", custom.save(player.registryAccess())));
			tell(player, "Custom spawn: " + held.getHoverName().getString() + " (" + (chance * 10) + "%)");
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void broken(final BlockEvent.BreakEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level) || !event.getPlayer().isCreative() || event.isCanceled())
			return;
		// Breaking a saferoom door removes its marker node below the lower half
		// and clears that door's entry from the room it belongs to.
		if (MapRuntime.is(event.getState(), "saferoomdoor")) {
			// The door can be broken from either half, so the marker is one below the lower half,
			// or two below the upper half.
			final BlockPos lower = event.getState().getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
					? event.getPos().below() : event.getPos();
			final BlockPos marker = lower.below();
			if (level.getBlockEntity(marker) instanceof MapBlockEntity node
					&& MapRuntime.is(node.getBlockState(), "saferoomdoornode")) {
				// The room's slot is cleared only if the room is loaded and still a saferoomnode.
				// The marker block is replaced either way.
				if (level.hasChunkAt(node.parent()) && level.getBlockEntity(node.parent()) instanceof MapBlockEntity
						room && name(room).equals("saferoomnode"))
					room.edit(t -> {
						for (final String slot : List.of("entrance", "exit"))
							if (MapSavedData.position(t, slot).equals(marker)) for (final String axis : List.of("X", "Y", "Z"))
								t.remove(slot + axis);
					});
				level.setBlock(marker, Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
			}
		}
		// A fakewall is two blocks tall, so breaking either half also removes an adjacent fakewall
		// above or below.
		if (MapRuntime.is(event.getState(), "fakewall"))
			for (final BlockPos other : List.of(event.getPos().above(), event.getPos().below()))
				if (level.hasChunkAt(other) && MapRuntime.is(level.getBlockState(other), "fakewall"))
					level.removeBlock(other, false);
		// The break event fires before removal, so the node's block entity is still readable here.
		if (!(level.getBlockEntity(event.getPos()) instanceof MapBlockEntity node))
			return;
		if (CHILDREN.contains(name(node)))
			unlink(level, node);
		// Only children that still point back at this parent are unlinked, so a child since linked
		// elsewhere keeps its new link.
		if (PARENTS.contains(name(node)))
			for (final BlockPos pos : node.children())
				if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof MapBlockEntity child
						&& child.parent().equals(node.getBlockPos()))
					unlink(level, child);
	}

	public static void tell(final ServerPlayer player, final String text) {
		// The true flag shows the text on the action bar rather than in chat.
		player.displayClientMessage(Component.literal(text), true);
	}

	private MapAuthoring() {
	}
}
