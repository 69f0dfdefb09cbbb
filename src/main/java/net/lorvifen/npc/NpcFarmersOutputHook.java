/*
 * Empty marker interface with no members.
 */
package net.lorvifen.npc;

public interface NpcFarmersOutputHook {}
