/*
 * Checks the HUD crosshair's gap, arm and width worked out from a weapon spread, view width and
 * field of view, and how the shown spread eases between ticks from the spread held in a pistol's
 * custom data.
 */
package net.alnolia.left2mine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;

class CombatHudTest {
    @Test
    void theCrosshairProjectsTheSpreadThroughTheView() {
        // 3 degrees of a 90 degree view 1920 px wide are 64 px: a gap of 25, the arm capped at 1.25% of the width.
        assertEquals(new CombatHud.Crosshair(25, 24, 2), CombatHud.crosshair(WeaponSpec.PISTOL, 3F, 1920, 90));
        // A NaN field of view here gives the same crosshair as 90 degrees.
        assertEquals(new CombatHud.Crosshair(25, 24, 2), CombatHud.crosshair(WeaponSpec.PISTOL, 3F, 1920, Double.NaN));
        // A NaN spread gives a gap of 2 and an arm of 15, against the 25 and 24 of a 3 degree
        // spread.
        assertEquals(new CombatHud.Crosshair(2, 15, 2), CombatHud.crosshair(WeaponSpec.PISTOL, Float.NaN, 1920, 90));
    }

    @Test
    void theShownSpreadEasesOverOneTickAndJumpsAfterAShot() {
        // A running client is set up before the pistol is made; the Minecraft it returns is not
        // used.
        TestServer.client("hud");
        ItemStack pistol = new ItemStack(CombatContent.PISTOL.get());
        spread(pistol, 2F, 15);
        assertEquals(2F, CombatHud.renderSpread(pistol, 0F));
        spread(pistol, 4F, 15);
        // Right after the spread changes from 2 to 4, a partial tick of 0 still shows the old 2.
        assertEquals(2F, CombatHud.renderSpread(pistol, 0F));
        // At partial tick 0.4 the shown spread is 2 + (4 - 2) * 0.4 = 2.8.
        assertEquals(2.8F, CombatHud.renderSpread(pistol, 0.4F), 1.0E-5F);
        assertEquals(4F, CombatHud.renderSpread(pistol, 1F));
        // Ammo drops from 15 to 14 here, marking a shot together with the new spread of 6.
        spread(pistol, 6F, 14);
        assertEquals(6F, CombatHud.renderSpread(pistol, 1F));
    }

    /**
     * Replaces the stack's custom data with a tag holding only spread and ammo.
     */
    private static void spread(ItemStack stack, float spread, int ammo) {
        CompoundTag state = new CompoundTag();
        state.putFloat("spread", spread);
        state.putInt("ammo", ammo);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
    }
}
