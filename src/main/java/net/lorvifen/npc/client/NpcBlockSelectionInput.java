/*
 * use returns true only when an active pick took the key, so the caller can skip its normal use
 * handling; with neither active it returns false and changes nothing.
 */
package net.lorvifen.npc.client;

/**
 * Routes the use key to the in-world block pick that is active, the cooking and Create block
 * picker first, then the bed selection. While one is active the use is consumed, so the held item
 * and the aimed block are not used.
 */
final class NpcBlockSelectionInput {
    private NpcBlockSelectionInput() {
    }

    static boolean use() {
        if (NpcCookingBlockPicker.active()) {
            NpcCookingBlockPicker.use();
            return true;
        }
        if (NpcBedSelection.active()) {
            NpcBedSelection.use();
            return true;
        }
        return false;
    }
}
