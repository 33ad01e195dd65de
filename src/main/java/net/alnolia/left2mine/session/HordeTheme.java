/*
 * Maps each horde theme to its lowercase id: CHOICES lists "random" and then each id in
 * declaration order, and find turns an id back into its theme, returning null for an unknown id or
 * null.
 */
package net.alnolia.left2mine.session;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** Horde music themes; ids are the values stored in map data. */
public enum HordeTheme {
    /**
     * Declaration order is also the wire order, because Status encodes the theme with writeEnum.
     */
    DEAD_CENTER("dead_center"),
    DARK_CARNIVAL("dark_carnival"),
    SWAMP_FEVER("swamp_fever"),
    HARD_RAIN("hard_rain"),
    THE_PARISH("the_parish"),
    ORGAN("organ"),
    CLASSIC("classic");

    public static final List<String> CHOICES = Stream.concat(
            Stream.of("random"),
            Arrays.stream(values()).map(HordeTheme::id)).toList();

    private final String id;

    HordeTheme(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static HordeTheme find(String id) {
        for (HordeTheme theme : values())
            if (theme.id.equals(id))
                return theme;
        return null;
    }
}
