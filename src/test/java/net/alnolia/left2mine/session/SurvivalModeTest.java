package net.alnolia.left2mine.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.map.MapSavedData;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

class SurvivalModeTest {
    @Test
    void medalsAndTimesFollowTheMinuteBands() {
        // Bronze from 2 minutes, gold from 6 up to platinum at 8, diamond from 10 (20 ticks a second).
        assertEquals(0, SurvivalMode.medal(2_399L));
        assertEquals(1, SurvivalMode.medal(2_400L));
        assertEquals(3, SurvivalMode.medal(7_200L));
        assertEquals(3, SurvivalMode.medal(9_599L));
        assertEquals(5, SurvivalMode.medal(100_000L));
        assertEquals(0xFFFFD700, SurvivalMode.color(7_210L));
        assertEquals(0xFFFFFFFF, SurvivalMode.color(0L));
        assertEquals("06:00.50", SurvivalMode.time(7_210L));
        assertEquals("00:59.95", SurvivalMode.time(1_199L));
        assertEquals("83:20.00", SurvivalMode.time(100_000L));
        assertEquals("00:00.00", SurvivalMode.time(-40L));
    }

    @Test
    void theStatusReachesTheClientThroughItsCodecAndHandler() {
        Minecraft mc = TestServer.client("survival");
        ServerLevel level = mc.getSingleplayerServer().overworld();
        List<SurvivalMode.Status> received = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener((SurvivalMode.Updated event) -> received.add(event.status));
        MapSavedData.get(level).edit(tag -> tag.putLong("bestSurvivalTime", 7_300L));
        SurvivalMode.sync(level);
        assertEquals(List.of(new SurvivalMode.Status(Level.OVERWORLD.location(), false, false, 0L, 7_300L, 0L)), received);
    }
}
