/*
 * Loads and saves the NPC global settings, keeping each motion in its own JSON file under the
 * poses directory and every other setting in global.json, which is marked with a poseFiles flag.
 * Each save first writes a pending-save journal holding the full settings and the ids to remove.
 * It then replays that journal through recover(), which rewrites the pose files and global.json,
 * deletes the removed pose files, and deletes the journal last. load() runs recover() before
 * reading anything, so a journal left by an interrupted save is applied first. Settings found
 * without the poseFiles flag, or with no global.json at all, are saved once in the split layout.
 */
package net.lorvifen.npc;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class NpcPoseFiles {
    /**
     * When global.json carries poseFiles, motions come only from the pose files, and the file is
     * rewritten only when installDefaults reports a change.
     */
    public static NpcGlobalSettings load(MinecraftServer server) throws IOException {
        NpcCategoryPresets.install(); recover();
        var file = NpcFiles.resolve("global.json");
        if (Files.exists(file)) {
            var root = JsonParser.parseString(NpcFiles.read(file, 2097152)).getAsJsonObject();
            var state = NpcMotion.JSON.fromJson(root, NpcGlobalSettings.class);
            // A global.json without poseFiles still holds its motions inline, so it is saved at
            // once, which moves those motions out into pose files.
            if (!root.has("poseFiles")) { NpcGlobalSettings.installDefaults(state); save(state); return state; }
            readPoses(state, true);
            if (NpcGlobalSettings.installDefaults(state)) save(state);
            state.validate(); return state;
        }
        // With no global.json, settings come from lorvifen_npc/global.json in the world folder if it
        // is a regular file (links are not followed), otherwise from defaults.
        var old = server.getWorldPath(LevelResource.ROOT).resolve("lorvifen_npc/global.json");
        var state = Files.isRegularFile(old, LinkOption.NOFOLLOW_LINKS) ? NpcGlobalSettings.fromJson(NpcFiles.read(old, 2097152)) : NpcGlobalSettings.defaults();
        // Pose files found next to legacy or default settings are merged over their motions
        // (replace is false) rather than replacing them.
        boolean hasExternal; try (var stream = Files.list(NpcFiles.directory("poses"))) { hasExternal = stream.anyMatch(path -> path.toString().endsWith(".json")); }
        if (hasExternal) readPoses(state, false);
        NpcGlobalSettings.installDefaults(state); save(state); return state;
    }

    /**
     * Files are read in sorted name order, so the pose_count failure always comes at the same file
     * once the map grows past MAX_MOTIONS. Each file must be named after its motion's id: a motion
     * with id "wave" must sit in wave.json, or the whole load fails with pose_filename.
     */
    private static void readPoses(NpcGlobalSettings state, boolean replace) throws IOException {
        if (replace) state.motions.clear();
        try (var stream = Files.list(NpcFiles.directory("poses"))) {
            for (var path : stream.filter(candidate -> candidate.getFileName().toString().endsWith(".json")).sorted().toList()) {
                var fileName = path.getFileName().toString(); var resolved = NpcFiles.resolve("poses/" + fileName);
                var motion = NpcMotion.fromJson(NpcFiles.read(resolved, 100000));
                if (!fileName.equals(motion.id + ".json")) throw new IOException("pose_filename");
                state.motions.put(motion.id, motion);
                if (state.motions.size() > NpcGlobalSettings.MAX_MOTIONS) throw new IOException("pose_count");
            }
        }
        // Bindings to motions that were not loaded are dropped, while the value "none" is kept
        // even though it names no motion.
        state.bindings.values().removeIf(id -> !id.equals("none") && !state.motions.containsKey(id));
    }

    /**
     * The journal is deleted only after every write and removal has succeeded, so an exception
     * part way through leaves it in place and the next load replays it in full.
     */
    private static void recover() throws IOException {
        var journal = NpcFiles.resolve("pending-save.json");
        if (!Files.exists(journal)) return;
        var record = JsonParser.parseString(NpcFiles.read(journal, 2097152)).getAsJsonObject();
        var state = NpcGlobalSettings.fromJson(record.get("settings").toString());
        writeState(state);
        for (var element : record.getAsJsonArray("remove")) {
            var id = element.getAsString(); NpcMotion.id(id);
            Files.deleteIfExists(NpcFiles.resolve("poses/" + id + ".json"));
        }
        Files.delete(journal);
    }

    public static void save(NpcGlobalSettings state) throws IOException { save(state, Set.of()); }

    /**
     * Validation runs before the journal is written, so settings that fail it throw before
     * anything reaches disk.
     */
    public static void save(NpcGlobalSettings state, Set<String> removed) throws IOException {
        state.validate();
        // The journal is written first so an interrupted save can be replayed by recover()
        var journal = new JsonObject();
        journal.add("settings", NpcMotion.JSON.toJsonTree(state)); journal.add("remove", NpcMotion.JSON.toJsonTree(removed));
        NpcFiles.write("pending-save.json", journal.toString());
        recover();
    }

    private static void writeState(NpcGlobalSettings state) throws IOException {
        // Pose files are written before global.json, and pose files for motions that are no longer
        // in the state stay on disk unless their ids are in the journal's remove list.
        state.validate(); NpcFiles.directory("poses"); NpcFiles.directory("assets/textures"); NpcFiles.directory("templates");
        for (var motion : state.motions.values()) NpcFiles.write("poses/" + motion.id + ".json", NpcMotion.JSON.toJson(motion));
        var document = NpcMotion.JSON.toJsonTree(state).getAsJsonObject();
        // Motions are stripped from global.json because each one lives in its own pose file, and
        // poseFiles tells load() which layout it is reading.
        document.remove("motions"); document.addProperty("poseFiles", true);
        NpcFiles.write("global.json", new GsonBuilder().setPrettyPrinting().create().toJson(document));
    }
}
