/*
 * Checks survival mode through the Status payloads the server sends a joined player, and the pure
 * helpers that map a tick count to a medal, colour and clock text. A custom Connection catches
 * each Status packet into the last field, so assertions read the latest one sent. The first test
 * needs the map built and the player joined before the survival start, then uses panicstart, stop
 * and clearsurvival in that order.
 */
package net.alnolia.left2mine.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestServer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import org.junit.jupiter.api.Test;

class SurvivalModeTest {
    /**
     * Overwritten by every Status packet sent to the joined player; null until the first one
     * arrives.
     */
    private SurvivalMode.Status last;

    @Test
    void panicStartRunsTheSurvivalClockAndClearSurvivalDropsTheRecord() {
        try (TestServer test = TestServer.fresh("survival-mode")) {
            MissionMap.build(test);
            test.join("Hero", new Connection() {
                @Override
                public void send(Packet<?> packet) {
                    // Any other packet is ignored.
                    if (packet instanceof ClientboundCustomPayloadPacket custom && custom.payload() instanceof SurvivalMode.Status status) last = status;
                }
            });
            assertEquals(List.of("Survival session prepared (normal)."), test.run("left2mine start survival"));
            // The checkpoint is the survival spawn, 5, 65, 6, not the campaign start at 0, 65, 0.
            assertEquals(List.of("Game running. Checkpoint: 5, 65, 6; restarts: 0"), test.run("left2mine status"));
            test.tick(40);
            // After 40 ticks the session is active but its clock has not started.
            assertTrue(last.active() && !last.running(), "the clock waits for its trigger");

            assertEquals(List.of("Panic event started or scheduled."), test.run("left2mine panicstart"));
            assertTrue(last.running());
            test.tick(100);
            test.run("left2mine panicstart"); // a second trigger keeps the clock's start
            assertEquals(List.of("Game stopped. Map reset."), test.run("left2mine stop"));
            assertFalse(last.active());
            // 100 ticks pass between the first panicstart and stop, so both the best and the last
            // time are 100 ticks.
            assertEquals(100, last.best(), "stopping the round records its time");
            assertEquals(100, last.last());

            assertEquals(List.of("Survival world record cleared."), test.run("left2mine clearsurvival"));
            // Clearing sends a new status whose best time is 0.
            assertEquals(0, last.best());
        }
    }

    @Test
    void medalsAndTimesFollowTheMinuteBands() {
        // Bronze from 2 minutes, gold from 6 up to platinum at 8, diamond from 10 (20 ticks a second).
        assertEquals(0, SurvivalMode.medal(2_399L));
        // 2,400 ticks is 2 minutes at 20 a second, the first tick with medal 1; 2,399 stays at 0.
        assertEquals(1, SurvivalMode.medal(2_400L));
        assertEquals(3, SurvivalMode.medal(7_200L));
        // 7,200 ticks (6 minutes) gives 3, and 9,599, one tick short of 8 minutes, still gives 3.
        assertEquals(3, SurvivalMode.medal(9_599L));
        assertEquals(5, SurvivalMode.medal(100_000L));
        // 7,210 ticks falls in the 6 minute band, which has this colour; 0 ticks, no medal, gives
        // opaque white.
        assertEquals(0xFFFFD700, SurvivalMode.color(7_210L));
        assertEquals(0xFFFFFFFF, SurvivalMode.color(0L));
        // Clock text is mm:ss.cc: 7,210 ticks is 360.5 seconds, so 06:00.50.
        assertEquals("06:00.50", SurvivalMode.time(7_210L));
        assertEquals("00:59.95", SurvivalMode.time(1_199L));
        // 100,000 ticks is 5,000 seconds, 83 minutes 20, with minutes not wrapped at 60; a
        // negative count shows all zeros.
        assertEquals("83:20.00", SurvivalMode.time(100_000L));
        assertEquals("00:00.00", SurvivalMode.time(-40L));
    }
}
