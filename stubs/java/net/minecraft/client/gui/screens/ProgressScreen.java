// Stand-in for Minecraft ProgressScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ProgressScreen extends Screen {
    private Component header;
    private Component stage;
    private int progress;
    private boolean stop;
    private final boolean clearScreenAfterStop;

    public ProgressScreen(final boolean clearScreenAfterStop) {
        super(Component.empty());
        this.clearScreenAfterStop = clearScreenAfterStop;
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    public void progressStartNoAbort(final Component component) { progressStart(component); }

    public void progressStart(final Component header) {
        this.header = header;
        progressStage(Component.translatable("menu.working"));
    }

    public void progressStage(final Component stage) {
        this.stage = stage;
        progressStagePercentage(0);
    }

    public void progressStagePercentage(final int progress) { this.progress = progress; }

    public void stop() { stop = true; }

    @Override
    public void tick() {
        if (stop && clearScreenAfterStop) minecraft.setScreen(null);
    }

    // The header, and under it the stage with how far it has come once it has begun.
    @Override
    public void render(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        if (header != null) guiGraphics.drawCenteredString(font, header, width / 2, 70, 0xFFFFFF);
        if (stage != null) guiGraphics.drawCenteredString(font, progress == 0 ? stage
                : Component.empty().append(stage).append(" " + progress + "%"), width / 2, 90, 0xFFFFFF);
    }
}
