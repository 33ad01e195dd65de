/*
 * Places map blocks through the authoring helpers from MapAuthoringTest and checks what each block
 * does once placed, with a fresh test server for every test. Each test makes an author on its own
 * connection, places blocks relative to the server's ground position and advances the server with
 * tick. It then reads the outcome from forced chunks, redstone signals, the map's saved data,
 * inventories or health. Players joined through survivor() are in adventure mode, which lets the
 * tests set them against the author, whom the sensors and the death block ignore.
 */
package net.alnolia.left2mine.map;

import static net.alnolia.left2mine.map.MapAuthoringTest.author;
import static net.alnolia.left2mine.map.MapAuthoringTest.click;
import static net.alnolia.left2mine.map.MapAuthoringTest.ground;
import static net.alnolia.left2mine.map.MapAuthoringTest.node;
import static net.alnolia.left2mine.map.MapAuthoringTest.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** What the placed map blocks do: chunk loading, sensors, redstone, the saferoom door, ammo and hazards. */
class MapBlocksTest {
    /**
     * Joins a second player named Survivor on its own connection, in adventure mode, and moves it
     * to the given overworld spot with zero yaw and pitch; the tests use it as the player the
     * blocks react to, unlike the author.
     */
    static ServerPlayer survivor(TestServer test, double x, double y, double z) {
        ServerPlayer survivor = test.join("Survivor", new Connection());
        survivor.setGameMode(GameType.ADVENTURE);
        survivor.teleportTo(test.overworld(), x, y, z, 0, 0);
        return survivor;
    }

