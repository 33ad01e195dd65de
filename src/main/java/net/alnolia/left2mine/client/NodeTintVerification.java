/*
 * Runs a client-tick check that child spawn item tints follow the colour of the selected parent
 * node. After the player has existed for 80 ticks, it counts its own ticks. At tick 1 it sets up a
 * creative player with the four child items and places and selects a red playerspawn. At tick 20
 * it expects red, requires drawn markers, saves a screenshot and turns the parent green. At tick
 * 40 it expects green and removes the selection, and at tick 60 it expects no tint and reports
 * completion. Server-side steps go through server(), whose failures surface on the next tick.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.alnolia.left2mine.map.MapAuthoring;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;

final class NodeTintVerification {
    private static final String[] NAMES = {"zombiespawn", "hordespawn", "bossspawn", "itemspawn"};
    private static int ticks;
    /**
     * Set inside a server task at tick 1 and read by the later server task at tick 20.
     */
    private static BlockPos parent;
    private static volatile String failure;

    static boolean tick() {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        Minecraft mc = Minecraft.getInstance();
        // The test waits until the player has existed for 80 ticks before its own counter starts.
        if (mc.player.tickCount < 80) {
            return false;
        }
        int tick = ++ticks;
        if (tick == 1) {
            server(p -> {
                p.setGameMode(GameType.CREATIVE);
                p.getInventory().clearContent();
                for (int i = 0; i < NAMES.length; i++) {
                    // Hotbar slots 0 to 3 hold the child items in NAMES order, which verify()
                    // relies on.
                    p.getInventory().setItem(i, MapBlocks.BY_NAME.get(NAMES[i]).get().asItem().getDefaultInstance());
                }
                // Three blocks away on both axes keeps the parent well inside the marker range.
                parent = p.blockPosition().offset(3, 0, 3);
                p.serverLevel().setBlock(parent, MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
                MapBlockEntity node = (MapBlockEntity) p.serverLevel().getBlockEntity(parent);
                node.edit(t -> {
                    t.putFloat("redColour", 1.0F);
                    t.putFloat("greenColour", 0.0F);
                    t.putFloat("blueColour", 0.0F);
                });
                // The tick-20 check expects every child item to show this node's red after
                // selection.
                MapAuthoring.select(p, node);
            });
        }
        if (tick == 20) {
            // Opaque red; nineteen ticks allow the server changes to reach the client.
            verify(0xFFFF0000);
            if (NodeMarkerPass.renderedLastFrame == 0) {
                throw new IllegalStateException("Creative node marker pass drew no icons");
            }
            // The screenshot is taken while the red tint is in place.
            capture();
            server(p -> {
                MapBlockEntity node = (MapBlockEntity) p.serverLevel().getBlockEntity(parent);
                node.edit(t -> {
                    // Blue stays 0 from setup, so the children should read 0xFF00FF00 by tick 40.
                    t.putFloat("redColour", 0.0F);
                    t.putFloat("greenColour", 1.0F);
                });
            });
        }
        if (tick == 40) {
            verify(0xFF00FF00);
            // With the selection key removed, tick 60 expects -1, meaning no tint.
            server(p -> p.getPersistentData().remove("left2mineAuthoringSelection"));
        }
        if (tick == 60) {
            verify(-1);
            return true;
        }
        return false;
    }

    private static void verify(int expected) {
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < NAMES.length; i++) {
            // Checks both a fresh default stack and the stack in hotbar slot i, so the tint cannot
            // depend on per-stack data.
            var fresh = MapBlocks.BY_NAME.get(NAMES[i]).get().asItem().getDefaultInstance();
            if (mc.getItemColors().getColor(fresh, 0) != expected
                    || mc.getItemColors().getColor(mc.player.getInventory().getItem(i), 0) != expected) {
                throw new IllegalStateException("Inventory/creative colour " + NAMES[i]);
            }
        }
        // deathblock is not among the registered child items, so it must stay untinted.
        if (mc.getItemColors().getColor(MapBlocks.BY_NAME.get("deathblock")
                .get().asItem().getDefaultInstance(), 0) != -1) {
            throw new IllegalStateException("Unrelated node tinted");
        }
    }

    private static void capture() {
        try (NativeImage frame = Screenshot.takeScreenshot(
                Minecraft.getInstance().getMainRenderTarget())) {
            frame.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .getParent().resolve("node-tints.png"));
        } catch (Exception e) {
            // Wraps a checked I/O failure so it stops the test from within tick().
            throw new IllegalStateException(e);
        }
    }

    private static void server(Consumer<ServerPlayer> action) {
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                // Stored as text for tick() to rethrow, because the exception cannot reach the
                // client loop from here.
                failure = e.toString();
            }
        });
    }
}
