/*
 * Plays a mission on the built test map through a real client, wins it by command, and reads the
 * credits screen back from the client's printed output. TestClient.run carries out the commands in
 * order and returns every printed line. The helper drawn finds the n-th `screen` print of the
 * credits and cuts its indented text lines down to the bare strings. The first print comes right
 * after the win, the second after the long wait, and the last `screen:` line comes after Esc.
 */
package net.alnolia.left2mine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class MissionCreditsTest {
    @Test
    @Timeout(120)
    void winningOpensTheCreditsWithTheMissionsFiguresUntilTheVoteClosesThem() {
        Path game = TestClient.game("credits");
        TestClient.world(game, "mission", MissionMap::build);
        // The bot team is chosen before the start so that the bots are on the team. The two
        // `screen` prints before Esc give drawn its n = 0 and n = 1, and the print after Esc gives
        // the final screen line.
        List<String> printed = TestClient.run(game, List.of("--quickPlaySingleplayer", "mission"),
                "chat /left2mine botteam l4d1", "chat /left2mine start normal", "wait 20", "chat /left2mine win", "screen",
                "wait 120", "screen", "esc", "screen", "quit");
        // The bracketed "[chat]" and "[screen]" lines are not the same as the "screen:" lines that
        // drawn searches, so this check stands apart from the screen prints.
        assertTrue(printed.containsAll(List.of("[chat] Mission complete.", "[screen] MissionCreditsScreen \"\"")), printed::toString);
        // At n = 0 no credit lines have scrolled in yet, so only the vote prompt is drawn: no
        // votes yet out of one viewer.
        List<String> opened = drawn(printed, 0);
        assertEquals(List.of("Esc: vote to skip (0/1)"), opened, opened::toString);

        // Once the lines have scrolled in: the team (the player and the bots), then the mission's figures, label and value.
        List<String> credits = drawn(printed, 1);
        // The slice runs from "The Survivors" up to, but not including, "Mission Statistics". It
        // is joined with "|" so that a regex can test a name next to its role, such as "Zoey|Bot".
        String team = String.join("|", credits.subList(credits.indexOf("The Survivors"), credits.indexOf("Mission Statistics")));
        assertTrue(team.contains("Player|Survivor") && team.matches(".*(Bill|Zoey|Louis|Francis)\\|Bot.*"), team);
        String figures = String.join("|", credits.subList(credits.indexOf("Mission Statistics"), credits.size()));
        // "0:0\d" accepts any mission time from 0:00 to 0:09.
        assertTrue(figures.matches("Mission Statistics\\|Total Mission Time\\|0:0\\d\\|Difficulty\\|Normal\\|.*"), figures);

        // The player's vote is the whole tally of one viewer: the server closes the credits.
        assertEquals("screen: none open, in game (see hud)", printed.stream().filter(line -> line.startsWith("screen:"))
                .reduce((first, second) -> second).orElseThrow(), printed::toString);
    }

    /** The text the credits drew, as the n-th `screen` on them printed it. */
    private static List<String> drawn(List<String> printed, int n) {
        // Starting at -1 makes the first search begin at index 0.
        int at = -1;
        // Each pass searches after the previous match and adds that offset back. With matches at
        // 10 and 25, the first pass gives 10; the second searches from 11, finds index 14 and
        // gives 14 + 11 = 25.
        for (int i = 0; i <= n; i++) at = printed.subList(at + 1, printed.size()).indexOf("screen: MissionCreditsScreen \"\"") + at + 1;
        // takeWhile stops at the first line that is not text. The substring cuts between the
        // opening quote and the last `" at `, so `  text "Player" at 5,9` yields Player.
        return printed.subList(at + 1, printed.size()).stream().takeWhile(line -> line.startsWith("  text \""))
                .map(line -> line.substring("  text \"".length(), line.lastIndexOf("\" at "))).toList();
    }
}
