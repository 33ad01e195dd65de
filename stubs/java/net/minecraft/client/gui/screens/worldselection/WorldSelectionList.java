// Stand-in for Minecraft WorldSelectionList: only the members this mod calls.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageException;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;
import org.slf4j.Logger;

public class WorldSelectionList extends ObjectSelectionList<WorldSelectionList.Entry> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("M/d/yy, h:mm a", Locale.ROOT)
            .withZone(ZoneId.systemDefault());
    private final SelectWorldScreen screen;
    private final WorldSelectionList.LoadingHeader loadingHeader;
    private CompletableFuture<List<LevelSummary>> pendingLevels;
    private List<LevelSummary> currentlyDisplayedLevels;
    private String filter;

    public WorldSelectionList(final SelectWorldScreen screen, final Minecraft minecraft, final int width, final int height,
            final int y, final int itemHeight, final String filter, final WorldSelectionList oldList) {
        super(minecraft, width, height, y, itemHeight);
        this.screen = screen;
        this.loadingHeader = new WorldSelectionList.LoadingHeader(minecraft);
        this.filter = filter;
        pendingLevels = oldList != null ? oldList.pendingLevels : loadLevels();
        handleNewLevels(pollLevelsIgnoreErrors());
    }

    /** Reads the saves folder again (after a world was deleted, renamed or failed to open). */
    public void reloadWorldList() {
        pendingLevels = loadLevels();
    }

    private CompletableFuture<List<LevelSummary>> loadLevels() {
        final LevelStorageSource.LevelCandidates candidates;
        try {
            candidates = minecraft.getLevelSource().findLevelCandidates();
        } catch (final LevelStorageException exception) {
            LOGGER.error("Couldn't load level list", exception);
            handleLevelLoadFailure(exception.getMessageComponent());
            return CompletableFuture.completedFuture(List.of());
        }
        return minecraft.getLevelSource().loadLevelSummaries(candidates).exceptionally(failure -> {
            LOGGER.error("Couldn't load level list", failure);
            minecraft.execute(() -> handleLevelLoadFailure(Component.literal(String.valueOf(failure.getMessage()))));
            return List.of();
        });
    }

    private void handleLevelLoadFailure(final Component message) {
        minecraft.setScreen(new AlertScreen(() -> minecraft.setScreen(null), Component.translatable("selectWorld.unable_to_load"),
                message, Component.translatable("gui.toTitle"), true));
    }

    private List<LevelSummary> pollLevelsIgnoreErrors() {
        try {
            return pendingLevels.getNow(null);
        } catch (final CancellationException | CompletionException exception) {
            return null;
        }
    }

    // The summaries are read on the IO pool; each frame takes them once they are there.
    @Override
    public void renderWidget(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        final List<LevelSummary> levels = pollLevelsIgnoreErrors();
        if (levels != currentlyDisplayedLevels) handleNewLevels(levels);
        super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void handleNewLevels(final List<LevelSummary> levels) {
        if (levels == null) {
            clearEntries();
            addEntry(loadingHeader);
            screen.updateButtonStatus(null);
        } else {
            fillLevels(filter, levels);
        }
        currentlyDisplayedLevels = levels;
    }

    public void updateFilter(final String filter) {
        if (currentlyDisplayedLevels != null && !filter.equals(this.filter)) fillLevels(filter, currentlyDisplayedLevels);
        this.filter = filter;
    }

    // A world shows when its name or folder holds the search text, in any case.
    private void fillLevels(final String filter, final List<LevelSummary> levels) {
        clearEntries();
        final String term = filter.toLowerCase(Locale.ROOT);
        for (final LevelSummary summary : levels) {
            if (summary.getLevelName().toLowerCase(Locale.ROOT).contains(term) || summary.getLevelId().toLowerCase(Locale.ROOT).contains(term)) {
                addEntry(new WorldListEntry(this, summary));
            }
        }
        setScrollAmount(0);
        screen.updateButtonStatus(null);
    }

    @Override
    public int getRowWidth() { return 270; }

    @Override
    public void setSelected(final WorldSelectionList.Entry entry) {
        super.setSelected(entry);
        screen.updateButtonStatus(entry instanceof WorldListEntry world ? world.summary : null);
    }

    public Optional<WorldListEntry> getSelectedOpt() {
        return getSelected() instanceof WorldListEntry world ? Optional.of(world) : Optional.empty();
    }

    public SelectWorldScreen getScreen() { return screen; }

    public abstract static class Entry extends ObjectSelectionList.Entry<WorldSelectionList.Entry> implements AutoCloseable {
        @Override
        public void close() {
        }
    }

    public static class LoadingHeader extends WorldSelectionList.Entry {
        private static final Component LOADING_LABEL = Component.translatable("selectWorld.loading_list");
        private final Minecraft minecraft;

        public LoadingHeader(final Minecraft minecraft) { this.minecraft = minecraft; }

        @Override
        public void render(final GuiGraphics guiGraphics, final int index, final int top, final int left, final int width,
                final int height, final int mouseX, final int mouseY, final boolean hovering, final float partialTick) {
            // Minecraft also draws animated loading dots below this label; this stub draws only
            // the label.
            guiGraphics.drawString(minecraft.font, LOADING_LABEL, (minecraft.screen.width - minecraft.font.width(LOADING_LABEL)) / 2,
                    top + (height - minecraft.font.lineHeight) / 2, 0xFFFFFF);
        }

        @Override
        public Component getNarration() { return LOADING_LABEL; }
    }

    public final class WorldListEntry extends WorldSelectionList.Entry {
        private final Minecraft minecraft;
        private final SelectWorldScreen screen;
        private final LevelSummary summary;
        private long lastClickTime;

        public WorldListEntry(final WorldSelectionList list, final LevelSummary summary) {
            this.minecraft = list.minecraft;
            this.screen = list.getScreen();
            this.summary = summary;
        }

        public String getLevelName() { return summary.getLevelName(); }

        @Override
        public Component getNarration() {
            return Component.translatable("narrator.select", summary.getLevelName());
        }

        // Name, then folder and last played, then game mode, beside the 32 px icon.
        @Override
        public void render(final GuiGraphics guiGraphics, final int index, final int top, final int left, final int width,
                final int height, final int mouseX, final int mouseY, final boolean hovering, final float partialTick) {
            final String name = summary.getLevelName().isEmpty()
                    ? Component.translatable("selectWorld.world").getString() + " " + (index + 1) : summary.getLevelName();
            final String folder = summary.getLevelId() + " (" + DATE_FORMAT.format(Instant.ofEpochMilli(summary.getLastPlayed())) + ")";
            // Unlike Minecraft, which also draws the world's icon in the 32 px square at the left
            // of the row, this stub draws only the three lines of text; the 35 px offset still
            // leaves that square empty.
            guiGraphics.drawString(minecraft.font, name, left + 35, top + 1, 0xFFFFFF);
            guiGraphics.drawString(minecraft.font, folder, left + 35, top + 12, 0x808080);
            guiGraphics.drawString(minecraft.font, summary.getInfo(), left + 35, top + 12 + 10, 0x808080);
        }

        // A click selects the world; a click on its icon, or a second click within a quarter second, plays it.
        @Override
        public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
            setSelected(this);
            if (mouseX - getRowLeft() <= 32 || Util.getMillis() - lastClickTime < 250L) {
                joinWorld();
                return true;
            }
            lastClickTime = Util.getMillis();
            return true;
        }

        @Override
        public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
            if (keyCode != 257 && keyCode != 335) return false;
            joinWorld();
            return true;
        }

        /**
         * Minecraft first returns early for a world that can't be played and may offer a backup
         * before opening a world from another version; this stub does neither and opens the world
         * at once.
         */
        public void joinWorld() {
            minecraft.setScreen(new GenericMessageScreen(Component.translatable("selectWorld.data_read")));
            minecraft.createWorldOpenFlows().openWorld(summary.getLevelId(), () -> {
                reloadWorldList();
                minecraft.setScreen(screen);
            });
        }

        public void deleteWorld() {
            minecraft.setScreen(new ConfirmScreen(confirmed -> {
                if (confirmed) doDeleteWorld();
                minecraft.setScreen(screen);
            }, Component.translatable("selectWorld.deleteQuestion"),
                    Component.translatable("selectWorld.deleteWarning", summary.getLevelName()),
                    Component.translatable("selectWorld.deleteButton"), Component.translatable("gui.cancel")));
        }

        private void doDeleteWorld() {
            try (LevelStorageSource.LevelStorageAccess access = minecraft.getLevelSource().createAccess(summary.getLevelId())) {
                access.deleteLevel();
            } catch (final IOException exception) {
                // Here a failed deletion is only logged, whereas Minecraft also shows a toast that
                // the world could not be deleted.
                LOGGER.error("Failed to delete world {}", summary.getLevelId(), exception);
            }
            reloadWorldList();
        }

        public void editWorld() {
            final String levelId = summary.getLevelId();
            final LevelStorageSource.LevelStorageAccess access;
            try {
                access = minecraft.getLevelSource().validateAndCreateAccess(levelId);
            } catch (final IOException exception) {
                // Here a world that cannot be accessed is only logged before the list reloads,
                // whereas Minecraft also shows an access-failure toast.
                LOGGER.error("Failed to access level {}", levelId, exception);
                reloadWorldList();
                return;
            }
            try {
                minecraft.setScreen(EditWorldScreen.create(minecraft, access, saved -> {
                    access.safeClose();
                    if (saved) reloadWorldList();
                    minecraft.setScreen(screen);
                }));
            } catch (final IOException | RuntimeException exception) {
                access.safeClose();
                LOGGER.error("Failed to load world data of {}", levelId, exception);
                reloadWorldList();
            }
        }
    }
}
