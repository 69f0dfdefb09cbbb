// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;

// Writes region data off the main thread; the stand-in writes nothing in the background, so nothing is ever pending.
public class IOWorker {
    public CompletableFuture<Void> synchronize(boolean flush) { return CompletableFuture.completedFuture(null); }
}
