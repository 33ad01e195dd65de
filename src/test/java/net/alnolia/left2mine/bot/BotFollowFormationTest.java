package net.alnolia.left2mine.bot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.combat.MapLoot;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BotFollowFormationTest {
    /** Slot 2's place on the follow ring is behind the survivor's facing, whichever way it faces. */
    @Test
    void theRearSlotStaysBehindAPlayerFacingWest() {
        try (TestServer test = TestServer.fresh("bot-formation")) {
            ServerLevel level = test.overworld();
            MissionMap.build(test);
            ServerPlayer hero = test.join("Hero");
            test.run("left2mine playercount 4");
            test.run("left2mine start normal");
            test.run("left2mine director disable");
            // Yaw 90 faces west, toward -x.
            hero.moveTo(0.5, 65, 0.5, 90F, 0F);
            test.tick(2);
            // Only following is left to do: the spawned pickups would draw the bots away.
            for (Entity entity : level.getAllEntities()) if (entity instanceof MapLoot loot) loot.discard();
            // The ticks give the bots time to reach their places on the ring.
            test.tick(200);
            SurvivorBot rear = null;
            for (Entity entity : level.getAllEntities()) if (entity instanceof SurvivorBot bot && bot.rosterSlot == 2) rear = bot;
            Vec3 offset = rear.position().subtract(hero.position());
            // A negative dot product means the offset points away from the look. Facing west (-1,
            // 0, 0), a bot 2 blocks east gives an offset of (2, 0, 0) and a dot of -2.
            assertTrue(offset.dot(hero.getLookAngle()) < 0, "slot 2 bot in front of the player: " + offset);
        }
    }
}
