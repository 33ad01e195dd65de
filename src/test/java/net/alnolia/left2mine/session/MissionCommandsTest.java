/*
 * Checks the text replies of mission commands on a server with no game running, and for tips and
 * the survival record what they leave in MapSavedData. Each test opens its own named TestServer so
 * stored state stays apart.
 */
package net.alnolia.left2mine.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.map.MapSavedData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.Test;

class MissionCommandsTest {
    private static final String IDLE = "No game is running.";

    @Test
    void directorFeaturesAreSwitchedWithoutAGameAndGuardTheirSpawns() {
        try (TestServer test = TestServer.fresh("mission-director")) {
            // Without a feature name, enable and disable answer as idle, while naming a feature
            // works with no game at all.
            assertEquals(List.of(IDLE), test.run("left2mine director disable"));
            assertEquals(List.of(IDLE), test.run("left2mine director enable"));
            assertEquals(List.of("Director hunter spawns disabled."), test.run("left2mine director disable hunter"));
            // A disabled feature refuses its spawn with a hint before any running-game check; once
            // hunter is re-enabled the same spawn falls through to the idle reply.
            assertEquals(List.of("hunter is disabled. Use /left2mine director enable hunter first."), test.run("left2mine director spawn hunter"));
            assertEquals(List.of("Director horde spawns disabled."), test.run("left2mine director disable horde"));
            assertEquals(List.of("horde is disabled. Use /left2mine director enable horde first."), test.run("left2mine director spawn horde"));
            assertEquals(List.of("Director hunter spawns enabled."), test.run("left2mine director enable hunter"));
            assertEquals(List.of(IDLE), test.run("left2mine director spawn hunter"));
        }
    }

    @Test
    void spawnsPanicsAndWinNeedARunningGame() {
        try (TestServer test = TestServer.fresh("mission-idle")) {
            // Bare forms, numeric arguments and trailing extra words must all answer exactly the
            // idle reply; the command itself is the failure message.
            for (String command : List.of("director spawn tankangry", "director spawn special", "director spawn witch",
                    "director spawn boss", "director spawn horde", "panicstart", "panicstart 3", "panicstart 3 40",
                    "panicstart 3 40 old words", "panicstop", "panicstop now"))
                assertEquals(List.of(IDLE), test.run("left2mine " + command), command);
            // win has its own reply when idle, unlike the other spawn and panic commands.
            assertEquals(List.of("A campaign must be running to use /left2mine win."), test.run("left2mine win"));
        }
    }

    @Test
    void tipsAreStoredAndRemovedByPosition() {
        try (TestServer test = TestServer.fresh("mission-tips")) {
            // Arguments are x, y, z, then a number stored as the tip's expires value, then the
            // rest of the line as text.
            assertEquals(List.of("Tip created."), test.run("left2mine tipcreate 1 2 3 -1 Mind the gap"));
            ListTag tips = MapSavedData.get(test.overworld()).configuration().getList("mapTips", Tag.TAG_COMPOUND);
            assertEquals(1, tips.size());
            CompoundTag tip = tips.getCompound(0);
            assertEquals(List.of(1.0, 2.0, 3.0, -1.0), List.of(tip.getDouble("x"), tip.getDouble("y"), tip.getDouble("z"), (double) tip.getLong("expires")));
            assertEquals("Mind the gap", tip.getString("text"));
            // Removal matches by position alone, x y z, and leaves the mapTips list empty.
            assertEquals(List.of("Tip removed."), test.run("left2mine tipremove 1 2 3"));
            assertTrue(MapSavedData.get(test.overworld()).listEmpty("mapTips"));
        }
    }

    @Test
    void clearSurvivalResetsTheRecord() {
        try (TestServer test = TestServer.fresh("mission-record")) {
            // Writes a record straight into saved data so clearsurvival has something to reset to
            // 0.
            MapSavedData.get(test.overworld()).edit(tag -> tag.putLong("bestSurvivalTime", 1234L));
            assertEquals(List.of("Survival world record cleared."), test.run("left2mine clearsurvival"));
            assertEquals(0L, MapSavedData.get(test.overworld()).longValue("bestSurvivalTime"));
        }
    }
}
