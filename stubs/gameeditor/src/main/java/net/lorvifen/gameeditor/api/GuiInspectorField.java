// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

/** A field the GUI maker's inspector shows for a component. */
public record GuiInspectorField(String type, String key, String labelKey, String defaultValue, int min, int max, int sortOrder) {
    public static GuiInspectorField color(String key, String labelKey, String defaultValue, int sortOrder) {
        return new GuiInspectorField("color", key, labelKey, defaultValue, 0, 0, sortOrder);
    }

    public static GuiInspectorField text(String key, String labelKey, String defaultValue, int sortOrder) {
        return new GuiInspectorField("text", key, labelKey, defaultValue, 0, 0, sortOrder);
    }

    public static GuiInspectorField integer(String key, String labelKey, int defaultValue, int min, int max, int sortOrder) {
        return new GuiInspectorField("integer", key, labelKey, Integer.toString(defaultValue), min, max, sortOrder);
    }
}
