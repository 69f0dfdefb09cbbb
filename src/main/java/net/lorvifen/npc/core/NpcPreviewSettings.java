/*
 * Builds a new JSON object that holds only the listed name display, model and animation keys
 * copied from an NPC definition. Every other key is left out, and keys missing from the source are
 * simply omitted.
 */
package net.lorvifen.npc.core;

import com.google.gson.JsonObject;

import java.util.List;

/** Selects only the visual settings from a fuller NPC definition. */
public final class NpcPreviewSettings {
    private static final List<String> FIELDS = List.of("name", "title", "nameStyles", "titleStyles",
            "titleAbove", "nameColor", "showName", "nameOffsetX", "nameOffsetY", "nameOffsetZ",
            "modelKind", "modelProfile", "texture", "slim", "scale", "partScales", "nativeEntityModel",
            "nativeAppearance", "entityVisualNbt", "entityType", "species", "geometry", "animation",
            "idleClip", "walkClip", "attackClip", "hurtClip", "deathClip", "sleepClip", "sprintClip",
            "workClip", "restClip", "interactClip", "useDefaultPoses", "motionBindings");

    public static JsonObject select(JsonObject source) {
        JsonObject visual = new JsonObject();
        for (String key : FIELDS) {
            // deepCopy keeps the result independent, so editing the preview never changes the
            // source object.
            if (source.has(key)) visual.add(key, source.get(key).deepCopy());
        }
        return visual;
    }

    private NpcPreviewSettings() {}
}
