/*
 * Treats an interaction as editing when the NPC core flag is set or the held item is the dialogue
 * editor; a null item id just fails the comparison.
 */
package net.lorvifen.npc.core;

public final class NpcInteractionIntent {

    private NpcInteractionIntent() {}

    public static boolean editing(boolean npcCore, String itemId) {
        return npcCore || "lorvifen_rpg_maker:dialogue_editor".equals(itemId);
    }
}
