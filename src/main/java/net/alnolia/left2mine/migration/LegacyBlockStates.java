/*
 * Turns one legacy Left 2 Mine block ID and meta nibble into modern block-state NBT. The name
 * after the prefix selects a block from MapBlocks, and meta bits then set door, horizontal-facing
 * or wall-light facing properties before NbtUtils serialises the state. Doors also need the meta
 * of their other half, which the chunk converter looks up and passes in, or -1 when it found none.
 * modernDoorId gives the block ID that stored door references should now use.
 */
package net.alnolia.left2mine.migration;

import java.io.IOException;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapDoorBlock;

/** Deterministic legacy Left 2 Mine block meanings only; chunk migration handles neighbouring data. */
public final class LegacyBlockStates {
    private LegacyBlockStates() { }

    /**
     * otherHalf is read only for door blocks; for every other block its value is ignored.
     */
    public static CompoundTag convert(String id, int meta, int otherHalf) throws IOException {
        // The prefix length is cut off without checking it, so id must start with "left2mine:",
        // which the chunk converter checks before calling.
        String name = id.substring("left2mine:".length());
        Supplier<? extends net.minecraft.world.level.block.Block> block = MapBlocks.BY_NAME.get(name);
        if (block == null) throw new IOException("Unsupported Left 2 Mine block: " + id);
        // gamedoor1 still needs a MapBlocks entry to get past the check above, but the state built
        // for it is the vanilla oak door.
        BlockState state = name.equals("gamedoor1") ? Blocks.OAK_DOOR.defaultBlockState() : block.get().defaultBlockState();
        if (MapBlocks.DOORS.contains(name)) {
            // Legacy doors split data across halves: the lower half's meta holds facing (bits 0-1)
            // and open (bit 2), the upper half's meta sets bit 3 and holds hinge (bit 0) and
            // powered or locked (bit 1).
            boolean upper = (meta & 8) != 0;
            int lower = upper ? otherHalf : meta;
            int top = upper ? meta : otherHalf;
            // Both halves must disagree on bit 3, so one lower (meta 5) and one upper (meta 9)
            // pass, while two lower halves or a missing half (-1) throw.
            if (otherHalf < 0 || ((otherHalf & 8) != 0) == upper) {
                throw new IOException("Missing or invalid other half of " + id);
            }
            // Example: lower meta 5 gives data value 1 (WEST), turned counter-clockwise to SOUTH,
            // with open set from bit 2; upper meta 9 sets bit 0, giving a RIGHT hinge.
            state = state.setValue(DoorBlock.HALF, upper ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER)
                    .setValue(DoorBlock.FACING, Direction.from2DDataValue(lower & 3).getCounterClockWise())
                    .setValue(DoorBlock.OPEN, (lower & 4) != 0)
                    .setValue(DoorBlock.HINGE, (top & 1) != 0 ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
            // Only saferoomdoor reads bit 1 of the upper meta as LOCKED; every other door maps the
            // same bit to POWERED.
            state = name.equals("saferoomdoor")
                    ? state.setValue(MapDoorBlock.LOCKED, (top & 2) != 0)
                    : state.setValue(DoorBlock.POWERED, (top & 2) != 0);
        } else if (MapBlocks.HORIZONTAL.contains(name)) {
            // Unlike doors, horizontal blocks use the 2D data value as it is, with no rotation.
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.from2DDataValue(meta & 3));
        } else if (MapBlocks.WALL_LIGHTS.contains(name)) {
            // Only the low three bits count, and values 5, 6 and 7 all fall through to UP.
            Direction facing = switch (meta & 7) {
                case 0 -> Direction.DOWN; case 1 -> Direction.EAST; case 2 -> Direction.WEST;
                case 3 -> Direction.SOUTH; case 4 -> Direction.NORTH; default -> Direction.UP;
            };
            state = state.setValue(BlockStateProperties.FACING, facing);
        }
        return NbtUtils.writeBlockState(state);
    }

    /** The removed wooden door maps to the vanilla oak door. */
    public static String modernDoorId(String id) {
        // Only the removed wooden door is renamed; any other ID is returned unchanged.
        return "left2mine:gamedoor1".equals(id) ? "minecraft:oak_door" : id;
    }
}
