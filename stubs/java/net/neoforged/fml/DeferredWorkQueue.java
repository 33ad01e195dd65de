// Stand-in for NeoForge DeferredWorkQueue: only the members this mod calls.
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/** Work that mods enqueue during a parallel setup event; run on the loading thread once the event is done. */
public class DeferredWorkQueue {
    private final String name;
    private final List<Runnable> tasks = new CopyOnWriteArrayList<>();

    public DeferredWorkQueue(String name) {
        this.name = name;
    }

    public CompletableFuture<Void> enqueueWork(ModContainer owner, Runnable work) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                work.run();
                future.complete(null);
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
                throw new IllegalStateException(name + " work of " + owner.getModId() + " failed", e);
            }
        });
        return future;
    }

    public void runTasks() {
        for (Runnable task : tasks) task.run();
        tasks.clear();
    }
}
