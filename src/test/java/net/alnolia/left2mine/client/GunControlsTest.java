package net.alnolia.left2mine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestClient;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The gun as the player works it from the client start: a shot, a reload, the sniper's scope and the flashlight, on keys. */
class GunControlsTest {
    /** Alone (no bots to shoot first) and with the director off, so nothing but the player's shots kills the boomer. */
    private static final List<String> ALONE = List.of("chat /left2mine playercount 1", "chat /left2mine start normal", "wait 20",
            "chat /left2mine director disable");

    @Test
    @Timeout(120)
    void aShotKillsTheBoomerInTheLineOfFireAndTakesARound() {
        List<String> lines = new ArrayList<>(ALONE);
        // The boomer comes through the gap in the wall and stops about 4.6 blocks away, a little south of east, to be sick.
        lines.addAll(List.of("chat /left2mine director spawn boomer", "wait 230"));
        // Yaw -76 is east turned a little toward south, and pitch 8 looks slightly down; four
        // shots, 6 ticks apart.
        for (int shot = 0; shot < 4; shot++) lines.addAll(List.of("look -76 8", "attack", "wait 6"));
        lines.addAll(List.of("hud", "quit"));
        List<String> printed = run("shot", lines);

        assertTrue(printed.contains("[chat] Player killed Boomer."), printed::toString);
        String ammo = hud(printed, 0).stream().filter(line -> line.contains(" / 15  ∞")).findFirst().orElseThrow();
        // The number between the opening quote and " / ": a line reading text "11 / 15  ∞" gives
        // 11.
        int left = Integer.parseInt(ammo.substring("  text \"".length(), ammo.indexOf(" / ")).strip());
        assertTrue(left < 15, ammo);
    }

    @Test
    @Timeout(120)
    void theReloadKeyFillsTheMagazineTheScopeZoomsAndTheFlashlightClicks() {
        // Copy-on-write, so adds from whichever thread posts the event don't disturb the read at
        // the end.
        List<Double> fov = new CopyOnWriteArrayList<>();
        // Lowest priority sees the view angle after every other listener has changed it. Only
        // events that used the configured angle are recorded.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ViewportEvent.ComputeFov event) -> {
            if (event.usedConfiguredFov()) fov.add(event.getFOV());
        });
        List<String> lines = new ArrayList<>(ALONE);
        // The first hud comes 2 ticks into the reload and the second 40 ticks later. Three sounds
        // answers follow the flashlight, then three more follow the scope.
        lines.addAll(List.of("attack", "wait 5", "key key.left2mine.reload", "wait 2", "hud", "wait 40", "hud",
                "key key.left2mine.flashlight", "sounds", "sounds", "sounds",
                "chat /give @s left2mine:sniperrifle", "key key.hotbar.1", "wait 30", "key key.left2mine.scope", "sounds", "sounds", "sounds",
                "quit"));
        List<String> printed = run("reload", lines);

        // Reloading after one shot, then the magazine full again.
        assertTrue(shows(hud(printed, 0), "Reloading...") && shows(hud(printed, 0), "14 / 15  ∞"), printed::toString);
        assertTrue(shows(hud(printed, 1), "15 / 15  ∞") && !shows(hud(printed, 1), "Reloading..."), printed::toString);
        // The flashlight turned on: the server's click.
        List<String> sounds = sounds(printed);
        // Answers 0 to 2 followed the flashlight key and 3 to 5 the scope key; there must be at
        // least six.
        assertTrue(sounds.subList(0, 3).stream().anyMatch(heard -> heard.contains("left2mine:flashlight")), sounds::toString);
        // The scope: its zoom sound, and the view narrowed to the scope's 30.5 degrees.
        assertTrue(sounds.subList(3, 6).stream().anyMatch(heard -> heard.contains("left2mine:sniperrifle_zoom")), sounds::toString);
        // The narrowest view recorded, within 0.01 of 30.54.
        assertEquals(30.54, fov.stream().mapToDouble(Double::doubleValue).min().orElseThrow(), 0.01, fov::toString);
    }

    private static List<String> run(String name, List<String> lines) {
        Path game = TestClient.game("gun-" + name);
        // The map is built and saved in one run, then quick-played in a second run on the same
        // game folder.
        TestClient.world(game, "mission", MissionMap::build);
        return TestClient.run(game, List.of("--quickPlaySingleplayer", "mission"), lines.toArray(String[]::new));
    }

    private static boolean shows(List<String> hud, String text) {
        // The closing quote is part of the match, so "14 / 15  ∞" must be the whole text.
        return hud.stream().anyMatch(line -> line.startsWith("  text \"" + text + "\""));
    }

    /** The lines of the n-th "hud" answer. */
    private static List<String> hud(List<String> printed, int n) {
        // n counts from 0; an index past the last answer throws.
        return answers(printed, "hud:").get(n);
    }

    /** Each "sounds" answer, its lines joined. */
    private static List<String> sounds(List<String> printed) {
        return answers(printed, "sounds:").stream().map(answer -> String.join("\n", answer)).toList();
    }

    /**
     * An answer is the run of lines indented by two spaces right after its heading; a heading with
     * none gives an empty answer.
     */
    private static List<List<String>> answers(List<String> printed, String heading) {
        List<List<String>> answers = new ArrayList<>();
        for (int i = 0; i < printed.size(); i++) {
            if (!printed.get(i).startsWith(heading)) continue;
            List<String> answer = new ArrayList<>();
            for (int j = i + 1; j < printed.size() && printed.get(j).startsWith("  "); j++) answer.add(printed.get(j));
            answers.add(answer);
        }
        return answers;
    }
}
