// Stand-in for NeoForge FMLCommonSetupEvent: only the members this mod calls.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.DeferredWorkQueue;
import net.neoforged.fml.ModContainer;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent(ModContainer container, DeferredWorkQueue workQueue) {
        super(container, workQueue);
    }
}
