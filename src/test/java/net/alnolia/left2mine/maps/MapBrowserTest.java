/*
 * Drives a scripted game client against a local map host that serves two maps over HTTPS, and
 * checks what the Browse Maps screens show and what lands in the client's saves. start() builds
 * the shared client game folder, its config and the host once for both tests, and stop() closes
 * the host. Each test runs the client with a list of commands, splits the printed output into
 * screens with screens(), looks for drawn text with shown() and then checks the saves through
 * MapSaveStorage.
 */
package net.alnolia.left2mine.maps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import local.maphost.MapHost;
import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * From the client start: with {@code mapCatalogueUrl} pointed at the stand-in map host over HTTPS, the
 * title screen's Browse Maps lists the host's maps; one found by search installs into saves, is shown installed
 * and is played from the world list; one whose archive doesn't match its checksum is refused.
 */
class MapBrowserTest {
    /**
     * Both tests share these fields, which start() sets once; host stays null if start() fails
     * before creating it, and stop() allows for that.
     */
    private static MapHost host;
    private static Path game;

    @BeforeAll
    static void start() throws Exception {
        game = TestClient.game("map-browser");
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is then closed so the
        // host can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The setting line, read at the client start; the first start builds the mission map the host serves.
        Files.createDirectories(game.resolve("config"));
        // The URL carries the chosen port, so the client's catalogue request reaches the host
        // started below.
        Files.writeString(game.resolve("config/left2mine-maps-client.toml"),
                "mapCatalogueUrl = \"https://localhost:" + port + "/catalogue.json\"\n");
        TestClient.world(game, "harbor", MissionMap::build);
        Path hostDir = TestClient.game("map-browser-host");
        // Moving the built world out of the client's saves leaves the client with no copy of it,
        // so any copy found there later came from the download.
        Path world = Files.move(game.resolve("saves/harbor"), hostDir.resolve("harbor"));
        // Both entries publish the same world; Broken Bridge is served with --altered, and the
        // second test expects its archive to fail the checksum.
        host = MapHost.start("--port", String.valueOf(port), "--dir", hostDir.toString(), "--author", "Test Mapper",
                "--name", "Harbor Run", "--modes", "campaign,survival", world.toString(),
                "--name", "Broken Bridge", "--altered", world.toString());
        // These JVM-wide properties point TLS at the host's trust store, so HTTPS connections that
        // use the default trust settings accept the host's certificate.
        System.setProperty("javax.net.ssl.trustStore", host.trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", host.trustStorePassword);
    }

    @AfterAll
    static void stop() {
        if (host != null) host.close();
    }

    @Test
    @Timeout(120)
    void aMapFoundBySearchInstallsIntoSavesAndIsPlayedFromTheWorldList() throws Exception {
        // The script holds four screen commands, one for each screen checked below: the full list,
        // the search result, the screen after the download and the world list.
        List<String> printed = TestClient.run(game, List.of(), "click Browse Maps", "wait 60", "screen",
                "click Search maps", "type harbor", "screen", "click Download", "wait 40", "screen",
                "click Singleplayer Worlds", "wait 10", "screen", "click Harbor Run", "click Play Selected World",
                "wait 40", "chat /left2mine start normal", "wait 20", "quit");
        List<List<String>> screens = screens(printed);
        assertEquals(4, screens.size(), printed::toString);
        // Before any search both maps are listed and Broken Bridge is selected; Harbor Run shows
        // both of its modes.
        assertTrue(screens.get(0).containsAll(List.of("    entry \"Broken Bridge, Test Mapper, Campaign\" (selected)",
                "    entry \"Harbor Run, Test Mapper, Campaign / Survival\"")), printed::toString);
        assertEquals(List.of("    entry \"Harbor Run, Test Mapper, Campaign / Survival\" (selected)"),
                screens.get(1).stream().filter(line -> line.startsWith("    entry")).toList(), printed::toString);
        assertTrue(screens.get(2).contains("  button \"Download Again\"")
                && shown(screens.get(2), "Downloaded: version 1.0.0"), printed::toString);

        List<MapSaveStorage.Download> installed = MapSaveStorage.installed(game);
        // Exactly one map is installed, under the id and version the host gave it, and its folder
        // holds the receipt file.
        assertEquals(List.of("harbor-run 1.0.0"), installed.stream().map(map -> map.id() + " " + map.version()).toList());
        String folder = installed.getFirst().folder();
        assertTrue(Files.isRegularFile(MapSaveStorage.directory(game).resolve(folder).resolve(MapSaveStorage.RECEIPT)));
        // The world list names the map and shows its folder name followed by a space and an
        // opening bracket.
        assertTrue(screens.get(3).getFirst().equals("screen: SelectWorldScreen \"Select World\"")
                && shown(screens.get(3), "Harbor Run") && shown(screens.get(3), folder + " ("), printed::toString);
        // This chat line shows the start command ran in the downloaded world.
        assertTrue(printed.contains("[chat] Game started."), printed::toString);
    }

    @Test
    @Timeout(120)
    void anArchiveThatDoesNotMatchItsChecksumIsRefusedAndNothingInstalls() throws Exception {
        List<String> printed = TestClient.run(game, List.of(), "click Browse Maps", "wait 60", "click Broken Bridge",
                "click Download", "wait 40", "screen", "quit");
        List<String> screen = screens(printed).getFirst();
        // After the refusal the plain Download button is shown again, not Download Again.
        assertTrue(shown(screen, "Install failed: The map checksum does not match. Please retry.")
                && screen.contains("  button \"Download\""), printed::toString);
        assertTrue(MapSaveStorage.installed(game).stream().noneMatch(map -> map.id().equals("broken-bridge")));
        try (var saves = Files.list(MapSaveStorage.directory(game))) {
            // No save folder starting with L2M-broken-bridge was left behind, so a refused
            // download installs nothing, even in part.
            assertTrue(saves.noneMatch(save -> save.getFileName().toString().startsWith("L2M-broken-bridge")));
        }
    }

    /** Each "screen" the run printed: its first line and the indented lines under it. */
    private static List<List<String>> screens(List<String> printed) {
        List<List<String>> screens = new ArrayList<>();
        for (String line : printed) {
            // Lines before the first screen, and lines without the two-space indent such as chat,
            // belong to no screen and are dropped.
            if (line.startsWith("screen:")) screens.add(new ArrayList<>(List.of(line)));
            else if (line.startsWith("  ") && !screens.isEmpty()) screens.getLast().add(line);
        }
        return screens;
    }

    /** Whether the screen drew this text (a "text" line). */
    private static boolean shown(List<String> screen, String text) {
        // This is a prefix match, so text that goes on past the given string still counts; the
        // world-list check relies on it for the folder name.
        return screen.stream().anyMatch(line -> line.startsWith("  text \"" + text));
    }
}
