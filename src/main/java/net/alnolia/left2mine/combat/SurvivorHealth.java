package net.alnolia.left2mine.combat;

import java.awt.Color;

import net.minecraft.util.Mth;

/** Health-bar formatting. */
public final class SurvivorHealth {

    public record Bar(String text, int number, int color) {}

    /** One text cell per health point; absorption uses a different glyph so it
     * stays distinguishable from base health. The number is five per cell. */
    public static Bar bar(float health, float absorption) {
        int solid = Mth.clamp((int) health, 0, 20);
        // Absorption only fills cells left after health, so the bar never passes 20 cells.
        int temporary = Mth.clamp((int) absorption, 0, 20 - solid);
        float fraction = Mth.clamp((health + absorption) / 20f, 0, 1);
        return new Bar("[" + "||".repeat(solid) + "..".repeat(temporary)
                + " ".repeat(20 - solid - temporary) + "]",
                Math.max(1, (solid + temporary) * 5),
                Color.HSBtoRGB(fraction * .3f, 1f, 1f));
    }

    /** Downed health shows one cell per three points, plus one. */
    public static Bar downed(float health, float absorption) {
        // Example: 7 health and 4 absorption gives 2 + 1 + 1 = 4 cells, number 20. Full colour at
        // 60 points.
        int cells = Mth.clamp((int) (health / 3f) + (int) (absorption / 3f)
                + 1, 1, 20);
        float fraction = Mth.clamp((health + absorption) / 60f, 0, 1);
        return new Bar("[" + "||".repeat(cells)
                + " ".repeat(20 - cells) + "]", cells * 5,
                Color.HSBtoRGB(fraction * .3f, 1f, 1f));
    }

    private SurvivorHealth() {}
}
