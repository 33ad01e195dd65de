/*
 * Places map blocks as a creative author through right clicks on the server's gameMode and breaks
 * them through destroyBlock. The author joins with a Client connection that keeps every packet.
 * The tests cover spawn positions in MapSavedData, moving a child between parents with the node
 * linker and the selection colour sent to the client, the two-step break of a parent, item spawn
 * presets and custom items, and a save and reopen of the world. place and click are the only input
 * path, and node reads the block entity at a position.
 */
package net.alnolia.left2mine.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.combat.CombatContent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A creative author builds a map with the map block items and the node linker, through the server's use and break paths. */
class MapAuthoringTest {
    /** The author's client: keeps what the server sends it. */
    static final class Client extends Connection {
        /**
         * Packets are kept in send order, so later entries are the more recent ones.
         */
        final List<Packet<?>> received = new ArrayList<>();

        @Override
        public void send(Packet<?> packet) {
            received.add(packet);
        }

        NodeSelectionColour.Update lastColour() {
            // Every packet is scanned and the last colour update wins. If none was sent, the
            // result is null, so a caller ticks first.
            NodeSelectionColour.Update last = null;
            for (Packet<?> packet : received)
                if (packet instanceof ClientboundCustomPayloadPacket custom && custom.payload() instanceof NodeSelectionColour.Update update) last = update;
            return last;
        }

        boolean told(String text) {
            // A message matches when the given text appears anywhere in its chat content.
            return received.stream().anyMatch(p -> p instanceof ClientboundSystemChatPacket chat && chat.content().getString().contains(text));
        }
    }

    static ServerPlayer author(TestServer test, Connection client) {
        ServerPlayer author = test.join("Author", client);
        author.setGameMode(GameType.CREATIVE);
        return author;
    }

    /** Clicks the top of the floor below {@code pos} holding the named map block's item; returns {@code pos}. */
    static BlockPos place(ServerPlayer player, String name, BlockPos pos) {
        // The block below pos is clicked on its UP face, so the map block lands at pos.
        click(player, new ItemStack(MapBlocks.BY_NAME.get(name).get().asItem()), pos.below());
        return pos;
    }

