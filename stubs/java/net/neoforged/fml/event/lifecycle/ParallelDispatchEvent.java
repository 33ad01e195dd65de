// Stand-in for NeoForge ParallelDispatchEvent: only the members this mod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.fml.DeferredWorkQueue;
import net.neoforged.fml.ModContainer;

public abstract class ParallelDispatchEvent extends ModLifecycleEvent {
    private final DeferredWorkQueue workQueue;

    protected ParallelDispatchEvent(ModContainer container, DeferredWorkQueue workQueue) {
        super(container);
        this.workQueue = workQueue;
    }

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return workQueue.enqueueWork(getContainer(), work);
    }
}
