/*
 * Marker interface with no members and no behaviour of its own.
 */
package net.lorvifen.npc;

public interface NpcFactoryPressingHook {}
