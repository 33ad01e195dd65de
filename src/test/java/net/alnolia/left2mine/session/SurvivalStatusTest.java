/*
 * Checks that a best survival time written into the map's saved data reaches listeners on the
 * NeoForge event bus when SurvivalMode.sync runs. The collected statuses must be exactly one
 * overworld status that carries that time, with its other fields false or zero.
 */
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

/** The survival status on a client: its own JVM, as the client side is loaded. */
class SurvivalStatusTest {
    @Test
    void theStatusReachesTheClientThroughItsCodecAndHandler() {
        Minecraft mc = TestServer.client("survival");
        ServerLevel level = mc.getSingleplayerServer().overworld();
        List<SurvivalMode.Status> received = new ArrayList<>();
        // The listener is added before sync so that it captures what sync posts; a missing or
        // repeated event fails the single-element comparison.
        NeoForge.EVENT_BUS.addListener((SurvivalMode.Updated event) -> received.add(event.status));
        MapSavedData.get(level).edit(tag -> tag.putLong("bestSurvivalTime", 7_300L));
        SurvivalMode.sync(level);
        assertEquals(List.of(new SurvivalMode.Status(Level.OVERWORLD.location(), false, false, 0L, 7_300L, 0L)), received);
    }
}