    /** A right click on the block at {@code pos} with {@code stack} in the main hand. */
    static void click(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit is on the UP face at the block's centre and outside it, which is a click on the
        // top of that block.
        player.gameMode.useItemOn(player, player.serverLevel(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    static MapBlockEntity node(TestServer test, BlockPos pos) {
        // The cast fails if the block at pos has no MapBlockEntity.
        return (MapBlockEntity) test.overworld().getBlockEntity(pos);
    }

    static BlockPos ground(TestServer test) {
        // The shared spawn position is used as the height of the floor, and the tests place nodes
        // at offsets east or west of it.
        return test.overworld().getSharedSpawnPos();
    }

    @Test
    void spawnNodesStoreTheirPositionInTheMapData() {
        try (TestServer test = TestServer.fresh("map-spawns")) {
            ServerPlayer author = author(test, new Client());
            BlockPos spawn = place(author, "playerspawn", ground(test).east(2));
            BlockPos survival = place(author, "survivalspawn", ground(test).west(2));
            assertEquals(spawn, MapSavedData.get(test.overworld()).position("spawn"));
            assertEquals(survival, MapSavedData.get(test.overworld()).position("survivalspawn"));
        }
    }

    @Test
    void theNodeLinkerMovesChildrenBetweenParentsAndTheSelectionColourReachesTheClient() {
        try (TestServer test = TestServer.fresh("map-linker")) {
            Client client = new Client();
            ServerPlayer author = author(test, client);
            BlockPos first = place(author, "playerspawn", ground(test).east(2));
            BlockPos child = place(author, "zombiespawn", ground(test).east(4));
            // A zombie spawn placed after a player spawn becomes that node's child without any
            // linker use.
            assertEquals(List.of(child), node(test, first).children());
            BlockPos second = place(author, "survivalspawn", ground(test).west(2));
            // After the linker click the child has left first and joined second.
            click(author, new ItemStack(MapBlocks.NODE_LINKER.get()), child);
            assertEquals(List.of(), node(test, first).children());
            assertEquals(List.of(child), node(test, second).children());
            assertEquals(second, node(test, child).parent());
            // The child takes on the new parent's colour.
            assertEquals(node(test, second).colour("redColour"), node(test, child).colour("redColour"));

            // The tick lets the colour update reach the client.
            test.tick(1);
            int colour = client.lastColour().colour();
            // 0xffffffff is the value seen when nothing is selected, as the check at the end
            // shows.
            assertNotEquals(0xffffffff, colour);
            // The linker in hand stores the same colour under "rgbCustom".
            assertEquals(colour, author.getMainHandItem().get(DataComponents.CUSTOM_DATA).copyTag().getInt("rgbCustom"));
            author.setShiftKeyDown(true);
            // A sneak-click unlinks the child: second has no children left and the child loses its
            // "nodeX" entry.
            click(author, new ItemStack(MapBlocks.NODE_LINKER.get()), child);
            assertEquals(List.of(), node(test, second).children());
            assertFalse(node(test, child).has("nodeX"));
            // An empty-hand click on the parent leaves the selection colour back at 0xffffffff
            // after a tick.
            click(author, ItemStack.EMPTY, second);
            test.tick(1);
            assertEquals(0xffffffff, client.lastColour().colour());
        }
    }

    @Test
    void breakingAParentAsksFirstAndASecondBreakWithinFiveSecondsDisconnectsItsChildren() {
        try (TestServer test = TestServer.fresh("map-parent-break")) {
            Client client = new Client();
            ServerPlayer author = author(test, client);
            BlockPos parent = place(author, "playerspawn", ground(test).east(2));
            BlockPos child = place(author, "hordespawn", ground(test).east(4));
            // The first break is refused and sends the warning.
            assertFalse(author.gameMode.destroyBlock(parent));
            assertTrue(client.told("Break again within 5 seconds"));
            // 101 ticks, at 20 ticks a second, is just over five seconds, so the warning has run
            // out. The 99 ticks after the second warning stay under five seconds, so the third
            // break goes through.
            test.tick(101);
            assertFalse(author.gameMode.destroyBlock(parent), "the warning ran out, so it asks again");
            test.tick(99);
            assertTrue(author.gameMode.destroyBlock(parent));
            assertTrue(test.overworld().getBlockState(parent).isAir());
            // Once the parent is gone, the child has lost its link to it.
            assertFalse(node(test, child).has("nodeX"));
        }
    }

    @Test
    void anItemSpawnTakesItsPresetAmountAndCustomItemAndItsTooltipTellsHow() {
        try (TestServer test = TestServer.fresh("map-itemspawn")) {
            ServerPlayer author = author(test, new Client());
            BlockPos spawn = place(author, "itemspawn", ground(test).east(2));
            // An empty-hand click moves the spawn to preset 1, and a sneak-click sets its amount
            // to 1.
            click(author, ItemStack.EMPTY, spawn);
            assertEquals(1, node(test, spawn).number("type"));
            author.setShiftKeyDown(true);
            click(author, ItemStack.EMPTY, spawn);
            assertEquals(1, node(test, spawn).number("amount"));
            author.setShiftKeyDown(false);
            ItemStack pistol = new ItemStack(CombatContent.PISTOL.get());
            click(author, pistol, spawn);
            // The first click with an item stores it with count 10. The same item again wraps to
            // 1.
            assertEquals(10, ItemStack.parseOptional(author.registryAccess(), node(test, spawn).configuration().getCompound("customSpawn")).getCount());
            click(author, pistol, spawn);
            ItemStack custom = ItemStack.parseOptional(author.registryAccess(), node(test, spawn).configuration().getCompound("customSpawn"));
            assertEquals(CombatContent.PISTOL.get(), custom.getItem());
            assertEquals(1, custom.getCount(), "the same item again wraps 100% round to 10%");
            // A different item also leaves a count of 1.
            click(author, new ItemStack(Items.DIRT), spawn);
            assertEquals(1, ItemStack.parseOptional(author.registryAccess(), node(test, spawn).configuration().getCompound("customSpawn")).getCount());
            // The next empty-hand click moves to preset 2 and drops the custom item.
            click(author, ItemStack.EMPTY, spawn);
            assertEquals(2, node(test, spawn).number("type"));
            assertFalse(node(test, spawn).has("customSpawn"));

            List<String> tooltip = new ItemStack(MapBlocks.BY_NAME.get("itemspawn").get().asItem())
                    .getTooltipLines(Item.TooltipContext.EMPTY, author, TooltipFlag.NORMAL).stream().map(c -> c.getString()).toList();
            assertTrue(tooltip.contains("Click: next preset. Sneak-click: amount. Click with an item: custom spawn."), tooltip.toString());
        }
    }

    @Test
    void mapBlockDataSurvivesASaveAndALoadOfTheWorld() {
        // The positions are declared outside both try blocks so that the second server can check
        // them.
        BlockPos parent, child, items, loader;
        try (TestServer test = TestServer.fresh("map-saved")) {
            ServerPlayer author = author(test, new Client());
            parent = place(author, "playerspawn", ground(test).east(2));
            child = place(author, "bossspawn", ground(test).east(4));
            items = place(author, "itemspawn", ground(test).east(6));
            click(author, ItemStack.EMPTY, items);
            // The chunk loader is 200 blocks away in both x and z, so its chunk is not the spawn
            // chunk.
            loader = place(author, "chunkloader", ground(test).offset(200, 0, 200));
            test.tick(2);
        }
        // The same world is opened again by name after the first server has closed.
        try (TestServer test = TestServer.open("map-saved")) {
            assertEquals(parent, MapSavedData.get(test.overworld()).position("spawn"));
            // Children are listed in the order they were placed: the boss spawn, then the item
            // spawn.
            assertEquals(List.of(child, items), node(test, parent).children());
            assertEquals(parent, node(test, child).parent());
            assertEquals(1, node(test, items).number("type"));
            // Forced chunks are stored as packed ChunkPos longs, so the loader's position is
            // compared in that form.
            assertTrue(test.overworld().getForcedChunks().contains(new ChunkPos(loader).toLong()));
        }
    }
}
