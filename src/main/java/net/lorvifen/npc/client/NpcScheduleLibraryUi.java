/*
 * Holds schedule library entries from a JSON array, keyed by id, along with the current kind and
 * dependency filter choices. From these it produces labels, search results, filter buttons, row
 * heights and rendered rows. receive replaces all entries, and every later method looks them up by
 * id. stride and render measure and draw the same title, hint and status parts, with the same
 * unavailable suffix, so the measured height fits the drawn row.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvifen.npc.core.NpcScheduleLibraryFilter;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class NpcScheduleLibraryUi {
    interface Picker {
        void open(Button origin, List<NpcChoiceFlyout.Choice> values, String selected,
                Consumer<String> set);
    }

    /**
     * Insertion order is the order that filtered returns. A repeated id keeps its first position
     * but holds the later object.
     */
    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    /**
     * Filter choices start at all and any and change only through the pickers built in filters.
     */
    private String kind = "all";
    private String dependency = "any";

    private static Component t(String key) {
        return Component.translatable("lorvifen_npc.schedule." + key);
    }

    /**
     * Clearing first removes ids that are absent from the new array. Gson throws if an element is
     * not an object or has no usable id.
     */
    void receive(JsonArray array) {
        items.clear();
        for (JsonElement value : array) {
            JsonObject item = value.getAsJsonObject();
            items.put(item.get("id").getAsString(), item);
        }
    }

    /**
     * A titleKey is translated; otherwise the raw name is shown.
     */
    private Component title(JsonObject item) {
        return item.has("titleKey")
                ? Component.translatable(item.get("titleKey").getAsString())
                : Component.literal(item.get("name").getAsString());
    }

    private Component body(JsonObject item) {
        return item.has("hintKey")
                ? Component.translatable(item.get("hintKey").getAsString())
                : t("library.user");
    }

    /**
     * A few known ids are swapped for short display names and others are kept as given. The names
     * are joined with commas into the requires message. An empty array yields the none text.
     */
    private Component requirements(JsonObject item) {
        ArrayList<String> names = new ArrayList<>();
        for (JsonElement value : item.getAsJsonArray("requirements")) {
            String required = value.getAsString();
            names.add(switch (required) {
                case "lorvifen_warfare" -> "DW";
                case "lorvifen_warfare_vehicle" -> "DWE";
                case "superbwarfare" -> "SuperbWarfare";
                case "farmersdelight" -> "Farmers Delight";
                default -> required;
            });
        }
        return names.isEmpty()
                ? t("library.none")
                : Component.translatable("lorvifen_npc.schedule.library.requires",
                        String.join(", ", names));
    }

    /**
     * An unknown id falls back to itself. Otherwise title, hint and requirements are joined on
     * three lines, and filtered searches this text.
     */
    String label(String id) {
        JsonObject item = items.get(id);
        return item == null
                ? id
                : title(item).getString()
                + "\n" + body(item).getString()
                + "\n" + requirements(item).getString();
    }

    /**
     * containsKey runs first, so an unknown id returns false instead of failing on a null entry.
     */
    boolean canLoad(String id) {
        return items.containsKey(id) && items.get(id).get("canLoad").getAsBoolean();
    }

    /**
     * Both the query and the searched text are lowercased, so matching ignores case. An empty
     * query keeps every entry that passes the filter. An entry counts as having dependencies when
     * its requirements array is not empty.
     */
    List<String> filtered(String query) {
        String needle = query.toLowerCase(Locale.ROOT);
        return items.entrySet().stream().filter(entry -> {
            JsonObject item = entry.getValue();
            return NpcScheduleLibraryFilter.accepts(kind, dependency,
                    item.get("kind").getAsString(),
                    !item.getAsJsonArray("requirements").isEmpty(),
                    item.get("ready").getAsBoolean())
                    && (label(entry.getKey()) + " " + item.get("name").getAsString())
                            .toLowerCase(Locale.ROOT).contains(needle);
        }).map(Map.Entry::getKey).toList();
    }

    /**
     * Each button is sized to its label plus 30, capped at width. If both buttons plus an 8-pixel
     * gap overflow, the dependency button drops 28 lower and the method returns 56 instead of 28.
     * For example, widths 120 and 150 in a 270 row give 278 > 270, so they stack.
     */
    int filters(Font font, int x, int y, int width, Consumer<Button> add, Picker picker,
            Runnable refresh) {
        Component kindLabel = t("filter.kind").copy().append(": ").append(t("filter." + kind));
        Component dependencyLabel = t("filter.dependency").copy()
                .append(": ").append(t("filter." + dependency));
        int kindWidth = Math.min(width, font.width(kindLabel) + 30);
        int dependencyWidth = Math.min(width, font.width(dependencyLabel) + 30);
        boolean stacked = kindWidth + dependencyWidth + 8 > width;
        Button kindButton = NpcControls.choice(x, y, kindWidth, kindLabel,
                button -> picker.open(button, choices(List.of("all", "general", "military")), kind,
                        value -> { kind = value; refresh.run(); }));
        add.accept(kindButton);
        Button dependencyButton = NpcControls.choice(stacked ? x : NpcControls.after(kindButton),
                stacked ? y + 28 : y, dependencyWidth, dependencyLabel,
                button -> picker.open(button,
                        choices(List.of("any", "none", "required", "ready", "missing")),
                        dependency, value -> { dependency = value; refresh.run(); }));
        add.accept(dependencyButton);
        return stacked ? 56 : 28;
    }

    private List<NpcChoiceFlyout.Choice> choices(List<String> values) {
        return values.stream()
                .map(value -> new NpcChoiceFlyout.Choice(value, t("filter." + value))).toList();
    }

    /**
     * Returns one shared row height for all ids: the tallest sum of the three wrapped parts plus
     * 12, and never below 48. Every id must exist in items.
     */
    int stride(Font font, List<String> ids, int width) {
        int result = 48;
        for (String id : ids) {
            JsonObject item = items.get(id);
            result = Math.max(result, 12
                    + NpcLabelUi.height(font, title(item), width)
                    + NpcLabelUi.height(font, body(item), width)
                    + NpcLabelUi.height(font, requirements(item), width));
            if (!item.get("ready").getAsBoolean()) {
                result = Math.max(result, 12
                        + NpcLabelUi.height(font, title(item), width)
                        + NpcLabelUi.height(font, body(item), width)
                        + NpcLabelUi.height(font, requirements(item).copy()
                        .append(" · ").append(t("library.unavailable")), width));
            }
        }
        return result;
    }

    /**
     * Each part advances y by its wrapped height. The title colour marks military entries, and the
     * status colour marks entries that are not ready.
     */
    void render(GuiGraphicsExtractor graphics, Font font, String id, int x, int y, int width) {
        JsonObject item = items.get(id);
        Component title = title(item);
        Component description = body(item);
        NpcLabelUi.left(graphics, font, title, x, y, width,
                item.get("kind").getAsString().equals("military") ? 0xFFE9C879 : 0xFF9DCAC3);
        y += NpcLabelUi.height(font, title, width);
        NpcLabelUi.left(graphics, font, description, x, y, width, 0xFFFFFFFF);
        y += NpcLabelUi.height(font, description, width);
        Component status = requirements(item);
        boolean ready = item.get("ready").getAsBoolean();
        if (!ready) status = status.copy().append(" · ").append(t("library.unavailable"));
        NpcLabelUi.left(graphics, font, status, x, y, width,
                ready ? 0xFFB3C3D0 : 0xFFE4B585);
    }
}
