package net.alnolia.left2mine.maps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import local.maphost.MapHost;
import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.client.MapBrowserScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Issue 19: the map browser, reached from the title screen with {@code mapCatalogueUrl} pointed at
 * the stand-in map host over HTTPS, installs a listed map and refuses one whose archive doesn't
 * match its checksum.
 */
class MapHostInstallTest {
    private static MapHost host;
    private static Minecraft minecraft;
    private static Path game;

    @BeforeAll
    static void start() throws Exception {
        Path root = Path.of(System.getProperty("left2mine.testRoot", "target/test-run"), "maphost").toAbsolutePath();
        if (Files.exists(root)) try (var files = Files.walk(root)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
        host = MapHost.start("--port", "0", "--dir", root.resolve("host").toString(), "--author", "Test Mapper",
                "--modes", "campaign,survival", world(root, "harbor", "Harbor Run"),
                "--altered", world(root, "bridge", "Broken Bridge"));
        System.setProperty("javax.net.ssl.trustStore", host.trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", host.trustStorePassword);
        minecraft = TestServer.client("maphost");
        game = minecraft.gameDirectory.toPath();
        // The setting line, as a player edits it, read again as the loader reads an edited config.
        Path config = game.resolve("config/left2mine-maps-client.toml");
        Files.writeString(config, Files.readString(config).replaceAll("mapCatalogueUrl = .*",
                "mapCatalogueUrl = \"" + host.catalogue + "\""));
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        minecraft.disconnect(null);
    }

    @AfterAll
    static void stop() {
        if (host != null) host.close();
    }

    @Test
    void aListedMapDownloadsVerifiesAndInstallsIntoSaves() throws Exception {
        Screen browser = browser();
        search(browser, "Harbor");
        assertEquals(1, rows(browser));
        click(browser, "Download");
        until(browser, () -> widget(browser, "Download Again") != null);

        List<MapSaveStorage.Download> installed = MapSaveStorage.installed(game).stream()
                .filter(download -> download.id().equals("harbor-run")).toList();
        assertEquals(1, installed.size());
        assertEquals("1.0.0", installed.getFirst().version());
        Path world = MapSaveStorage.directory(game).resolve(installed.getFirst().folder());
        assertTrue(Files.isRegularFile(world.resolve(MapSaveStorage.RECEIPT)));
        assertEquals("Harbor Run", NbtIo.readCompressed(world.resolve("level.dat"), NbtAccounter.unlimitedHeap())
                .getCompound("Data").getString("LevelName"));
        assertTrue(shown(browser).contains("Downloaded: version 1.0.0"), () -> String.join("\n", shown(browser)));
    }

    @Test
    void anArchiveThatDoesNotMatchItsChecksumIsRefused() throws Exception {
        Screen browser = browser();
        search(browser, "Broken Bridge");
        click(browser, "Download");
        until(browser, () -> shown(browser).stream().anyMatch(text -> text.startsWith("Install failed")));

        assertTrue(shown(browser).contains("Install failed: The map checksum does not match. Please retry."),
                () -> String.join("\n", shown(browser)));
        assertTrue(MapSaveStorage.installed(game).stream().noneMatch(download -> download.id().equals("broken-bridge")));
        try (var saves = Files.list(MapSaveStorage.directory(game))) {
            assertTrue(saves.noneMatch(folder -> folder.getFileName().toString().startsWith("L2M-broken-bridge")));
        }
    }

    /** A world folder the host is given: its level.dat, as a 1.21.1 world under that name. */
    private static String world(Path root, String folder, String name) throws Exception {
        Path world = Files.createDirectories(root.resolve("worlds").resolve(folder));
        NbtIo.writeCompressed(TagParser.parseTag("{Data:{DataVersion:3955,Version:{Id:3955,Name:\"1.21.1\"},LevelName:\""
                + name + "\",GameType:1,SpawnX:4,SpawnY:-60,SpawnZ:-2}}"), world.resolve("level.dat"));
        return world.toString();
    }

    /** Title screen, Browse Maps, and the catalogue listed: both maps with their details. */
    private static Screen browser() {
        minecraft.setScreen(null);
        click(minecraft.screen, "Browse Maps");
        Screen browser = minecraft.screen;
        assertTrue(browser instanceof MapBrowserScreen, String.valueOf(browser));
        until(browser, () -> rows(browser) == 2);
        List<String> shown = shown(browser);
        assertTrue(shown.containsAll(List.of("Harbor Run", "Broken Bridge", "Test Mapper", "Campaign / Survival")),
                () -> String.join("\n", shown));
        return browser;
    }

    private static void search(Screen screen, String text) {
        screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow()
                .setValue(text);
    }

    private static AbstractWidget widget(Screen screen, String message) {
        return screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(widget -> widget.visible && widget.getMessage().getString().equals(message)).findFirst().orElse(null);
    }

    private static void click(Screen screen, String message) {
        AbstractWidget widget = widget(screen, message);
        assertTrue(widget != null && widget.active, message + " in " + shown(screen));
        assertTrue(screen.mouseClicked(widget.getX() + 3, widget.getY() + 3, 0), message);
    }

    private static int rows(Screen screen) {
        return screen.children().stream().filter(ObjectSelectionList.class::isInstance)
                .map(list -> ((ObjectSelectionList<?>) list).children().size()).findFirst().orElse(0);
    }

    /** The text the screen draws in a frame. */
    private static List<String> shown(Screen screen) {
        GuiGraphics graphics = new GuiGraphics(minecraft, null);
        screen.render(graphics, 0, 0, 0);
        return graphics.texts().stream().map(GuiGraphics.Text::text).toList();
    }

    /** Client ticks (which hand the browser's finished jobs back to it) until the condition holds. */
    private static void until(Screen screen, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out; the screen shows:\n" + String.join("\n", shown(screen)));
            minecraft.tick();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
