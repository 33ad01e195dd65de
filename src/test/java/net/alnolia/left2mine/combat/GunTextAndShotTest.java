/*
 * Checks the pistol's tooltip and a single shot fired through GunItem.handle on a fresh server. A
 * zombie stands four blocks in front of the player, and the two face each other. A listener on the
 * NeoForge event bus records each incoming damage source for that zombie. The test then checks
 * that there was exactly one hit, its damage type and attacker, that the zombie lost health, and
 * that one round left the magazine.
 */
package net.alnolia.left2mine.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.alnolia.left2mine.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.junit.jupiter.api.Test;

class GunTextAndShotTest {
    @Test
    void aPistolReadsInEnglishAndItsShotHurtsWithTheShotDamageType() {
        try (TestServer test = TestServer.fresh("gun")) {
            ItemStack pistol = new ItemStack(CombatContent.PISTOL.get());
            List<Component> tooltip = new ArrayList<>();
            // appendHoverText fills the list, and its first line is the ammo line of a fresh
            // pistol.
            pistol.getItem().appendHoverText(pistol, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
            assertEquals("Ammo: 15 / 15, reserve: unlimited", tooltip.get(0).getString());

            ServerLevel level = test.overworld();
            BlockPos spawn = level.getSharedSpawnPos();
            ServerPlayer player = test.join("Shooter");
            // The +0.5 puts the player in the middle of the block. Yaw 0 faces +Z, toward the
            // zombie placed at z + 4.5.
            player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0F, 0F);
            player.setItemInHand(InteractionHand.MAIN_HAND, pistol);
            Zombie zombie = EntityType.ZOMBIE.create(level);
            // Yaw 180 turns the zombie back toward the player.
            zombie.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 4.5, 180F, 0F);
            level.addFreshEntity(zombie);
            List<DamageSource> hits = new ArrayList<>();
            // The identity check ignores damage to any other entity in the world.
            NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
                if (event.getEntity() == zombie) hits.add(event.getSource());
            });
            // The fire action as the gun's payload handler passes it on.
            assertTrue(GunItem.handle(player, new GunAction(player.getInventory().selected, 0)));
            assertEquals(1, hits.size());
            // The source is matched by its damage-type registry key. msgId is the key its death
            // message is built from.
            assertTrue(hits.get(0).is(ResourceKey.create(Registries.DAMAGE_TYPE, CombatContent.id("shot"))));
            assertEquals("left2mine.shot", hits.get(0).type().msgId());
            assertSame(player, hits.get(0).getEntity());
            assertTrue(zombie.getHealth() < zombie.getMaxHealth());
            // The magazine dropped from 15 to 14, so exactly one round was spent.
            assertEquals(14, GunItem.ammo(pistol));
        }
    }
}
