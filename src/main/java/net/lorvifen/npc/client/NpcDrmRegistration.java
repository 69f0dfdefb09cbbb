/*
 * Wires the NPC client into the game editor's registries. Actor and editor entries open the native
 * NPC editor, with an empty route or the given route JSON. Employment entries open the employment
 * client. The apply target links the employment entries to its apply and clear actions.
 */
package net.lorvifen.npc.client;

import net.lorvifen.gameeditor.api.client.ApplyTargetDescriptor;
import net.lorvifen.gameeditor.api.client.ApplyTargetRegistry;
import net.lorvifen.gameeditor.api.client.LorvifenClientEditorRegistry;
import net.lorvifen.gameeditor.api.client.NpcActorClientRegistry;

/**
 * Registers the NPC editors, the recruitment UI and the employment apply target.
 */
final class NpcDrmRegistration {
    /**
     * Once set, later register calls return at once, so no editor or target is registered twice.
     */
    private static boolean registered;

    static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NpcRecruitmentGuiClient.register();
        NpcActorClientRegistry.registerBasicEditor("lorvifen_npc:actor",
                actor -> DrmClientBridge.openNative(actor, ""));
        LorvifenClientEditorRegistry.register("lorvifen_npc:editor",
                (entityId, level) -> DrmClientBridge.openNative(entityId, ""));
        LorvifenClientEditorRegistry.registerSource("lorvifen_npc:editor",
                (entityId, level, routeJson) -> DrmClientBridge.openNative(entityId, routeJson));
        LorvifenClientEditorRegistry.register("lorvifen_npc:employment",
                (profileId, level) -> NpcEmploymentClient.open(true));
        LorvifenClientEditorRegistry.registerSource("lorvifen_npc:employment",
                (profileId, level, routeJson) -> NpcEmploymentClient.openEditor(routeJson));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("lorvifen_npc:employment",
                "lorvifen_npc.employment.function_label", "lorvifen_npc.employment.function_action",
                "lorvifen_npc_hires", "lorvifen_npc:employment", "apply", "clear",
                "lorvifen_npc:employment", 580));
    }

    private NpcDrmRegistration() {}
}
