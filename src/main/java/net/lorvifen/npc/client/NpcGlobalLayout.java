/*
 * Keeps the divider positions of the settings screen's poser, bindings and form layouts as
 * doubles. These are loaded from a small JSON file and written back by save. fit and fitForm turn
 * the stored values into pixel columns in left, right and form through NpcPanelGeometry, and the
 * drag methods clamp a pointer x and store the result before fitting again. The inspector values
 * are widths measured from the right edge.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.npc.NpcFiles;
import net.lorvifen.npc.core.NpcPanelGeometry;

final class NpcGlobalLayout {
    private double poserLeft = 186;
    private double poserInspector = 290;
    private double bindingLeft = 360;
    private double bindingInspector = 300;
    private double formLeft = 480;
    int left;
    int right;
    int form;

    NpcGlobalLayout() {
        try {
            Path path = NpcFiles.resolve("client-global-layout.json");
            // Files of 4096 bytes or more are not read. An exception partway through keeps the
            // keys already read, and the rest stay at their defaults.
            if (Files.size(path) < 4096) {
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                poserLeft = value(json, "poserLeft", poserLeft);
                poserInspector = value(json, "poserInspector", poserInspector);
                bindingLeft = value(json, "bindingLeft", bindingLeft);
                bindingInspector = value(json, "bindingInspector", bindingInspector);
                formLeft = value(json, "formLeft", formLeft);
            }
        } catch (Exception ignored) {
            // A missing or unreadable layout file keeps the defaults.
        }
    }

    private static double value(com.google.gson.JsonObject json, String key, double fallback) {
        // Missing keys and values such as NaN or infinity use the fallback; a non-numeric value
        // throws into the constructor's catch.
        double v = json.has(key) ? json.get(key).getAsDouble() : fallback;
        return Double.isFinite(v) ? v : fallback;
    }

    void fit(int width, boolean mappings) {
        NpcPanelGeometry.Columns columns = NpcPanelGeometry.fit(width, mappings ? bindingLeft : poserLeft, mappings ? bindingInspector : poserInspector, mappings);
        left = columns.left();
        right = columns.right();
    }

    void drag(int handle, double x, int width, boolean mappings) {
        int minMiddle = mappings ? 220 : 280;
        if (handle == 1) {
            // Clamped between 304 for mappings or 166 for the poser, and right minus the middle
            // minimum. For the poser, with right at 700 and x at 600, the result is 420.
            double v = Math.max(mappings ? 304 : 166, Math.min(x, right - minMiddle));
            if (mappings) bindingLeft = v; else poserLeft = v;
        } else {
            // Stored as a width from the right edge. For mappings, width 1000, left 360 and x 900,
            // x is clamped to 748, which gives an inspector of 252.
            double v = width - Math.max(left + minMiddle, Math.min(x, width - (mappings ? 252 : 280)));
            if (mappings) bindingInspector = v; else poserInspector = v;
        }
        fit(width, mappings);
    }

    void fitForm(int width) {
        form = NpcPanelGeometry.form(width, formLeft);
    }

    void dragForm(double x, int width) {
        formLeft = x;
        fitForm(width);
        // Stores the fitted form position instead of the raw pointer x, so the value saved is the
        // one the geometry accepted.
        formLeft = form;
    }

    void save() {
        try {
            com.google.gson.JsonObject json = new com.google.gson.JsonObject();
            json.addProperty("formLeft", formLeft);
            json.addProperty("poserLeft", poserLeft);
            json.addProperty("poserInspector", poserInspector);
            json.addProperty("bindingLeft", bindingLeft);
            json.addProperty("bindingInspector", bindingInspector);
            Path path = NpcFiles.resolve("client-global-layout.json");
            // Failures to create the directory or write the file are ignored, so the layout simply
            // stays unsaved.
            Files.createDirectories(path.getParent());
            Files.writeString(path, json.toString());
        } catch (Exception ignored) {
        }
    }
}
