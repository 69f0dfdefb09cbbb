/*
 * Holds the fraction of the panel width where the left and right panes divide, loading it from a
 * small JSON file when constructed and writing it back on save. Read errors, a missing file or a
 * file of 512 bytes or more leave the default of 0.5; write errors are ignored. Converting between
 * the ratio and a pixel position is left to NpcChangingPaneGeometry. draw renders the divider,
 * through a reflectively found external routine when one resolves, else through its own grip
 * drawing.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.npc.NpcFiles;
import net.lorvifen.npc.core.NpcChangingPaneGeometry;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class NpcChangingPaneLayout {
    private double ratio = .5;
    private static Method draw;
    /**
     * Static, so the class lookup is tried once per run, no matter how many instances exist.
     */
    private static boolean resolved;

    NpcChangingPaneLayout() {
        try {
            Path path = NpcFiles.resolve("client-changing-layout.json");
            if (Files.size(path) < 512) ratio = JsonParser.parseString(Files.readString(path)).getAsJsonObject().get("ratio").getAsDouble();
        } catch (Exception ignored) {}
    }

    int divider(int width) {return NpcChangingPaneGeometry.divider(width, ratio);}

    /**
     * The pointer position becomes the new ratio at once, but it is saved only when save is
     * called.
     */
    void drag(double x, int width) {ratio = NpcChangingPaneGeometry.ratio(width, x);}

    void save() {
        try {
            Path path = NpcFiles.resolve("client-changing-layout.json");
            Files.createDirectories(path.getParent());
            JsonObject data = new JsonObject();
            data.addProperty("ratio", ratio);
            Files.writeString(path, data.toString());
        } catch (Exception ignored) {}
    }

    static void draw(GuiGraphicsExtractor g, int x, int y, int height, boolean hover, boolean dragging) {
        // Use the game editor's resize bar when it is available, otherwise draw a local fallback.
        if (!resolved) {
            resolved = true;
            try {
                draw = Class.forName("net.lorvifen.gameeditor.api.client.EditorResizeBarUi").getMethod("draw",
                        GuiGraphicsExtractor.class, int.class, int.class, int.class, int.class,
                        boolean.class, boolean.class, boolean.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {}
        }
        if (draw != null) {
            try {
                draw.invoke(null, g, x - 4, y, 8, height, false, hover, dragging);
                return;
            } catch (ReflectiveOperationException | LinkageError ignored) {draw = null;}
        }
        // Dragging takes precedence over hover when choosing the grip colour.
        int color = dragging ? 0xFFA7FF70 : hover ? 0xFF8DB7FF : 0xFF6A788A;
        if (hover || dragging) g.fill(x - 4, y, x + 4, y + height, dragging ? 0x26A7FF70 : 0x1F8DB7FF);
        DrmClientBridge.divide(g, x, y, height, true);
        int center = y + height / 2;
        // Three 1 px vertical grip lines at offsets -2, 0 and 2, each 16 px tall, centred on the
        // divider.
        for (int offset : new int[]{-2, 0, 2}) g.fill(x + offset, center - 8, x + offset + 1, center + 8, color);
    }
}
