/*
 * Keeps the schedule documents that the server sends for each schedule provider, lets the player
 * edit a local copy of each, and lays out the editing widgets for one provider at a time. receive
 * stores the server copy as the baseline and replaces the local copy only when that copy has no
 * unsent edits, while submitted and reset move snapshots between the working, baseline and sent
 * maps. build is called for each layout pass and emits buttons, fields, captions and dividers
 * through callbacks, with a scrolling list of entry rows on the left and either an entry's time
 * settings or its action settings on the right. The selected entry index, the page flag, and the
 * expanded and checked sets persist between builds. render, scroll, click, drag and release drive
 * the list's scrollbar using the row count and geometry saved by the last build.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.lorvifen.npc.core.NpcScheduleOrder;
import net.lorvifen.npc.core.NpcScheduleRestPolicy;
import net.lorvifen.npc.core.NpcScheduleTimeRanges;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class NpcScheduleProviderPanel {
    /**
     * Callback that opens a choice flyout anchored to a button and reports the chosen id through
     * select.
     */
    interface Picker { void open(Button anchor, Component title, List<NpcChoiceFlyout.Choice> choices, String selected, Consumer<String> select); }
    /**
     * Callback that creates a text field; change receives the field's text each time it is edited.
     */
    interface Field { void add(String key, Component title, int x, int y, int width, String initial, int max, Consumer<String> change); }
    record Caption(Component text, int x, int y, int width) {}
    /**
     * Provider descriptors keyed by id, kept in the order of the last receive, which is the order
     * of the provider picker.
     */
    private final Map<String, JsonObject> providers = new LinkedHashMap<>();
    /**
     * Working copies that the widgets edit directly; changed() compares them against baseline.
     */
    private final Map<String, JsonObject> documents = new LinkedHashMap<>();
    /**
     * Latest server copy of each document.
     */
    private final Map<String, JsonObject> baseline = new LinkedHashMap<>();
    /**
     * Snapshot taken at submit time, consumed by receive to recognise that the server has echoed
     * the local edits back.
     */
    private final Map<String, JsonObject> submitted = new LinkedHashMap<>();
    private final java.util.List<Caption> captions = new java.util.ArrayList<>();
    /**
     * Replaced by each build; every widget callback checks it first and does nothing while it
     * returns false.
     */
    private BooleanSupplier capture = () -> true;
    /**
     * Selected entry; it is clamped against the entry count before the right-hand page reads it.
     */
    private int index;
    private int scroll;
    /**
     * False shows the selected entry's time page, true shows its action page.
     */
    private boolean actionPage;
    // 左侧拖动条状态。
    private boolean dragging;
    /**
     * Geometry and row count saved by build and render so the scrollbar hit tests can use them
     * between builds.
     */
    private int left, listWidth, thumbY, thumb, grab, rowCount;
    /**
     * Entry ids rather than positions, so expansion and check marks follow an entry when it is
     * reordered.
     */
    private final Set<String> expanded = new HashSet<>();
    private final Set<String> checked = new HashSet<>();

    private static Component t(String key) { return Component.translatable("lorvifen_npc.schedule." + key); }
    /**
     * For each provider, the server copy replaces the local one when there is no local copy, when
     * the local copy still equals the old baseline, or when it equals what was last submitted;
     * otherwise unsent local edits are kept. Documents of ids absent from values are left in
     * place.
     */
    void receive(JsonArray values) {
        providers.clear();
        for (JsonElement value : values) {
            JsonObject provider = value.getAsJsonObject();
            String id = provider.get("id").getAsString();
            JsonObject server = provider.getAsJsonObject("document").deepCopy();
            // remove consumes the sent snapshot, so it is used only for the first reply after a
            // submit.
            JsonObject local = documents.get(id); JsonObject old = baseline.get(id); JsonObject sent = submitted.remove(id);
            if (local == null || old != null && local.equals(old) || sent != null && local.equals(sent)) documents.put(id, server.deepCopy());
            baseline.put(id, server); providers.put(id, provider);
        }
    }
    /**
     * Deep copies are needed because later edits mutate the working objects in place.
     */
    void submitted() { submitted.clear(); documents.forEach((id, document) -> submitted.put(id, document.deepCopy())); }
    /**
     * Discards all local edits by copying the baseline back and forgets any pending submission.
     */
    void reset() { documents.clear(); baseline.forEach((id, document) -> documents.put(id, document.deepCopy())); submitted.clear(); }
    /**
     * Gson JsonObject equality is structural, so an edit that is undone again counts as unchanged.
     */
    boolean changed() { return !documents.equals(baseline); }
    boolean supportsPresets(String provider) { JsonObject value = providers.get(provider); return value != null && value.has("presets") && value.get("presets").getAsBoolean(); }
    void load(String provider, JsonObject value) {
        // Only documents for providers that the server has announced can be loaded.
        if (!providers.containsKey(provider)) throw new IllegalArgumentException("schedule_unavailable");
        documents.put(provider, value.deepCopy()); providers.get(provider).addProperty("available", true);
        // View state refers to entries of the old document, so it is cleared.
        scroll = 0; index = 0; actionPage = false; expanded.clear(); checked.clear();
    }
    /**
     * True for every id except the two built-in ones.
     */
    boolean external(String provider) { return !provider.equals("legacy") && !provider.equals("lorvifen_npc:native"); }
    /**
     * Known providers use their descriptor's title key; unknown ids fall back to the built-in
     * labels or the unavailable label.
     */
    Component title(String provider) {
        JsonObject descriptor = providers.get(provider);
        return descriptor != null ? Component.translatable(descriptor.get("title").getAsString())
                : t(provider.equals("legacy") ? "legacy" : provider.equals("lorvifen_npc:native") ? "native" : "unavailable");
    }
    JsonObject edit(String provider) {
        // Returns null when there is no document, no descriptor, or the descriptor's available
        // flag is false; a descriptor without the flag counts as available.
        if (!documents.containsKey(provider) || !providers.containsKey(provider) || providers.get(provider).has("available") && !providers.get(provider).get("available").getAsBoolean()) return null;
        JsonObject out = new JsonObject(); out.addProperty("provider", provider); out.add("document", documents.get(provider).deepCopy()); return out;
    }
    /**
     * The native choice comes first and the received providers follow in receive order; legacy is
     * offered only while it is the current value, with a hint.
     */
    List<NpcChoiceFlyout.Choice> providerChoices(String current) {
        ArrayList<NpcChoiceFlyout.Choice> choices = new ArrayList<>();
        choices.add(new NpcChoiceFlyout.Choice("lorvifen_npc:native", t("native")));
        providers.forEach((id, descriptor) -> choices.add(new NpcChoiceFlyout.Choice(id, title(id))));
        if (current.equals("legacy")) choices.add(new NpcChoiceFlyout.Choice("legacy", t("legacy"), true, t("legacy.hint")));
        return choices;
    }
    /**
     * Changes whenever the provider, the selected entry or the page changes.
     */
    String selectionKey(String provider) { return provider + "|" + index + "|" + actionPage; }

    void build(String provider, int left, int right, int width, int height, Font font, NpcScheduleForm form, Consumer<Button> add, Field field,
            Picker picker, BooleanSupplier capture, Runnable changed, Consumer<Caption> caption, IntConsumer divider) {
        // Captions are collected during the pass and handed to caption at the end so they are
        // emitted after the widgets.
        this.capture = capture; captions.clear();
        // 38 pixels are kept free on the right for the scrollbar strip.
        this.left = left; this.listWidth = right - left - 38;
        JsonObject descriptor = providers.get(provider), document = documents.get(provider);
        if (descriptor == null || document == null || descriptor.has("available") && !descriptor.get("available").getAsBoolean()) {
            caption.accept(new Caption(t("unavailable"), right, 144, width)); return;
        }
        JsonArray entries = document.getAsJsonArray("entries");
        // The toolbar receives the enabled toggle, the add action, the delete-checked action and
        // whether any entry is checked.
        form.toolbar(left, listWidth, () -> document.get("enabled").getAsBoolean(), () -> {
            document.addProperty("enabled", !document.get("enabled").getAsBoolean()); changed.run();
        }, () -> {
            // At most 12 entries; the add action also does nothing when firstFreeHour reports no
            // free slot with a negative value.
            if (entries.size() >= 12) return;
            java.util.ArrayList<NpcScheduleTimeRanges.Range> windows = new java.util.ArrayList<>();
            for (JsonElement value : entries) { JsonObject old = value.getAsJsonObject(); windows.add(new NpcScheduleTimeRanges.Range(old.get("start").getAsInt(), old.get("end").getAsInt())); }
            int gap = NpcScheduleTimeRanges.firstFreeHour(windows); if (gap < 0) return;
            JsonObject value = new JsonObject(); value.addProperty("id", UUID.randomUUID().toString()); value.addProperty("name", "");
            // An entry spans 1000 ticks, one in-game hour, and wraps at the 24000-tick day, e.g. a
            // gap of 23000 gives end 0.
            value.addProperty("start", gap); value.addProperty("end", (gap + 1_000) % 24_000);
            value.addProperty("action", descriptor.getAsJsonObject("catalog").get("defaultAction").getAsString());
            value.addProperty("role", descriptor.getAsJsonObject("catalog").get("defaultRole").getAsString());
            value.addProperty("dimension", "minecraft:overworld"); value.addProperty("located", false);
            value.addProperty("x", 0); value.addProperty("y", 64); value.addProperty("z", 0); value.addProperty("radius", 16);
            value.addProperty("speed", 1); for (String reaction : List.of("wakeOnGunshot", "wakeOnDamage", "investigate")) value.addProperty(reaction, true);
            value.addProperty("wakeOnFriendlyGunshot", false); value.addProperty("alertTicks", 200); value.addProperty("prepareTicks", 20);
            // The new entry is selected and expanded so its row and editor show at once.
            value.add("parameters", new JsonObject()); entries.add(value); index = entries.size() - 1; actionPage = false; expanded.add(value.get("id").getAsString()); changed.run();
        }, () -> {
            // Iterating backwards keeps the indices of entries not yet visited valid while checked
            // ones are removed.
            for (int i = entries.size() - 1; i >= 0; i--) {
                String id = entries.get(i).getAsJsonObject().get("id").getAsString();
                if (checked.contains(id)) entries.remove(i);
            }
            // Clamping gives 0 when every entry was deleted.
            checked.clear(); index = Math.max(0, Math.min(index, entries.size() - 1)); actionPage = false; changed.run();
        }, !checked.isEmpty());
        record Row(int index, boolean action) {}
        java.util.ArrayList<Row> rows = new java.util.ArrayList<>();
        // Each entry has a main row, followed by an action row while its id is expanded.
        for (int i = 0; i < entries.size(); i++) { JsonObject e = entries.get(i).getAsJsonObject(); rows.add(new Row(i, false)); if (expanded.contains(e.get("id").getAsString())) rows.add(new Row(i, true)); }
        // Ten rows are visible, so the furthest scroll is rowCount minus 10; with 12 rows scroll
        // stays within 0 to 2.
        rowCount = rows.size(); scroll = Math.max(0, Math.min(scroll, Math.max(0, rowCount - 10)));
        for (int i = scroll; i < Math.min(rows.size(), scroll + 10); i++) {
            // Rows are 26 pixels apart starting at y 140, so the ten slots end before y 400, the
            // bottom edge used by the hit tests.
            Row row = rows.get(i); JsonObject entry = entries.get(row.index()).getAsJsonObject(); String id = entry.get("id").getAsString(); int rowY = 140 + (i - scroll) * 26;
            actionTitle(descriptor, entry);
            if (!row.action()) {
                add.accept(NpcControls.expand(left, rowY, () -> expanded.contains(id), b -> {
                    if (!this.capture.getAsBoolean()) return;
                    // remove returns false when the id was absent, which turns the call into a
                    // toggle.
                    if (!expanded.remove(id)) expanded.add(id);
                    changed.run();
                }));
                add.accept(NpcControls.checkbox(left + 22, rowY, NpcEditorScreen.t("cycle.check_time"), () -> checked.contains(id), b -> {
                    if (!this.capture.getAsBoolean()) return;
                    if (!checked.remove(id)) checked.add(id);
                    changed.run();
                }));
                // The row label shows the raw start and end values and the name, or the unnamed
                // label when the name is blank.
                add.accept(NpcControls.schedule(left + 44, rowY, Math.max(80, listWidth - 110),
                        entry.get("start").getAsInt() + "–" + entry.get("end").getAsInt(),
                        () -> entry.get("name").getAsString().isBlank() ? NpcEditorScreen.t("cycle.unnamed") : Component.literal(entry.get("name").getAsString()),
                        () -> index == row.index() && !actionPage, b -> {
                            if (!this.capture.getAsBoolean()) return;
                            index = row.index(); actionPage = false; changed.run();
                        }));
                add.accept(NpcControls.trash(left + listWidth - 42, rowY, t("delete"), b -> {
                    if (!this.capture.getAsBoolean()) return;
                    // row.index() was fixed when the list was built; the selection is clamped, and
                    // the id is dropped from both sets.
                    entries.remove(row.index()); index = Math.max(0, Math.min(index, entries.size() - 1)); checked.remove(id); expanded.remove(id); actionPage = false; changed.run();
                }));
                add.accept(NpcControls.quiet(left + listWidth - 20, rowY, 20, Component.literal("✎"), b -> {
                    if (!this.capture.getAsBoolean()) return;
                    index = row.index(); actionPage = false; changed.run();
                }));
            } else {
                // Action rows also carry a check box bound to the same checked set, so it mirrors
                // the main row's box.
                add.accept(NpcControls.checkbox(left + 24, rowY, NpcEditorScreen.t("cycle.delete_checked"), () -> checked.contains(id), b -> {
                    if (!this.capture.getAsBoolean()) return;
                    if (!checked.remove(id)) checked.add(id);
                    changed.run();
                }));
                add.accept(NpcControls.dynamicTab(left + 46, rowY, Math.max(80, listWidth - 46), () -> actionTitle(descriptor, entry),
                        () -> index == row.index() && actionPage, b -> {
                            if (!this.capture.getAsBoolean()) return;
                            index = row.index(); actionPage = true; changed.run();
                        }));
            }
        }
        // With no entries only the empty caption is shown and the right-hand page is skipped.
        if (entries.isEmpty()) { caption.accept(new Caption(NpcEditorScreen.t("cycle.empty"), right, 192, width)); return; }
        index = Math.min(index, entries.size() - 1);
        JsonObject entry = entries.get(index).getAsJsonObject();
        int top = 144;
        if (!actionPage) {
            // The start and end fields store whole numbers, so Integer.parseInt throws on text
            // that is not one; timeHeader returns the y below its block.
            int addY = form.timeHeader(right, top, width + 2, entry.get("name").getAsString(), 64, value -> entry.addProperty("name", value),
                    entry.get("start").getAsString(), value -> entry.addProperty("start", Integer.parseInt(value)),
                    entry.get("end").getAsString(), value -> entry.addProperty("end", Integer.parseInt(value)));
            captions.add(new Caption(NpcEditorScreen.t("cycle.order"), right, addY + 34, 120));
            ArrayList<NpcChoiceFlyout.Choice> orders = new ArrayList<>();
            // Choice ids are zero-based positions while labels are one-based, e.g. the third of
            // five reads 3 and 5.
            for (int i = 0; i < entries.size(); i++) orders.add(new NpcChoiceFlyout.Choice(Integer.toString(i), Component.translatable("lorvifen_npc.cycle.order.value", i + 1, entries.size())));
            choice(add, Component.translatable("lorvifen_npc.cycle.order.value", index + 1, entries.size()), right + 128, addY + 28, 246, b -> picker.open(b, NpcEditorScreen.t("cycle.order"), orders, Integer.toString(index), value -> {
                // The entries are moved in a plain list and the JsonArray is then emptied from the
                // end and refilled, so the same array object that document holds receives the new
                // order.
                int destination = Integer.parseInt(value); ArrayList<JsonElement> values = new ArrayList<>(); entries.forEach(values::add); NpcScheduleOrder.move(values, entry, destination);
                while (!entries.isEmpty()) entries.remove(entries.size() - 1); values.forEach(entries::add); index = destination; changed.run();
            }));
            divider.accept(addY + 58);
            // The time page ends here; the action settings are reached through the entry's action
            // row.
            captions.add(new Caption(t("single_action.hint"), right, addY + 76, width));
            captions.forEach(caption); return;
        }
        // Bed actions are left out of the picker, and rest actions are labelled with the shared
        // rest title.
        JsonArray actions = descriptor.getAsJsonObject("catalog").getAsJsonArray("actions");
        var actionChoices = new java.util.ArrayList<NpcChoiceFlyout.Choice>();
        JsonObject selectedDefinition = null;
        for (JsonElement value : actions) {
            JsonObject definition = value.getAsJsonObject();
            String actionId = definition.get("id").getAsString();
            if (!NpcScheduleRestPolicy.bed(actionId))
                actionChoices.add(new NpcChoiceFlyout.Choice(actionId, NpcScheduleRestPolicy.rest(actionId)
                        ? NpcEditorScreen.t("activity.rest") : Component.translatable(definition.get("title").getAsString())));
            // Matches by comparing JSON elements, so the definition's id must equal the stored
            // action value exactly.
            if (definition.get("id").equals(entry.get("action"))) selectedDefinition = definition;
        }
        form.actionType(right, top, width + 12, actionTitle(descriptor, entry), b -> picker.open(b, NpcEditorScreen.t("activity"),
                actionChoices, NpcScheduleRestPolicy.visible(entry.get("action").getAsString()), value -> {
            // Parameters belong to one action, so they are cleared whenever the action changes.
            entry.addProperty("action", value); entry.add("parameters", new JsonObject()); actionPage = true; changed.run();
        }));
        // Bridges the form's location widgets to the entry; relative is the inverse of the located
        // flag, and axis 0, 1 and 2 map to x, y and z.
        NpcScheduleForm.Location location = new NpcScheduleForm.Location() {
            @Override public boolean relative() { return !entry.get("located").getAsBoolean(); }
            @Override public void relative(boolean value) { entry.addProperty("located", !value); }
            @Override public String coordinate(int axis) { return entry.get(List.of("x", "y", "z").get(axis)).getAsString(); }
            @Override public void coordinate(int axis, String value) { entry.addProperty(List.of("x", "y", "z").get(axis), Double.parseDouble(value)); }
            @Override public void here() {
                // Fills in the player's block position and the dimension of the current level.
                var player = Minecraft.getInstance().player; var pos = player.blockPosition();
                entry.addProperty("x", pos.getX()); entry.addProperty("y", pos.getY()); entry.addProperty("z", pos.getZ());
                entry.addProperty("dimension", Minecraft.getInstance().level.dimension().identifier().toString());
            }
        };
        // Rest actions get the rest form, whose bed switch picks between the sleep and rest action
        // ids and which returns the y below it; other actions place the location block 116 pixels
        // down and reserve 190.
        if (NpcScheduleRestPolicy.rest(entry.get("action").getAsString())) {
            top = form.rest(right, top, width + 12, NpcScheduleRestPolicy.bed(entry.get("action").getAsString()),
                    bed -> entry.addProperty("action", bed ? "lorvifen_warfare:sleep" : "lorvifen_warfare:rest"), location);
        } else {
            form.location(right, top + 116, width + 12, location); top += 190;
        }
        divider.accept(top);
        captions.add(new Caption(t("general"), right, top + 16, width));
        top += 44;
        captions.add(new Caption(t("role"), right, top + 6, 104));
        var roleChoices = new java.util.ArrayList<NpcChoiceFlyout.Choice>();
        for (JsonElement value : descriptor.getAsJsonObject("catalog").getAsJsonArray("roles")) {
            String role = value.getAsString();
            // Role keys are lowercased with Locale.ROOT so the translation key does not depend on
            // the default locale.
            roleChoices.add(new NpcChoiceFlyout.Choice(role, t("role." + role.toLowerCase(java.util.Locale.ROOT))));
        }
        choice(add, t("role." + entry.get("role").getAsString().toLowerCase(java.util.Locale.ROOT)), right + 110, top, 264, b -> picker.open(b, t("role"), roleChoices, entry.get("role").getAsString(), value -> {entry.addProperty("role", value); changed.run();}));
        top += 44;
        // A dimension field is shown only for located entries whose action is not a bed action.
        if (entry.get("located").getAsBoolean() && !NpcScheduleRestPolicy.bed(entry.get("action").getAsString())) {
            field(field, "dimension", entry, "dimension", right, top + 12, Math.min(300, width), 128, false);
            top += 50;
        }
        field(field, "radius", entry, "radius", right, top + 12, 90, 6, true);
        field(field, "speed", entry, "speed", right + 190, top + 12, 90, 6, false);
        top += 54;
        // Parameter widgets appear only when the selected action definition declares at least one
        // field.
        if (selectedDefinition != null && selectedDefinition.has("fields") && !selectedDefinition.getAsJsonArray("fields").isEmpty()) {
            divider.accept(top - 8);
            captions.add(new Caption(t("parameters"), right, top, width)); top += 30;
            JsonObject parameters = entry.getAsJsonObject("parameters");
            for (JsonElement definitionValue : selectedDefinition.getAsJsonArray("fields")) {
                JsonObject definition = definitionValue.getAsJsonObject();
                String fieldId = definition.get("id").getAsString();
                String type = definition.has("type") ? definition.get("type").getAsString() : "text";
                // The shown value is the stored parameter, else the field's default, else an empty
                // string.
                String value = parameters.has(fieldId) ? parameters.get(fieldId).getAsString()
                        : definition.has("default") ? definition.get("default").getAsString() : "";
                Component title = Component.translatable(definition.get("title").getAsString());
                captions.add(new Caption(title, right, top - 12, width));
                if (definition.has("choices") && !definition.getAsJsonArray("choices").isEmpty()) {
                    var parameterChoices = new java.util.ArrayList<NpcChoiceFlyout.Choice>();
                    // Falls back to the field title when the current value matches none of the
                    // choices.
                    Component current = title;
                    for (JsonElement valueDefinition : definition.getAsJsonArray("choices")) {
                        JsonObject valueType = valueDefinition.getAsJsonObject();
                        String valueId = valueType.get("id").getAsString();
                        // With a name key the label is the translated key followed by a dot and
                        // the plain name; otherwise it is the plain name.
                        Component label = valueType.has("nameKey")
                                ? Component.translatable(valueType.get("nameKey").getAsString())
                                        .append(" · " + valueType.get("name").getAsString())
                                : Component.literal(valueType.get("name").getAsString());
                        parameterChoices.add(new NpcChoiceFlyout.Choice(valueId, label));
                        if (valueId.equals(value)) current = label;
                    }
                    choice(add, current, right, top, Math.min(300, width), b -> picker.open(b, title, parameterChoices, value, selected -> {
                        parameters.addProperty(fieldId, selected); changed.run();
                    }));
                } else {
                    field.add("schedule.param." + fieldId, title, right, top, Math.min(300, width), value, 128, input -> {
                        // Fields typed as number are stored as doubles; any other type, including
                        // the text default, is stored as the raw string.
                        if (type.equals("number")) parameters.addProperty(fieldId, Double.parseDouble(input));
                        else parameters.addProperty(fieldId, input);
                    });
                }
                top += 46;
            }
        }
        divider.accept(top - 8);
        captions.add(new Caption(t("reaction"), right, top, width));
        top += 24;
        // Each toggle returns the y for the next one, so rows grow with the height of their label.
        for (String key : List.of("wakeOnGunshot", "wakeOnFriendlyGunshot", "wakeOnDamage", "investigate")) top = toggle(add, font, entry, key, right, top, width, changed);
        field(field, "alertTicks", entry, "alertTicks", right, top + 12, 90, 5, true);
        field(field, "prepareTicks", entry, "prepareTicks", right + 190, top + 12, 90, 5, true);
        captions.forEach(caption);
    }
    private Component actionTitle(JsonObject descriptor, JsonObject entry) {
        // Any rest action uses the shared rest title; otherwise the catalog title is used, or the
        // unavailable label when the action is not in the catalog.
        if (NpcScheduleRestPolicy.rest(entry.get("action").getAsString())) return NpcEditorScreen.t("activity.rest");
        for (JsonElement value : descriptor.getAsJsonObject("catalog").getAsJsonArray("actions")) {
            JsonObject definition = value.getAsJsonObject();
            if (definition.get("id").equals(entry.get("action"))) return Component.translatable(definition.get("title").getAsString());
        }
        return t("unavailable");
    }
    private void field(Field field, String id, JsonObject entry, String key, int x, int y, int width, int max, boolean numeric) {
        String value = entry.has(key) ? entry.get(key).getAsString() : "";
        // The caption is widened to at least 170 pixels for the speed and tick fields.
        captions.add(new Caption(t(id), x, y - 12, Math.max(width, id.equals("speed") || id.equals("alertTicks") || id.equals("prepareTicks") ? 170 : width)));
        field.add("schedule." + id, t(id), x, y, width, value, max, input -> {
            // Numeric keys and the x, y, z and speed keys are stored as doubles, so
            // Double.parseDouble throws on text that is not a number; other keys are stored as
            // strings.
            if (numeric || Set.of("x", "y", "z", "speed").contains(key)) entry.addProperty(key, Double.parseDouble(input));
            else entry.addProperty(key, input);
        });
    }
    private static void choice(Consumer<Button> add, Component message, int x, int y, int width, Consumer<Button> press) {
        add.accept(NpcControls.choice(x, y, width, message, b -> press.accept(b)));
    }
    /**
     * Places the caption to the left and the switch 28 pixels from the right edge.
     */
    private int toggle(Consumer<Button> add, Font font, JsonObject entry, String key, int x, int y, int width, Runnable changed) {
        captions.add(new Caption(t(key), x, y + 5, width - 40));
        add.accept(NpcControls.standaloneToggle(x + width - 28, y, t(key), () -> entry.get(key).getAsBoolean(), b -> {
            if (!capture.getAsBoolean()) return;
            entry.addProperty(key, !entry.get(key).getAsBoolean()); changed.run();
        }));
        // A row is at least 28 pixels tall, or the wrapped label height plus 12.
        return y + Math.max(28, NpcLabelUi.height(font, t(key), width - 40) + 12);
    }
    // 左侧滚动条与滚轮都只在鼠标位于候选列表内部时生效。
    void render(GuiGraphicsExtractor graphics) {
        // The bar is drawn only when the rows do not fit in the ten visible slots.
        if (rowCount <= 10) return;
        // The thumb is proportional to the visible share, with a minimum of 24; e.g. with 20 rows
        // it is 130 pixels, and at scroll 5 of 10 it starts at 140 + 130 * 5 / 10 = 205.
        int track = 260; thumb = Math.max(24, track * 10 / rowCount); thumbY = 140 + (track - thumb) * scroll / (rowCount - 10);
        DrmClientBridge.scrollbar(graphics, left + listWidth + 4, 140, track, thumbY, thumb, dragging);
    }
    boolean scroll(double mouseX, double mouseY, double delta, Runnable changed) {
        // The wheel area spans the list and the scrollbar strip.
        if (mouseX < left || mouseX > left + listWidth + 12 || mouseY < 140 || mouseY >= 400) return false;
        // Each wheel event moves exactly one row whatever its size, and a positive delta scrolls
        // up.
        scroll = Math.max(0, Math.min(Math.max(0, rowCount - 10), scroll - (int) Math.signum(delta))); changed.run(); return true;
    }
    boolean click(double mouseX, double mouseY, int button, Runnable changed) {
        // Only the left button, on the 12-pixel strip right of the list, and only when the list
        // scrolls.
        if (button != 0 || rowCount <= 10 || mouseX < left + listWidth || mouseX > left + listWidth + 12 || mouseY < 140 || mouseY >= 400) return false;
        // Clicking the thumb keeps the cursor's offset inside it; clicking the track centres the
        // thumb on the cursor, and the first drag then applies at once.
        dragging = true; grab = mouseY >= thumbY && mouseY < thumbY + thumb ? (int) mouseY - thumbY : thumb / 2; drag(mouseY, changed); return true;
    }
    boolean drag(double mouseY, Runnable changed) {
        if (!dragging) return false;
        // Inverts the thumb formula; e.g. 20 rows, thumb 130, grab 45 and the mouse at 250 give
        // (250 - 140 - 45) / 130 * 10 = 5.
        scroll = Math.max(0, Math.min(Math.max(0, rowCount - 10), (int) Math.round((mouseY - 140 - grab) / Math.max(1, 260 - thumb) * (rowCount - 10)))); changed.run(); return true;
    }
    void release() { dragging = false; }
}
