/*
 * Places map-authoring blocks, with special cases chosen by the name the item was built with. A
 * "gamedoor1" is placed as a plain oak door. A "fakewall" is refused unless the cell above can be
 * replaced, and its state is then copied upward. A "saferoomdoor" needs a creative player with a
 * selected saferoom node. It takes the first free entrance or exit slot, and after placement it
 * puts a saferoomdoornode marker under the door that points back at the room. Other successful
 * placements by a server player then go to MapAuthoring.placed.
 */
package net.alnolia.left2mine.map;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.alnolia.left2mine.session.MapRuntime;

public final class AuthoringBlockItem extends BlockItem {
	/**
	 * Picks the placement case in place and the tooltip lines from MapTooltips.
	 */
	private final String name;

	public AuthoringBlockItem(final String name, final Block block, final Item.Properties properties) {
		super(block, properties);
		this.name = name;
	}

	@Override
	public void appendHoverText(final ItemStack stack, final TooltipContext context, final List<Component> tooltips,
			final TooltipFlag flag) {
		super.appendHoverText(stack, context, tooltips, flag);
		MapTooltips.append(name, tooltips);
	}

	@Override
	public InteractionResult place(final BlockPlaceContext context) {
		// Returns straight away, so a gamedoor1 never reaches MapAuthoring.placed or the other
		// hooks below.
		if (name.equals("gamedoor1"))
			return ((BlockItem) Items.OAK_DOOR).place(context);
		final Player player = context.getPlayer();
		final BlockPos pos = context.getClickedPos();

		MapBlockEntity room = null;
		String doorSlot = null;
		if (name.equals("fakewall") && !context.getLevel().getBlockState(pos.above()).canBeReplaced(context))
			return InteractionResult.FAIL;
		if (name.equals("saferoomdoor") && player instanceof ServerPlayer serverPlayer) {
			room = MapAuthoring.selected(serverPlayer);
			if (!serverPlayer.isCreative() || room == null || !MapRuntime.is(room.getBlockState(), "saferoomnode")) {
				MapAuthoring.tell(serverPlayer, "Select a saferoom node before placing its doors.");
				return InteractionResult.FAIL;
			}
			// The entrance is tried before the exit. A slot counts as free when it has no stored X
			// coordinate, or when its stored position is loaded and no longer holds a
			// saferoomdoornode. For example, if the entrance marker still stands and the exit was
			// never set, the exit is chosen.
			for (final String slot : new String[] { "entrance", "exit" }) {
				if (!room.has(slot + "X")) {
					doorSlot = slot;
					break;
				}
				final BlockPos previous = MapSavedData.position(room.configuration(), slot);
				if (context.getLevel().hasChunkAt(previous)
						&& !(context.getLevel().getBlockEntity(
								previous) instanceof MapBlockEntity marker
								&& MapRuntime.is(marker.getBlockState(), "saferoomdoornode"))) {
					doorSlot = slot;
					break;
				}
			}
			// The marker goes directly under the door, so any block entity already there blocks
			// placement rather than being overwritten.
			if (doorSlot == null || context.getLevel().getBlockEntity(pos.below()) != null) {
				MapAuthoring.tell(serverPlayer, "This room already has both doors, or the floor contains another node.");
				return InteractionResult.FAIL;
			}
		}
		// For names other than saferoomdoor, room and doorSlot stay null, so only the fakewall
		// copy and placed run afterward.
		final InteractionResult result = super.place(context);
		if (result.consumesAction() && player instanceof ServerPlayer serverPlayer) {
			if (room != null) {
				final BlockPos markerPos = pos.below(), parent = room.getBlockPos();
				final String slot = doorSlot;
				// The marker stores the room's coordinates and the room stores the marker under
				// the slot, so each end can find the other when the door is broken.
				context.getLevel().setBlock(markerPos,
						MapBlocks.BY_NAME.get("saferoomdoornode").get().defaultBlockState(), Block.UPDATE_ALL);
				if (context.getLevel().getBlockEntity(markerPos) instanceof MapBlockEntity marker)
					marker.edit(t -> {
						t.putInt("nodeX", parent.getX());
						t.putInt("nodeY", parent.getY());
						t.putInt("nodeZ", parent.getZ());
						t.putBoolean("entrance", slot.equals("entrance"));
						t.putBoolean("initiated", false);
					});
				room.edit(t -> MapSavedData.putPosition(t, slot, markerPos));
				// Runs only after both the marker and the room have been edited.
				MapRuntime.synchronize(serverPlayer.serverLevel());
				MapAuthoring.tell(serverPlayer, "Saferoom " + slot + " placed.");
			} else if (name.equals("fakewall"))
				context.getLevel().setBlock(pos.above(), context.getLevel().getBlockState(pos), Block.UPDATE_ALL);
			MapAuthoring.placed(serverPlayer, pos);
		}
		return result;
	}
}
