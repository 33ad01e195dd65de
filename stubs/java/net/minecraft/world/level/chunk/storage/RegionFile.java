// Stand-in for Minecraft RegionFile: only the members this mod calls.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import net.minecraft.world.level.ChunkPos;

public class RegionFile implements AutoCloseable {
    private static final int SECTOR_BYTES = 4096;
    private final FileChannel file;
    private final int[] offsets = new int[1024];
    private final int[] timestamps = new int[1024];

    /**
     * The externalFileDir and sync arguments are ignored, unlike the game's RegionFile, which
     * keeps oversized chunks as separate files in that folder and adds DSYNC to the open options
     * when sync is true.
     */
    public RegionFile(RegionStorageInfo info, Path path, Path externalFileDir, boolean sync) throws IOException {
        Files.createDirectories(path.getParent());
        file = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        ByteBuffer header = ByteBuffer.allocate(SECTOR_BYTES * 2);
        if (file.size() >= SECTOR_BYTES * 2) {
            file.read(header, 0);
            header.flip();
            for (int i = 0; i < 1024; i++) offsets[i] = header.getInt();
            for (int i = 0; i < 1024; i++) timestamps[i] = header.getInt();
        } else {
            file.write(header, 0);
        }
    }

    private static int index(ChunkPos pos) {
        return pos.getRegionLocalX() + pos.getRegionLocalZ() * 32;
    }

    public boolean hasChunk(ChunkPos pos) {
        return offsets[index(pos)] != 0;
    }

    public synchronized DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
        int offset = offsets[index(pos)];
        if (offset == 0) return null;
        int sector = offset >>> 8;
        int count = offset & 255;
        ByteBuffer data = ByteBuffer.allocate(count * SECTOR_BYTES);
        file.read(data, (long) sector * SECTOR_BYTES);
        data.flip();
        if (data.remaining() < 5) return null;
        int length = data.getInt();
        byte type = data.get();
        if (length <= 0 || length - 1 > data.remaining()) return null;
        byte[] bytes = new byte[length - 1];
        data.get(bytes);
        InputStream raw = new ByteArrayInputStream(bytes);
        return new DataInputStream(switch (type & 127) {
            case 1 -> new GZIPInputStream(raw);
            case 2 -> new InflaterInputStream(raw);
            case 3 -> raw;
            default -> throw new IOException("Unknown chunk compression " + type + " at " + pos);
        });
    }

    public DataOutputStream getChunkDataOutputStream(ChunkPos pos) {
        return new DataOutputStream(new DeflaterOutputStream(new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                writeChunk(pos, toByteArray());
            }
        }));
    }

    private synchronized void writeChunk(ChunkPos pos, byte[] compressed) throws IOException {
        int index = index(pos);
        int needed = (compressed.length + 5 + SECTOR_BYTES - 1) / SECTOR_BYTES;
        // Oversized chunks fail here, whereas the game's RegionFile moves them to an external
        // file.
        if (needed > 255) throw new IOException("Chunk " + pos + " is too large to store");
        int current = offsets[index];
        int sector;
        if (current != 0 && (current & 255) >= needed) {
            sector = current >>> 8;
        } else {
            sector = 2;
            // New space always goes past the highest used sector and freed sectors are never
            // reused, unlike the game's sector allocator.
            for (int other : offsets) if (other != 0) sector = Math.max(sector, (other >>> 8) + (other & 255));
        }
        ByteBuffer data = ByteBuffer.allocate(needed * SECTOR_BYTES);
        data.putInt(compressed.length + 1);
        data.put((byte) 2);
        data.put(compressed);
        data.position(0);
        file.write(data, (long) sector * SECTOR_BYTES);
        offsets[index] = sector << 8 | needed;
        timestamps[index] = (int) (System.currentTimeMillis() / 1000L);
        ByteBuffer header = ByteBuffer.allocate(8);
        header.putInt(offsets[index]).flip();
        file.write(header, index * 4L);
        header.clear();
        header.putInt(timestamps[index]).flip();
        file.write(header, SECTOR_BYTES + index * 4L);
    }

    public void flush() throws IOException {
        file.force(true);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
