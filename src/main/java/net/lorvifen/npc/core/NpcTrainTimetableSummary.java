/*
 * Turns a Create train schedule held as JSON into a flat list of labelled lines for display.
 * summarize emits a cyclic or once header, then for each entry a numbered step line and its
 * instruction, and for each condition group an alternative number followed by that group's
 * conditions. Ids outside the known "create:" instruction and condition sets become unsupported
 * lines that keep the raw id and data rather than failing. Any structural mismatch or exceeded
 * size limit replaces the whole result with a single "unreadable" line.
 */
package net.lorvifen.npc.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Pure Create schedule view. */
public final class NpcTrainTimetableSummary {

    /**
     * key is a label such as "instruction.destination"; the compact constructor copies arguments
     * into an immutable list.
     */
    public record Line(String key, List<String> arguments, boolean unsupported) {
        public Line { arguments = List.copyOf(arguments); }
    }

    private static final Set<String> INSTRUCTIONS = Set.of(
            "destination", "rename", "throttle",
            "package_delivery", "package_retrieval");

    private static final Set<String> CONDITIONS = Set.of(
            "delay", "time_of_day", "fluid_threshold", "item_threshold",
            "redstone_link", "player_count", "idle", "unloaded", "powered");

    private NpcTrainTimetableSummary() {}

    private static Line line(String key, String... values) {
        return new Line(key, List.of(values), false);
    }

    /**
     * Returns "" when the key is absent or not a primitive, so callers test against "" rather than
     * null.
     */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static Line entry(JsonElement raw, boolean condition) {
        // A missing entry shows "null" as its text, because String.valueOf on a null reference
        // gives "null".
        if (raw == null || !raw.isJsonObject()) return new Line("unsupported", List.of("?", String.valueOf(raw)), true);
        JsonObject object = raw.getAsJsonObject();
        String id = text(object, "Id");
        JsonElement data = object.get("Data");
        // Only the "create:" namespace is recognised: "create:delay" becomes "delay", while any
        // other namespace gives "" and falls through to unsupported.
        String local = id.startsWith("create:") ? id.substring("create:".length()) : "";
        if (!(condition ? CONDITIONS : INSTRUCTIONS).contains(local)) {
            return new Line("unsupported", List.of(id.isEmpty() ? "?" : id, data == null ? "{}" : data.toString()), true);
        }
        // Object data becomes key=value pairs joined by ", ", e.g. {"Value":5,"TimeUnit":1} gives
        // "Value=5, TimeUnit=1"; other data uses its string form, and missing data gives "null".
        String detail = data != null && data.isJsonObject()
                ? data.getAsJsonObject().entrySet().stream()
                .map(entry -> entry.getKey() + "="
                        + (entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString()))
                .reduce((a, b) -> a + ", " + b).orElse("")
                : String.valueOf(data);
        // Destination and rename show only their Text field, or "" when it is absent.
        if ((local.equals("destination") || local.equals("rename")) && data != null && data.isJsonObject()) {
            detail = text(data.getAsJsonObject(), "Text");
        }
        return line((condition ? "condition." : "instruction.") + local, detail);
    }

    public static List<Line> summarize(JsonElement schedule) {
        // The size of the serialized JSON is checked before walking, so schedules over 16384
        // characters are refused outright.
        if (schedule == null || !schedule.isJsonObject() || schedule.toString().length() > 16384) {
            return List.of(line("unreadable"));
        }
        JsonObject object = schedule.getAsJsonObject();
        JsonElement raw = object.get("Entries");
        if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().size() > 256) {
            return List.of(line("unreadable"));
        }
        ArrayList<Line> result = new ArrayList<>();
        String cyclic = text(object, "Cyclic");
        // Only "1" or "true" count as cyclic; anything else, including an absent key, gives
        // "once".
        result.add(line(cyclic.equals("1") || cyclic.equals("true") ? "cyclic" : "once"));
        int number = 0;
        for (JsonElement value : raw.getAsJsonArray()) {
            if (!value.isJsonObject()) return List.of(line("unreadable"));
            JsonObject entry = value.getAsJsonObject();
            result.add(line("step", Integer.toString(++number)));
            result.add(entry(entry.get("Instruction"), false));
            if (!entry.has("Conditions")) continue;
            JsonElement groups = entry.get("Conditions");
            if (!groups.isJsonArray() || groups.getAsJsonArray().size() > 64) return List.of(line("unreadable"));
            int alternative = 0;
            for (JsonElement groupValue : groups.getAsJsonArray()) {
                // A group is either an object holding a Column array or a bare array.
                JsonElement conditions = groupValue.isJsonObject()
                        ? groupValue.getAsJsonObject().get("Column") : groupValue;
                if (conditions == null || !conditions.isJsonArray()
                        || conditions.getAsJsonArray().size() > 64) {
                    return List.of(line("unreadable"));
                }
                result.add(line("alternative", Integer.toString(++alternative)));
                for (JsonElement condition : conditions.getAsJsonArray()) {
                    result.add(entry(condition, true));
                    // The 512-line cap is tested only after each condition line, and exceeding it
                    // discards everything produced so far.
                    if (result.size() > 512) return List.of(line("unreadable"));
                }
            }
        }
        return List.copyOf(result);
    }
}
