/*
 * Starts the client as a player would, with screen, quit and screen again as typed input, and
 * checks the printed title screen with its buttons and that the run stops at quit.
 */
package net.alnolia.left2mine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.alnolia.left2mine.TestClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ClientStartTest {
    @Test
    @Timeout(60)
    void theTitleScreenListsTheModsMenuAndQuitEndsTheRun() {
        // The second screen comes after quit, so it must print nothing.
        List<String> printed = TestClient.run(TestClient.game("start"), List.of(), "screen", "quit", "screen");
        // The bracketed line is the first thing printed, ahead of the answer to the typed screen
        // command, which uses the screen: heading instead.
        assertEquals("[screen] Left2MineTitleScreen \"Title Screen\"", printed.get(0), printed::toString);
        assertTrue(printed.containsAll(List.of("screen: Left2MineTitleScreen \"Title Screen\"", "  button \"Singleplayer\"",
                "  button \"Multiplayer\"", "  button \"Mods\"", "  button \"Browse Maps\"", "  button \"Options\"",
                "  button \"Quit Game\"")), printed::toString);
        // Nothing after quit is taken: the run ended there.
        assertEquals(1, printed.stream().filter(line -> line.startsWith("screen:")).count(), printed::toString);
    }
}
