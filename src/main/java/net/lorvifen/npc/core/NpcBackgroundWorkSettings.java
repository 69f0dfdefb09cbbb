/*
 * Holds the background work domain count; validate accepts only 0 or 1.
 */
package net.lorvifen.npc.core;

public final class NpcBackgroundWorkSettings {
    public int domains = 1;

    public void validate() {
        if (domains < 0 || domains > 1) throw new IllegalArgumentException("background_work_domains");
    }
}
