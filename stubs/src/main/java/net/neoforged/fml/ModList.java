// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** The loaded mods: by default only lorvifen_npc; a test or the start puts others into {@link #mods}. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    public final Map<String, ModContainer> mods = new HashMap<>(Map.of("lorvifen_npc", new ModContainer()));

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainerById(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
