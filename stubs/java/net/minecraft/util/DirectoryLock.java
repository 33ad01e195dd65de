// Stand-in for Minecraft DirectoryLock: only the members this mod calls.
package net.minecraft.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class DirectoryLock implements AutoCloseable {
    public static final String LOCK_FILE = "session.lock";
    private final FileChannel lockFile;
    private final FileLock lock;

    private DirectoryLock(FileChannel lockFile, FileLock lock) {
        this.lockFile = lockFile;
        this.lock = lock;
    }

    public static DirectoryLock create(Path directory) throws IOException {
        Path path = directory.resolve(LOCK_FILE);
        Files.createDirectories(directory);
        FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            channel.write(ByteBuffer.wrap("\u2603".getBytes(StandardCharsets.UTF_8)));
            channel.force(true);
            FileLock lock = channel.tryLock();
            if (lock == null) throw LockException.alreadyLocked(path);
            return new DirectoryLock(channel, lock);
        } catch (IOException | OverlappingFileLockException e) {
            channel.close();
            if (e instanceof IOException io) throw io;
            throw LockException.alreadyLocked(path);
        }
    }

    @Override public void close() throws IOException {
        try {
            if (lock.isValid()) lock.release();
        } finally {
            if (lockFile.isOpen()) lockFile.close();
        }
    }

    public boolean isValid() {
        return lock.isValid();
    }

    public static class LockException extends IOException {
        private LockException(Path path, String message) {
            super(path.toAbsolutePath() + ": " + message);
        }

        public static LockException alreadyLocked(Path path) {
            return new LockException(path, "already locked (possibly by other Minecraft instance?)");
        }
    }
}
