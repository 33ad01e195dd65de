// Stand-in for Minecraft GuiGraphics: only the members this mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final List<Text> texts = new ArrayList<>();
    private final List<ResourceLocation> layers = new ArrayList<>();
    private int drawn;

    public GuiGraphics(final Minecraft minecraft, final MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
    }

    /** Host-internal: a piece of text this graphics was asked to draw, where it was drawn. */
    public record Text(String text, int x, int y, int color) {
    }

    /** Host-internal: the text drawn through this graphics so far, in drawing order. */
    public List<Text> texts() { return texts; }

    /** Host-internal: how many things (text, fills, images, items) this graphics was asked to draw so far. */
    public int drawn() { return drawn; }

    /** Host-internal: the HUD layers that drew something through this graphics, in drawing order. */
    public List<ResourceLocation> layers() { return layers; }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }

    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public PoseStack pose() { return pose; }

    /**
     * Does nothing here; the game draws out its buffered batches.
     */
    public void flush() {
    }

    /**
     * Only counted, nothing is drawn, unlike the game.
     */
    public void fill(final int minX, final int minY, final int maxX, final int maxY, final int color) {
        drawn++;
    }

    public void fillGradient(final int x1, final int y1, final int x2, final int y2, final int colorFrom, final int colorTo) {
        drawn++;
    }

    public void drawCenteredString(final Font font, final String text, final int x, final int y, final int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(final Font font, final Component text, final int x, final int y, final int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(final Font font, final FormattedCharSequence text, final int x, final int y, final int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    // Returns the x just past the text and its shadow, as drawing does; the text is kept where the pose puts it.
    public int drawString(final Font font, final String text, final int x, final int y, final int color) {
        if (text == null) return 0;
        if (text.isEmpty()) return x + 1;
        final Vector3f at = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        texts.add(new Text(text, Math.round(at.x), Math.round(at.y), color));
        drawn++;
        return x + font.width(text) + 1;
    }

    public int drawString(final Font font, final FormattedCharSequence text, final int x, final int y, final int color) {
        return drawString(font, Font.plain(text), x, y, color);
    }

    public int drawString(final Font font, final Component text, final int x, final int y, final int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    /**
     * Only counted; no image is drawn, unlike the game.
     */
    public void blit(final ResourceLocation atlas, final int x, final int y, final float uOffset, final float vOffset,
            final int width, final int height, final int textureWidth, final int textureHeight) {
        drawn++;
    }

    public void blit(final ResourceLocation atlas, final int x, final int y, final int width, final int height,
            final float uOffset, final float vOffset, final int uWidth, final int vHeight, final int textureWidth, final int textureHeight) {
        drawn++;
    }

    public void renderItem(final ItemStack stack, final int x, final int y) {
        if (!stack.isEmpty()) drawn++;
    }

    // A tooltip stands beside the mouse (kept on the screen); its first line is set apart from the rest by 2 px.
    public void renderTooltip(final Font font, final List<? extends FormattedCharSequence> tooltipLines, final int mouseX, final int mouseY) {
        if (tooltipLines.isEmpty()) return;
        int width = 0;
        for (final FormattedCharSequence line : tooltipLines) width = Math.max(width, font.width(line));
        final int height = tooltipLines.size() == 1 ? 8 : 10 + (tooltipLines.size() - 1) * 10;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + width > guiWidth()) x = Math.max(mouseX - 24 - width, 4);
        if (y + height + 3 > guiHeight()) y = guiHeight() - height - 3;
        // Only the lines are kept; the game also draws the tooltip's background and border.
        for (int i = 0; i < tooltipLines.size(); i++) {
            texts.add(new Text(Font.plain(tooltipLines.get(i)), x, y, 0xFFFFFFFF));
            drawn++;
            y += i == 0 ? 12 : 10;
        }
    }
}
