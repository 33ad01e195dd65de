/*
 * Starts a test server and checks that loading the mod registered its pistol item and survivor bot
 * entity under the left2mine namespace and wrote the director config file into the test root.
 */
package net.alnolia.left2mine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.combat.CombatContent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class LoaderTest {
    @Test
    void loadingTheModFillsItsRegistries() {
        // Try-with-resources closes the server even when an assertion fails.
        try (TestServer test = TestServer.open("loader")) {
            // The item and entity registries are defaulted, so an unregistered id would return
            // their default entry and fail this comparison.
            assertEquals(CombatContent.PISTOL.get(),
                    BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("left2mine", "pistol")));
            assertEquals(BotContent.SURVIVOR.get(),
                    BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("left2mine", "survivor_bot")));
            // The director's settings are written as their own config file when the mod loads.
            assertTrue(java.nio.file.Files.exists(java.nio.file.Path.of(System.getProperty("left2mine.testRoot"), "config", "left2mine-director.toml")));
        }
    }
}
