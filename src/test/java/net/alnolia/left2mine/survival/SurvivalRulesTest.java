/*
 * Builds a mission map, adds one joined player and the survivor bots, and checks the rules for
 * being downed, revived, healed and wiped. The first test downs a bot, waits for a teammate to
 * revive it and heals it with a first aid item. It then kills the bot on its last life, checking
 * lives and roster stats along the way. The second test moves the team into the saferoom, downs
 * the player alone and then everyone. Through the status command it checks that only the second
 * case restarts at the checkpoint, with the player back at full health and three bots standing.
 */
package net.alnolia.left2mine.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.map.MapSavedData;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SurvivalRulesTest {
    /**
     * Scans every entity on each call and keeps only living SurvivorBot instances, so the result
     * reflects deaths and respawns at the moment it is called.
     */
    private static List<SurvivorBot> bots(ServerLevel level) {
        List<SurvivorBot> bots = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) if (entity instanceof SurvivorBot bot && bot.isAlive()) bots.add(bot);
        return bots;
    }

    /**
     * Sums the named stat over each missionPlayers roster entry whose name matches.
     * CompoundTag.getInt gives 0 for a missing key, so a stat that was never recorded reads as 0.
     */
    private static int stat(ServerLevel level, String name, String key) {
        var roster = MapSavedData.get(level).configuration().getCompound("missionPlayers");
        return roster.getAllKeys().stream().map(roster::getCompound).filter(entry -> entry.getString("name").equals(name))
                .mapToInt(entry -> entry.getCompound("stats").getInt(key)).sum();
    }

    @Test
    void aDownedSurvivorIsRevivedByATeammateAndAMedkitHeals() {
        try (TestServer test = TestServer.fresh("survival-revive")) {
            MissionMap.build(test);
            ServerLevel level = test.overworld();
            test.join("Hero");
            test.run("left2mine start normal");
            test.run("left2mine director disable");
            test.tick(5);
            // getFirst throws on an empty list, so the test fails here if no bot is alive after
            // five ticks.
            SurvivorBot victim = bots(level).getFirst();
            String name = victim.character().displayName;
            victim.hurt(level.damageSources().generic(), 1000);
            assertTrue(victim.isAlive() && SurvivorState.down(victim), "downed, not killed, while lives remain");
            assertEquals(1, victim.getHealth());
            assertEquals(1, stat(level, name, "incapacitations"));
            // Stops ticking as soon as the bot stands again; 200 ticks is the longest the revive
            // may take.
            for (int i = 0; i < 200 && SurvivorState.down(victim); i++) test.tick(1);
            assertFalse(SurvivorState.down(victim), "a teammate revived the downed bot");
            // The downing cost one life; the medkit below brings the count back to 3.
            assertEquals(2, SurvivorState.lives(victim));
            // The revives of all the other bots add up to 1, so exactly one teammate was credited.
            assertEquals(1, bots(level).stream().filter(bot -> bot != victim)
                    .mapToInt(bot -> stat(level, bot.character().displayName, "revives")).sum());

            victim.setHealth(4);
            SurvivorRuntime.absorption(victim, 0);
            SurvivorBot medic = bots(level).stream().filter(bot -> bot != victim).findFirst().orElseThrow();
            SurvivorActor.item(medic, 2, new ItemStack(CombatContent.FIRST_AID.get()));
            for (int i = 0; i < 400 && victim.getHealth() < 5; i++) test.tick(1);
            assertTrue(victim.getHealth() > 4, "the medkit healed the wounded bot");
            assertEquals(3, SurvivorState.lives(victim), "a medkit restores the lives");

            // Writing lives straight into the state data puts the bot on its last life without
            // more downings.
            SurvivorState.data(victim).putInt("lives", 1);
            victim.hurt(level.damageSources().generic(), 1000);
            assertTrue(victim.isRemoved() || !victim.isAlive(), "on the last life a fatal blow kills");
        }
    }

    @Test
    void allSurvivorsDownIsAWipeThatRestartsAtTheCheckpoint() {
        try (TestServer test = TestServer.fresh("survival-wipe")) {
            MissionMap map = MissionMap.build(test);
            ServerLevel level = test.overworld();
            ServerPlayer hero = test.join("Hero");
            test.run("left2mine start normal");
            test.tick(5);
            // The team walks into the saferoom and the player shuts the entrance behind them.
            hero.teleportTo(level, map.saferoom.getX() + 0.5, map.saferoom.getY(), map.saferoom.getZ() + 0.5, 0, 0);
            for (SurvivorBot bot : bots(level)) bot.teleportTo(map.saferoom.getX() + 0.5, map.saferoom.getY(), map.saferoom.getZ() + 2.5);
            var door = new BlockHitResult(Vec3.atCenterOf(map.saferoomDoor), Direction.EAST, map.saferoomDoor, false);
            // An empty main hand makes useItemOn act on the door block itself.
            hero.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            hero.gameMode.useItemOn(hero, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, door);
            hero.gameMode.useItemOn(hero, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, door);
            assertEquals(List.of("Game running. Checkpoint: 30, 65, 0; restarts: 0"), test.run("left2mine status"));

            hero.hurt(level.damageSources().generic(), 1000);
            assertTrue(SurvivorState.down(hero) && hero.isAlive());
            // Waits two ticks beyond WIPE_DELAY, so any pending wipe would already have happened.
            test.tick(SurvivorRuntime.WIPE_DELAY + 2);
            assertEquals(List.of("Game running. Checkpoint: 30, 65, 0; restarts: 0"), test.run("left2mine status"),
                    "no wipe while a teammate still stands");
            // A bot may have revived the player during the wait, so he is downed again only if he
            // is standing.
            if (!SurvivorState.down(hero)) hero.hurt(level.damageSources().generic(), 1000);
            for (SurvivorBot bot : bots(level)) bot.hurt(level.damageSources().generic(), 1000);
            test.tick(SurvivorRuntime.WIPE_DELAY + 2);
            assertEquals(List.of("Game running. Checkpoint: 30, 65, 0; restarts: 1"), test.run("left2mine status"));
            assertFalse(SurvivorState.down(hero));
            assertEquals(20, hero.getHealth());
            // A squared distance under 4 means the player is within 2 blocks of the saferoom
            // centre.
            assertTrue(hero.distanceToSqr(map.saferoom.getCenter()) < 4);
            assertEquals(3, bots(level).size());
            assertTrue(bots(level).stream().noneMatch(SurvivorState::down));
        }
    }
}
