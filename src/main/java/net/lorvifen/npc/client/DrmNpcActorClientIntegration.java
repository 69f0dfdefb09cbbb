/*
 * Registers the NPC actor editor id so that opening it hands the entity id to DrmClientBridge with
 * an empty owner.
 */
package net.lorvifen.npc.client;

import net.lorvifen.gameeditor.api.client.NpcActorClientRegistry;

final class DrmNpcActorClientIntegration {
    static void register() {
        NpcActorClientRegistry.registerBasicEditor("lorvifen_npc:actor",
                entityId -> DrmClientBridge.openNative(entityId, ""));
    }
}
