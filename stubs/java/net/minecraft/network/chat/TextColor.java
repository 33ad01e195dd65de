// Stand-in for Minecraft TextColor: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int color) {
        return new TextColor(color, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.isColor() ? new TextColor(formatting.getColor(), formatting.getName()) : null;
    }

    public int getValue() {
        return value;
    }

    @Override public boolean equals(Object other) {
        return this == other || other instanceof TextColor color && value == color.value;
    }

    @Override public int hashCode() {
        return value;
    }

    @Override public String toString() {
        return name != null ? name : String.format("#%06X", value);
    }
}
