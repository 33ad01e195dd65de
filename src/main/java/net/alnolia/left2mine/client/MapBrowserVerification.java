/*
 * Runs a scripted, tick-by-tick walkthrough of the map browser and the world selection screens,
 * clicking buttons and typing into search boxes the way a user would, but only when the report
 * system property is set. The client tick handler steps through a numbered stage switch. A stage
 * may return early until its screen, button or delay is ready, and then runs its checks and calls
 * next, which resets the per-stage age counter. startFixture seeds colliding legacy world folders
 * and starts a loopback HTTP server that serves a generated catalogue, zip archive and icon. Any
 * stage that sets capture gets a screenshot from the render handler on the next frame. A failed
 * check throws, which writes FAIL and a failure screenshot and stops the client; reaching the last
 * stage writes PASS reports and stops the client.
 */
package net.alnolia.left2mine.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelSummary;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.maps.MapSaveStorage;
import net.alnolia.left2mine.session.GameSessions;

/**
 * Subscribed on the client side only. All state is static because the tick and render handlers
 * share it across ticks and frames.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class MapBrowserVerification {
    /**
     * When this property is absent both handlers return at once. When it is set, its parent
     * directory also receives the screenshots and the extra report files.
     */
    private static final String REPORT = System.getProperty("left2mine.mapBrowserReport");
    /**
     * Loopback server created by startFixture; stopped on both pass and fail.
     */
    private static HttpServer host;
    /**
     * Index into the tick switch; only next() advances it.
     */
    private static int stage;
    /**
     * Total ticks across all stages. It is counted only once the overlay is gone and the title
     * screen has been reached, and passing 2400 fails the run.
     */
    private static int ticks;
    /**
     * Ticks spent in the current stage. It is incremented before the switch, so the first tick of
     * a stage sees 1; stages wait for values such as 15, 30 or 40 before acting.
     */
    private static int age;
    /**
     * Name of a pending screenshot. render writes it as capture + ".png" on the next frame and
     * clears it, so each request yields one file.
     */
    private static String capture;
    /**
     * Set after pass or fail so neither handler acts again, even while the client is stopping.
     */
    private static boolean finished;
    /**
     * Read by the HTTP handler when it builds the catalogue; once stage 21 sets it, later fetches
     * return an empty maps array.
     */
    private static boolean empty;
    /**
     * Per-run marker made from the first 8 characters of a random UUID. It is the catalogue id of
     * map 0 and the suffix of the legacy folders, so downloads() and the migration checks see only
     * worlds created by this run.
     */
    private static final String ID =
            "browser-check-" + UUID.randomUUID().toString().substring(0, 8);
    private static String base;
    /**
     * Save folder names of the first and second downloads. Later stages find each world by typing
     * the last 8 characters of the name into the list search.
     */
    private static String firstFolder;
    private static String secondFolder;
    /**
     * Title screen captured in stage 0; it is reused as the parent screen when disconnecting and
     * when reopening world selection.
     */
    private static Left2MineTitleScreen menu;
    /**
     * Bytes generated by startFixture: the compressed level data written into every fixture world,
     * and the PNG that stage 15 compares with the downloaded icon.png.
     */
    private static byte[] templateLevel, worldIcon;

    /**
     * Called after every client tick; each call runs at most one step of the current stage.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (REPORT == null || finished) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Waits while a loading overlay is shown, and before stage 0 until the title screen is
        // open. These waits do not count toward the timeout because they return before ticks is
        // incremented.
        if (mc.getOverlay() != null
                || (stage == 0 && !(mc.screen instanceof Left2MineTitleScreen))) {
            return;
        }
        try {
            // At the usual 20 client ticks per second, 2400 ticks gives the whole script about two
            // minutes.
            if (++ticks > 2400) {
                throw new IllegalStateException("Browser verification timed out at stage " + stage);
            }
            age++;
            // On the first tick of every stage the report is overwritten with RUNNING and the
            // stage number, so a run that hangs or is killed still shows the last stage it
            // reached.
            if (age == 1) {
                Files.createDirectories(Path.of(REPORT).getParent());
                Files.writeString(Path.of(REPORT), "RUNNING stage " + stage + "\n");
            }
            Path game = mc.gameDirectory.toPath();
            switch (stage) {
                case 0 -> {
                    Files.createDirectories(Path.of(REPORT).getParent());
                    Files.writeString(Path.of(REPORT), "RUNNING\n");
                    // Refuses to continue unless the absolute game directory contains
                    // "map-browser-client", because later stages create and delete worlds under
                    // saves.
                    check(
                            game.toAbsolutePath()
                                    .normalize()
                                    .toString()
                                    .contains("map-browser-client"),
                            "Disposable client directory");
                    // Sets render distance to 2 and simulation distance to 5 before any world is
                    // opened.
                    mc.options.renderDistance().set(2);
                    mc.options.simulationDistance().set(5);
                    // Must run before the property is set, because base is assigned inside
                    // startFixture once the port is known.
                    startFixture();
                    System.setProperty(
                            "left2mine.mapBrowserCatalogue", base + "/catalogue.json");
                    menu = (Left2MineTitleScreen) mc.screen;
                    // The click is handled synchronously, so the screen type can be checked on the
                    // very next line.
                    click("menu.browsemaps");
                    check(mc.screen instanceof MapBrowserScreen, "Main menu opens browser");
                    next();
                }
                case 1 -> {
                    // Waits until the catalogue has loaded (the download button becomes active)
                    // and at least 15 ticks have passed. On tick 15 the stage only requests a
                    // screenshot; the searches run on tick 16.
                    if (!button("left2mine.maps.download").active || age < 15) {
                        return;
                    }
                    // The fixture serves nine maps while empty is false.
                    check(rows() == 9, "Nine catalogue maps shown");
                    bounds();
                    if (age == 15) {
                        capture = "browser";
                        return;
                    }
                    // "Rooftop" matches only map 1, "Rooftop Survival". "Community Mapper" is the
                    // author of every map except map 2 ("Future Author"), which gives 8 rows.
                    search().setValue("Rooftop");
                    check(rows() == 1, "Name search");
                    search().setValue("Community Mapper");
                    check(rows() == 8, "Author search");
                    search().setValue("");
                    // The filter button is found by the label it shows now. After the one labelled
                    // with the all key is clicked, 8 rows remain: every map except map 1, the only
                    // survival-only map.
                    click("left2mine.maps.all");
                    check(rows() == 8, "Campaign filter");
                    // Map 0 is the only entry with a modes array holding both campaign and
                    // survival, so it must also pass the campaign filter.
                    search().setValue("Bridge Campaign");
                    check(rows() == 1, "Dual-mode map appears in campaign filter");
                    // Reads the narration of the single remaining row, which must name both tags.
                    check(
                            rowNarration().contains("Campaign / Survival"),
                            "Both translated tags displayed and narrated");
                    search().setValue("");
                    // Map 1 (survival) plus dual-mode map 0 gives 2 rows.
                    click("left2mine.maps.campaign");
                    check(rows() == 2, "Survival filter includes dual-mode map");
                    search().setValue("Bridge Campaign");
                    check(rows() == 1, "Dual-mode map appears in survival filter");
                    // "Community Campaign" matches maps 3 to 8, all campaign-only, so 0 rows.
                    search().setValue("Community Campaign");
                    check(rows() == 0, "Campaign-only maps excluded from survival filter");
                    search().setValue("");
                    // Back to the unfiltered view: 9 rows, so dual-mode map 0 is listed once, not
                    // once per tag.
                    click("left2mine.maps.survival");
                    check(rows() == 9, "All filter has no duplicate maps");
                    // Map 2 lists only Minecraft "1.22.0" while every other map lists "1.21.1".
                    // Its button is found by the incompatible label and must be inactive.
                    search().setValue("Future Map");
                    check(
                            !button("left2mine.maps.incompatible").active,
                            "Incompatible download disabled");
                    // Leaves the search on map 0 so the next stages download that map.
                    search().setValue("Bridge Campaign");
                    next();
                }
                case 2 -> {
                    // The fixture sleeps 400 ms before sending the archive, so cancel is clicked
                    // while the download is still running; click() fails if cancel is not shown
                    // and enabled.
                    click("left2mine.maps.download");
                    click("left2mine.maps.cancel");
                    next();
                }
                case 3 -> {
                    // After the cancel, waits until download is enabled again, then starts the
                    // real download.
                    if (!button("left2mine.maps.download").active) {
                        return;
                    }
                    click("left2mine.maps.download");
                    next();
                }
                case 4 -> {
                    // hasButton is tested first because button() throws when no button carries the
                    // label. The download_again label appears once the install is complete.
                    if (!hasButton("left2mine.maps.download_again")
                            || !button("left2mine.maps.download_again").active) {
                        return;
                    }
                    // Only saves installed from this run's map 0 are counted.
                    var installed = downloads();
                    check(installed.size() == 1, "One complete save installed");
                    firstFolder = installed.getFirst().folder();
                    // Checks that the level files and player files were rewritten to the world
                    // spawn before any world is opened.
                    checkDownloadedSpawn(game.resolve("saves").resolve(firstFolder));
                    check(
                            Files.isRegularFile(
                                    game.resolve("saves").resolve(firstFolder).resolve("level.dat")),
                            "Download goes straight into saves");
                    // The receipt written into the save must keep the dual-mode array in the
                    // catalogue's order.
                    var receipt =
                            JsonParser.parseString(
                                            Files.readString(
                                                    game.resolve("saves")
                                                            .resolve(firstFolder)
                                                            .resolve("left2mine-map.json")))
                                    .getAsJsonObject();
                    check(
                            receipt.getAsJsonArray("modes")
                                    .toString()
                                    .equals("[\"campaign\",\"survival\"]"),
                            "Download receipt retains both tags");
                    // Marker file that proves, in stages 6 and 14, that the first copy is left
                    // untouched by later downloads and deletions.
                    Files.writeString(
                            game.resolve("saves").resolve(firstFolder).resolve("progress.txt"),
                            "first download progress");
                    // capture and next happen on the same tick; the screenshot is taken on the
                    // next rendered frame, whatever stage is running by then.
                    capture = "download-again";
                    next();
                }
                case 5 -> {
                    click("left2mine.maps.download_again");
                    next();
                }
                case 6 -> {
                    // download_again becomes active again once the second install has finished.
                    if (!button("left2mine.maps.download_again").active) {
                        return;
                    }
                    var installed = downloads();
                    check(installed.size() == 2, "Repeat download creates another save");
                    // The second copy is whichever installed folder is not the first one.
                    secondFolder =
                            installed.stream()
                                    .filter(d -> !d.folder().equals(firstFolder))
                                    .findFirst()
                                    .orElseThrow()
                                    .folder();
                    check(
                            !Files.exists(
                                    game.resolve("saves")
                                            .resolve(secondFolder)
                                            .resolve("progress.txt")),
                            "Second copy is fresh");
                    check(
                            Files.readString(
                                            game.resolve("saves")
                                                    .resolve(firstFolder)
                                                    .resolve("progress.txt"))
                                    .equals("first download progress"),
                            "Repeat download preserves progress");
                    // Shrinks the window to 640 by 480 so that stage 7 checks bounds and takes a
                    // screenshot at a small size.
                    mc.getWindow().setWindowed(640, 480);
                    next();
                }
                case 7 -> {
                    // Gives the resized layout 15 ticks to settle. Tick 15 checks bounds and
                    // requests a screenshot; tick 16 checks bounds again and opens the vanilla
                    // world list.
                    if (age < 15) {
                        return;
                    }
                    bounds();
                    if (age == 15) {
                        capture = "browser-small";
                        return;
                    }
                    click("left2mine.maps.open_singleplayer");
                    next();
                }
                case 8 -> {
                    // Waits until the vanilla world list is open and has loaded rows.
                    if (!(mc.screen instanceof SelectWorldScreen) || rows() == 0) {
                        return;
                    }
                    if (search().getValue().isEmpty()) {
                        var worlds =
                                mc.screen.children().stream()
                                        .filter(ObjectSelectionList.class::isInstance)
                                        .map(ObjectSelectionList.class::cast)
                                        .findFirst()
                                        .orElseThrow();
                        // If the first row is not yet a world entry, retries on a later tick.
                        if (!(worlds.children().getFirst()
                                instanceof WorldSelectionList.WorldListEntry first)) {
                            return;
                        }
                        // The entry keeps its summary in a private field
                        var summaryField = first.getClass().getDeclaredField("summary");
                        summaryField.setAccessible(true);
                        var summary = (LevelSummary) summaryField.get(first);
                        // The second download, made most recently, must sort first in the list.
                        check(
                                summary.getLevelId().equals(secondFolder),
                                "Latest download appears first in vanilla save selection");
                        check(
                                summary.getLevelName().equals("Bridge Campaign"),
                                "Save list uses the browser map name instead of the archived"
                                        + " world name");
                        // The listed last-played time must equal the installedAt value recorded
                        // for the second download.
                        check(
                                summary.getLastPlayed()
                                        == downloads().stream()
                                                .filter(d -> d.folder().equals(secondFolder))
                                                .findFirst()
                                                .orElseThrow()
                                                .installedAt(),
                                "Save list date matches the download time");
                    }
                    // startFixture created legacy-ID folders under left2mine/maps and
                    // left2mine/saves; both must have been moved out.
                    check(
                            !Files.exists(game.resolve("left2mine/maps/legacy-" + ID)),
                            "Old template moved into normal saves");
                    check(
                            !Files.exists(game.resolve("left2mine/saves/legacy-" + ID)),
                            "Old playthrough moved into normal saves");
                    // startFixture wrote progress.txt as "normal" in saves, "played" in
                    // left2mine/saves and "template" in left2mine/maps, all under the same folder
                    // name. Finding all three values among saves folders starting with legacy-ID
                    // shows that none replaced another.
                    var recovered = new HashSet<String>();
                    try (var folders = Files.list(game.resolve("saves"))) {
                        for (var folder :
                                folders.filter(
                                                f ->
                                                        f.getFileName()
                                                                .toString()
                                                                .startsWith("legacy-" + ID))
                                        .toList()) {
                            recovered.add(
                                    Files.readString(folder.resolve("progress.txt")));
                        }
                    }
                    check(
                            recovered.equals(Set.of("normal", "played", "template")),
                            "Migration preserves all three colliding worlds");
                    // Searching by the last 8 characters of the folder name should leave one row;
                    // worldRowReady holds the stage until the filter has been applied.
                    search().setValue(firstFolder.substring(firstFolder.length() - 8));
                    if (!worldRowReady()) {
                        return;
                    }
                    // Selects the row by clicking its text area rather than its icon.
                    clickRow(false);
                    bounds();
                    capture = "normal-save-selection";
                    next();
                }
                case 9 -> {
                    // Opens vanilla Edit for the first copy, where neither conversion button may
                    // appear.
                    click("selectWorld.edit");
                    check(
                            !hasButton("left2mine.maps.convert_to_play")
                                    && !hasButton("left2mine.maps.convert_to_build"),
                            "No conversion buttons");
                    // On the edit screen the first edit box is the world name field, so search()
                    // sets the new name that stage 15 reads back from the world data.
                    search().setValue("Renamed downloaded map");
                    capture = "normal-edit";
                    next();
                }
                case 10 -> {
                    // Saves the edit, which returns to the world list checked in stage 11.
                    click("selectWorld.edit.save");
                    next();
                }
                case 11 -> {
                    if (!(mc.screen instanceof SelectWorldScreen)) {
                        return;
                    }
                    // Selects the second copy and presses Delete, which must open a confirmation
                    // screen rather than delete at once.
                    search().setValue(secondFolder.substring(secondFolder.length() - 8));
                    if (!worldRowReady()) {
                        return;
                    }
                    clickRow(false);
                    click("selectWorld.delete");
                    check(
                            mc.screen instanceof ConfirmScreen,
                            "Vanilla Delete requires confirmation");
                    capture = "normal-delete-confirmation";
                    next();
                }
                case 12 -> {
                    // Cancels the confirmation so stage 13 can prove that the files are still
                    // there.
                    click("gui.cancel");
                    next();
                }
                case 13 -> {
                    if (!(mc.screen instanceof SelectWorldScreen)) {
                        return;
                    }
                    search().setValue(secondFolder.substring(secondFolder.length() - 8));
                    if (!worldRowReady()) {
                        return;
                    }
                    check(
                            Files.isRegularFile(
                                    game.resolve("saves").resolve(secondFolder).resolve("level.dat")),
                            "Cancel keeps downloaded save");
                    // Deletes the second copy again, this time confirming with the delete button.
                    clickRow(false);
                    click("selectWorld.delete");
                    click("selectWorld.deleteButton");
                    next();
                }
                case 14 -> {
                    if (!(mc.screen instanceof SelectWorldScreen)) {
                        return;
                    }
                    // The second folder must be gone and the first copy's marker unchanged.
                    check(
                            !Files.exists(game.resolve("saves").resolve(secondFolder)),
                            "Delete removes only selected copy");
                    check(
                            Files.readString(
                                            game.resolve("saves")
                                                    .resolve(firstFolder)
                                                    .resolve("progress.txt"))
                                    .equals("first download progress"),
                            "Other copy survives deletion");
                    search().setValue(firstFolder.substring(firstFolder.length() - 8));
                    if (!worldRowReady()) {
                        return;
                    }
                    // Selects the first copy and presses the select button to open it.
                    clickRow(false);
                    click("selectWorld.select");
                    next();
                }
                case 15 -> {
                    // A backup prompt may appear before loading; it is skipped and the stage stays
                    // the same until the world has loaded.
                    if (mc.screen instanceof BackupConfirmScreen) {
                        click("selectWorld.backupJoinSkipButton");
                        return;
                    }
                    // Waits for a level and player, and for 40 ticks in this stage, before
                    // inspecting the integrated server.
                    if (mc.level == null || mc.player == null || age < 40) {
                        return;
                    }
                    // The integrated server of the open world; its root path must be the first
                    // copy's folder under saves.
                    var server = mc.getSingleplayerServer();
                    var folder =
                            server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
                    check(
                            folder.equals(
                                    game.resolve("saves")
                                            .resolve(firstFolder)
                                            .toAbsolutePath()
                                            .normalize()),
                            "Downloaded world opens directly from normal saves");
                    check(
                            server.getWorldData().getLevelName().equals("Renamed downloaded map"),
                            "Vanilla edit renamed the downloaded world");
                    // The fixture spawn is block (12, -59, -8); centring on x and z gives 12.5,
                    // -59, -7.5. Both the server player and the client player must be within 0.01
                    // of it.
                    var expectedSpawn = new Vec3(12.5D, -59D, -7.5D);
                    var spawnedPlayer = server.getPlayerList().getPlayer(mc.player.getUUID());
                    check(
                            spawnedPlayer.serverLevel() == server.overworld()
                                    && spawnedPlayer.position().distanceTo(expectedSpawn) < 0.01D
                                    && mc.player.position().distanceTo(expectedSpawn) < 0.01D,
                            "Downloaded player starts at world spawn on client and server");
                    // Runs on the server thread and join blocks until it finishes, so the position
                    // check inside sees the result of the stop.
                    server.submit(
                                    () -> {
                                        // Marks the session as in game before stopping it, then
                                        // checks that stopping leaves the player on the same spawn
                                        // point.
                                        var map = MapSavedData.get(server.overworld());
                                        map.edit(t -> t.putBoolean("inGame", true));
                                        GameSessions.stop(server.overworld());
                                        check(
                                                spawnedPlayer.position().distanceTo(expectedSpawn)
                                                        < 0.01D,
                                                "Download start matches the actual Left 2 Mine stop"
                                                        + " destination");
                                    })
                            .join();
                    // The icon in the opened world must match, byte for byte, the PNG generated by
                    // startFixture.
                    check(
                            Arrays.equals(
                                    worldIcon, Files.readAllBytes(folder.resolve("icon.png"))),
                            "World icon is preserved");
                    // The archived player data carries another game type, yet both the player and
                    // the world default must be Adventure.
                    check(
                            mc.gameMode.getPlayerMode() == GameType.ADVENTURE,
                            "Downloaded player enters Adventure despite archived Creative player"
                                    + " data");
                    check(
                            server.getWorldData().getGameType() == GameType.ADVENTURE,
                            "New players default to Adventure too");
                    var player = server.getPlayerList().getPlayer(mc.player.getUUID());
                    // The fixture player had XpLevel 45, XpTotal 4020 and XpP 0.75; all must be
                    // zero on both the server and the client.
                    check(
                            player.experienceLevel == 0
                                    && player.totalExperience == 0
                                    && player.experienceProgress == 0F
                                    && mc.player.experienceLevel == 0
                                    && mc.player.experienceProgress == 0F,
                            "Downloaded player XP is cleared on server and client");
                    var state = MapSavedData.get(server.overworld());
                    // The archive stored bestSurvivalTime 9000 and lastSurvivalTime 8000, which
                    // must be zero, while survivalspawnX 17 and botTeam must stay as stored.
                    check(
                            state.longValue("bestSurvivalTime") == 0
                                    && state.longValue("lastSurvivalTime") == 0,
                            "Downloaded survival scores are cleared");
                    check(
                            state.intValue("survivalspawnX") == 17
                                    && state.stringValue("botTeam").equals("l4d1"),
                            "Map spawn and bot settings survive score reset");
                    // Queued without waiting: places a gold block at (0, -59, 0), gives 100 XP,
                    // teleports to (40.5, -59, 8.5) and sets the times to 1234 and 1000. Stage 18
                    // expects all of these to survive a save and reload.
                    server.execute(
                            () -> {
                                server.overworld()
                                        .setBlock(
                                                new BlockPos(0, -59, 0),
                                                Blocks.GOLD_BLOCK.defaultBlockState(),
                                                3);
                                player.giveExperiencePoints(100);
                                player.teleportTo(server.overworld(), 40.5, -59, 8.5, 0F, 0F);
                                state.edit(
                                        t -> {
                                            t.putLong("bestSurvivalTime", 1234);
                                            t.putLong("lastSurvivalTime", 1000);
                                        });
                            });
                    capture = "downloaded-world";
                    next();
                }
                case 16 -> {
                    // Waits 5 ticks, then leaves the world and opens the world list directly, with
                    // the title screen as its parent.
                    if (age < 5) {
                        return;
                    }
                    next();
                    mc.level.disconnect();
                    mc.disconnect(menu);
                    mc.setScreen(new SelectWorldScreen(menu));
                }
                case 17 -> {
                    // Finds the first copy again; clicking the icon area opens the world, which
                    // stage 18 waits for.
                    search().setValue(firstFolder.substring(firstFolder.length() - 8));
                    if (!worldRowReady()) {
                        return;
                    }
                    clickRow(true);
                    next();
                }
                case 18 -> {
                    // The same backup-prompt skip and 40-tick wait as in stage 15, for the
                    // reopened world.
                    if (mc.screen instanceof BackupConfirmScreen) {
                        click("selectWorld.backupJoinSkipButton");
                        return;
                    }
                    if (mc.level == null || mc.player == null || age < 40) {
                        return;
                    }
                    check(
                            mc.getSingleplayerServer()
                                    .overworld()
                                    .getBlockState(new BlockPos(0, -59, 0))
                                    .is(Blocks.GOLD_BLOCK),
                            "Reload preserves gameplay progress");
                    var player =
                            mc.getSingleplayerServer()
                                    .getPlayerList()
                                    .getPlayer(mc.player.getUUID());
                    // totalExperience must be exactly the 100 points granted in stage 15.
                    check(
                            player.totalExperience == 100 && player.experienceLevel > 0,
                            "XP earned after download survives reload");
                    // The teleport target from stage 15 must be kept; it is not reset to spawn on
                    // reopening.
                    check(
                            player.position().distanceTo(new Vec3(40.5, -59, 8.5)) < 0.01D,
                            "Reopening an existing download preserves the player's saved position");
                    var state = MapSavedData.get(mc.getSingleplayerServer().overworld());
                    check(
                            state.longValue("bestSurvivalTime") == 1234
                                    && state.longValue("lastSurvivalTime") == 1000,
                            "Survival records earned after download survive reload");
                    check(
                            mc.gameMode.getPlayerMode() == GameType.ADVENTURE,
                            "Adventure persists on reload");
                    next();
                }
                case 19 -> {
                    next();
                    // Leaves the world and shows the saved title screen so the Singleplayer button
                    // can be clicked.
                    mc.level.disconnect();
                    mc.disconnect(menu);
                    mc.setScreen(menu);
                }
                case 20 -> {
                    click("menu.singleplayer");
                    next();
                }
                case 21 -> {
                    if (!(mc.screen instanceof SelectWorldScreen)) {
                        return;
                    }
                    check(
                            rows() > 0,
                            "Singleplayer opens vanilla saves with no Play/Build choice");
                    // Closing the vanilla list must return to the same title screen instance.
                    mc.screen.onClose();
                    check(mc.screen == menu, "World selection returns to main menu");
                    // From now on the fixture serves a catalogue with no maps; the browser opened
                    // next will still show results from an earlier fetch until it is refreshed.
                    empty = true;
                    click("menu.browsemaps");
                    next();
                }
                case 22 -> {
                    if (!button("left2mine.maps.refresh").active) {
                        return;
                    }
                    // On the stage's first tick, or while rows remain, presses refresh and waits.
                    // The stage finishes only when the list is empty and the refresh button is
                    // enabled.
                    if (age == 1 || rows() > 0) {
                        click("left2mine.maps.refresh");
                        return;
                    }
                    check(!button("left2mine.maps.download").active, "Empty catalogue cannot download");
                    capture = "browser-empty";
                    next();
                }
                case 23 -> {
                    mc.screen.onClose();
                    // No route exists for missing.json, so the fixture answers 404 and the browser
                    // has no catalogue.
                    System.setProperty(
                            "left2mine.mapBrowserCatalogue", base + "/missing.json");
                    click("menu.browsemaps");
                    next();
                }
                case 24 -> {
                    // After 30 ticks the failed fetch must leave refresh enabled and download
                    // disabled.
                    if (age < 30) {
                        return;
                    }
                    check(
                            button("left2mine.maps.refresh").active
                                    && !button("left2mine.maps.download").active,
                            "Unavailable catalogue offers retry");
                    capture = "browser-unavailable";
                    next();
                }
                case 25 -> {
                    // Extra reports sit next to the main report; the main report is written last,
                    // so it only reads PASS once the side files exist.
                    Files.writeString(
                            Path.of(REPORT).resolveSibling("download-spawn-checks.txt"),
                            "PASS: Downloaded embedded player, backup and UUID player files start"
                                    + " at the current world spawn in the Overworld, with saved"
                                    + " velocity, fall distance and vehicle cleared. Client and"
                                    + " server load there, matching the actual Left 2 Mine stop"
                                    + " destination. Reopening the save preserves the player's new"
                                    + " position.\n");
                    Files.writeString(
                            Path.of(REPORT).resolveSibling("download-reset-checks.txt"),
                            "PASS: Downloaded Creative player starts in Adventure on client and"
                                + " server. World defaults to Adventure. XP level, total and"
                                + " progress are zero. Best and last survival times are zero;"
                                + " authored spawn and bot settings survive. XP and survival scores"
                                + " earned after download survive saving and reopening the world.\n");
                    Files.writeString(
                            Path.of(REPORT),
                            "PASS: Dual-mode maps appear once in All and in both Campaign and"
                                    + " Survival filters, display both tags, and keep both tags in"
                                    + " download receipts. Existing single-mode catalogues still"
                                    + " work. Catalogue search, compatibility, icons and"
                                    + " cancellation. Each download creates a normal save named"
                                    + " after the browser map, rather than the archived world's"
                                    + " name; Download Again stays enabled and preserves earlier"
                                    + " progress. Latest download sorts first in vanilla"
                                    + " Singleplayer with its download time as Last Played."
                                    + " Small-window layout. Singleplayer opens vanilla world"
                                    + " selection without Play/Build or conversion buttons. Old"
                                    + " templates and playthroughs migrate without replacing"
                                    + " same-named worlds. Vanilla Edit renames a download."
                                    + " Delete cancellation retains the copy; confirmation deletes"
                                    + " only that copy. Downloaded world launches directly from"
                                    + " saves and reloads with saved block changes and its icon."
                                    + " Empty and unavailable catalogue states. Screenshots"
                                    + " captured. Only disposable worlds and loopback HTTP"
                                    + " used.\n");
                    // Set before stopping so no handler runs again while the client shuts down.
                    finished = true;
                    host.stop(0);
                    mc.stop();
                }
            }
        } catch (Exception e) {
            LogUtils.getLogger()
                    .error("Map browser verification failed at stage {}", stage, e);
            try {
                // Writes the failing stage, the exception and the current screen class, then saves
                // failure.png next to the report. Errors while reporting are ignored so that the
                // shutdown below still runs.
                Files.createDirectories(Path.of(REPORT).getParent());
                Files.writeString(
                        Path.of(REPORT),
                        "FAIL stage "
                                + stage
                                + ": "
                                + e
                                + "\nScreen: "
                                + (mc.screen == null
                                        ? "none"
                                        : mc.screen.getClass().getName()));
                try (var image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                    image.writeToFile(Path.of(REPORT).getParent().resolve("failure.png"));
                }
            } catch (Exception ignored) {
            }
            finished = true;
            // host is null if the failure came before startFixture created the server.
            if (host != null) host.stop(0);
            mc.stop();
        }
    }

    /**
     * Lists installed map downloads in the game directory and keeps only those with this run's ID,
     * which belongs to catalogue map 0 alone.
     */
    private static List<MapSaveStorage.Download> downloads() throws Exception {
        return MapSaveStorage.installed(Minecraft.getInstance().gameDirectory.toPath()).stream()
                .filter(d -> d.id().equals(ID))
                .toList();
    }

    /**
     * Moves to the next stage on the following tick and restarts age, so waits are measured from
     * that stage's first tick.
     */
    private static void next() {
        stage++;
        age = 0;
    }

    /**
     * True only when the first selection list on screen has exactly one row and that row is a
     * world entry, which means the search filter has taken effect.
     */
    private static boolean worldRowReady() {
        var list =
                Minecraft.getInstance().screen.children().stream()
                        .filter(ObjectSelectionList.class::isInstance)
                        .map(ObjectSelectionList.class::cast)
                        .findFirst()
                        .orElseThrow();
        return list.children().size() == 1
                && list.children().getFirst() instanceof WorldSelectionList.WorldListEntry;
    }

    /**
     * Clicks the first row 16 pixels below the list top, 20 pixels in for the icon or 75 for the
     * text. The press must be consumed, and a matching release is sent afterwards.
     */
    private static void clickRow(boolean icon) {
        var screen = Minecraft.getInstance().screen;
        var list =
                screen.children().stream()
                        .filter(ObjectSelectionList.class::isInstance)
                        .map(ObjectSelectionList.class::cast)
                        .findFirst()
                        .orElseThrow();
        check(
                screen.mouseClicked(
                        list.getRowLeft() + (icon ? 20 : 75), list.getY() + 16, 0),
                "Click map row");
        screen.mouseReleased(
                list.getRowLeft() + (icon ? 20 : 75), list.getY() + 16, 0);
    }

    /**
     * Matches by equality with the translatable component of the key, so it finds whichever button
     * shows that label now. Throws naming the key if none does; only direct children of the screen
     * are searched.
     */
    private static Button button(String key) {
        return Minecraft.getInstance().screen.children().stream()
                .filter(Button.class::isInstance)
                .map(Button.class::cast)
                .filter(b -> b.getMessage().equals(Component.translatable(key)))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing button " + key));
    }

    /**
     * The same label match as button(), returning false instead of throwing.
     */
    private static boolean hasButton(String key) {
        return Minecraft.getInstance().screen.children().stream()
                .filter(Button.class::isInstance)
                .map(Button.class::cast)
                .anyMatch(b -> b.getMessage().equals(Component.translatable(key)));
    }

    /**
     * Fails unless the button is active and visible, then presses 3 pixels inside its top-left
     * corner and requires the screen to consume the click. No release event is sent.
     */
    private static void click(String key) {
        Button b = button(key);
        check(b.active && b.visible, "Enabled " + key);
        check(
                Minecraft.getInstance()
                        .screen
                        .mouseClicked(b.getX() + 3, b.getY() + 3, 0),
                "Click " + key);
    }

    /**
     * First edit box among the screen's direct children; stages 9 and 15 show that on the edit
     * screen this is the name field. Throws if the screen has none.
     */
    private static EditBox search() {
        return Minecraft.getInstance().screen.children().stream()
                .filter(EditBox.class::isInstance)
                .map(EditBox.class::cast)
                .findFirst()
                .orElseThrow();
    }

    /**
     * Row count of the first selection list on screen; throws if there is no list.
     */
    private static int rows() {
        return Minecraft.getInstance().screen.children().stream()
                .filter(ObjectSelectionList.class::isInstance)
                .map(ObjectSelectionList.class::cast)
                .findFirst()
                .orElseThrow()
                .children()
                .size();
    }

    /**
     * Narration text of the first row; getFirst throws if the list is empty.
     */
    private static String rowNarration() {
        var list =
                Minecraft.getInstance().screen.children().stream()
                        .filter(ObjectSelectionList.class::isInstance)
                        .map(ObjectSelectionList.class::cast)
                        .findFirst()
                        .orElseThrow();
        return ((ObjectSelectionList.Entry<?>) list.children().getFirst()).getNarration().getString();
    }

    /**
     * Every direct child widget must lie fully inside the screen's scaled width and height; any
     * overflow fails the stage.
     */
    private static void bounds() {
        var screen = Minecraft.getInstance().screen;
        for (var child : screen.children()) {
            if (child instanceof AbstractWidget widget) {
                check(
                        widget.getX() >= 0
                                && widget.getY() >= 0
                                && widget.getRight() <= screen.width
                                && widget.getBottom() <= screen.height,
                        "Widget bounds");
            }
        }
    }

    /**
     * Every assertion goes through here; the message becomes the FAIL text in the report.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Called after each screen render, so the image shows the finished frame. A write failure is
     * rethrown unchecked rather than recorded in the report.
     */
    @SubscribeEvent
    public static void render(ScreenEvent.Render.Post event) {
        if (REPORT == null || capture == null || finished) {
            return;
        }
        try {
            try (var image =
                    Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
                image.writeToFile(Path.of(REPORT).getParent().resolve(capture + ".png"));
                capture = null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks the two level files and the two playerdata files named by the fixed UUID, each read
     * as compressed NBT with a budget of 1 << 20 bytes. In level files the player sits under
     * Data.Player; in playerdata files the root compound is the player.
     */
    private static void checkDownloadedSpawn(Path world) throws Exception {
        for (var file :
                List.of(
                        "level.dat",
                        "level.dat_old",
                        "playerdata/00000000-0000-0000-0000-000000000001.dat",
                        "playerdata/00000000-0000-0000-0000-000000000001.dat_old")) {
            var saved =
                    NbtIo.readCompressed(world.resolve(file), NbtAccounter.create(1 << 20));
            var player =
                    file.startsWith("level.")
                            ? saved.getCompound("Data").getCompound("Player")
                            : saved;
            // Type 6 is the NBT double tag, so a Pos list stored with another element type reads
            // as empty and fails the size check.
            var pos = player.getList("Pos", 6);
            // The fixture player stood at (100.5, 90, 75.5) in the_nether; the download must move
            // it to (12.5, -59, -7.5) in the overworld.
            check(
                    pos.size() == 3
                            && pos.getDouble(0) == 12.5D
                            && pos.getDouble(1) == -59D
                            && pos.getDouble(2) == -7.5D,
                    "Downloaded player position uses world spawn: " + file);
            check(
                    player.getString("Dimension").equals("minecraft:overworld"),
                    "Downloaded player uses the world-spawn dimension: " + file);
            var motion = player.getList("Motion", 6);
            // The fixture had Motion (0.8, -0.5, 0.3), FallDistance 25 and a RootVehicle. Motion
            // must be three zeros, fall distance zero, and the vehicle gone.
            check(
                    motion.size() == 3
                            && motion.getDouble(0) == 0D
                            && motion.getDouble(1) == 0D
                            && motion.getDouble(2) == 0D
                            && player.getFloat("FallDistance") == 0F
                            && !player.contains("RootVehicle"),
                    "Downloaded player arrives safely: " + file);
        }
    }

    // Seeds colliding legacy worlds and serves a test catalogue, archive and icon over loopback HTTP
    private static void startFixture() throws Exception {
        // buffer receives the zip archive; nbt receives the compressed level data.
        var buffer = new ByteArrayOutputStream();
        var nbt = new ByteArrayOutputStream();
        // A flat world with spawn (12, -59, -8), plus an embedded player carrying values the
        // download must reset: another dimension, a distant position, motion, fall distance, a
        // vehicle and high XP.
        NbtIo.writeCompressed(
                TagParser.parseTag(
                        """
                        {Data:{DataVersion:3955,version:19133,Version:{Id:3955,Name:"1.21.1",Series:"main",Snapshot:0b},
                        LevelName:"Browser map template",LastPlayed:946684800000L,GameType:1,hardcore:0b,allowCommands:1b,initialized:1b,
                        Difficulty:1b,SpawnX:12,SpawnY:-59,SpawnZ:-8,Time:0L,DayTime:6000L,DragonFight:{},
                        Player:{playerGameType:1,previousPlayerGameType:3,XpLevel:45,XpTotal:4020,XpP:0.75f,
                        Pos:[100.5d,90d,75.5d],Motion:[0.8d,-0.5d,0.3d],FallDistance:25f,RootVehicle:{fixture:1b},Rotation:[0f,0f],Health:20f,foodLevel:20,Inventory:[],Dimension:"minecraft:the_nether"},
                        GameRules:{doMobSpawning:"false",spawnChunkRadius:"0"},
                        WorldGenSettings:{seed:1L,generate_features:0b,bonus_chest:0b,dimensions:{
                        "minecraft:overworld":{type:"minecraft:overworld",generator:{type:"minecraft:flat",
                        settings:{biome:"minecraft:plains",lakes:0b,features:0b,structure_overrides:[],
                        layers:[{height:1,block:"minecraft:bedrock"},{height:3,block:"minecraft:dirt"},{height:1,block:"minecraft:grass_block"}]}}}}}}}
                        """),
                nbt);
        // These same bytes are written to the three legacy folders and to both level files in the
        // archive.
        templateLevel = nbt.toByteArray();
        var game = Minecraft.getInstance().gameDirectory.toPath();
        // Three folders with the same name, legacy-ID, in three roots, each with a progress.txt
        // that names its origin so stage 8 can tell them apart after migration.
        for (var location :
                Map.of(
                        "saves", "normal",
                        "left2mine/saves", "played",
                        "left2mine/maps", "template")
                        .entrySet()) {
            var world = game.resolve(location.getKey()).resolve("legacy-" + ID);
            Files.createDirectories(world);
            Files.write(world.resolve("level.dat"), templateLevel);
            Files.writeString(world.resolve("progress.txt"), location.getValue());
        }
        // A 64 by 64 icon in three colours: rows 0 to 23 use the first colour; below that, columns
        // 26 to 37 use the second and the rest use the third. For example, pixel (30, 40) gets the
        // second colour and pixel (10, 40) the third.
        var pixels = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                pixels.setRGB(
                        x,
                        y,
                        y < 24 ? 0x547EA0 : x >= 26 && x < 38 ? 0x8C6C47 : 0x4A7841);
            }
        }
        var png = new ByteArrayOutputStream();
        ImageIO.write(pixels, "png", png);
        worldIcon = png.toByteArray();
        // All entries sit under "Map/", which matches the world_path value advertised in the
        // catalogue.
        try (var zip = new ZipOutputStream(buffer)) {
            zip.putNextEntry(new ZipEntry("Map/level.dat"));
            zip.write(templateLevel);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("Map/level.dat_old"));
            zip.write(templateLevel);
            zip.closeEntry();
            // The player compound is cut out of the level data and stored as both .dat and
            // .dat_old for the fixed UUID; checkDownloadedSpawn later expects all four files to be
            // rewritten.
            var archivedPlayer = new ByteArrayOutputStream();
            NbtIo.writeCompressed(
                    NbtIo.readCompressed(
                                    new ByteArrayInputStream(templateLevel),
                                    NbtAccounter.create(1 << 20))
                            .getCompound("Data")
                            .getCompound("Player"),
                    archivedPlayer);
            for (var suffix : List.of(".dat", ".dat_old")) {
                zip.putNextEntry(
                        new ZipEntry(
                                "Map/playerdata/00000000-0000-0000-0000-000000000001"
                                        + suffix));
                zip.write(archivedPlayer.toByteArray());
                zip.closeEntry();
            }
            // Saved data carrying the survival scores that must be reset and the spawn and bot
            // settings that must be kept.
            var saved = new ByteArrayOutputStream();
            NbtIo.writeCompressed(
                    TagParser.parseTag(
                            "{data:{bestSurvivalTime:9000L,lastSurvivalTime:8000L,survivalspawnX:17,botTeam:'l4d1'}}"),
                    saved);
            zip.putNextEntry(new ZipEntry("Map/data/thecallunxzleft2mine.dat"));
            zip.write(saved.toByteArray());
            zip.closeEntry();
            // Adds an extra data file of 64 KiB of zero bytes to the archive.
            zip.putNextEntry(new ZipEntry("Map/data/fixture.dat"));
            zip.write(new byte[64 * 1024]);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("Map/icon.png"));
            zip.write(worldIcon);
            zip.closeEntry();
        }
        // Lowercase hex SHA-256 digests of the finished archive and the icon, published as sha256
        // and icon_sha256.
        var archive = buffer.toByteArray();
        var archiveHash = hash(archive);
        var iconHash = hash(worldIcon);
        // Port 0 makes the system pick a free port on the loopback address; a backlog of 0 uses
        // the system default.
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + host.getAddress().getPort();
        // A single root context handles every request by switching on the path.
        host.createContext(
                "/",
                exchange -> {
                    try {
                        byte[] bytes;
                        switch (exchange.getRequestURI().getPath()) {
                            // Built afresh on every request, so the change to empty in stage 21
                            // affects the next fetch.
                            case "/catalogue.json" -> {
                                var catalogue = new JsonObject();
                                catalogue.addProperty("schema_version", 1);
                                var maps = new JsonArray();
                                catalogue.add("maps", maps);
                                if (!empty) {
                                    for (int i = 0; i < 9; i++) {
                                        var map = new JsonObject();
                                        maps.add(map);
                                        // Map 0 uses ID exactly and maps 1 to 8 use ID-1 to ID-8,
                                        // so downloads() only ever sees copies of map 0.
                                        map.addProperty("id", i == 0 ? ID : ID + "-" + i);
                                        map.addProperty(
                                                "name",
                                                i == 0
                                                        ? "Bridge Campaign"
                                                        : i == 1
                                                                ? "Rooftop Survival"
                                                                : i == 2
                                                                        ? "Future Map"
                                                                        : "Community Campaign "
                                                                                + i);
                                        map.addProperty(
                                                "author", i == 2 ? "Future Author" : "Community Mapper");
                                        map.addProperty(
                                                "summary",
                                                "Make your way through the city and across the"
                                                        + " bridge. Explore side streets for supplies"
                                                        + " and keep your team together.");
                                        // Map 1 is survival-only and every other map campaign. Map
                                        // 0 also gets a modes array with both tags, which the
                                        // filters and the receipt rely on.
                                        map.addProperty(
                                                "mode", i == 1 ? "survival" : "campaign");
                                        if (i == 0) {
                                            var modes = new JsonArray();
                                            modes.add("campaign");
                                            modes.add("survival");
                                            map.add("modes", modes);
                                        }
                                        var versions = new JsonArray();
                                        map.add("versions", versions);
                                        // Each map lists version 2.0.0 (minimum mod version 3.0.0)
                                        // and then 1.0.0 (minimum 2.0.0). Both point at the same
                                        // archive with the same size and hash.
                                        for (int v : new int[] {2, 1}) {
                                            var version = new JsonObject();
                                            versions.add(version);
                                            version.addProperty("version", v + ".0.0");
                                            version.addProperty(
                                                    "left2mine_min_version",
                                                    v == 2 ? "3.0.0" : "2.0.0");
                                            var minecraft = new JsonArray();
                                            minecraft.add(i == 2 ? "1.22.0" : "1.21.1");
                                            version.add("minecraft_versions", minecraft);
                                            version.addProperty("download_url", base + "/map.zip");
                                            version.addProperty("file_size", archive.length);
                                            version.addProperty("sha256", archiveHash);
                                            version.addProperty("world_path", "Map");
                                            // Map 1 is served without icon fields.
                                            if (i != 1) {
                                                version.addProperty("icon", "icon.png");
                                                version.addProperty("icon_sha256", iconHash);
                                            }
                                        }
                                    }
                                }
                                bytes = catalogue.toString().getBytes(StandardCharsets.UTF_8);
                            }
                            case "/map.zip" -> {
                                // The 400 ms delay keeps the download running long enough for
                                // stage 2 to cancel it.
                                Thread.sleep(400);
                                bytes = archive;
                            }
                            case "/icon.png" -> bytes = worldIcon;
                            default -> {
                                // Unknown paths, such as /missing.json, get 404 with no body.
                                exchange.sendResponseHeaders(404, -1);
                                return;
                            }
                        }
                        // The declared length equals the byte count, so the client can read the
                        // complete response.
                        exchange.sendResponseHeaders(200, bytes.length);
                        exchange.getResponseBody().write(bytes);
                    } catch (Exception ignored) {
                    } finally {
                        // Closing in finally ends every exchange, including failed writes and the
                        // 404 path.
                        exchange.close();
                    }
                });
        host.start();
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters.
     */
    private static String hash(byte[] bytes) throws Exception {
        return HexFormat.of()
                .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
