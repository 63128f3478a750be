// Stand-in for Forge's FMLCommonSetupEvent: queued work runs once the event has been posted.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    /**
     * This stub returns nothing, while Forge returns a CompletableFuture that completes once the
     * task has run.
     */
    public void enqueueWork(Runnable task) {
        work.add(task);
    }

    /** Runs the queued work, as Forge does on the main thread after the parallel setup. */
    public void runQueuedWork() {
        work.forEach(Runnable::run);
    }
}
