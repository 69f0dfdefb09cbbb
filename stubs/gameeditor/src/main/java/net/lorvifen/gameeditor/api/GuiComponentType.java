// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** A component that the GUI maker can place on a GUI type. */
public record GuiComponentType(String id, String guiType, String labelKey, String section, int sortOrder,
        JsonObject defaultElement, boolean singleton, boolean buttonLike, List<GuiInspectorField> inspectorFields) {
    public static Builder builder(String id, String guiType, String labelKey) {
        return new Builder(id, guiType, labelKey);
    }

    public static final class Builder {
        private final String id, guiType, labelKey;
        private String section = "";
        private int sortOrder;
        private JsonObject defaultElement = new JsonObject();
        private boolean singleton, buttonLike;
        private final List<GuiInspectorField> fields = new ArrayList<>();

        private Builder(String id, String guiType, String labelKey) { this.id = id; this.guiType = guiType; this.labelKey = labelKey; }
        public Builder section(String value) { section = value; return this; }
        public Builder sortOrder(int value) { sortOrder = value; return this; }
        public Builder defaultElement(JsonObject value) { defaultElement = value; return this; }
        public Builder singleton(boolean value) { singleton = value; return this; }
        public Builder buttonLike(boolean value) { buttonLike = value; return this; }
        public Builder inspectorField(GuiInspectorField field) { fields.add(field); return this; }

        public GuiComponentType build() {
            return new GuiComponentType(id, guiType, labelKey, section, sortOrder, defaultElement, singleton, buttonLike, List.copyOf(fields));
        }
    }
}
