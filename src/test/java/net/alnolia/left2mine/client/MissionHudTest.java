package net.alnolia.left2mine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The mission's HUD as the player sees it from the client start: the `hud` word after start, around, and in survival. */
class MissionHudTest {
    @Test
    @Timeout(180)
    void theHudShowsTheWeaponHealthTeammatesTipAndSurvivalTimer() {
        Path game = TestClient.game("hud");
        TestClient.world(game, "mission", MissionMap::build);
        List<String> printed = TestClient.run(game, List.of("--quickPlaySingleplayer", "mission"),
                "chat /left2mine start normal", "wait 20", "hud",
                "chat /left2mine bots status", "chat /left2mine tipcreate 2 65 2 -1 Watch out;;Horde ahead",
                "look 0 0", "hud", "look 90 0", "hud", "look 180 0", "hud", "look -90 0", "hud",
                "chat /left2mine stop", "chat /left2mine start survival", "chat /left2mine panicstart", "wait 40", "hud", "quit");

        // Just after start: the pistol's name above the hotbar, its ammo, the player's health, the mod's crosshair.
        List<List<String>> huds = groups(printed, "hud:");
        // The first `hud` print is the one taken just after start.
        List<String> started = huds.getFirst();
        // Positions are exact GUI coordinates, so any change to the HUD layout moves them and
        // fails this.
        assertTrue(started.containsAll(List.of("  text \"Pistol\" at 195,181", "  text \"15 / 15  ∞\" at 243,200",
                "  text \"HEALTH: 100\" at 123,190")), started::toString);
        String layers = started.stream().filter(line -> line.startsWith("  layers ")).findFirst().orElseThrow();
        assertTrue(layers.contains("left2mine:ammunition") && layers.contains("left2mine:survivor_status"), layers);
        // The mod draws its own crosshair, so the vanilla layer must be absent.
        assertFalse(layers.contains("minecraft:crosshair"), layers);

        // Turned around once: each teammate's name tag and health bar, and the tip made beside the player.
        List<String> teammates = printed.stream().filter(line -> line.contains(": action=follow"))
                .map(line -> line.substring("[chat] ".length(), line.indexOf(':'))).toList();
        assertEquals(3, teammates.size(), printed::toString);
        // Groups 1 to 4 are the four looks (0, 90, 180, -90), so a teammate or the tip only has to
        // show in one direction.
        List<String> world = groups(printed, "in the world:").subList(1, 5).stream().flatMap(List::stream).toList();
        for (String name : teammates) assertTrue(world.contains("  text \"" + name + "\""), name + " in " + world);
        // A full health bar: 20 segments of two bars each.
        assertTrue(world.contains("  text \"[" + "||".repeat(20) + "]\""), world::toString);
        assertTrue(world.containsAll(List.of("  text \"Watch out\"", "  text \"Horde ahead\"")), world::toString);

        // Survival: the running timer at twice the size, two seconds after the panic.
        List<String> survival = huds.getLast();
        assertTrue(survival.contains("  text \"Current Time\" at 10,10"), survival::toString);
        // The wait is 40 ticks, two seconds. The pattern allows one to three seconds so that tick
        // timing can drift.
        assertTrue(survival.stream().anyMatch(line -> line.matches("  text \" {2}\\[00:0[1-3]\\.\\d\\d]\" at 20,20")),
                survival::toString);
    }

    /** The lines under each heading line, up to the next line that is not indented. */
    private static List<List<String>> groups(List<String> printed, String heading) {
        // A heading with no indented lines still adds an empty group, so group positions keep
        // matching heading order.
        List<List<String>> groups = new ArrayList<>();
        for (int i = 0; i < printed.size(); i++) {
            if (!printed.get(i).startsWith(heading)) continue;
            List<String> group = new ArrayList<>();
            for (int j = i + 1; j < printed.size() && printed.get(j).startsWith("  "); j++) group.add(printed.get(j));
            groups.add(group);
        }
        return groups;
    }
}
