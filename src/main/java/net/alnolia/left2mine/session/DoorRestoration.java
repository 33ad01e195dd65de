/*
 * Breaks map doors and fake walls into reset markers and rebuilds them once the map seed changes.
 * breakAt replaces each affected block pair with a "doorspawn" marker. The marker's block entity
 * stores the seed at break time, the closed block states and any block-entity configuration. tick
 * is called with the current seed and, once it differs from the stored one, places the saved pair
 * back and merges the saved configuration into the rebuilt blocks. closed and modernDoor normalise
 * states both when saving and when rebuilding.
 */
package net.alnolia.left2mine.session;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;

public final class DoorRestoration {
    /**
     * Full block names that count as restorable even without the wooden-door tag; they are matched
     * against MapRuntime.name of a state.
     */
    private static final Set<String> RESTORABLE = Set.of(
            "left2mine:gamedoor1", "left2mine:gamedoorsaferoom", "left2mine:fakewall");

    private DoorRestoration() {
    }

    /**
     * True only for DoorBlock instances that either carry the vanilla wooden-door tag or match
     * "gamedoor1", so iron doors are not covered by this check.
     */
    public static boolean woodenDoor(BlockState state) {
        return state.getBlock() instanceof DoorBlock
                && (state.is(BlockTags.WOODEN_DOORS) || MapRuntime.is(state, "gamedoor1"));
    }

    private static boolean restorable(BlockState state) {
        return woodenDoor(state) || RESTORABLE.contains(MapRuntime.name(state));
    }

