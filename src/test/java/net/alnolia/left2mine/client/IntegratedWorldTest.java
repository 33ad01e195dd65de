/*
 * Starts a client quick-playing its own world and checks that client and integrated server agree.
 * The local player's id matches the server player's, a game mode and held item set on the server
 * show on the client, a map node placed through the client's game mode is the same block and
 * configuration on both sides, and an infected added on the server appears in the client level
 * with the same UUID and health. Both sides are ticked together by hand.
 */
package net.alnolia.left2mine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The client and its integrated server in step: what the player does reaches the server, what the server holds reaches the client. */
class IntegratedWorldTest {
    /**
     * Advances the client and then its integrated server by one tick each, as many times as asked;
     * nothing else drives either side in this test.
     */
    private static void tick(Minecraft mc, int ticks) {
        for (int i = 0; i < ticks; i++) {
            mc.tick();
            mc.getSingleplayerServer().tickServer(() -> true);
        }
    }

    @Test
    void aMapBlockPlacedOnTheClientIsTheServersAndAnInfectedOnTheServerIsTheClients() {
        Minecraft mc = TestServer.client("integrated");
        // The server-side player is looked up by the client player's UUID.
        ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        ServerLevel level = player.serverLevel();
        assertEquals(player.getId(), mc.player.getId());
        player.setGameMode(GameType.CREATIVE);
        player.getInventory().setItem(0, new ItemStack(MapBlocks.BY_NAME.get("playerspawn").get().asItem()));
        // Two ticks carry the game mode and the slot 0 item to the client before they are checked
        // there.
        tick(mc, 2);
        assertEquals(GameType.CREATIVE, mc.gameMode.getPlayerMode());
        assertTrue(mc.player.getMainHandItem().is(MapBlocks.BY_NAME.get("playerspawn").get().asItem()));

        // The floor is the block under the spot two east of spawn; clicking its top face puts the
        // node one block above it.
        BlockPos floor = level.getSharedSpawnPos().east(2).below();
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        tick(mc, 1);
        BlockPos node = floor.above();
        MapBlockEntity placed = assertInstanceOf(MapBlockEntity.class, level.getBlockEntity(node));
        assertEquals(node, placed.getBlockPos());
        assertEquals(level.getBlockState(node), mc.level.getBlockState(node));
        // Equal configurations on both sides show the block entity's data reached the client.
        assertEquals(placed.configuration(), assertInstanceOf(MapBlockEntity.class, mc.level.getBlockEntity(node)).configuration());

        CommonInfected infected = CombatContent.COMMON.get().create(level);
        // Five blocks east of the player, at the same height.
        infected.moveTo(player.getX() + 5, player.getY(), player.getZ(), 0, 0);
        level.addFreshEntity(infected);
        tick(mc, 1);
        CommonInfected copy = assertInstanceOf(CommonInfected.class, mc.level.getEntity(infected.getId()));
        assertEquals(infected.getUUID(), copy.getUUID());
        assertEquals(infected.getHealth(), copy.getHealth());
        mc.disconnect(null);
    }
}
