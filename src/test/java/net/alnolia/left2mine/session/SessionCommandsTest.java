/*
 * Checks session command replies: the help text under each alias, start and restart errors when no
 * map is built, horde music selection, and that settings set by command are still there after the
 * server stops and reopens. The music helper builds the fixed reply that every horde music change
 * or query answers with.
 */
package net.alnolia.left2mine.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.alnolia.left2mine.TestServer;
import org.junit.jupiter.api.Test;

class SessionCommandsTest {
    private static final String IDLE = "No game is running.";

    private static String music(String theme) {
        return "Horde music: " + theme + ". Settings apply to the next campaign or survival start.";
    }

    @Test
    void helpAnswersWithTheUsageUnderEachName() {
        try (TestServer test = TestServer.fresh("session-help")) {
            List<String> usage = test.run("left2mine help");
            assertEquals(1, usage.size());
            // Help is a single line; the bare name, a leading slash, the question mark alias and
            // trailing words all return that same line.
            assertTrue(usage.get(0).startsWith("/left2mine help, start [easy|normal|hard|expert|survival"), usage.get(0));
            for (String form : List.of("left2mine", "/left2mine ?", "left2mine help start", "left2mine ? old words"))
                assertEquals(usage, test.run(form), form);
        }
    }

    @Test
    void withoutAMapNoGameStartsAndNoneRuns() {
        try (TestServer test = TestServer.fresh("session-start")) {
            assertEquals(List.of(IDLE), test.run("left2mine status"));
            // With no map built, campaign starts, bare or normal, report the missing playerspawn
            // node at 0, 0, 0, a survival start reports the survivalspawn node, and an extra mode
            // word is refused as unknown.
            assertEquals(List.of("The map's playerspawn node is missing at 0, 0, 0."), test.run("left2mine start normal"));
            assertEquals(List.of("The map's playerspawn node is missing at 0, 0, 0."), test.run("left2mine start"));
            assertEquals(List.of("The map's survivalspawn node is missing at 0, 0, 0."), test.run("left2mine start survival hard"));
            assertEquals(List.of("Unknown mode. Use easy, normal, hard, expert, survival [easy|normal|hard|expert], or 1-6."),
                    test.run("left2mine start normal hard"));
            // restart has its own idle reply pointing to start.
            assertEquals(List.of("No game is running. Use /left2mine start."), test.run("left2mine restart"));
            assertEquals(List.of(IDLE), test.run("left2mine stop"));
            assertEquals(List.of(IDLE), test.run("left2mine status"));
        }
    }

    @Test
    void hordeMusicKeepsEachThemeAndRefusesAnUnknownOne() {
        try (TestServer test = TestServer.fresh("session-music")) {
            // With no choice made yet, the theme reads random.
            assertEquals(List.of(music("random")), test.run("left2mine hordemusic"));
            for (String theme : HordeTheme.CHOICES) assertEquals(List.of(music(theme)), test.run("left2mine hordemusic " + theme));
            // Theme names are matched ignoring case and echoed in lower case.
            assertEquals(List.of(music("hard_rain")), test.run("left2mine hordemusic Hard_Rain"));
            assertEquals(List.of("Unknown horde music theme. Use random, dead_center, dark_carnival, swamp_fever, hard_rain, the_parish, organ, classic."),
                    test.run("left2mine hordemusic disco"));
            // The refused theme leaves the earlier choice of hard_rain in place.
            assertEquals(List.of(music("hard_rain")), test.run("left2mine hordemusic"));
        }
    }

    @Test
    void settingsMadeByCommandSurviveAStopAndANewStart() {
        try (TestServer test = TestServer.fresh("session-settings")) {
            for (String setting : List.of("playercount 6", "botteam l4d1", "hordemusic organ", "director disable smoker"))
                test.run("left2mine " + setting);
            // The vanilla stop command shuts the server down; reopening the same named world then
            // shows each setting in its query reply.
            assertEquals(List.of("Stopping the server"), test.run("stop"));
        }
        try (TestServer test = TestServer.open("session-settings")) {
            assertEquals(List.of("Target player count: 6. Bots fill vacancies; extra players are still allowed."), test.run("left2mine playercount"));
            assertEquals(List.of("Prioritised bot team: L4D1. Changes apply to the next mission."), test.run("left2mine botteam"));
            assertEquals(List.of(music("organ")), test.run("left2mine hordemusic"));
            // The disabled smoker also survives the restart, so its spawn is still refused.
            assertEquals(List.of("smoker is disabled. Use /left2mine director enable smoker first."), test.run("left2mine director spawn smoker"));
        }
    }
}
