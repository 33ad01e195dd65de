// Stand-in for Minecraft StringTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String data) {
        return new StringTag(data);
    }

    @Override public void write(DataOutput output) throws IOException {
        output.writeUTF(data);
    }

    @Override public byte getId() {
        return TAG_STRING;
    }

    @Override public StringTag copy() {
        return this;
    }

    @Override public String getAsString() {
        return data;
    }

    public static String quoteAndEscape(String text) {
        // When the text holds both quote kinds, this stub picks double quotes, unlike Minecraft,
        // which picks the opposite of the first quote it finds.
        char quote = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder builder = new StringBuilder().append(quote);
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == quote) builder.append('\\');
            builder.append(c);
        }
        return builder.append(quote).toString();
    }

    @Override public String toString() {
        return quoteAndEscape(data);
    }

    @Override public boolean equals(Object other) {
        return this == other || other instanceof StringTag tag && data.equals(tag.data);
    }

    @Override public int hashCode() {
        return data.hashCode();
    }
}
