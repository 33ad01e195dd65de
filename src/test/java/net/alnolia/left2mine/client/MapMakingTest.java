/*
 * Builds a map through three client runs on one game folder: one places and links nodes by typed
 * keys, looks and clicks, then the saved world is reopened on its integrated server to check the
 * stored positions and links, and a last run in survival starts a mission on it. The HUD and chat
 * lines printed by the runs are checked for the placement, link and start messages.
 */
package net.alnolia.left2mine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.alnolia.left2mine.TestClient;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A map made in creative mode from the client start, as a map maker does: nodes placed with their items, two linked with
 * the node linker, one broken; saved on quit, reopened, and a mission starts on it.
 */
class MapMakingTest {
    @Test
    @Timeout(180)
    void aMapMadeInCreativeIsSavedAndAMissionStartsOnIt() {
        // A fresh, empty game folder, so the first run creates the Build world new.
        Path game = TestClient.game("map-making");
        // The player stands at 0.5, -63, 0.5 on the new flat world; each look picks the floor block the node goes on.
        List<String> made = TestClient.run(game, List.of("--quickPlaySingleplayer", "Build"), "chat /gamemode creative",
                "chat /give @s left2mine:playerspawn", "chat /give @s left2mine:zombiespawn 2", "chat /give @s left2mine:itemspawn",
                "chat /give @s left2mine:saferoomnode", "chat /give @s left2mine:saferoomdoor", "chat /give @s left2mine:nodelinker",
                "key key.hotbar.1", "look 0 60", "use",
                "key key.hotbar.2", "look 90 60", "use",
                "key key.hotbar.4", "look 180 45", "use",
                "key key.hotbar.5", "look -90 30", "use", "hud",
                "key key.hotbar.3", "look 180 60", "use",
                "key key.hotbar.2", "look 90 40", "use",
                "key key.hotbar.6", "look 0 60", "use", "look 90 40", "use", "hud",
                "look 90 60", "attack", "wait 2", "quit");
        // A printed HUD answer shows the saferoom door being placed as the entrance.
        assertTrue(made.stream().anyMatch(line -> line.startsWith("  text \"Saferoom entrance placed.\"")), made::toString);
        // The node linker's message names 0, -63, 1, the position checked below as the player
        // spawn.
        assertTrue(made.stream().anyMatch(line -> line.startsWith("  text \"Node linked to 0, -63, 1\"")), made::toString);

        // The spawn node, the zombie spawn broken by the final attack, and the zombie spawn linked
        // to the spawn, as the first run's looks picked them.
        BlockPos spawn = new BlockPos(0, -63, 1);
        BlockPos broken = new BlockPos(-1, -63, 0);
        BlockPos linked = new BlockPos(-2, -63, 0);
        // Reopening the world on its integrated server reads back what the first run saved on
        // quit.
        TestClient.world(game, "Build", server -> {
            ServerLevel level = server.overworld();
            assertEquals(spawn, MapSavedData.get(level).position("spawn"));
            // The spawn node's only child is the node linked to it.
            assertEquals(List.of(linked), assertInstanceOf(MapBlockEntity.class, level.getBlockEntity(spawn)).children());
            // The attacked node is gone: air with no block entity.
            assertTrue(level.getBlockState(broken).isAir());
            assertNull(level.getBlockEntity(broken));
            MapBlockEntity saferoom = assertInstanceOf(MapBlockEntity.class, level.getBlockEntity(new BlockPos(0, -63, -2)));
            // The saferoom node at 0, -63, -2 stores its entrance at 3, -64, 0, one below the
            // level the nodes stand on.
            assertEquals(new BlockPos(3, -64, 0), MapSavedData.position(saferoom.configuration(), "entrance"));
            // Its one child is the item spawn at 0, -63, -1.
            assertEquals(List.of(new BlockPos(0, -63, -1)), saferoom.children());
        });

        // The third run switches to survival and starts a mission; the status line shows the
        // checkpoint at the spawn node and no restarts.
        List<String> played = TestClient.run(game, List.of("--quickPlaySingleplayer", "Build"), "chat /gamemode survival",
                "chat /left2mine start normal", "chat /left2mine status", "wait 2", "quit");
        assertTrue(played.contains("[chat] Game started."), played::toString);
        assertTrue(played.contains("[chat] Game running. Checkpoint: 0, -63, 1; restarts: 0"), played::toString);
    }
}
