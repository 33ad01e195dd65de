/*
 * Drives a scripted client-side test, one step per given tick number, that a pistol in the held
 * hotbar slot cannot be dropped by any route while an ordinary stack still can. The steps at ticks
 * 1 and 25 run on the integrated server thread through execute, and the rest run on the client.
 * Exceptions on the server thread are stored in serverFailure and rethrown by the next client
 * call. pistol holds the snapshot that every comparison uses. tick returns true once the final
 * server check has passed and fails when ticks reaches 100 without it.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.alnolia.left2mine.combat.CombatContent;

final class PistolDropVerification {

    /**
     * Written on the server thread and read on the client thread, hence volatile; it is set only
     * after the tick-25 server checks all pass.
     */
    private static volatile boolean serverChecked;
    private static volatile String serverFailure;
    /**
     * Taken at tick 1 as a copy, so later changes to the live held stack cannot alter the expected
     * value.
     */
    private static ItemStack pistol;

    static boolean tick(int ticks) {
        Minecraft minecraft = Minecraft.getInstance();
        if (serverFailure != null) {
            throw new IllegalStateException(serverFailure);
        }
        if (ticks == 1) {
            pistol = minecraft.player.getMainHandItem().copy();
            check(pistol.is(CombatContent.PISTOL.get()), "Pistol equipped");
            minecraft.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(minecraft.player.getUUID());
                    ItemStack before = player.getMainHandItem().copy();
                    // drop(false) drops one item and drop(true) the whole stack. Both must report
                    // that nothing was dropped, and the held stack must still match its snapshot.
                    check(!player.drop(false) && !player.drop(true), "Server blocks both hotbar drops");
                    same(before, player.getMainHandItem());
                    // Puts 16 dirt into hotbar slot 2 and broadcasts the menu, so the client holds
                    // the same stack before the tick-20 ordinary-drop checks.
                    player.getInventory().setItem(2, new ItemStack(Items.DIRT, 16));
                    player.inventoryMenu.broadcastChanges();
                } catch (Exception failure) {
                    serverFailure = failure.toString();
                }
            });
        }
        if (ticks == 5) {
            // The client drop calls must refuse too, and the held stack must stay unchanged rather
            // than be removed ahead of a server reply. The raw action packets then test the server
            // path directly.
            check(!minecraft.player.drop(false) && !minecraft.player.drop(true),
                    "Client blocks Q and Ctrl+Q without predicting removal");
            same(pistol, minecraft.player.getMainHandItem());
            for (ServerboundPlayerActionPacket.Action action : new ServerboundPlayerActionPacket.Action[]{
                    ServerboundPlayerActionPacket.Action.DROP_ITEM,
                    ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS}) {
                minecraft.getConnection().send(new ServerboundPlayerActionPacket(
                        action, BlockPos.ZERO, Direction.DOWN));
            }
        }
        if (ticks == 8) {
            // Slot 37 of the player inventory menu is hotbar slot 1, where the pistol sits. THROW
            // with button 0 throws one item and with button 1 the whole stack.
            for (int button = 0; button < 2; button++) {
                click(37, button, ClickType.THROW);
            }
            same(pistol, minecraft.player.getMainHandItem());
        }
        if (ticks == 12) {
            // Picks the pistol up onto the cursor so the next step can try dropping it outside the
            // window.
            click(37, 0, ClickType.PICKUP);
            same(pistol, minecraft.player.containerMenu.getCarried());
        }
        if (ticks == 14) {
            // Slot -999 is the outside-the-window slot. A PICKUP click there would drop the whole
            // carried stack with button 0 and one item with button 1, so the pistol must stay on
            // the cursor.
            for (int button = 0; button < 2; button++) {
                click(-999, button, ClickType.PICKUP);
            }
            same(pistol, minecraft.player.containerMenu.getCarried());
        }
        if (ticks == 16) {
            // Puts the carried pistol back into hotbar slot 1.
            click(37, 0, ClickType.PICKUP);
            same(pistol, minecraft.player.getMainHandItem());
        }
        if (ticks == 20) {
            // Worked count: the throw from slot 38 (hotbar slot 2) takes the 16 dirt to 15.
            // Selecting slot 2 on both sides and dropping one then leaves 14.
            click(38, 0, ClickType.THROW);
            minecraft.player.getInventory().selected = 2;
            minecraft.getConnection().send(new ServerboundSetCarriedItemPacket(2));
            check(minecraft.player.drop(false), "Ordinary hotbar items can still be dropped");
            check(minecraft.player.getMainHandItem().is(Items.DIRT)
                            && minecraft.player.getMainHandItem().getCount() == 14,
                    "Ordinary inventory and hotbar throws each removed one item");
        }
        if (ticks == 25) {
            minecraft.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(minecraft.player.getUUID());
                    // The server must agree: the pistol is still in slot 1, the cursor is empty
                    // and the dirt is at exactly 14, so no blocked action removed anything.
                    same(pistol, player.getInventory().getItem(1));
                    check(player.inventoryMenu.getCarried().isEmpty(), "Server cursor returned to inventory");
                    check(player.getInventory().getItem(2).getCount() == 14,
                            "Server accepted only ordinary-item drops");
                    serverChecked = true;
                } catch (Exception failure) {
                    serverFailure = failure.toString();
                }
            });
        }
        if (ticks >= 30 && serverChecked) {
            same(pistol, minecraft.player.getInventory().getItem(1));
            return true;
        }
        check(ticks < 100, "Server drop verification timed out");
        return false;
    }

    private static void click(int slot, int button, ClickType type) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gameMode.handleInventoryMouseClick(
                minecraft.player.containerMenu.containerId, slot, button, type, minecraft.player);
    }

    /**
     * ItemStack.matches compares item, count and components, so any lost ammunition or data fails
     * the check.
     */
    private static void same(ItemStack expected, ItemStack actual) {
        check(ItemStack.matches(expected, actual), "Pistol and its ammunition/data stay intact");
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    private PistolDropVerification() {}
}
