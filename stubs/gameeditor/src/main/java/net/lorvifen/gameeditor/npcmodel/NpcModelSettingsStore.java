// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.npcmodel;

import com.google.gson.JsonParser;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.minecraft.world.entity.Entity;

/** Keeps an entity's model settings as JSON in the editor's persistent data. */
public final class NpcModelSettingsStore {
    private static final String KEY = "lorvifen_rpg_maker.npc_model";

    public static NpcModelSettings load(Entity entity) {
        String json = LorvifenPersistentData.get(entity).getStringOr(KEY, "");
        return json.isEmpty() ? NpcModelSettings.defaults()
                : NpcModelSettings.fromJson(JsonParser.parseString(json).getAsJsonObject());
    }

    public static void save(Entity entity, NpcModelSettings settings) {
        LorvifenPersistentData.get(entity).putString(KEY, settings.toJson().toString());
    }
}
