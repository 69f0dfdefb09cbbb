// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

public final class Util {
    private Util() {}

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    /**
     * The JDK common pool, not Minecraft's own worker pool.
     */
    public static ExecutorService backgroundExecutor() { return ForkJoinPool.commonPool(); }
}
