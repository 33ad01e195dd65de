package net.alnolia.left2mine.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestClient;
import org.junit.jupiter.api.Test;

/**
 * Plays the music cues from the client, each checked in the answer to one `sounds` command.
 */
class MusicTest {
    @Test
    void theGameMusicPlaysAtTheStartTheWarningAtAHordeTheHordeScoreOnceItAttacksAndAWitchsTrackNearHer() {
        Path game = TestClient.game("music");
        TestClient.world(game, "music", MissionMap::build);
        // The witch waits at the map's boss spawn, 19 blocks from the start. Alone, two hordes make the 15 attackers
        // the horde score waits for; its first bar comes about when the second horde is out, so it is asked three times.
        // The director is off, as a start may seed its pacing at a peak whose own warning would come first.
        List<String> sounds = sounds(TestClient.run(game, List.of("--quickPlaySingleplayer", "music"),
                "chat /left2mine playercount 1", "chat /left2mine start normal", "chat /left2mine director disable",
                "chat /left2mine director spawn witch", "wait 20", "sounds",
                "chat /left2mine director spawn horde", "wait 5", "sounds",
                "wait 60", "chat /left2mine director spawn horde", "wait 50", "sounds", "wait 20", "sounds", "wait 20", "sounds",
                "quit"));
        // Answers come in command order: 0 is after start, 1 is five ticks after the first horde,
        // and 2 to 4 follow the second horde.
        assertTrue(sounds.get(0).contains("left2mine:game_start (music)"), sounds::toString);
        assertTrue(sounds.get(1).contains("left2mine:horde_germ (music)"), sounds::toString);
        // The drums may start in any of the last three answers, since their first bar depends on
        // when the attackers gather.
        assertTrue(sounds.subList(2, 5).stream().anyMatch(heard -> heard.contains("left2mine:horde_drums_")), sounds::toString);
        // Only the last answer must hold the witch's track, after the survivor has stood near her
        // longest.
        assertTrue(sounds.get(4).contains("left2mine:witch_music"), sounds::toString);
    }

    // Each "sounds" answer, its lines joined.
    private static List<String> sounds(List<String> printed) {
        List<String> answers = new ArrayList<>();
        for (String line : printed) {
            if (line.startsWith("sounds:")) answers.add(line);
            else if (line.startsWith("  ") && !answers.isEmpty()) answers.set(answers.size() - 1, answers.getLast() + "\n" + line);
        }
        return answers;
    }
}
