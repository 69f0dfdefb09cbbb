/*
 * Reports that no animation is active for any NPC passed in.
 */
package net.lorvifen.npc.client;

import net.lorvifen.npc.LorvifenNpcEntity;

final class NpcDrmAnimation {
    static boolean active(LorvifenNpcEntity npc) {
        return false;
    }
}
