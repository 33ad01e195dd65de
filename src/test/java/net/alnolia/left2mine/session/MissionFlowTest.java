/*
 * Runs whole mission lifecycles on a built MissionMap through commands, start, restart, stop and
 * win, and after a few ticks checks bots, loot, doors, infected and the saved result. The bots and
 * entities helpers collect the living entities of a type from the overworld. Five ticks follow
 * each lifecycle command so its spawns or clearing take effect before anything is checked.
 */
package net.alnolia.left2mine.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.map.MapSavedData;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.Test;

class MissionFlowTest {
    private static List<SurvivorBot> bots(ServerLevel level) {
        return entities(level, SurvivorBot.class);
    }

    /**
     * Only living, unremoved entities are kept, so an empty list means nothing of that type is
     * left in the level.
     */
    private static <T extends Entity> List<T> entities(ServerLevel level, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) if (type.isInstance(entity) && entity.isAlive()) found.add(type.cast(entity));
        return found;
    }

    @Test
    void startSeatsEquippedBotsOfTheChosenCast() {
        try (TestServer test = TestServer.fresh("mission-start")) {
            MissionMap map = MissionMap.build(test);
            // The team choice must come before start; the four names are compared sorted, so spawn
            // order does not matter, and each bot must hold a pistol within 4 blocks of the spawn
            // centre (squared distance 16).
            test.run("left2mine botteam l4d1");
            assertEquals(List.of("Game started."), test.run("left2mine start normal"));
            test.tick(5);
            List<SurvivorBot> bots = bots(test.overworld());
            assertEquals(List.of("Bill", "Francis", "Louis", "Zoey"),
                    bots.stream().map(bot -> bot.character().displayName).sorted().toList());
            for (SurvivorBot bot : bots) {
                assertTrue(bot.getMainHandItem().is(CombatContent.PISTOL.get()));
                assertTrue(bot.distanceToSqr(map.spawn.getCenter()) < 16);
            }
            List<String> status = test.run("left2mine bots status");
            assertEquals(4, status.size());
            // One status line per bot, each not downed and at 100 HP.
            assertTrue(status.stream().allMatch(line -> line.contains("down=false") && line.endsWith("HP 100")), status::toString);
            assertEquals(List.of("Game running. Checkpoint: 0, 65, 0; restarts: 0"), test.run("left2mine status"));
            // A second start while running is refused rather than restarting.
            assertEquals(List.of("A game is already running. Use /left2mine restart or /left2mine stop."),
                    test.run("left2mine start normal"));
        }
    }

    @Test
    void restartStopAndWinDoWhatTheModSays() {
        try (TestServer test = TestServer.fresh("mission-flow")) {
            MissionMap map = MissionMap.build(test);
            ServerLevel level = test.overworld();
            test.run("left2mine start normal");
            test.tick(5);
            // The first roster is kept so the restart can be shown to remove those exact bots.
            List<SurvivorBot> first = bots(level);

            // Restart bumps the restart count to 1 and replaces the four bots with four new ones.
            assertEquals(List.of("Game restarted at the current checkpoint."), test.run("left2mine restart"));
            test.tick(5);
            assertEquals(List.of("Game running. Checkpoint: 0, 65, 0; restarts: 1"), test.run("left2mine status"));
            assertTrue(first.stream().allMatch(Entity::isRemoved), "the old roster leaves");
            assertEquals(4, bots(level).size());

            // A common added by hand at the horde node, not by the director, so the stop check
            // covers every infected in the level.
            CommonInfected mob = new CommonInfected(CombatContent.COMMON.get(), level);
            mob.moveTo(map.hordeSpawn.getX() + 0.5, map.hordeSpawn.getY(), map.hordeSpawn.getZ() + 0.5, 0, 0);
            level.addFreshEntity(mob);
            assertFalse(entities(level, MapLoot.class).isEmpty());
            // Opens the saferoom door so stop can be seen to close it.
            MapRuntime.setDoor(level, map.saferoomDoor, true, false);
            assertEquals(List.of("Game stopped. Map reset."), test.run("left2mine stop"));
            test.tick(5);
            assertEquals(List.of("No game is running."), test.run("left2mine status"));
            assertFalse(level.getBlockState(map.saferoomDoor).getValue(DoorBlock.OPEN), "stop closes the saferoom door");
            assertEquals(List.of(), bots(level));
            assertTrue(mob.isRemoved(), "stop clears the infected");
            assertEquals(List.of(), entities(level, MapLoot.class));
            // Stopping twice gives the idle reply the second time.
            assertEquals(List.of("No game is running."), test.run("left2mine stop"));

            test.run("left2mine start easy");
            test.tick(5);
            // After an easy start, win saves a result with difficulty 1 and four player entries
            // though no human joined, and clears the in-game flag.
            assertEquals(List.of("Mission complete."), test.run("left2mine win"));
            assertFalse(MapSavedData.get(level).inGame());
            var result = MapSavedData.get(level).configuration().getCompound("lastMissionResult");
            assertEquals(1, result.getInt("difficulty"));
            assertEquals(4, result.getList("players", Tag.TAG_COMPOUND).size());
            // A second win finds no campaign running.
            assertEquals(List.of("A campaign must be running to use /left2mine win."), test.run("left2mine win"));
        }
    }
}
