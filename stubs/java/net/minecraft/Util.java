// Stand-in for Minecraft Util: only the members this mod calls.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "IO-Worker-" + WORKER_COUNT.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    });

    public static long getMillis() {
        return System.nanoTime() / 1000000L;
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }
}
