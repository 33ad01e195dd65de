// Stand-in for Brigadier Suggestion: only the members this mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    public String apply(String input) {
        return input.substring(0, range.getStart()) + text + input.substring(range.getEnd());
    }

    public Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) return this;
        String expanded = command.substring(range.getStart(), this.range.getStart()) + text + command.substring(this.range.getEnd(), range.getEnd());
        return new Suggestion(range, expanded, tooltip);
    }

    @Override public int compareTo(Suggestion other) {
        return text.compareTo(other.text);
    }

    public int compareToIgnoreCase(Suggestion other) {
        return text.compareToIgnoreCase(other.text);
    }

    @Override public boolean equals(Object other) {
        return this == other || other instanceof Suggestion s && range.equals(s.range) && text.equals(s.text)
                && java.util.Objects.equals(tooltip, s.tooltip);
    }

    /**
     * The hash leaves out the tooltip, which Brigadier includes; equal suggestions still hash
     * alike.
     */
    @Override public int hashCode() {
        return 31 * range.hashCode() + text.hashCode();
    }

    @Override public String toString() {
        return "Suggestion{range=" + range + ", text='" + text + "', tooltip='" + tooltip + "'}";
    }
}
