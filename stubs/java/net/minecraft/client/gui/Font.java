// Stand-in for Minecraft Font: only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    /**
     * Every code point counts as six pixels wide, where the game measures each glyph from its font
     * set. So width and the cutting and wrapping below all work on character counts; for example,
     * "Hello" is 30.
     */
    private static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;
    private final List<String> batched = new ArrayList<>();

    public Font(final Function<ResourceLocation, FontSet> fonts, final boolean filterFishyGlyphs) {
    }

    /**
     * Nothing is drawn: non-empty text is only recorded for takeBatched.
     */
    public int drawInBatch(final String text, final float x, final float y, final int color, final boolean dropShadow,
            final Matrix4f pose, final MultiBufferSource bufferSource, final Font.DisplayMode displayMode,
            final int backgroundColor, final int packedLightCoords) {
        if (text != null && !text.isEmpty()) batched.add(text);
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    /**
     * Host-internal: the text drawn in batch (into a buffer source, as name tags and other text in the world are)
     * since the last call, in drawing order; the record starts again empty.
     */
    public List<String> takeBatched() {
        final List<String> taken = List.copyOf(batched);
        batched.clear();
        return taken;
    }

    public int width(final String text) {
        return text == null ? 0 : GLYPH_WIDTH * text.codePointCount(0, text.length());
    }

    public int width(final FormattedText text) { return width(text.getString()); }

    public int width(final FormattedCharSequence text) { return width(plain(text)); }

    public String plainSubstrByWidth(final String text, final int maxWidth) {
        final int chars = Math.max(0, maxWidth) / GLYPH_WIDTH;
        return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    public FormattedText substrByWidth(final FormattedText text, final int maxWidth) {
        final String plain = text.getString();
        final String cut = plainSubstrByWidth(plain, maxWidth);
        // A cut text comes back as a literal with no style, unlike the game, which keeps the
        // styles of the part it keeps.
        return cut.equals(plain) ? text : Component.literal(cut);
    }

    public List<FormattedCharSequence> split(final FormattedText text, final int maxWidth) {
        final List<FormattedCharSequence> lines = new ArrayList<>();
        for (final String line : wrap(text.getString(), maxWidth)) lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
        return lines;
    }

    // Greedy word wrap; a word longer than the line is broken at the width.
    private List<String> wrap(final String text, final int maxWidth) {
        final List<String> lines = new ArrayList<>();
        final int chars = Math.max(1, maxWidth / GLYPH_WIDTH);
        for (final String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > chars) {
                    if (!line.isEmpty()) {
                        lines.add(line.toString());
                        line = new StringBuilder();
                    }
                    lines.add(word.substring(0, chars));
                    word = word.substring(chars);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > chars) {
                    lines.add(line.toString());
                    line = new StringBuilder();
                } else if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** Host-internal: the characters of a sequence, without style. */
    public static String plain(final FormattedCharSequence text) {
        final StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
