/*
 * Drives the mission director through server commands and ticks, then scans the overworld's live
 * entities to check where infected appeared and whom they chase. Each test first calls start,
 * which builds the map, sets a target of one player, joins Alice and starts a normal game;
 * director spawn commands only act once a game runs. The all helper filters living entities by
 * class and predicate, and near counts an entity as spawned at a node when it is within two blocks
 * of it. The step helper advances one tick and logs newly appeared wandering commons into a list
 * the test keeps checking.
 */
package net.alnolia.left2mine.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The director on a running mission: one human survivor, no bots, infected spawn nodes behind a wall. */
class DirectorTest {
    /**
     * Rescans every entity on each call, skipping dead and removed ones, so an empty result means
     * none of that kind is alive at this moment.
     */
    private static <T extends Entity> List<T> all(TestServer test, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : test.overworld().getAllEntities())
            if (type.isInstance(entity) && entity.isAlive() && filter.test(type.cast(entity))) found.add(type.cast(entity));
        return found;
    }

    /**
     * Compares squared distance to the block's bottom centre, so under 4.0 means within 2 blocks;
     * an offset of 1.5 blocks gives 2.25 and counts as near.
     */
    private static boolean near(Entity entity, BlockPos node) {
        return entity.distanceToSqr(node.getBottomCenter()) < 4.0;
    }

    /**
     * Returns the built map so tests can compare positions with its nodes, and fails at once
     * unless start answers exactly "Game started.".
     */
    private static MissionMap start(TestServer test) {
        MissionMap map = MissionMap.build(test);
        test.run("left2mine playercount 1");
        test.join("Alice");
        assertEquals(List.of("Game started."), test.run("left2mine start normal"));
        return map;
    }

    /** One tick; records where each wandering common appeared. */
    private static void step(TestServer test, List<Vec3> wanderers) {
        test.tick(1);
        // tickCount 0 keeps only mobs added during this tick, so each wanderer is logged once at
        // its spawn point rather than where it walked; panicked commons, the horde, are left out.
        all(test, CommonInfected.class, mob -> !mob.panic() && mob.tickCount == 0).forEach(mob -> wanderers.add(mob.position()));
    }

    @Test
    void aHordeFollowsItsWarningAroundTheWallToTheSurvivorAndCommonsWanderInAtZombieNodes() {
        try (TestServer test = TestServer.fresh("director-commons")) {
            MissionMap map = start(test);
            ServerPlayer alice = test.overworld().players().get(0);
            List<Vec3> wanderers = new ArrayList<>();
            assertEquals(List.of("Horde warning started."), test.run("left2mine director spawn horde"));
            for (int i = 0; i < 39; i++) step(test, wanderers);
            assertTrue(all(test, CommonInfected.class, CommonInfected::panic).isEmpty(), "the horde waits for its warning");
            // After 39 ticks no panicked common may exist, and this loop allows at most 4 more,
            // stopping on the first appearance, so the warning must end between tick 40 and tick
            // 43.
            for (int i = 0; i < 4 && all(test, CommonInfected.class, CommonInfected::panic).isEmpty(); i++) step(test, wanderers);
            List<CommonInfected> horde = all(test, CommonInfected.class, CommonInfected::panic);
            // The count must match CommonDirector.hordeSize(2, false) exactly, so a change to that
            // formula moves this expectation with it.
            assertEquals(CommonDirector.hordeSize(2, false), horde.size());
            assertTrue(horde.stream().allMatch(mob -> near(mob, map.hordeSpawn) && mob.getTarget() == alice));

            // Runs up to 600 ticks and stops on Alice's first damage; the next assertion then
            // needs her last attacker to be a common within 2 blocks.
            for (int i = 0; i < 600 && alice.getHealth() == alice.getMaxHealth(); i++) step(test, wanderers);
            assertTrue(alice.getLastHurtByMob() instanceof CommonInfected mob && mob.distanceTo(alice) < 2,
                    "the horde came around the wall and hurt the survivor");

            // Positions logged since the game began still count; if none yet, waits up to 2000
            // more ticks, and every logged wanderer must have appeared within 2 blocks of some
            // zombie spawn node.
            for (int i = 0; i < 2000 && wanderers.isEmpty(); i++) step(test, wanderers);
            assertTrue(!wanderers.isEmpty() && wanderers.stream().allMatch(pos -> map.zombieSpawns.stream()
                    .anyMatch(node -> pos.distanceToSqr(node.getBottomCenter()) < 4)), wanderers::toString);
        }
    }

    @Test
    void specialsAndBossesComeByCommandAndADisabledFeatureSpawnsNothing() {
        try (TestServer test = TestServer.fresh("director-specials")) {
            MissionMap map = start(test);
            assertEquals(List.of("Infected queued for a hidden spawn."), test.run("left2mine director spawn hunter"));
            assertEquals(List.of("Boss queued for an authored boss spawn."), test.run("left2mine director spawn witch"));
            // Four ticks let the queued hunter and witch spawn before their positions are checked.
            test.tick(4);
            // A hunter rolled as an ambusher takes a hidden zombie node instead of the horde node.
            assertTrue(all(test, SpecialInfected.class, mob -> mob.kind == SpecialKind.HUNTER).stream().anyMatch(mob ->
                    near(mob, map.hordeSpawn) || map.zombieSpawns.stream().anyMatch(node -> near(mob, node))), "hunter at a spawn node");
            assertTrue(all(test, SpecialInfected.class, mob -> mob.kind == SpecialKind.WITCH).stream()
                    .anyMatch(mob -> near(mob, map.bossSpawn)), "witch at the boss node");

            // Smoker and horde are queued and then disabled before any tick passes, so the empty
            // checks after 100 ticks show that disabling also drops spawns already queued.
            test.run("left2mine director spawn smoker");
            test.run("left2mine director spawn horde");
            assertEquals(List.of("Director smoker spawns disabled."), test.run("left2mine director disable smoker"));
            assertEquals(List.of("Director horde spawns disabled."), test.run("left2mine director disable horde"));
            test.tick(100);
            assertTrue(all(test, SpecialInfected.class, mob -> mob.kind == SpecialKind.SMOKER).isEmpty());
            assertTrue(all(test, CommonInfected.class, CommonInfected::panic).isEmpty());
        }
    }
}
