/*
 * Starts a normal mission on the built map with one player, then checks the loot at item spawn
 * nodes and at the saferoom. It also checks that the ammo pile refills the reserve of a gun held
 * by the player and then of one held by a bot. loot gathers the MapLoot entities around a node.
 * emptied builds a gun whose "storage" value is 0.
 */
package net.alnolia.left2mine.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.survival.HealingItem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class MapSuppliesTest {
    private static List<ItemStack> loot(ServerLevel level, BlockPos node) {
        // Growing the node's one-block box by 1.5 catches items dropped on it or beside it.
        return level.getEntitiesOfClass(MapLoot.class, new AABB(node).inflate(1.5)).stream().map(MapLoot::getItem).toList();
    }

    private static ItemStack emptied(WeaponSpec spec) {
        ItemStack gun = new ItemStack(CombatContent.gun(spec));
        // initialize runs first so that the state read next holds the gun's starting values. The
        // change to "storage" takes effect only once it is written back as CUSTOM_DATA.
        GunItem.initialize(gun);
        var state = GunItem.state(gun);
        state.putInt("storage", 0);
        gun.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
        return gun;
    }

    @Test
    void itemSpawnNodesFillWithTheirPresetAndTheAmmoPileRefillsGuns() {
        try (TestServer test = TestServer.fresh("map-supplies")) {
            MissionMap map = MissionMap.build(test);
            ServerLevel level = test.overworld();
            ServerPlayer hero = test.join("Hero");
            test.run("left2mine start normal");
            // The two ticks come after the start so that its loot exists before it is counted.
            test.tick(2);
            // Amount 0 means one item per survivor (the player and three bots), for each preset.
            List<ItemStack> start = loot(level, map.itemSpawns.get(0));
            Set<WeaponSpec> tier1 = Set.of(WeaponSpec.SMG, WeaponSpec.SILENCED_SMG, WeaponSpec.CHROME_SHOTGUN, WeaponSpec.PUMP_SHOTGUN);
            // Any mix of the four tier-one specs counts toward the four.
            assertEquals(4, start.stream().filter(stack -> stack.getItem() instanceof GunItem gun && tier1.contains(gun.spec)).count(), start::toString);
            assertTrue(start.stream().filter(stack -> stack.getItem() instanceof HealingItem).count() >= 4, start::toString);
            List<ItemStack> saferoom = loot(level, map.saferoomItem);
            // Every item at the saferoom node must be a healing item, and there must be at least
            // four of them.
            assertTrue(saferoom.size() >= 4 && saferoom.stream().allMatch(stack -> stack.getItem() instanceof HealingItem), saferoom::toString);

            ItemStack smg = emptied(WeaponSpec.SMG);
            hero.getInventory().setItem(0, smg);
            // Selecting slot 0 makes the emptied SMG the main-hand item that useItemOn uses.
            hero.getInventory().selected = 0;
            // The hit is on the top face of the pile block, at its centre, which acts as the
            // player's right click on the pile.
            hero.gameMode.useItemOn(hero, level, smg, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(map.ammoPile), Direction.UP, map.ammoPile, false));
            assertEquals(WeaponSpec.SMG.ammo.reserve(), GunItem.reserve(smg), "the player's click refilled the reserve");

            // Loot is cleared first so that the bot has nothing to swap its gun for.
            level.getEntitiesOfClass(MapLoot.class, new AABB(map.spawn).inflate(40)).forEach(MapLoot::discard);
            // This takes the first bot within eight blocks of the map spawn.
            SurvivorBot bot = level.getEntitiesOfClass(SurvivorBot.class, new AABB(map.spawn).inflate(8)).getFirst();
            ItemStack shotgun = emptied(WeaponSpec.PUMP_SHOTGUN);
            bot.inventory.set(0, shotgun);
            // The loop runs for up to 200 ticks and ends early once the reserve is no longer 0.
            for (int i = 0; i < 200 && GunItem.reserve(shotgun) == 0; i++) {
                // distanceToSqr > 2 means more than about 1.41 blocks from the pile's centre. When
                // that happens, the bot is put back one block south of the pile at y 65.
                if (bot.distanceToSqr(map.ammoPile.getCenter()) > 2) bot.teleportTo(map.ammoPile.getX() + 0.5, 65, map.ammoPile.getZ() + 1.5);
                test.tick(1);
            }
            assertEquals(WeaponSpec.PUMP_SHOTGUN.ammo.reserve(), GunItem.reserve(shotgun), "a bot beside the pile refills its gun");
        }
    }
}
