/*
 * Lets the player browse a remote map catalogue, filter it, inspect one entry and install a
 * release of it. Work that touches disk or network runs on a small daemon pool through submit,
 * which hands each result back to the client thread and drops it once the screen has been removed.
 * Every background job gets a Cancellation token that is tracked in jobs until its callback runs,
 * so removed() can cancel them all. Selecting a row flows from MapList.setSelected into select,
 * which resolves the release, starts the icon job and refreshes the buttons.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractScrollWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.ModList;
import net.alnolia.left2mine.maps.MapBrowserSettings;
import net.alnolia.left2mine.maps.MapCatalogue;
import net.alnolia.left2mine.maps.MapRepository;
import net.alnolia.left2mine.maps.MapSaveStorage;

public final class MapBrowserScreen extends Screen {
    private final Screen parent;
    private final String minecraftVersion = SharedConstants.getCurrentVersion().getName();
    /**
     * Strips a leading Minecraft version plus dash from the mod's version string, so a version
     * written as the game version, a dash and the mod version keeps only the part after the dash.
     */
    private final String modVersion = ModList.get().getModContainerById("left2mine").orElseThrow()
            .getModInfo().getVersion().toString().replaceFirst("^" + Pattern.quote(minecraftVersion) + "-", "");
    /**
     * Recreated in init when missing or shut down, because removed() shuts it down and the same
     * screen instance can be shown again.
     */
    private ExecutorService worker;
    private MapRepository repository;
    /**
     * Tokens of jobs whose callback has not yet run on the client thread; only touched on that
     * thread.
     */
    private final List<MapRepository.Cancellation> jobs = new ArrayList<>();
    private List<MapCatalogue.Entry> maps = List.of();
    private List<MapSaveStorage.Download> installed = List.of();
    private MapCatalogue.Entry selected;
    private MapCatalogue.Release release;
    private MapRepository.Cancellation loadJob;
    private MapRepository.Cancellation imageJob;
    private MapRepository.Cancellation installJob;
    /**
     * Volatile because the install job writes it from a worker thread while render reads it every
     * frame.
     */
    private volatile MapRepository.Progress progress;
    private FaviconTexture image;
    /**
     * Captured by submit and bumped in removed(), so a job started before removal is ignored even
     * after init resets closed.
     */
    private int generation;
    /**
     * 0 shows all maps, 1 only campaign maps, 2 only survival maps.
     */
    private int mode;
    private String query = "";
    private String failure;
    private boolean loading;
    private boolean offline;
    private boolean closed;
    private boolean installing;
    private EditBox search;
    private MapList list;
    private Details details;
    private Button refresh;
    private Button download;
    private Button play;
    private Button cancel;

    public MapBrowserScreen(Screen parent) { super(label("title")); this.parent = parent; }

    private static Component label(String key, Object... args) { return Component.translatable("left2mine.maps." + key, args); }

    @Override
    protected void init() {
        // init also runs again on resize and on reopening, so state kept in fields such as query
        // and repository survives it.
        closed = false;
        // Three threads let the catalogue load, an icon fetch and an install run at once; daemon
        // threads do not keep the JVM alive.
        if (worker == null || worker.isShutdown()) worker = Executors.newFixedThreadPool(3, runnable -> {
            Thread thread = new Thread(runnable, "Left2Mine map browser");
            thread.setDaemon(true);
            return thread;
        });
        search = addRenderableWidget(new EditBox(font, 12, 31, width - 192, 20, label("search")));
        search.setHint(label("search"));
        search.setMaxLength(160);
        search.setValue(query);
        search.setResponder(value -> {
            query = value;
            filter();
        });
        addRenderableWidget(Button.builder(modeLabel(), button -> {
            // Cycles 0, 1, 2, then back to 0.
            mode = (mode + 1) % 3;
            button.setMessage(modeLabel());
            filter();
        }).bounds(width - 174, 31, 98, 20).build());
        refresh = addRenderableWidget(Button.builder(label("refresh"), b -> load(true))
                .bounds(width - 70, 31, 58, 20).build());
        // Two fifths of the space left after margins, clamped to 120..260; a width of 480 gives
        // 444 * 2 / 5 = 177.
        int leftWidth = Math.max(120, Math.min(260, (width - 36) * 2 / 5));
        list = addRenderableWidget(new MapList(leftWidth, Math.max(40, height - 126)));
        details = addRenderableWidget(new Details(leftWidth + 24, 58, width - leftWidth - 44, Math.max(40, height - 126)));
        int buttonWidth = Math.min(160, (width - 40) / 3);
        // Centres three buttons with two 8-pixel gaps; at width 480 each is min(160, 146) = 146
        // wide and the row starts at (480 - 454) / 2 = 13.
        int start = (width - (buttonWidth * 3 + 16)) / 2;
        download = addRenderableWidget(Button.builder(label("download"), b -> install())
                .bounds(start, height - 32, buttonWidth, 20).build());
        download.setTooltip(Tooltip.create(label("new_copy")));
        play = addRenderableWidget(Button.builder(label("open_singleplayer"), b -> SingleplayerWorlds.open(this))
                .bounds(start + buttonWidth + 8, height - 32, buttonWidth, 20).build());
        // Shares the play button's slot; only one of the two is visible at a time
        cancel = addRenderableWidget(Button.builder(label("cancel"), b -> {
            if (installJob != null) installJob.cancel();
        }).bounds(start + buttonWidth + 8, height - 32, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(start + (buttonWidth + 8) * 2, height - 32, buttonWidth, 20).build());
        // Filling the list selects a row, which calls select before the buttons are evaluated.
        filter();
        updateButtons();
        // The catalogue is fetched only once per screen lifetime; a resize keeps the loaded
        // repository.
        if (repository == null && !loading) load(false);
        setInitialFocus(list);
    }

    private Component modeLabel() { return label(mode == 1 ? "campaign" : mode == 2 ? "survival" : "all"); }

    private static Component modesLabel(MapCatalogue.Entry map) {
        MutableComponent result = Component.empty();
        for (String mode : map.modes()) {
            if (!result.getSiblings().isEmpty()) result.append(" / ");
            result.append(label(mode));
        }
        return result;
    }

    /**
     * Each call replaces loadJob with a new token, and callbacks compare against it so only the
     * newest load may update the screen.
     */
    private void load(boolean refreshCache) {
        // Refused during an install so the repository used by that install is not swapped out.
        if (installing) return;
        if (loadJob != null) loadJob.cancel();
        loading = true;
        failure = null;
        loadJob = newJob();
        URI address;
        try {
            // The catalogue address may only be overridden while report mode is enabled
            String testAddress = System.getProperty("left2mine.mapBrowserReport") == null
                    ? null
                    : System.getProperty("left2mine.mapBrowserCatalogue");
            // An unparsable address makes URI.create throw, which is reported as invalid_address
            // without starting a job.
            address = URI.create(testAddress == null ? MapBrowserSettings.CATALOGUE_URL.get() : testAddress);
        } catch (RuntimeException e) {
            loading = false;
            failure = label("invalid_address").getString();
            updateButtons();
            return;
        }
        MapRepository.Cancellation token = loadJob;
        submit(token, () -> {
            // The repository is built on the worker thread because it reads local storage as well
            // as the catalogue.
            MapRepository repo = new MapRepository(minecraft.gameDirectory.toPath(), address, System.getProperty("left2mine.mapBrowserReport") != null);
            return new Loaded(repo, repo.load(refreshCache, token), repo.installed());
        }, result -> {
            // A newer load or refresh has replaced this one, so its result is discarded.
            if (loadJob != token) return;
            repository = result.repository;
            maps = result.catalogue.maps();
            offline = result.catalogue.offline();
            installed = result.installed;
            loading = false;
            filter();
            updateButtons();
        }, error -> {
            if (loadJob != token) return;
            loading = false;
            failure = label("unavailable").getString();
            updateButtons();
        });
        updateButtons();
    }

    /**
     * Carries the three results of a load from the worker thread to the client-thread callback in
     * one value.
     */
    private record Loaded(MapRepository repository, MapRepository.Catalogue catalogue,
            List<MapSaveStorage.Download> installed) {}

    @FunctionalInterface
    private interface Work<T> { T run() throws Exception; }

    /**
     * Keeps entries that match the mode and whose name, author and summary, joined by spaces,
     * contain the lowercase query; an empty query matches every entry.
     */
    private void filter() {
        if (list == null) return;
        String term = query.toLowerCase(java.util.Locale.ROOT);
        List<MapCatalogue.Entry> filtered = maps.stream().filter(map ->
                (mode == 0 || map.modes().contains(mode == 1 ? "campaign" : "survival"))
                        && (map.name() + " " + map.author() + " " + map.summary()).toLowerCase(java.util.Locale.ROOT).contains(term))
                .toList();
        list.replace(filtered);
    }

    private void select(MapCatalogue.Entry map) {
        // Skips reloading when the same entry is picked again and its icon already exists or is
        // still being fetched.
        if (selected == map && (image != null || imageJob != null)) return;
        selected = map;
        // Prefers a release compatible with the running game and mod versions, otherwise falls
        // back to the first listed version.
        release = map == null ? null : map.compatible(minecraftVersion, modVersion)
                .orElse(map.versions().getFirst());
        if (details != null) details.resetScroll();
        if (imageJob != null) imageJob.cancel();
        imageJob = null;
        releaseImage();
        updateButtons();
        // Without a repository there is nothing to fetch the icon from, so no texture is created.
        if (release == null || repository == null) return;
        image = FaviconTexture.forWorld(minecraft.getTextureManager(),
                "left2mine-browser-" + map.id() + "-" + release.version());
        MapCatalogue.Release selectedRelease = release;
        MapRepository repo = repository;
        if (release.icon() == null) return;
        imageJob = newJob();
        MapRepository.Cancellation token = imageJob;
        submit(token, () -> repo.icon(selectedRelease, token), data -> {
            // Drops icon data that arrives after the selection or the icon job changed.
            if (release != selectedRelease || imageJob != token) return;
            // Undecodable icon data is ignored and the texture stays empty.
            try {
                NativeImage pixels = NativeImage.read(new ByteArrayInputStream(data));
                image.upload(pixels);
            } catch (Exception ignored) {
            }
        }, ignored -> {});
    }

    /**
     * Finds the installed copy of the selected map whose version and hash match a catalogue
     * release usable with the current versions; the highest version wins, then the latest install
     * time.
     */
    private MapSaveStorage.Download downloaded() {
        if (selected == null) return null;
        return installed.stream()
                .filter(item -> item.id().equals(selected.id()) && selected.versions().stream()
                        .anyMatch(v -> v.version().equals(item.version()) && v.sha256().equals(item.sha256())
                                && v.minecraftVersions().contains(minecraftVersion)
                                && MapCatalogue.compareVersions(modVersion, v.minimumMod()) >= 0))
                .max(Comparator.comparing(MapSaveStorage.Download::version, MapCatalogue::compareVersions)
                        .thenComparingLong(MapSaveStorage.Download::installedAt)).orElse(null);
    }

    private boolean compatible() { return selected != null && selected.compatible(minecraftVersion, modVersion).isPresent(); }

    private void updateButtons() {
        if (download == null) return;
        MapSaveStorage.Download saved = downloaded();
        // A matching hash means the installed copy is the selected release, so the button offers
        // to download it again rather than update.
        boolean current = saved != null && saved.sha256().equals(release.sha256());
        download.active = repository != null && compatible() && !installing && !loading;
        // An incompatible selection takes priority over install state when choosing the label.
        download.setMessage(label(selected != null && !compatible() ? "incompatible"
                : saved == null ? "download"
                : current ? "download_again" : "update"));
        // Play and cancel share a slot, so exactly one of them is shown depending on installing.
        play.active = !installing;
        play.visible = !installing;
        cancel.visible = installing;
        cancel.active = installing;
        refresh.active = !loading && !installing;
    }

    private void install() {
        // Rechecks the same conditions that set download.active before starting.
        if (!download.active) return;
        // Selection and repository are captured so changing the selection mid-install does not
        // alter what is installed.
        MapCatalogue.Entry map = selected;
        MapCatalogue.Release version = release;
        MapRepository repo = repository;
        installing = true;
        failure = null;
        // Starts the progress bar at zero of the release size before the worker reports anything.
        progress = new MapRepository.Progress("downloading", 0, version.size());
        installJob = newJob();
        MapRepository.Cancellation token = installJob;
        submit(token, () -> repo.install(map, version, token, value -> progress = value), result -> {
            // The new entry is appended without removing older copies; downloaded() picks the best
            // match among them.
            ArrayList<MapSaveStorage.Download> updated = new ArrayList<>(installed);
            updated.add(result);
            installed = List.copyOf(updated);
            installing = false;
            progress = null;
            updateButtons();
        }, error -> {
            installing = false;
            progress = null;
            // A cancelled install shows a short message instead of the error text.
            failure = error instanceof CancellationException
                    ? label("cancelled").getString()
                    : label("install_failed", error.getMessage()).getString();
            updateButtons();
        });
        updateButtons();
    }

    private MapRepository.Cancellation newJob() {
        MapRepository.Cancellation token = new MapRepository.Cancellation();
        jobs.add(token);
        return token;
    }

    /**
     * Runs work on the pool and posts success or failure back through minecraft.execute, where
     * jobs is updated and the callback runs only if the screen is open and its generation
     * unchanged.
     */
    private <T> void submit(MapRepository.Cancellation token, Work<T> work, Consumer<T> success, Consumer<Exception> failureHandler) {
        int epoch = generation;
        worker.submit(() -> {
            try {
                // A token cancelled before the job starts stops it here without running the work.
                token.check();
                T value = work.run();
                minecraft.execute(() -> {
                    // The token is removed on the client thread, the only thread that touches
                    // jobs.
                    jobs.remove(token);
                    if (!closed && epoch == generation) success.accept(value);
                });
            } catch (Exception e) {
                // A cancelled job reports the cancellation instead of whatever error it ran into
                Exception failure = e;
                try {
                    // If the token was cancelled, the cancellation replaces the caught error so
                    // handlers can recognise it.
                    token.check();
                } catch (CancellationException cancelled) {
                    failure = cancelled;
                }
                Exception result = failure;
                minecraft.execute(() -> {
                    jobs.remove(token);
                    if (!closed && epoch == generation) failureHandler.accept(result);
                });
            }
        });
    }

    private void releaseImage() {
        if (image != null) {
            image.close();
            image = null;
        }
    }

    @Override
    public void removed() {
        // Marks the screen closed and bumps the generation so callbacks still queued are ignored,
        // then cancels and forgets every pending job.
        closed = true;
        generation++;
        jobs.forEach(MapRepository.Cancellation::cancel);
        jobs.clear();
        // Interrupts running workers; init creates a new pool if the screen is shown again.
        if (worker != null) worker.shutdownNow();
        releaseImage();
        imageJob = null;
        repository = null;
        loading = false;
        installing = false;
        progress = null;
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }

    @Override
    public void renderBackground(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        gui.fillGradient(0, 0, width, height, 0xFF182021, 0xFF080B0C);
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        super.render(gui, mouseX, mouseY, partialTick);
        gui.drawCenteredString(font, title, width / 2, 12, 0xFFEEEEEE);
        Component status = failure != null ? Component.literal(failure)
                : loading ? label("loading")
                : offline ? label("offline")
                : maps.isEmpty() ? label("empty")
                : label("count", list.children().size(), maps.size());
        MapRepository.Progress current = progress;
        if (current != null) {
            // Clamped to 100 and guarded against a zero total; 3 MB done of 12 MB gives 25.
            int percent = (int) Math.min(100, current.completed() * 100 / Math.max(1, current.total()));
            status = label(current.phase(), percent);
            gui.fill(12, height - 45, width - 12, height - 42, 0xFF30383A);
            // Fills the same fraction of the track; at width 480 and 25 percent that is 456 * 25 /
            // 100 = 114 pixels.
            gui.fill(12, height - 45, 12 + ((width - 24) * percent / 100), height - 42, 0xFF8FBD5B);
        }
        gui.drawString(font, font.substrByWidth(status, width - 24).getString(), 12, height - 59, failure == null ? 0xFFAAB7B5 : 0xFFFFA09A);
        // Shows the full failure text while the mouse is over the status line, since the drawn
        // line may be cut off.
        if (failure != null && mouseY >= height - 65 && mouseY < height - 45) {
            gui.renderTooltip(font, font.split(Component.literal(failure), Math.max(160, width - 40)), mouseX, mouseY);
        }
        // An empty catalogue gets a centred message, while an empty filter result gets a short
        // hint inside the list.
        if (maps.isEmpty()) {
            Component message = loading ? label("loading")
                    : failure != null ? label("unavailable") : label("empty");
            int y = 76;
            for (FormattedCharSequence line : font.split(message, width - 60)) {
                gui.drawCenteredString(font, line, width / 2, y, 0xFFC4CBCA);
                y += 12;
            }
        } else if (list.children().isEmpty()) {
            gui.drawString(font, font.substrByWidth(label("no_results"), list.getWidth() - 12).getString(), 18, 72, 0xFFAAB7B5);
        }
    }

    private final class MapList extends ObjectSelectionList<MapRow> {
        MapList(int width, int height) {
            // Rows are 45 pixels tall to fit the three text lines drawn at offsets 4, 16 and 28.
            super(MapBrowserScreen.this.minecraft, width, height, 58, 45);
            setX(12);
        }

        void replace(List<MapCatalogue.Entry> maps) {
            // The previous selection is matched by id because a reload brings new entry objects.
            String previous = selected == null ? null : selected.id();
            clearEntries();
            for (MapCatalogue.Entry map : maps) addEntry(new MapRow(map));
            MapRow row = children().stream().filter(r -> r.map.id().equals(previous)).findFirst()
                    .orElse(children().isEmpty() ? null : children().getFirst());
            // Goes through the override below so select runs even when the new row is null.
            setSelected(row);
            setScrollAmount(0);
        }

        @Override
        public void setSelected(MapRow row) {
            super.setSelected(row);
            select(row == null ? null : row.map);
        }

        @Override
        public int getRowWidth() { return getWidth() - 12; }

        @Override
        protected int getScrollbarPosition() { return getRight() - 6; }

        @Override
        protected void renderListBackground(GuiGraphics gui) {
            gui.fill(getX(), getY(), getRight(), getBottom(), 0x992B3434);
        }

        @Override protected void renderListSeparators(GuiGraphics ignored) {}
    }

    private final class MapRow extends ObjectSelectionList.Entry<MapRow> {
        final MapCatalogue.Entry map;

        MapRow(MapCatalogue.Entry map) { this.map = map; }

        @Override
        public Component getNarration() {
            return Component.literal(map.name() + ", " + map.author() + ", ").append(modesLabel(map));
        }

        @Override
        public boolean mouseClicked(double x, double y, int button) {
            // Only the left button selects a row.
            if (button != 0) return false;
            list.setSelected(this);
            return true;
        }

        @Override
        public void render(GuiGraphics gui, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float tick) {
            gui.drawString(font, font.plainSubstrByWidth(map.name(), width - 8), left + 4, top + 4, 0xFFEEEEEE);
            gui.drawString(font, font.plainSubstrByWidth(map.author(), width - 8), left + 4, top + 16, 0xFFAAB7B5);
            gui.drawString(font, font.plainSubstrByWidth(modesLabel(map).getString(), width - 8), left + 4, top + 28,
                    map.compatible(minecraftVersion, modVersion).isPresent() ? 0xFF92B965 : 0xFFBB8985);
        }
    }

    private final class Details extends AbstractScrollWidget {
        Details(int x, int y, int width, int height) { super(x, y, width, height, label("details")); }

        void resetScroll() { setScrollAmount(0); }

        /**
         * Calling contents without graphics measures the height without drawing.
         */
        @Override protected int getInnerHeight() { return contents(null); }
        @Override protected double scrollRate() { return 14; }
        @Override protected void renderBackground(GuiGraphics gui) { gui.fill(getX(), getY(), getRight(), getBottom(), 0x992B3434); }

        @Override
        protected void renderContents(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
            contents(gui);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, selected == null ? label("details")
                    : Component.literal(selected.name() + ". " + selected.summary()));
        }

        // Draws the details when given graphics, otherwise only measures them; returns the content height
        private int contents(GuiGraphics gui) {
            if (selected == null) return 0;
            int x = getX() + 7;
            int y = getY() + 7;
            int w = getWidth() - 14;
            y = paragraph(gui, Component.literal(selected.name()), x, y, w, 0xFFFFFFFF) + 3;
            y = paragraph(gui, label("author", selected.author()), x, y, w, 0xFFAAB7B5) + 6;
            y = paragraph(gui, modesLabel(selected), x, y, w, 0xFFAAB7B5) + 6;
            // The icon is a square of 32 pixels, or narrower when the panel is.
            int pictureHeight = Math.min(32, w);
            if (gui != null && image != null) {
                gui.blit(image.textureLocation(), x, y, 0, 0, pictureHeight, pictureHeight, pictureHeight, pictureHeight);
            }
            y += pictureHeight + 8;
            y = paragraph(gui, Component.literal(selected.summary()), x, y, w, 0xFFD3DAD8) + 8;
            // release is set whenever selected is, so it can be read here without a null check.
            y = paragraph(gui, label("version", release.version(), size(release.size())), x, y, w, 0xFFAAB7B5) + 3;
            y = paragraph(gui, label("requires", String.join(", ", release.minecraftVersions()), release.minimumMod()),
                    x, y, w, compatible() ? 0xFFAAB7B5 : 0xFFFFA09A) + 7;
            MapSaveStorage.Download saved = downloaded();
            if (saved != null) {
                y = paragraph(gui, label("installed", saved.version()), x, y, w, 0xFFA7D277) + 3;
                y = paragraph(gui, label("new_copy"), x, y, w, 0xFFAAB7B5);
            }
            // Height relative to the widget top, plus 8 pixels of bottom padding.
            return y - getY() + 8;
        }

        private int paragraph(GuiGraphics gui, Component text, int x, int y, int width, int color) {
            for (FormattedCharSequence line : font.split(text, width)) {
                if (gui != null) gui.drawString(font, line, x, y, color);
                // Each wrapped line advances 11 pixels, whether drawn or only measured.
                y += 11;
            }
            return y;
        }
    }

    private static String size(long bytes) {
        // Divides by 1048576, so 5242880 bytes shows as 5.0 MB.
        return String.format(java.util.Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }
}
