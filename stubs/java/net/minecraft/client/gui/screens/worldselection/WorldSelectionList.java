// Stand-in for Minecraft WorldSelectionList: only the members this mod calls.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;

public class WorldSelectionList extends ObjectSelectionList<WorldSelectionList.Entry> {
    private final List<String> levels;

    public WorldSelectionList(final SelectWorldScreen screen, final Minecraft minecraft, final int width, final int height,
            final int y, final int itemHeight, final String filter, final WorldSelectionList oldList) {
        super(minecraft, width, height, y, itemHeight);
        levels = oldList != null ? oldList.levels : loadLevels(minecraft.gameDirectory.toPath().resolve("saves"));
        updateFilter(filter);
    }

    private static List<String> loadLevels(final Path saves) {
        if (!Files.isDirectory(saves)) return List.of();
        try (Stream<Path> folders = Files.list(saves)) {
            return folders.filter(folder -> Files.isRegularFile(folder.resolve("level.dat")))
                    .map(folder -> folder.getFileName().toString()).sorted().toList();
        } catch (final IOException e) {
            return List.of();
        }
    }

    public void updateFilter(final String filter) {
        clearEntries();
        final String term = filter.toLowerCase(Locale.ROOT);
        for (final String level : levels) if (level.toLowerCase(Locale.ROOT).contains(term)) addEntry(new WorldListEntry(level));
    }

    @Override
    public int getRowWidth() { return 270; }

    public abstract static class Entry extends ObjectSelectionList.Entry<WorldSelectionList.Entry> implements AutoCloseable {
        @Override
        public void close() {
        }
    }

    public final class WorldListEntry extends WorldSelectionList.Entry {
        private final String levelId;

        public WorldListEntry(final String levelId) { this.levelId = levelId; }

        @Override
        public Component getNarration() { return Component.translatable("narrator.select", levelId); }

        @Override
        public void render(final GuiGraphics guiGraphics, final int index, final int top, final int left, final int width,
                final int height, final int mouseX, final int mouseY, final boolean hovering, final float partialTick) {
            guiGraphics.drawString(minecraft.font, levelId, left + 35, top + 1, 0xFFFFFF);
        }

        @Override
        public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
            setSelected(this);
            return true;
        }

        public String getLevelName() { return levelId; }
    }
}
