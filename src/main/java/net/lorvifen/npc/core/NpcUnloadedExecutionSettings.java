package net.lorvifen.npc.core;

/** Toggle for execution while unloaded; off by default. */
public final class NpcUnloadedExecutionSettings {
    /**
     * Read and written directly, and starts false.
     */
    public boolean enabled = false;
}
