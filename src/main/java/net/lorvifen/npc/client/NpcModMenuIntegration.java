/*
 * Supplies Mod Menu with a config screen factory; each request delegates to NpcConfigAccess.create
 * by method reference.
 */
package net.lorvifen.npc.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class NpcModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return NpcConfigAccess::create;
    }
}
