package net.alnolia.left2mine.migration;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Reads every chunk of an Anvil region file directly, without the game's region cache, so a
 * save can be inspected without loading it.
 */
public final class LegacyRegionReader {
    private static final int SECTOR = 4096;
    private static final Pattern NAME = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    private LegacyRegionReader() { }

    @FunctionalInterface
    public interface Visitor {
        void chunk(int chunkX, int chunkZ, CompoundTag root) throws IOException;
    }

    /**
     * Calls the visitor for each stored chunk in header order, with the absolute chunk coordinates
     * taken from the file name r.X.Z.mca.
     */
    public static void read(Path region, Visitor visitor) throws IOException {
        Matcher name = NAME.matcher(region.getFileName().toString());
        if (!name.matches()) throw new IOException("Not a region file name: " + region);
        int regionX = Integer.parseInt(name.group(1));
        int regionZ = Integer.parseInt(name.group(2));
        byte[] bytes = Files.readAllBytes(region);
        // An empty file is a region that never received a chunk.
        if (bytes.length == 0) return;
        // The header is 2 sectors of 4096 bytes: 1024 four-byte locations, then 1024 timestamps.
        if (bytes.length < 2 * SECTOR) throw new IOException("Truncated region header: " + region);
        ByteBuffer file = ByteBuffer.wrap(bytes);
        for (int index = 0; index < 1024; index++) {
            // Each location packs a 3-byte sector offset and a 1-byte sector count. A zero
            // location means the chunk was never saved.
            int location = file.getInt(index * 4);
            if (location == 0) continue;
            int sector = location >>> 8;
            int sectors = location & 255;
            // Sectors 0 and 1 hold the offset and timestamp tables.
            if (sector < 2 || (long) (sector + sectors) * SECTOR > bytes.length) {
                throw new IOException("Chunk " + index + " points outside " + region);
            }
            int start = sector * SECTOR;
            int length = file.getInt(start);
            // The length includes the compression byte, so the payload is length - 1 bytes from
            // start + 5. It must fit in the sectors after the 4-byte length field.
            if (length < 1 || length > sectors * SECTOR - 4) {
                throw new IOException("Invalid length of chunk " + index + " in " + region);
            }
            // The index is x + 32 * z inside the region. For example, region -1 with index 33
            // gives chunk -32 + 1 = -31 on both axes.
            int chunkX = regionX * 32 + (index & 31);
            int chunkZ = regionZ * 32 + (index >> 5);
            int type = bytes[start + 4] & 255;
            InputStream data = new ByteArrayInputStream(bytes, start + 5, length - 1);
            // The high bit moves the chunk to its own file, c.X.Z.mcc, beside the region.
            if ((type & 128) != 0) {
                data = Files.newInputStream(region.resolveSibling("c." + chunkX + "." + chunkZ + ".mcc"));
                type &= 127;
            }
            // 1 is gzip, 2 is zlib and 3 is uncompressed. The stream is closed here because the
            // try below never opens for an unknown type.
            if (type < 1 || type > 3) {
                data.close();
                throw new IOException("Unknown compression " + type + " of chunk " + index + " in " + region);
            }
            try (DataInputStream input = new DataInputStream(type == 1 ? new GZIPInputStream(data)
                    : type == 2 ? new InflaterInputStream(data) : data)) {
                // Any damaged chunk, or an exception from the visitor, ends the whole read at that
                // chunk.
                visitor.chunk(chunkX, chunkZ, NbtIo.read(input, NbtAccounter.unlimitedHeap()));
            }
        }
    }
}
