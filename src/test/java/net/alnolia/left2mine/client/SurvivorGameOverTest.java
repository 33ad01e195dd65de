/*
 * Starts a normal mission for a lone player on the mission map and spawns a horde. After the wait,
 * the printed output must show the down message, then the game-over screen opening, and the final
 * screen print must hold its title and reason text at fixed positions.
 */
package net.alnolia.left2mine.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class SurvivorGameOverTest {
    @Test
    @Timeout(120)
    void aHordeDowningTheLastSurvivorOpensTheGameOverScreen() {
        Path game = TestClient.game("game-over");
        TestClient.world(game, "mission", MissionMap::build);
        // A team of one player and no bots: nobody can revive, so going down wipes the team.
        List<String> printed = TestClient.run(game, List.of("--quickPlaySingleplayer", "mission"),
                "chat /left2mine playercount 1", "chat /left2mine start normal", "chat /left2mine director spawn horde",
                "wait 400", "screen", "quit");
        // indexOf gives -1 when a line is missing. So down > 0 also requires that the chat line
        // was printed, and opened > down requires that the screen opened after the player went
        // down.
        int down = printed.indexOf("[chat] Player is down!");
        int opened = printed.indexOf("[screen] SurvivorGameOverScreen \"Game Over\"");
        assertTrue(down > 0 && opened > down, printed::toString);
        assertTrue(printed.containsAll(List.of("screen: SurvivorGameOverScreen \"Game Over\"", "  text \"Game Over\" at 186,105",
                "  text \"Your team was overwhelmed.\" at 135,135")), printed::toString);
    }
}
