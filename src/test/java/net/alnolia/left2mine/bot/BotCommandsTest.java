/*
 * Checks the left2mine playercount, botteam and bots status console commands on a fresh
 * dedicated-server world, comparing each command's answer lines, as TestServer.run collects them,
 * with the exact text expected.
 */
package net.alnolia.left2mine.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.alnolia.left2mine.TestServer;
import org.junit.jupiter.api.Test;

class BotCommandsTest {
    /**
     * The sentence every playercount answer ends with, whether the count is only shown or is set.
     */
    private static final String VACANCIES = ". Bots fill vacancies; extra players are still allowed.";

    @Test
    void playerCountIsShownAndSetFromOneToEight() {
        try (TestServer test = TestServer.fresh("bot-count")) {
            assertEquals(List.of("Target player count: 4" + VACANCIES), test.run("left2mine playercount"));
            assertEquals(List.of("Target player count set to 8" + VACANCIES), test.run("left2mine playercount 8"));
            assertEquals(List.of("Target player count set to 1" + VACANCIES), test.run("left2mine playercount 1"));
            // The argument accepts only 1 to 8, so 0 and 9, each one past a bound, are refused
            // with an argument error; only its first line is compared.
            assertEquals("Integer must not be less than 1, found 0", test.run("left2mine playercount 0").get(0));
            assertEquals("Integer must not be more than 8, found 9", test.run("left2mine playercount 9").get(0));
            // The count of 1 set above is still in place after the two refused attempts, so a
            // refused set leaves the count alone.
            assertEquals(List.of("Target player count: 1" + VACANCIES), test.run("left2mine playercount"));
        }
    }

    @Test
    void botTeamIsShownAndSetToEachCast() {
        try (TestServer test = TestServer.fresh("bot-team")) {
            assertEquals(List.of("Prioritised bot team: random. Changes apply to the next mission."), test.run("left2mine botteam"));
            // Each pair is the argument typed and the name the answer shows for it; random comes
            // last, so the team ends on the default shown above.
            for (String[] cast : new String[][] {{"l4d1", "L4D1"}, {"l4d2", "L4D2"}, {"random", "random"}}) {
                assertEquals(List.of("Prioritised bot team set to " + cast[1] + " for the next mission."), test.run("left2mine botteam " + cast[0]));
                assertEquals(List.of("Prioritised bot team: " + cast[1] + ". Changes apply to the next mission."), test.run("left2mine botteam"));
            }
        }
    }

    @Test
    void botsStatusListsNoBotWithoutAGame() {
        try (TestServer test = TestServer.fresh("bot-status")) {
            // With no mission started, the status command answers with no lines at all.
            assertEquals(List.of(), test.run("left2mine bots status"));
        }
    }
}
