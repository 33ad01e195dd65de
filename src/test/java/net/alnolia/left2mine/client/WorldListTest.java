/*
 * Writes minimal saves into two folders and drives the title screen's Singleplayer path with
 * clicks and typing. It then checks the world list, the search filter, the move of the older save
 * and the play of that save. A second run adds a save whose session.lock is a symbolic link and
 * checks the alert and where its Back button leads. level writes a compressed level.dat holding
 * only a LevelName, and screen returns the n-th `screen:` print with its indented lines.
 */
package net.alnolia.left2mine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.alnolia.left2mine.TestClient;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Singleplayer from the title screen, typed: older saves are moved into the world list, which searches and plays them. */
class WorldListTest {
    @Test
    @Timeout(120)
    void singleplayerRecoversOlderSavesIntoTheListAndPlaysTheChosenOne() throws Exception {
        Path game = TestClient.game("world-list");
        // Both folders are named Old Map but hold different level names. The list entries can tell
        // them apart, and the move must find a free folder name.
        level(game.resolve("saves/Old Map"), "Kept Map");
        level(game.resolve("left2mine/saves/Old Map"), "Recovered Map");

        List<String> printed = TestClient.run(game, List.of(), "click Singleplayer", "wait 20", "screen", "type recovered",
                "screen", "click Recovered Map", "click Play Selected World", "wait 5", "screen", "quit");
        // The first print lists both worlds, so the older save was brought into the list before
        // the screen was shown.
        assertTrue(screen(printed, 0).containsAll(List.of("    entry \"Select Kept Map\"", "    entry \"Select Recovered Map\"")),
                printed::toString);
        // The older folder is gone, so the save was moved rather than left in place.
        assertFalse(Files.exists(game.resolve("left2mine/saves/Old Map")));
        // After "recovered" is typed, the search hides Kept Map.
        assertFalse(screen(printed, 1).contains("    entry \"Select Kept Map\""), printed::toString);
        // After Play, the only screen line reports no open screen and has no indented lines under
        // it.
        assertEquals(List.of("screen: none open, in game (see hud)"), screen(printed, 2), printed::toString);
        // The recovered world, moved beside the kept one under a numbered name, is the one that was played.
        assertTrue(Files.isDirectory(game.resolve("saves/Old Map (2)/playerdata")));
        assertFalse(Files.exists(game.resolve("saves/Old Map/playerdata")));

        // A save the migration refuses fails the whole step: the alert shows why, and Back leads to the title screen.
        level(game.resolve("left2mine/maps/Linked"), "Linked");
        // The link's target does not have to exist; the link itself is what gets refused.
        Files.createSymbolicLink(game.resolve("left2mine/maps/Linked/session.lock"), game.resolve("elsewhere"));
        printed = TestClient.run(game, List.of(), "click Singleplayer", "wait 20", "screen", "click Back", "quit");
        List<String> alert = screen(printed, 0);
        assertTrue(alert.get(0).startsWith("screen: AlertScreen"), printed::toString);
        assertTrue(alert.stream().anyMatch(line -> line.startsWith("  text \"The map's session.lock must not be a symbolic link.\"")),
                printed::toString);
        // The line right after the alert's lines is the title screen event that the Back click
        // caused.
        assertEquals("[screen] Left2MineTitleScreen \"Title Screen\"", printed.get(printed.indexOf(alert.get(0)) + alert.size()),
                printed::toString);
    }

    private static void level(Path folder, String name) throws Exception {
        Files.createDirectories(folder);
        CompoundTag data = new CompoundTag();
        data.putString("LevelName", name);
        CompoundTag root = new CompoundTag();
        // The root holds a "Data" compound, which is where LevelName is read from.
        root.put("Data", data);
        NbtIo.writeCompressed(root, folder.resolve("level.dat"));
    }

    /** The lines of the n-th {@code screen} print. */
    private static List<String> screen(List<String> printed, int n) {
        int start = -1;
        // seen starts at -1 and counts `screen:` lines, so n = 0 matches the first one. The loop
        // stops as soon as start is set.
        for (int i = 0, seen = -1; i < printed.size() && start < 0; i++)
            if (printed.get(i).startsWith("screen:") && ++seen == n) start = i;
        // If there are fewer than n + 1 prints, the result is an empty list.
        if (start < 0) return List.of();
        int end = start + 1;
        while (end < printed.size() && printed.get(end).startsWith("  ")) end++;
        return printed.subList(start, end);
    }
}