    @Test
    void theChunkLoaderForcesTheThreeByThreeChunksAroundItUntilItIsBroken() {
        try (TestServer test = TestServer.fresh("blocks-chunkloader")) {
            ServerPlayer author = author(test, new Connection());
            BlockPos loader = place(author, "chunkloader", ground(test).offset(100, 0, 100));
            // One tick runs before the check, so the loader has had a server tick to claim its
            // chunks.
            test.tick(1);
            ChunkPos centre = new ChunkPos(loader);
            Set<Long> expected = new HashSet<>();
            // Nine chunk keys: the loader's own chunk and its eight neighbours, with dx and dz
            // each running from -1 to 1; a loader in chunk (6, 6), for example, expects (5, 5)
            // through (7, 7).
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) expected.add(ChunkPos.asLong(centre.x + dx, centre.z + dz));
            // The two sets must be equal, so a loader that forces a wider or narrower area fails
            // this check.
            assertEquals(expected, new HashSet<>(test.overworld().getForcedChunks()));
            assertTrue(author.gameMode.destroyBlock(loader));
            // Breaking the loader must release every chunk it forced, since nothing else in this
            // fresh world forces any.
            assertTrue(test.overworld().getForcedChunks().isEmpty());
        }
    }

    @Test
    void pairedProximitySensorsSignalTheirGroupWhileASurvivorStandsBetweenThem() {
        try (TestServer test = TestServer.fresh("blocks-sensors")) {
            ServerPlayer author = author(test, new Connection());
            // The yaw is set before each placement: the west sensor and the one touching it are
            // placed at yaw 90, the east sensor at -90.
            author.setYRot(90.0F);
            BlockPos west = place(author, "proximitysensor", ground(test).east(10));
            // This sensor is placed directly north of the west sensor and is never paired itself,
            // yet the checks below expect it to signal along with the group it touches.
            BlockPos touching = place(author, "proximitysensor", west.north());
            author.setYRot(-90.0F);
            BlockPos east = place(author, "proximitysensor", ground(test).east(14));
            // The author stands in the sensors' span first, and two ticks later the west sensor is
            // still untriggered.
            author.teleportTo(test.overworld(), 12.5, west.getY(), 0.5, 0, 0);
            test.tick(2);
            assertFalse(node(test, west).triggered(), "builders do not trigger sensors");
            ServerPlayer survivor = survivor(test, 12.5, west.getY(), 0.5);
            test.tick(2);
            // All three sensors output full strength 15 upward, the touching one included, once
            // the survivor is there.
            for (BlockPos sensor : new BlockPos[] {west, east, touching})
                assertEquals(15, test.overworld().getSignal(sensor, Direction.UP), sensor.toShortString());
            // Moving to x 20.5 takes the survivor out of the span, and after two ticks the signal
            // falls back to 0.
            survivor.teleportTo(test.overworld(), 20.5, west.getY(), 0.5, 0, 0);
            test.tick(2);
            assertEquals(0, test.overworld().getSignal(west, Direction.UP));
        }
    }

    @Test
    void theRedstoneLockLatchesUntilTheGameResetsAndTheSeedResetterPulsesThen() {
        try (TestServer test = TestServer.fresh("blocks-redstone")) {
            ServerPlayer author = author(test, new Connection());
            place(author, "playerspawn", ground(test));
            BlockPos lock = place(author, "redstonelock", ground(test).south(6));
            BlockPos resetter = place(author, "seedresetter", ground(test).north(6));
            test.tick(1);
            // A redstone block two east of the lock powers the spot between them but does not
            // touch the lock, so the lock stays unset.
            test.overworld().setBlock(lock.east(2), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            assertFalse(node(test, lock).triggered());
            // Clicking dirt against the block below that powered spot puts a block right beside
            // the lock.
            click(author, new ItemStack(Items.DIRT), lock.east().below());
            assertFalse(node(test, lock).triggered(), "a block placed in a powered spot beside the lock leaves it");
            // Only a redstone block directly beside the lock sets it, and it does so at once,
            // without a tick.
            test.overworld().setBlock(lock.north(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            assertTrue(node(test, lock).triggered(), "a redstone block placed beside the lock sets it");
            // Both power sources are gone and a tick has run, yet the lock still outputs 15, so it
            // stays latched until a game reset clears it.
            test.overworld().removeBlock(lock.north(), false);
            test.overworld().removeBlock(lock.east(2), false);
            test.tick(1);
            assertEquals(15, test.overworld().getSignal(lock, Direction.UP));

            // Starting a game clears the lock, and the seed resetter outputs 15 on the next tick;
            // twelve ticks later its signal is back to 0, so it pulses instead of latching.
            test.run("left2mine start normal");
            test.tick(1);
            assertFalse(node(test, lock).triggered());
            assertEquals(15, test.overworld().getSignal(resetter, Direction.UP));
            test.tick(12);
            assertEquals(0, test.overworld().getSignal(resetter, Direction.UP));
        }
    }

    @Test
    void closingTheSaferoomEntranceWithTheSurvivorsInsideAdvancesTheCheckpoint() {
        try (TestServer test = TestServer.fresh("blocks-saferoom")) {
            ServerPlayer author = author(test, new Connection());
            // At yaw -90 the author faces east, toward the spots where the door and the saferoom
            // node go.
            author.setYRot(-90.0F);
            place(author, "playerspawn", ground(test));
            BlockPos door = place(author, "saferoomdoor", ground(test).east(27));
            // The first door placement is refused and leaves air, because no saferoom node is
            // selected yet.
            assertTrue(test.overworld().getBlockState(door).isAir(), "a saferoom door needs its saferoom node selected");
            BlockPos room = place(author, "saferoomnode", ground(test).east(30));
            // With the node placed, the same door placement at the same spot now succeeds.
            place(author, "saferoomdoor", door);
            test.run("left2mine start normal");
            // The survivor stands two and a half blocks east of the door, on the node's side of
            // it.
            ServerPlayer survivor = survivor(test, door.getX() + 2.5, door.getY(), 0.5);
            // The first click leaves the respawn at the player spawn; only the second click moves
            // it to the saferoom node and locks the door.
            click(survivor, ItemStack.EMPTY, door);
            assertEquals(ground(test), MapSavedData.get(test.overworld()).position("respawn"));
            click(survivor, ItemStack.EMPTY, door);
            assertEquals(room, MapSavedData.get(test.overworld()).position("respawn"));
            assertTrue(test.overworld().getBlockState(door).getValue(MapDoorBlock.LOCKED), "the entrance locks behind them");
        }
    }

    @Test
    void theAmmoPileRefillsTheGunsInTheHotbarOnly() {
        try (TestServer test = TestServer.fresh("blocks-ammo")) {
            BlockPos pile = place(author(test, new Connection()), "ammopile", ground(test).east(3));
            ServerPlayer survivor = survivor(test, 0.5, pile.getY(), 0.5);
            // Both guns start with a reserve of 1. One goes in slot 9, the first inventory slot
            // past the nine hotbar slots, and the other is held for the click.
            ItemStack held = spent(), stored = spent();
            survivor.getInventory().setItem(9, stored);
            click(survivor, held, pile);
            // The held gun is refilled to the AK47's full reserve, while the gun in slot 9 still
            // reads 1.
            assertEquals(WeaponSpec.AK47.ammo.reserve(), GunItem.reserve(survivor.getMainHandItem()));
            assertEquals(1, GunItem.reserve(survivor.getInventory().getItem(9)));
        }
    }

    /**
     * Makes an AK47 with its state initialised, sets storage to 1 and writes the tag back as the
     * stack's custom data, which gives a gun whose reserve reads 1 in the ammo test.
     */
    private static ItemStack spent() {
        ItemStack gun = new ItemStack(CombatContent.gun(WeaponSpec.AK47));
        GunItem.initialize(gun);
        CompoundTag state = GunItem.state(gun);
        state.putInt("storage", 1);
        gun.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
        return gun;
    }

    @Test
    void theDeathBlockKillsSurvivorsButSparesBuildersAndMolotovFireBurns() {
        try (TestServer test = TestServer.fresh("blocks-hazards")) {
            ServerPlayer author = author(test, new Connection());
            BlockPos death = place(author, "deathblock", ground(test).east(4));
            BlockPos fire = place(author, "molotovfire", ground(test).west(4));
            // The author stands on the death block and the survivor stands in the molotov fire
            // during the same tick.
            author.teleportTo(test.overworld(), death.getX() + 0.5, death.getY(), death.getZ() + 0.5, 0, 0);
            ServerPlayer survivor = survivor(test, fire.getX() + 0.5, fire.getY(), fire.getZ() + 0.5);
            test.tick(1);
            // One tick in the fire costs health but does not kill.
            assertTrue(survivor.getHealth() < survivor.getMaxHealth(), "the fire burns");
            assertTrue(survivor.isAlive());
            // One tick on the death block kills the survivor, while the author, who has stood on
            // it from the start, stays alive.
            survivor.teleportTo(test.overworld(), death.getX() + 0.5, death.getY(), death.getZ() + 0.5, 0, 0);
            test.tick(1);
            assertFalse(survivor.isAlive());
            assertTrue(author.isAlive());
        }
    }
}
