/*
 * Loads, validates and re-serializes a set of employment offers stored as JSON. `parse` keeps a
 * deep copy of the raw tree in `source`. `json()` later overlays the current field values onto
 * that copy, so keys this class does not model survive a save. `copy` round-trips through `json()`
 * and `parse`, which also validates again.
 */
package net.lorvifen.npc.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class NpcEmploymentDefinition {
    public static final String SCHEMA =
        "lorvifen_npc.employment.function.v1";
    public static final String DEFAULT_ID =
        "default_hired_npcs";
    public static final String DEFAULT_TEMPLATE =
        "lorvifen_default_hired_npc";
    public String schema = SCHEMA;
    public String id = "";
    public String name = "";
    public String gui =
        "default_dnpc_recruitment_gui.json";
    public long revision;
    public boolean enabled = true;
    public List<NpcEmploymentData.Offer> offers = new ArrayList<>();
    /**
     * Transient, so Gson neither reads nor writes it. It holds the raw parsed tree whose unknown
     * keys `json()` carries forward.
     */
    private transient JsonObject source = new JsonObject();

    /**
     * Input that is not a JSON object throws while being read. A definition that fails validation
     * throws instead of being returned.
     */
    public static NpcEmploymentDefinition parse(String json) {
        JsonObject root =
            JsonParser.parseString(json).getAsJsonObject();
        NpcEmploymentDefinition value =
            NpcEmploymentData.JSON.fromJson(
                root,
                NpcEmploymentDefinition.class
            );
        value.source = root.deepCopy();
        value.validate();
        return value;
    }

    public void validate() {
        // `gui` is replaced by the layout's normalized path before the other checks run.
        gui = NpcRecruitmentLayout.path(gui);
        if (!SCHEMA.equals(schema) || id == null ||
            !id.matches("[a-z0-9_-]{1,64}") || name == null ||
            name.isBlank() || name.length() > 80 || revision < 0 ||
            offers == null || offers.isEmpty() || offers.size() > 24) {
            throw new IllegalArgumentException("definition");
        }
        // Offer ids must be unique across the definition, and a null offer is rejected.
        HashSet<String> ids = new HashSet<>();
        for (var offer : offers) {
            if (offer == null || !ids.add(offer.id)) {
                throw new IllegalArgumentException("definition");
            }
            offer.validate();
        }
    }

    /**
     * Returns the first offer with that id, or throws "offer" if there is none.
     */
    public NpcEmploymentData.Offer offer(String id) {
        return offers.stream()
            .filter(o -> o.id.equals(id))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("offer"));
    }

    public NpcEmploymentDefinition copy() {
        return parse(json());
    }

    /**
     * Offers are written in the current list order. Each offer starts from the source entry with
     * the same id and is overwritten by its current field values, so an offer missing from the
     * list is dropped.
     */
    public String json() {
        JsonObject root =
            source == null ? new JsonObject() : source.deepCopy();
        JsonObject known =
            NpcEmploymentData.JSON.toJsonTree(this).getAsJsonObject();
        JsonArray entries = new JsonArray();
        for (var offer : offers) {
            JsonObject original = new JsonObject();
            if (root.has("offers") && root.get("offers").isJsonArray()) {
                for (var row : root.getAsJsonArray("offers")) {
                    if (
                        row.isJsonObject() &&
                        row.getAsJsonObject().has("id") &&
                        offer.id.equals(
                            row.getAsJsonObject().get("id").getAsString()
                        )
                    ) {
                        original = row.getAsJsonObject().deepCopy();
                        break;
                    }
                }
            }
            for (var field : NpcEmploymentData.JSON.toJsonTree(offer)
                .getAsJsonObject()
                .entrySet()) {
                original.add(field.getKey(), field.getValue());
            }
            entries.add(original);
        }
        // This also writes the plain serialized "offers" array, so the merged array must be added
        // after this loop to replace it.
        for (var field : known.entrySet()) {
            root.add(field.getKey(), field.getValue());
        }
        root.add("offers", entries);
        return NpcEmploymentData.JSON.toJson(root);
    }
}
