/*
 * Starts a normal mission for one player on the built map and places a spitter at x 0.5, z -7.5.
 * It ticks until any AcidPool exists, for at most 60 ticks. It expects exactly one pool within 1.5
 * blocks of the player, and after 20 more ticks the player's health must be below its maximum.
 */
package net.alnolia.left2mine.combat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

class SpecialInfectedTest {
    @Test
    void aSpittersSpitFliesPastItsOwnerAndItsAcidBurnsTheSurvivor() {
        try (TestServer test = TestServer.fresh("special-spit")) {
            MissionMap.build(test);
            test.run("left2mine playercount 1");
            ServerPlayer alice = test.join("Alice");
            test.run("left2mine start normal");
            ServerLevel level = test.overworld();
            SpecialInfected spitter = SpecialContent.TYPES.get(SpecialKind.SPITTER).get().create(level);
            spitter.moveTo(0.5, 65, -7.5, 0, 0);
            level.addFreshEntity(spitter);
            List<AcidPool> pools = new ArrayList<>();
            // The loop stops on the first tick that any pool appears, so pools holds every pool
            // found on that tick.
            for (int i = 0; i < 60 && pools.isEmpty(); i++) {
                test.tick(1);
                for (Entity entity : level.getAllEntities()) if (entity instanceof AcidPool pool) pools.add(pool);
            }
            assertTrue(pools.size() == 1 && pools.get(0).distanceTo(alice) < 1.5, "the acid lands at the survivor");
            test.tick(20);
            assertTrue(alice.getHealth() < alice.getMaxHealth(), "the acid burns");
        }
    }
}
