/*
 * Checks how WoodenDoors.synchronize closes open wooden doors according to the map's gameSeed, and
 * that the seed is saved with the chunk. The first server sets seed 7 and places an open oak door
 * and an open iron door. It expects the first synchronize to close only the oak door, and a second
 * run with the same seed to leave a reopened oak door alone. The second server reopens the saved
 * world and reads seed 7 back from the oak door's chunk. It expects one tick to keep that door
 * open and a switch to seed 8 to close it.
 */
package net.alnolia.left2mine.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

class WoodenDoorsTest {
    @Test
    void openedDoorsCloseOncePerSeedAndTheChunkKeepsItsSeedThroughASave() {
        // Declared outside both try blocks so that the second server checks the same positions.
        BlockPos oak, iron;
        try (TestServer test = TestServer.fresh("doors")) {
            ServerLevel level = test.overworld();
            oak = level.getSharedSpawnPos().offset(4, 0, 4);
            iron = oak.east(2);
            seed(level, 7);
            place(level, oak, Blocks.OAK_DOOR);
            place(level, iron, Blocks.IRON_DOOR);
            WoodenDoors.synchronize(level);
            assertEquals(0, openHalves(level, oak));
            assertEquals(2, openHalves(level, iron), "only wooden doors are reset");
            place(level, oak, Blocks.OAK_DOOR);
            WoodenDoors.synchronize(level);
            assertEquals(2, openHalves(level, oak), "the same seed leaves an opened door");
        }
        try (TestServer test = TestServer.open("doors")) {
            ServerLevel level = test.overworld();
            // The seed the chunk was reset for is saved with it, so its first tick after loading leaves the door.
            assertEquals(7, level.getChunkAt(oak).getData(MapBlocks.DOOR_SEED));
            test.tick(1);
            assertEquals(2, openHalves(level, oak));
            seed(level, 8);
            WoodenDoors.synchronize(level);
            assertEquals(0, openHalves(level, oak));
        }
    }

    private static void seed(ServerLevel level, int seed) {
        MapSavedData.get(level).edit(tag -> tag.putInt("gameSeed", seed));
    }

    private static void place(ServerLevel level, BlockPos pos, Block door) {
        BlockState lower = door.defaultBlockState().setValue(DoorBlock.FACING, Direction.WEST).setValue(DoorBlock.OPEN, true);
        // UPDATE_NEIGHBORS is left out and UPDATE_KNOWN_SHAPE is added, so no shape updates run
        // between the two calls. The lower half is therefore not dropped while its upper half is
        // still missing.
        level.setBlock(pos, lower, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        level.setBlock(pos.above(), lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    private static int openHalves(ServerLevel level, BlockPos pos) {
        return (level.getBlockState(pos).getValue(DoorBlock.OPEN) ? 1 : 0) + (level.getBlockState(pos.above()).getValue(DoorBlock.OPEN) ? 1 : 0);
    }
}
