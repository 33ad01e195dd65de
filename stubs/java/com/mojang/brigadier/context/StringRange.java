// Stand-in for Brigadier StringRange: only the members this mod calls.
package com.mojang.brigadier.context;

public class StringRange {
    private final int start;
    private final int end;

    public StringRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static StringRange at(int position) {
        return new StringRange(position, position);
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public static StringRange encompassing(StringRange a, StringRange b) {
        return new StringRange(Math.min(a.start, b.start), Math.max(a.end, b.end));
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String get(String string) {
        return string.substring(start, end);
    }

    public boolean isEmpty() {
        return start == end;
    }

    @Override public boolean equals(Object other) {
        return this == other || other instanceof StringRange range && start == range.start && end == range.end;
    }

    @Override public int hashCode() {
        return 31 * start + end;
    }

    @Override public String toString() {
        return "StringRange{start=" + start + ", end=" + end + "}";
    }
}
