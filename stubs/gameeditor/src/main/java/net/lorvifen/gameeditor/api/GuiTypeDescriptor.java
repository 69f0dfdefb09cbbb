// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

import com.google.gson.JsonObject;

/** A kind of GUI that the GUI maker edits. */
public record GuiTypeDescriptor(String id, String titleKey, String descriptionKey, int sortOrder,
        String defaultName, String defaultFile, String storageKind, String storageFolder,
        int stageWidth, int stageHeight, JsonObject defaultLayout) {
    public static Builder builder(String id, String titleKey) {
        return new Builder(id, titleKey);
    }

    public static final class Builder {
        private final String id, titleKey;
        private String descriptionKey = "", defaultName = "", defaultFile = "", storageKind = "", storageFolder = "";
        private int sortOrder, stageWidth, stageHeight;
        private JsonObject defaultLayout = new JsonObject();

        private Builder(String id, String titleKey) { this.id = id; this.titleKey = titleKey; }
        public Builder description(String key) { descriptionKey = key; return this; }
        public Builder sortOrder(int order) { sortOrder = order; return this; }
        public Builder defaults(String name, String file) { defaultName = name; defaultFile = file; return this; }
        public Builder storage(String kind, String folder) { storageKind = kind; storageFolder = folder; return this; }
        public Builder stage(int width, int height) { stageWidth = width; stageHeight = height; return this; }
        public Builder defaultLayout(JsonObject layout) { defaultLayout = layout; return this; }

        public GuiTypeDescriptor build() {
            return new GuiTypeDescriptor(id, titleKey, descriptionKey, sortOrder, defaultName, defaultFile,
                    storageKind, storageFolder, stageWidth, stageHeight, defaultLayout);
        }
    }
}
