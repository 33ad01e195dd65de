// Stand-in for Minecraft NbtIo: only the members this mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return readCompressed(input, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)))) {
            return read(data, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        // This stub uses default open options; Minecraft's writer also passes SYNC, CREATE,
        // TRUNCATE_EXISTING and WRITE.
        try (OutputStream output = Files.newOutputStream(path)) {
            writeCompressed(tag, output);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)));
        // A failed write skips the close here; Minecraft closes the stream in try-with-resources.
        write(tag, data);
        data.flush();
        data.close();
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, output);
        }
    }

    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return read(input, NbtAccounter.unlimitedHeap());
        }
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        input.readUTF();
        return (CompoundTag) readTag(input, type, accounter);
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }

    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(output);
    }

    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        return type == Tag.TAG_END ? EndTag.INSTANCE : readTag(input, type, accounter);
    }

    private static Tag readTag(DataInput input, byte type, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_END -> {
                accounter.accountBytes(8);
                return EndTag.INSTANCE;
            }
            case Tag.TAG_BYTE -> {
                accounter.accountBytes(9);
                return ByteTag.valueOf(input.readByte());
            }
            case Tag.TAG_SHORT -> {
                accounter.accountBytes(10);
                return ShortTag.valueOf(input.readShort());
            }
            case Tag.TAG_INT -> {
                accounter.accountBytes(12);
                return IntTag.valueOf(input.readInt());
            }
            case Tag.TAG_LONG -> {
                accounter.accountBytes(16);
                return LongTag.valueOf(input.readLong());
            }
            case Tag.TAG_FLOAT -> {
                accounter.accountBytes(12);
                return FloatTag.valueOf(input.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                accounter.accountBytes(16);
                return DoubleTag.valueOf(input.readDouble());
            }
            case Tag.TAG_BYTE_ARRAY -> {
                int length = input.readInt();
                accounter.accountBytes(24 + length);
                byte[] data = new byte[length];
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING -> {
                accounter.accountBytes(36);
                String text = input.readUTF();
                accounter.accountBytes(2L * text.length());
                return StringTag.valueOf(text);
            }
            case Tag.TAG_INT_ARRAY -> {
                int length = input.readInt();
                accounter.accountBytes(24 + 4L * length);
                int[] data = new int[length];
                for (int i = 0; i < length; i++) data[i] = input.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY -> {
                int length = input.readInt();
                accounter.accountBytes(24 + 8L * length);
                long[] data = new long[length];
                for (int i = 0; i < length; i++) data[i] = input.readLong();
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST -> {
                // This stub pops depth only after a full read; Minecraft pops in a finally block,
                // so here a failure leaves the accounter a level deeper.
                accounter.pushDepth();
                accounter.accountBytes(37);
                byte elementType = input.readByte();
                int length = input.readInt();
                // Minecraft throws an unchecked format exception here, not IOException.
                if (elementType == Tag.TAG_END && length > 0) throw new IOException("Missing type on ListTag");
                accounter.accountBytes(4L * length);
                List<Tag> list = new ArrayList<>(Math.min(length, 1 << 16));
                for (int i = 0; i < length; i++) list.add(readTag(input, elementType, accounter));
                accounter.popDepth();
                return new ListTag(list, elementType);
            }
            case Tag.TAG_COMPOUND -> {
                accounter.pushDepth();
                accounter.accountBytes(48);
                Map<String, Tag> tags = new LinkedHashMap<>();
                byte entryType;
                while ((entryType = input.readByte()) != Tag.TAG_END) {
                    String key = input.readUTF();
                    accounter.accountBytes(28 + 2L * key.length());
                    if (tags.put(key, readTag(input, entryType, accounter)) == null) accounter.accountBytes(36);
                }
                accounter.popDepth();
                return new CompoundTag(tags);
            }
            default -> throw new IOException("Invalid tag id: " + type);
        }
    }
}
