/*
 * Holds the two divider positions of a three-column editor, loads them from a small JSON file and
 * writes them back on save. The stored values are doubles (the left column width and the right
 * column width). fit turns them into pixel dividers left and right for a workspace width, and drag
 * moves one divider and then refits.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.npc.NpcFiles;

final class NpcEditorLayout {
    private double categories = 184;
    private double inspector = 444;
    int left;
    int right;

    NpcEditorLayout() {
        try {
            Path path = NpcFiles.resolve("client-editor-layout.json");
            // Oversized files are skipped, and any read or parse failure keeps the defaults.
            if (Files.size(path) < 4096) {
                JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                this.categories = root.get("categories").getAsDouble();
                this.inspector = root.get("inspector").getAsDouble();
            }
        } catch (Exception ignored) {
        }
        if (!Double.isFinite(categories) || !Double.isFinite(inspector)) {
            categories = 184;
            inspector = 444;
        }
    }

    void fit(int workspace) {
        // For workspace 1200: left = clamp(184, 148, 436) = 184 and right = clamp(756, 504, 756) =
        // 756; when high is below low, low wins.
        left = clamp((int) categories, 148, workspace - 444 - 320);
        right = clamp(workspace - (int) inspector, left + 320, workspace - 444);
    }

    void drag(int handle, double mouseX, int width) {
        if (handle == 1) {
            categories = clamp((int) mouseX, 148, right - 320);
        } else {
            inspector = width - clamp((int) mouseX, left + 320, width - 444);
        }
        fit(width);
    }

    void save() {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("categories", categories);
            root.addProperty("inspector", inspector);
            Path path = NpcFiles.resolve("client-editor-layout.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path, root.toString());
        } catch (Exception ignored) {
        }
    }

    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(value, high));
    }
}
