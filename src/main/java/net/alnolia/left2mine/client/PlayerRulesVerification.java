/*
 * Runs a client-driven gameplay test of the player rules once the local player has existed for 80
 * ticks, then counts its own elapsed ticks. Server-side steps go to the integrated server through
 * server, whose exceptions are saved in failure and rethrown on the next tick. The client steps in
 * between check what reaches the client: blocked inventory screens, the sprint field of view and
 * downed state. Setting capture asks frame for one screenshot. tick returns true only after the
 * final server step has finished, elapsed is at least 140 and two screenshots exist.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.alnolia.left2mine.map.MapAuthoring;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

final class PlayerRulesVerification {
    private static volatile String failure;
    /**
     * Set on the server thread and read on the client, hence volatile: serverChecks after the
     * first server block and finished after the last.
     */
    private static volatile boolean serverChecks, finished;
    /**
     * Map blocks linked at elapsed tick 1 and broken again at tick 130.
     */
    private static BlockPos parent, child;
    /**
     * Name of the next screenshot, cleared by frame once taken; captures counts the screenshots
     * written.
     */
    private static String capture;
    private static int captures, elapsed;

    static boolean tick(int ignored) {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        Minecraft minecraft = Minecraft.getInstance();
        // No step runs before the player's tickCount reaches 80. elapsed only advances after that,
        // so the step numbers below start at 1.
        if (minecraft.player.tickCount < 80) {
            return false;
        }
        int ticks = ++elapsed;

        if (ticks == 1) {
            server(player -> {
                ServerLevel level = player.serverLevel();
                MapSavedData data = MapSavedData.get(level);
                // inGame is switched off and on around the melee checks so that each case is
                // tested both outside and during a game.
                data.edit(tag -> tag.putBoolean("inGame", false));
                SurvivorRuntime.reset(player);
                player.setGameMode(GameType.ADVENTURE);

                Cow cow = new Cow(EntityType.COW, level);
                cow.setPos(player.position().add(2, 0, 0));
                level.addFreshEntity(cow);
                // A bare-hand player attack on a cow must be rejected in Adventure, while the same
                // hit in Survival outside a game must land.
                check(!cow.hurt(player.damageSources().playerAttack(player), 2), "Adventure bare-hand melee blocked");

                player.setGameMode(GameType.SURVIVAL);
                check(cow.hurt(player.damageSources().playerAttack(player), 2),
                        "Ordinary Survival melee remains available outside a game");

                // The successful hit above leaves the cow with invulnerability ticks that would
                // reject the next hits whatever the rules say. Clearing them makes the next two
                // checks test only the rules.
                cow.invulnerableTime = 0;
                data.edit(tag -> tag.putBoolean("inGame", true));
                check(!cow.hurt(player.damageSources().playerAttack(player), 2), "In-game Survival melee blocked");
                // Thrown damage owned by the player must still land during a game, so projectile
                // damage is not suppressed with melee.
                check(cow.hurt(player.damageSources().thrown(cow, player), 1),
                        "Player-owned projectile damage remains available");
                cow.discard();
                data.edit(tag -> tag.putBoolean("inGame", false));

                player.setGameMode(GameType.ADVENTURE);
                BlockPos chest = player.blockPosition().offset(3, 0, 0);
                // Flag 3 notifies neighbours and sends the change to clients.
                level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
                // use posts the right-click event directly, so a canceled event means the rules
                // refused the chest. The ammo pile above must stay usable, and in Creative the
                // chest must be reachable.
                check(use(player, chest).isCanceled(), "Adventure chest interaction blocked");

                BlockPos ammo = chest.above();
                level.setBlock(ammo, MapBlocks.BY_NAME.get("ammopile").get().defaultBlockState(), 3);
                check(!use(player, ammo).isCanceled(), "Ammo pile interaction remains available");

                player.setGameMode(GameType.CREATIVE);
                check(!use(player, chest).isCanceled(), "Creative chest interaction allowed");

                parent = player.blockPosition().offset(-3, 0, 2);
                child = parent.offset(0, 0, 2);
                level.setBlock(parent, MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
                level.setBlock(child, MapBlocks.BY_NAME.get("zombiespawn").get().defaultBlockState(), 3);
                // Links the playerspawn block as parent of the zombiespawn block, so breaking the
                // parent exercises the deletion warning.
                MapAuthoring.link(level, (MapBlockEntity) level.getBlockEntity(parent),
                        (MapBlockEntity) level.getBlockEntity(child));

                // Empties the selected hotbar slot so the break is attempted with nothing in hand.
                player.getInventory().selected = 8;
                player.getInventory().setItem(8, ItemStack.EMPTY);
                // The first break of a linked parent only warns: it must fail, keep the block
                // entity and leave the child's parent link in place.
                check(!player.gameMode.destroyBlock(parent) && level.getBlockEntity(parent) != null,
                        "First parent break blocked");
                check(((MapBlockEntity) level.getBlockEntity(child)).parent().equals(parent),
                        "Warning preserves child links");

                player.setGameMode(GameType.ADVENTURE);
                player.setHealth(20);
                player.invulnerableTime = 0;
                // Worked numbers from 20 health with invulnerability ticks cleared: a 4-block fall
                // leaves 20 and a 5-block fall leaves 14. Health and invulnerability are then
                // reset so later steps start at full health.
                player.causeFallDamage(4, 1, player.damageSources().fall());
                check(player.getHealth() == 20, "Four-block fall harmless");
                player.causeFallDamage(5, 1, player.damageSources().fall());
                check(player.getHealth() == 14, "Five-block fall deals six health points");
                player.setHealth(20);
                player.invulnerableTime = 0;
                serverChecks = true;
            });
        }

        if (ticks == 20) {
            // By elapsed tick 20, the tick-1 server block must have run.
            check(serverChecks, "Server gameplay checks completed");
            // setScreen fires ScreenEvent.Opening, which PlayerRulesClient.screen cancels for an
            // Adventure player, so the screen stays null.
            minecraft.setScreen(new InventoryScreen(minecraft.player));
            check(minecraft.screen == null, "Actual Adventure inventory opening blocked");
            minecraft.player.setSprinting(false);
            // getFieldOfViewModifier fires ComputeFovModifierEvent, so these values come from
            // PlayerRulesClient.fov: 1.0 standing and 1.15 sprinting.
            check(Math.abs(minecraft.player.getFieldOfViewModifier() - 1) < 0.001, "Standing FOV multiplier");
            minecraft.player.setSprinting(true);
            check(Math.abs(minecraft.player.getFieldOfViewModifier() - 1.15F) < 0.001,
                    "Sprinting FOV multiplier");
            minecraft.player.setSprinting(false);
            // Taken by the next frame call while the blocked-inventory state is on screen.
            capture = "adventure-inventory-blocked";
        }

        if (ticks == 30) {
            server(player -> {
                // During a game, a 10-block fall must down the player rather than make them a
                // spectator, and must leave absorption at 3 within 0.01.
                MapSavedData.get(player.serverLevel()).edit(tag -> tag.putBoolean("inGame", true));
                player.causeFallDamage(10, 1, player.damageSources().fall());
                check(SurvivorState.down(player) && !player.isSpectator(), "Ten-block fall incapacitates");
                check(Math.abs(player.getAbsorptionAmount() - 3) < 0.01,
                        "Long-fall damage uses the original effective multiplier after downing");
            });
        }
        if (ticks == 45) {
            // Fifteen ticks after the server step, the downed state must have reached the client.
            check(SurvivorState.down(minecraft.player), "Fall incapacitation synchronized to client");
            capture = "long-fall-downed";
        }

        if (ticks == 50) {
            server(player -> {
                // Restores a player outside any game, at full health and in Creative, before the
                // inventory and final deletion checks.
                SurvivorRuntime.reset(player);
                SurvivorRuntime.cancelWipe(player.serverLevel());
                MapSavedData.get(player.serverLevel()).edit(tag -> tag.putBoolean("inGame", false));
                player.setHealth(20);
                player.setGameMode(GameType.CREATIVE);
            });
        }
        if (ticks == 70) {
            // In Creative the same inventory screen must open; it is closed again at once.
            minecraft.setScreen(new InventoryScreen(minecraft.player));
            check(minecraft.screen != null, "Creative inventory allowed");
            minecraft.setScreen(null);
        }

        if (ticks == 130) {
            server(player -> {
                ServerLevel level = player.serverLevel();
                player.getInventory().selected = 8;
                player.getInventory().setItem(8, ItemStack.EMPTY);
                // The first attempt was at elapsed tick 1, 129 client ticks earlier, so this
                // attempt must warn again. The immediate second break then deletes the parent and
                // must clear it as the child's parent.
                check(!player.gameMode.destroyBlock(parent), "Expired confirmation warns again");
                check(player.gameMode.destroyBlock(parent) && level.getBlockEntity(parent) == null,
                        "Second break within five seconds succeeds");
                check(!((MapBlockEntity) level.getBlockEntity(child)).parent().equals(parent),
                        "Confirmed deletion unlinks child");
                player.setGameMode(GameType.ADVENTURE);
                finished = true;
            });
        }
        return ticks >= 140 && finished && captures == 2;
    }

    /**
     * Posts a right-click on the top face at the block's centre and returns the event, whose
     * canceled flag shows whether a listener refused the interaction.
     */
    private static PlayerInteractEvent.RightClickBlock use(ServerPlayer player, BlockPos position) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
                position, new BlockHitResult(Vec3.atCenterOf(position), Direction.UP, position, false)));
    }

    /**
     * Does nothing with no pending capture. Otherwise it writes capture plus .png into the
     * directory of the report file named by the left2mine.combatClientReport property.
     */
    static void frame() throws IOException {
        if (capture == null) {
            return;
        }
        Path destination = Path.of(System.getProperty("left2mine.combatClientReport"))
                .getParent().resolve(capture + ".png");
        // Cleared before writing, so each request produces at most one screenshot even if writing
        // fails.
        capture = null;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(destination);
        }
        captures++;
    }

    /**
     * Looks the player up by UUID on the server thread. Any exception is stored as text instead of
     * being lost on that thread, and tick rethrows it.
     */
    private static void server(Consumer<ServerPlayer> action) {
        Minecraft minecraft = Minecraft.getInstance();
        UUID id = minecraft.player.getUUID();
        minecraft.getSingleplayerServer().execute(() -> {
            try {
                action.accept(minecraft.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            }
        });
    }

    /**
     * Fixed summary of the checks tick performs, ending with its two screenshots.
     */
    static String report() {
        return "PASS: Adventure inventory and chest blocking; Creative inventory/chest and ammo pile access; "
                + "Adventure/in-game melee suppression and out-of-game Survival/projectile exclusions; "
                + "actual standing/sprinting FOV; 4/5/10-block fall damage and client downing; parent deletion warning, "
                + "expiry, confirmation and preserved/unlinked child links. Two screenshots captured.\n";
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}
