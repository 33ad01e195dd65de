// Stand-in for Minecraft TagParser: only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;

public class TagParser {
    private static final SimpleCommandExceptionType ERROR_TRAILING_DATA =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.nbt.trailing", "Unexpected trailing data"));
    private static final SimpleCommandExceptionType ERROR_EXPECTED_KEY =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.nbt.expected.key", "Expected key"));
    private static final SimpleCommandExceptionType ERROR_EXPECTED_VALUE =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.nbt.expected.value", "Expected value"));
    private static final Dynamic2CommandExceptionType ERROR_INSERT_MIXED_LIST =
            new Dynamic2CommandExceptionType((a, b) -> Component.translatableWithFallback("argument.nbt.list.mixed", "Can't insert %s into list of %s", a, b));
    private static final Dynamic2CommandExceptionType ERROR_INSERT_MIXED_ARRAY =
            new Dynamic2CommandExceptionType((a, b) -> Component.translatableWithFallback("argument.nbt.array.mixed", "Can't insert %s into %s", a, b));
    private static final DynamicCommandExceptionType ERROR_INVALID_ARRAY =
            new DynamicCommandExceptionType(a -> Component.translatableWithFallback("argument.nbt.array.invalid", "Invalid array type '%s'", a));
    private static final Pattern DOUBLE_PATTERN_NOSUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_PATTERN = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT_PATTERN = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE_PATTERN = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG_PATTERN = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT_PATTERN = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT_PATTERN = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private final StringReader reader;

    private TagParser(StringReader reader) {
        this.reader = reader;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        return new TagParser(new StringReader(text)).readSingleStruct();
    }

    private CompoundTag readSingleStruct() throws CommandSyntaxException {
        CompoundTag tag = readStruct();
        reader.skipWhitespace();
        if (reader.canRead()) throw ERROR_TRAILING_DATA.createWithContext(reader);
        return tag;
    }

    private CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            reader.skipWhitespace();
            if (!reader.canRead()) throw ERROR_EXPECTED_KEY.createWithContext(reader);
            String key = reader.readString();
            if (key.isEmpty()) {
                reader.setCursor(start);
                throw ERROR_EXPECTED_KEY.createWithContext(reader);
            }
            expect(':');
            tag.put(key, readValue());
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw ERROR_EXPECTED_KEY.createWithContext(reader);
        }
        expect('}');
        return tag;
    }

    private Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        char next = reader.peek();
        if (next == '{') return readStruct();
        if (next == '[') return reader.canRead(3) && !StringReader.isQuotedStringStart(reader.peek(1)) && reader.peek(2) == ';' ? readArray() : readList();
        return readTypedValue();
    }

    private Tag readTypedValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        int start = reader.getCursor();
        if (StringReader.isQuotedStringStart(reader.peek())) return StringTag.valueOf(reader.readQuotedString());
        String text = reader.readUnquotedString();
        if (text.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        return type(text);
    }

    private Tag type(String text) {
        try {
            if (FLOAT_PATTERN.matcher(text).matches()) return FloatTag.valueOf(Float.parseFloat(text.substring(0, text.length() - 1)));
            if (BYTE_PATTERN.matcher(text).matches()) return ByteTag.valueOf(Byte.parseByte(text.substring(0, text.length() - 1)));
            if (LONG_PATTERN.matcher(text).matches()) return LongTag.valueOf(Long.parseLong(text.substring(0, text.length() - 1)));
            if (SHORT_PATTERN.matcher(text).matches()) return ShortTag.valueOf(Short.parseShort(text.substring(0, text.length() - 1)));
            if (INT_PATTERN.matcher(text).matches()) return IntTag.valueOf(Integer.parseInt(text));
            if (DOUBLE_PATTERN.matcher(text).matches()) return DoubleTag.valueOf(Double.parseDouble(text.substring(0, text.length() - 1)));
            if (DOUBLE_PATTERN_NOSUFFIX.matcher(text).matches()) return DoubleTag.valueOf(Double.parseDouble(text));
            if ("true".equalsIgnoreCase(text)) return ByteTag.ONE;
            if ("false".equalsIgnoreCase(text)) return ByteTag.ZERO;
        } catch (NumberFormatException ignored) {
        }
        return StringTag.valueOf(text);
    }

    private ListTag readList() throws CommandSyntaxException {
        expect('[');
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        ListTag list = new ListTag();
        while (reader.peek() != ']') {
            int start = reader.getCursor();
            Tag value = readValue();
            if (!list.isEmpty() && list.getElementType() != value.getId()) {
                reader.setCursor(start);
                // This stub passes raw numeric tag ids into the message, unlike Minecraft, which
                // passes readable tag type names.
                throw ERROR_INSERT_MIXED_LIST.createWithContext(reader, value.getId(), list.getElementType());
            }
            list.add(value);
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        expect(']');
        return list;
    }

    private Tag readArray() throws CommandSyntaxException {
        expect('[');
        int start = reader.getCursor();
        char type = reader.read();
        reader.read();
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        byte element = switch (type) {
            case 'B' -> Tag.TAG_BYTE;
            case 'L' -> Tag.TAG_LONG;
            case 'I' -> Tag.TAG_INT;
            default -> {
                reader.setCursor(start);
                throw ERROR_INVALID_ARRAY.createWithContext(reader, String.valueOf(type));
            }
        };
        List<Number> values = new ArrayList<>();
        while (reader.peek() != ']') {
            int position = reader.getCursor();
            Tag value = readValue();
            if (value.getId() != element) {
                reader.setCursor(position);
                // As with lists, the clashing types are named by numeric id here, where Minecraft
                // gives their readable type names.
                throw ERROR_INSERT_MIXED_ARRAY.createWithContext(reader, value.getId(), element);
            }
            values.add(((NumericTag) value).getAsNumber());
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        expect(']');
        if (element == Tag.TAG_BYTE) {
            byte[] data = new byte[values.size()];
            for (int i = 0; i < data.length; i++) data[i] = values.get(i).byteValue();
            return new ByteArrayTag(data);
        }
        if (element == Tag.TAG_LONG) return new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
        return new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
    }

    private boolean hasElementSeparator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect(c);
    }
}
