// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public abstract class ParallelDispatchEvent extends Event {
    /** Setup runs on the one main thread here, so the work runs at once, in order. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
