/*
 * Keeps two editor preview toggles, follow and hitbox, in static fields backed by
 * client-preview.json. The getters load the file lazily on first use. `save` replaces both values
 * and rewrites the file. A missing file or key leaves that toggle false. Read and write failures
 * are logged, and the in-memory values stay in use.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.NpcFiles;

/** Small client-only editor preview preferences. */
final class NpcPreviewPreferences {
    private static boolean loaded;
    private static boolean follow;
    private static boolean hitbox;

    private static void load() {
        if (loaded) {
            return;
        }
        // The flag is set before reading, so a broken file is tried only once instead of on every
        // getter call.
        loaded = true;
        try {
            Path path = NpcFiles.resolve("client-preview.json");
            if (Files.exists(path)) {
                JsonObject json = JsonParser.parseString(NpcFiles.read(path, 4096)).getAsJsonObject();
                if (json.has("follow")) {
                    follow = json.get("follow").getAsBoolean();
                }
                if (json.has("hitbox")) {
                    hitbox = json.get("hitbox").getAsBoolean();
                }
            }
        } catch (Exception ex) {
            LorvifenNpc.LOGGER.warn("Cannot read NPC preview preferences", ex);
        }
    }

    static boolean follow() {
        load();
        return follow;
    }

    static boolean hitbox() {
        load();
        return hitbox;
    }

    static void save(boolean cursor, boolean box) {
        // Marking the preferences loaded stops a later getter from overwriting the saved values
        // with the file contents.
        loaded = true;
        follow = cursor;
        hitbox = box;
        JsonObject json = new JsonObject();
        json.addProperty("follow", follow);
        json.addProperty("hitbox", hitbox);
        try {
            // If writing fails, the new values still apply for the rest of the session.
            NpcFiles.write("client-preview.json", json.toString());
        } catch (Exception ex) {
            LorvifenNpc.LOGGER.warn("Cannot save NPC preview preferences", ex);
        }
    }
}