    /**
     * Maps a "gamedoor1" state onto an oak door, copying facing, half, hinge, open and powered, so
     * saved and rebuilt states use the vanilla door; any other state passes through unchanged.
     */
    public static BlockState modernDoor(BlockState state) {
        if (!MapRuntime.is(state, "gamedoor1")) {
            return state;
        }
        return Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, state.getValue(DoorBlock.FACING))
                .setValue(DoorBlock.HALF, state.getValue(DoorBlock.HALF))
                .setValue(DoorBlock.HINGE, state.getValue(DoorBlock.HINGE))
                .setValue(DoorBlock.OPEN, state.getValue(DoorBlock.OPEN))
                .setValue(DoorBlock.POWERED, state.getValue(DoorBlock.POWERED));
    }

    /**
     * Returns false without touching the world if the block at pos is not restorable, otherwise
     * true. Work runs through a breadth-first queue: a door enqueues no neighbours, so only that
     * door is replaced, while a fake wall replaces every horizontally connected fake-wall column.
     */
    public static boolean breakAt(ServerLevel level, BlockPos pos) {
        if (!restorable(level.getBlockState(pos))) {
            return false;
        }
        boolean wall = MapRuntime.is(level.getBlockState(pos), "fakewall");
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        HashSet<BlockPos> visited = new HashSet<>();
        pending.add(pos);
        while (!pending.isEmpty()) {
            BlockPos next = pending.removeFirst();
            // Fake-wall neighbours enqueue each other, so without this set the search would never
            // finish.
            if (!visited.add(next)) {
                continue;
            }
            BlockState state = level.getBlockState(next);
            if (wall && !MapRuntime.is(state, "fakewall")) {
                continue;
            }
            // Moves to the bottom of the pair. An upper door half steps down one, so clicking a
            // door's top at y=65 gives lower y=64. For walls, a fake wall directly below means
            // this is the top block of a two-high wall.
            BlockPos lower = wall
                    ? MapRuntime.is(level.getBlockState(next.below()), "fakewall") ? next.below() : next
                    : state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? next.below() : next;
            BlockState bottom = level.getBlockState(lower);
            BlockState top = level.getBlockState(lower.above());
            // Skips positions already replaced by a marker earlier in this search.
            if (!restorable(bottom)) {
                continue;
            }
            // Fake walls spread horizontally so the whole connected wall breaks at once
            if (wall) {
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    pending.add(lower.relative(direction));
                }
            }
            CompoundTag restore = new CompoundTag();
            restore.put("lower", NbtUtils.writeBlockState(closed(modernDoor(bottom))));
            // The upper state is saved only when it is the same block as the bottom, so a one-high
            // fake wall is restored as a single block.
            if (top.is(bottom.getBlock())) {
                restore.put("upper", NbtUtils.writeBlockState(closed(modernDoor(top))));
            }
            if (level.getBlockEntity(lower) instanceof MapBlockEntity lowerEntity) {
                restore.put("lowerData", lowerEntity.configuration());
            }
            if (level.getBlockEntity(lower.above()) instanceof MapBlockEntity upperEntity) {
                restore.put("upperData", upperEntity.configuration());
            }
            // Read before the bottom is overwritten; the marker faces the opposite way, and tick
            // flips it back when it rebuilds from defaults.
            Direction facing = bottom.getValue(BlockStateProperties.HORIZONTAL_FACING);
            if (top.is(bottom.getBlock())) {
                // These flags skip neighbour updates, so the two halves do not react to each other
                // mid-change; neighbours are notified explicitly at the end.
                level.setBlock(lower.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            level.setBlock(lower, MapBlocks.BY_NAME.get("doorspawn").get().defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, facing.getOpposite()),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            // The saved data lives only in this block entity, so a missing one is reported instead
            // of silently losing the door.
            if (!(level.getBlockEntity(lower) instanceof MapBlockEntity marker)) {
                throw new IllegalStateException("Door reset marker was not created");
            }
            marker.edit(config -> {
                // The seed at break time; tick rebuilds only once the current seed differs from
                // this.
                config.putInt("doorSeed", MapSavedData.get(level).seed());
                config.putString("doorBlock", MapRuntime.name(modernDoor(bottom)));
                config.putBoolean("rightHinge", bottom.hasProperty(DoorBlock.HINGE)
                        && bottom.getValue(DoorBlock.HINGE) == DoorHingeSide.RIGHT);
                config.put("restoration", restore);
            });
            MapRuntime.loaded(marker);
            level.updateNeighborsAt(lower, bottom.getBlock());
            level.updateNeighborsAt(lower.above(), top.getBlock());
        }
        return true;
    }

    /**
     * A doorSeed of 0 is treated as unset: the marker adopts the current seed and waits.
     * Rebuilding happens only when the seeds differ, for example stored 42 and current 43. An
     * unparsable or non-restorable doorBlock leaves the marker in place.
     */
    static void tick(ServerLevel level, MapBlockEntity marker, int seed) {
        if (marker.number("doorSeed") == 0L) {
            marker.edit(config -> config.putInt("doorSeed", seed));
            return;
        }
        if (marker.number("doorSeed") == seed) {
            return;
        }
        CompoundTag tag = marker.configuration();
        String id = tag.getString("doorBlock");
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) {
            return;
        }
        Block block = BuiltInRegistries.BLOCK.get(location);
        if (block == null || !restorable(block.defaultBlockState())) {
            return;
        }
        BlockPos pos = marker.getBlockPos();
        BlockState lower;
        BlockState upper;
        // Uses the exact saved states and gives up if the saved upper is a different block from
        // the lower.
        if (tag.contains("restoration")) {
            CompoundTag restore = tag.getCompound("restoration");
            lower = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), restore.getCompound("lower"));
            upper = restore.contains("upper")
                    ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), restore.getCompound("upper"))
                    : null;
            if (!restorable(lower) || upper != null && !upper.is(lower.getBlock())) {
                return;
            }
        } else {
            // Fallback without saved states: builds the block from doorBlock, reverses the
            // marker's facing and applies rightHinge. A block without a HALF property reuses the
            // same state for the upper position, stacking two blocks.
            lower = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id)).defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING,
                            marker.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite());
            if (lower.hasProperty(DoorBlock.HINGE)) {
                lower = lower.setValue(DoorBlock.HINGE,
                        tag.getBoolean("rightHinge") ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
            }
            upper = lower.hasProperty(DoorBlock.HALF) ? lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER) : lower;
        }
        lower = closed(modernDoor(lower));
        if (upper != null) {
            upper = closed(modernDoor(upper));
        }
        level.setBlock(pos, lower, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        if (upper != null) {
            level.setBlock(pos.above(), upper, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        // Without a restoration tag, getCompound yields empty tags, so nothing is merged but the
        // seed flags are still written.
        restoreData(level, pos, tag.getCompound("restoration").getCompound("lowerData"), seed);
        if (upper != null) {
            restoreData(level, pos.above(), tag.getCompound("restoration").getCompound("upperData"), seed);
        }
        level.updateNeighborsAt(pos, lower.getBlock());
        if (upper != null) {
            level.updateNeighborsAt(pos.above(), upper.getBlock());
        }
    }

    /**
     * Forces doors shut and unpowered; states without OPEN, such as fake walls, are returned
     * unchanged.
     */
    private static BlockState closed(BlockState state) {
        return state.hasProperty(DoorBlock.OPEN)
                ? state.setValue(DoorBlock.OPEN, false).setValue(DoorBlock.POWERED, false) : state;
    }

    /**
     * Merges the saved configuration into the rebuilt block entity, then stamps the current seed
     * and marks it initialised. Does nothing if the position holds no MapBlockEntity.
     */
    private static void restoreData(ServerLevel level, BlockPos pos, CompoundTag configuration, int seed) {
        if (level.getBlockEntity(pos) instanceof MapBlockEntity node) {
            node.edit(tag -> {
                tag.merge(configuration);
                tag.putLong("seed", seed);
                tag.putBoolean("seedSet", true);
                tag.putBoolean("init", true);
            });
        }
    }
}
