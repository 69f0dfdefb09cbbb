// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.fml.loading;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() {
        return INSTANCE;
    }

    /**
     * Gives a ModContainer, not NeoForge's file info.
     */
    public ModContainer getModFileById(String id) {
        return ModList.get().mods.get(id);
    }
}
