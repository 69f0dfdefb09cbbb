/*
 * Client screen for building an employment definition, a named list of up to 24 recruit offers,
 * each edited through section tabs while the left column lists, filters and marks offers. Server
 * traffic goes through send with the actions emp_doc_list, emp_doc_load, emp_doc_save and
 * emp_template, and receive folds each reply's snapshot back into the draft or into the
 * per-template role cache. Unsaved changes are found by comparing the draft's JSON with the saved
 * string, and guard asks before any navigation that would discard them. A save that succeeds hands
 * its pending continuation to tick, which runs it once no request is pending; tick also refreshes
 * layouts and fetches missing template roles.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.core.NpcEmploymentData;
import net.lorvifen.npc.core.NpcEmploymentDefinition;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class NpcEmploymentEditorScreen extends NpcEmploymentView {
    /**
     * Tab ids in display order; "recruitment" edits the whole definition, the others edit the
     * selected offer and need one to exist.
     */
    private static final List<String> SECTIONS = List.of("recruitment", "npc", "spawn", "terms", "tasks", "rights");
    private NpcEmploymentDefinition draft = new NpcEmploymentDefinition();
    /**
     * Role lists per template id, filled from emp_template replies and read by tasksForm and tick.
     */
    private final Map<String, List<String>> templateRoles = new HashMap<>();
    /**
     * Ids of offers marked for deletion, separate from the single selected offer.
     */
    private final Set<String> checked = new HashSet<>();
    /**
     * saved is the draft JSON as last loaded, saved or freshly created; path is empty until the
     * definition has a file.
     */
    private String path = "", selected = "", section = "recruitment", search = "", saved = "";
    private String sourceMode;
    /**
     * roleRequest is the template last asked for, used with rolesRequestedAt to throttle repeat
     * requests.
     */
    private String durationUnit = "minutes", roleRequest = "";
    /**
     * afterSave holds the action waiting on a save; readyContinuation holds it once the server
     * confirmed the save, for tick to run.
     */
    private int listScroll; private Runnable afterSave, readyContinuation; private long rolesRequestedAt; private boolean refreshGuiLayouts;
    /**
     * saved is taken after the name is set, so a new screen starts clean; a null source becomes an
     * empty mode.
     */
    public NpcEmploymentEditorScreen(String source) { super(t("editor")); sourceMode = source == null ? "" : source; draft.name = t("new_definition").getString(); saved = draft.json(); }
    @Override protected boolean editor() { return true; }
    /**
     * Fields marked invalid count as unsaved even when the JSON matches.
     */
    @Override protected boolean dirty() { return !invalid.isEmpty() || !saved.equals(draft.json()); }
    @Override protected void guard(Runnable next) {
        if (!dirty()) { next.run(); return; }
        // Save-then-continue stores next in afterSave; if save(false) neither sent a request nor
        // opened the file-name dialog, the save was refused and the continuation is dropped.
        // Discard runs next at once; cancel drops both.
        dialog = NpcEmploymentDialog.unsaved(font, logicalW, logicalH, () -> { dialog = null; afterSave = next; save(false); if (!pending && dialog == null) afterSave = null; }, () -> { dialog = null; afterSave = null; next.run(); }, () -> { dialog = null; afterSave = null; });
    }
    /**
     * Every request carries admin=true, so the editor always works on the admin view.
     */
    @Override protected JsonObject query() { JsonObject q = new JsonObject(); q.addProperty("admin", true); return q; }
    @Override protected void initialRequest() { send("emp_doc_list", 0, query()); }
    @Override protected void receive(String action, NpcNetwork.Response response) {
        // A load or save reply replaces the draft and resets saved, so the editor is clean again;
        // selection survives if its offer id still exists, else falls to the first offer or "".
        if (snapshot.has("definition") && (action.equals("emp_doc_load") || action.equals("emp_doc_save"))) {
            draft = NpcEmploymentDefinition.parse(snapshot.get("definition").toString()); path = snapshot.get("path").getAsString(); saved = draft.json(); invalid.clear(); checked.clear();
            if (draft.offers.stream().noneMatch(o -> o.id.equals(selected))) selected = draft.offers.isEmpty() ? "" : draft.offers.get(0).id;
        }
        // Role reply: the list is cached, and if the selected offer uses that template its roles
        // are cut to the offered ones. If none remain, the first role that is neither FOLLOW nor
        // GUARD is added, else FOLLOW; [FOLLOW, GUARD, FARM] gives FARM.
        if (snapshot.has("templateRoles") && snapshot.has("template")) {
            String id = snapshot.get("template").getAsString(); List<String> values = new ArrayList<>();
            for (JsonElement row : snapshot.getAsJsonArray("templateRoles")) values.add(row.getAsString());
            templateRoles.put(id, List.copyOf(values));
            NpcEmploymentData.Offer offer = offer();
            if (offer != null && offer.template.equals(id)) {
                offer.roles.removeIf(value -> !values.contains(value));
                if (offer.roles.isEmpty()) offer.roles.add(values.stream().filter(value -> !Set.of("FOLLOW", "GUARD").contains(value)).findFirst().orElse("FOLLOW"));
            }
        }
        // Clearing roleRequest lets requestRoles ask again at once for the newly loaded offers.
        if (action.equals("emp_doc_load") || action.equals("emp_doc_save")) roleRequest = "";
        // Only an info of "saved" releases the waiting action; afterSave is cleared either way, so
        // a failed save drops it.
        if (action.equals("emp_doc_save")) { if (response.info().equals("saved")) readyContinuation = afterSave; afterSave = null; }
        if (action.equals("emp_doc_list")) {
            // The source mode is used only by the first list reply; later list refreshes from tick
            // find it empty and fall to the fresh check.
            String mode = sourceMode; sourceMode = "";
            if (mode.equals("load_existing")) openLibrary();
            else if (mode.equals("use_default")) load("default_hired_npcs.json");
            else if (draft.offers.isEmpty()) fresh();
        }
    }
    private NpcEmploymentData.Offer offer() { return draft.offers.stream().filter(o -> o.id.equals(selected)).findFirst().orElse(null); }
    /**
     * One default offer is added before saved is taken, so a new definition opens clean; addOffer
     * skips its own rebuild because init runs here.
     */
    private void fresh() {
        draft = new NpcEmploymentDefinition(); draft.name = t("new_definition").getString(); path = ""; invalid.clear(); checked.clear();
        section = "recruitment"; listScroll = 0; scroll = 0; addOffer(false); saved = draft.json(); init();
    }
    private void addOffer(boolean rebuild) {
        // Ids are random UUIDs without hyphens; new offers start enabled with the default template
        // and FOLLOW, and rebuild jumps to the npc tab.
        NpcEmploymentData.Offer o = new NpcEmploymentData.Offer(); o.id = UUID.randomUUID().toString().replace("-", ""); o.name = t("new_recruit").getString(); o.spawn = here(); o.enabled = true; o.template = "lorvifen_default_hired_npc"; o.roles.add("FOLLOW"); draft.offers.add(o); selected = o.id; if (rebuild) { section = "npc"; scroll = 0; init(); }
    }
    /**
     * Same 24-offer cap as the add button; the copy gets a new id and revision 0.
     */
    private void duplicate() { NpcEmploymentData.Offer o = offer(); if (o == null || draft.offers.size() >= 24) return; NpcEmploymentData.Offer copy = o.copy(); copy.id = UUID.randomUUID().toString().replace("-", ""); copy.name = t("copy_name", o.name).getString(); copy.revision = 0; draft.offers.add(copy); selected = copy.id; scroll = 0; init(); }
    /**
     * invalid is cleared because marks may belong to fields of removed offers.
     */
    private void deleteEntries() { draft.offers.removeIf(o -> checked.contains(o.id)); checked.clear(); selected = draft.offers.isEmpty() ? "" : draft.offers.get(0).id; invalid.clear(); scroll = 0; init(); }
    private void choose(String id) { selected = id; roleRequest = ""; scroll = 0; init(); }
    @Override protected void build() {
        // Global navigation works only with no pending request, no modal and no invalid field; the
        // item at x 16 gets the back icon.
        DrmClientBridge.globalNavigation(this, (x, y, w, label, action) -> icon(x, x == 16 ? "BACK" : "FORWARD", Component.literal(label), action), () -> !pending && !modal() && invalid.isEmpty());
        icon(68, "EDITORS", Component.translatable("lorvifen_npc.editors"), b -> guard(DrmClientBridge::globalSelector));
        icon(94, "CREATE_NEW", Component.translatable("lorvifen_npc.new"), b -> guard(this::fresh));
        icon(120, "LOAD", t("load_json"), b -> guard(this::openLibrary));
        icon(146, "SAVE", t("save"), b -> save(false));
        icon(172, "SAVE_AS", Component.translatable("lorvifen_npc.save_as"), b -> save(true));
        // Reset reloads the saved file, or starts fresh when there is none, after the unsaved
        // check.
        icon(198, "RESET", Component.translatable("lorvifen_npc.reset"), b -> guard(() -> { if (path.isBlank()) fresh(); else load(path); }));
        caption(244, 22, logicalW - 370, title, -1709327); actionAt(logicalW - 90, 16, t("close"), b -> onClose());
        caption(24, 68, 224, t("recruits"), -6436157);
        Button add = actionAt(24, 88, t("add"), b -> addOffer(true)); add.active = draft.offers.size() < 24;
        Button copy = actionAt(add.getX() + add.getWidth() + 6, 88, t("duplicate"), b -> duplicate()); copy.active = offer() != null && draft.offers.size() < 24;
        Button remove = actionAt(copy.getX() + copy.getWidth() + 6, 88, t("delete"), b -> deleteEntries()); remove.active = !checked.isEmpty();
        // Each keystroke stores the text, resets the list scroll and rebuilds; the stored text
        // refills the rebuilt box.
        NpcTextField searchBox = new NpcTextField(font, 24, 118, 224, 18, t("search")); searchBox.setMaxLength(80); searchBox.setValue(search); searchBox.setHint(t("search")); searchBox.setResponder(v -> { search = v; listScroll = 0; init(); }); addRenderableWidget(searchBox);
        // The header box marks all offers, or clears them when all are already marked.
        control(24, 144, 20, t("select_all"), NpcEmploymentControls.Role.CHECKBOX, () -> !draft.offers.isEmpty() && checked.size() == draft.offers.size(), b -> { if (checked.size() == draft.offers.size()) checked.clear(); else for (NpcEmploymentData.Offer item : draft.offers) checked.add(item.id); init(); }); caption(50, 149, 196, t("select_for_delete"), -4470316);
        List<NpcEmploymentRows.Row> entries = new ArrayList<>();
        for (NpcEmploymentData.Offer o : draft.offers) {
            // Case-insensitive substring match over name, template id and translated role names;
            // an empty search keeps every offer.
            if ((o.name + " " + o.template + " " + String.join(" ", o.roles.stream().map(r -> t("role." + r).getString()).toList())).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))
                entries.add(new NpcEmploymentRows.Row(o.id, Component.literal(o.name).append("\n").append(t(o.enabled ? "enabled" : "disabled"))));
        }
        // A row's box toggles its mark: remove returns false when absent, and then the id is
        // added.
        list = new NpcEmploymentRows(font, 24, 172, 224, logicalH - 212, listScroll, entries, selected, checked, this::choose, id -> { if (!checked.remove(id)) checked.add(id); init(); }, widget -> addRenderableWidget(widget), v -> { listScroll = v; init(); });
        // The form starts at least at y 116 and no wider than 616; opening the tasks tab requests
        // its roles.
        int formY = tabs(280, 66, logicalW - 310, SECTIONS, section, id -> { section = id; scroll = 0; init(); if (id.equals("tasks")) requestRoles(); }); formY = Math.max(116, formY + 20); body(288, formY, Math.min(616, logicalW - 326), logicalH - 40 - formY);
        NpcEmploymentData.Offer o = offer();
        // The definition form needs no offer; other tabs show a hint while none is selected.
        if (section.equals("recruitment")) definitionForm();
        else if (o == null) { heading(t("add_recruit_title")); note(t("add_recruit_help")); }
        else switch (section) {
            case "npc" -> npcForm(o);
            case "spawn" -> spawnForm(o);
            case "terms" -> termsForm(o);
            case "tasks" -> tasksForm(o);
            case "rights" -> rightsForm(o);
        }
    }
    private void definitionForm() {
        heading(t("function_json"));
        field("definition_name", t("recruitment_name"), draft.name, 288, 80, v -> draft.name = v);
        toggle(t("function_enabled"), () -> draft.enabled, () -> draft.enabled = !draft.enabled);
        // The picker offers the layout names from the last list reply.
        field("gui", t("gui_layout"), draft.gui, 288, 160, v -> draft.gui = v, () -> {
            LinkedHashMap<String, Component> choices = new LinkedHashMap<>();
            for (JsonElement row : rows("guiLayouts")) choices.put(row.getAsString(), Component.literal(row.getAsString()));
            flyout = new NpcEmploymentLoadFlyout(font, t("gui_layout"), choices, logicalW, logicalH, zoom, id -> { draft.gui = id; flyout = null; init(); }, () -> flyout = null, draft.gui);
        });
        // The flag makes tick fetch the list again once back here, so new layouts show in the
        // picker.
        action(t("gui_edit"), b -> { refreshGuiLayouts = true; DrmClientBridge.recruitmentMaker(this, draft.gui); });
        note(t("function_workflow"));
        if (!path.isBlank()) note(t("saved_file", path)); else note(t("save_file_help"));
    }
    private void npcForm(NpcEmploymentData.Offer o) {
        heading(t("prepared_npc")); field(o.id + "name", t("recruit_name"), o.name, 288, 80, v -> o.name = v);
        // The default template shows as its translated label, and typing that label maps back to
        // the id; any edit clears the hash and roleRequest so roles are fetched again.
        field(o.id + "template", t("template_set"), o.template.equals("lorvifen_default_hired_npc") ? t("default_npc").getString() : o.template, 288, 64, v -> { o.template = v.equals(t("default_npc").getString()) ? "lorvifen_default_hired_npc" : v; o.templateHash = ""; roleRequest = ""; }, this::openTemplates); note(t("template_help"));
        choice("kind", o.kind, List.of("WORKER", "MERCENARY"), v -> t("kind." + v), v -> o.kind = v); toggle(t("recruit_enabled"), () -> o.enabled, () -> o.enabled = !o.enabled); if (!o.templateHash.isBlank()) note(t("template_verified"));
    }
    private void spawnForm(NpcEmploymentData.Offer o) {
        // Turning off player start with no spawn set puts the spawn at the current position.
        point("spawn", o.spawn, true); toggle(t("player_start"), () -> o.playerStart, () -> { o.playerStart = !o.playerStart; if (!o.playerStart && !o.spawn.set) o.spawn = here(); });
        field(o.id + "range", t("start_range"), o.startRange + "", 76, 3, v -> o.startRange = Integer.parseInt(v));
    }
    private void termsForm(NpcEmploymentData.Offer o) {
        heading(t("payment_method")); String method = o.payment.has("currencyType") ? o.payment.get("currencyType").getAsString() : "item"; choice("payment_method", method, List.of("item", "currency"), v -> t("payment." + v), v -> { o.payment = NpcEmploymentData.defaultPayment(); o.payment.addProperty("currencyType", v); if (v.equals("currency")) o.payment.addProperty("currencyId", ""); });
        boolean item = !method.equals("currency"); String key = item ? "currencyItem" : "currencyId"; field(o.id + "payment", t(item ? "item_id" : "currency_id"), o.payment.has(key) ? o.payment.get(key).getAsString() : "", 288, 128, v -> o.payment.addProperty(key, v), item ? () -> NpcEmploymentUi.pickPayment(this, o.payment, () -> init()) : null); if (item && o.payment.has("currencyItemNbt") && !o.payment.get("currencyItemNbt").getAsString().isBlank()) note(t("payment_custom_data"));
        // Ticks per shown unit: minutes 1200, seconds 20. A duration not divisible by it forces
        // ticks: 1800 ticks in minutes leaves 600, so 1800 ticks shows; 2400 shows 2 minutes.
        field(o.id + "price", t("price"), o.price + "", 96, 13, v -> o.price = Long.parseLong(v)); heading(t("duration")); int multiplier = durationUnit.equals("minutes") ? 1200 : durationUnit.equals("seconds") ? 20 : 1; if (o.durationTicks % multiplier != 0) { durationUnit = "ticks"; multiplier = 1; } int unit = multiplier;
        // Entered value times unit; multiplyExact throws instead of wrapping when the int
        // overflows.
        field(o.id + "duration", t("duration"), (o.durationTicks / unit) + "", 96, 10, v -> o.durationTicks = Math.multiplyExact(Integer.parseInt(v), unit)); choice("duration_unit", durationUnit, List.of("minutes", "seconds", "ticks"), v -> t("unit." + v), v -> durationUnit = v); choice("clock", o.clock, List.of("real_ticks", "world_ticks"), v -> t("clock." + v), v -> o.clock = v); toggle(t("renew"), () -> o.renew, () -> o.renew = !o.renew); note(t("duration_help")); note(t("refund_none"));
    }
    private void tasksForm(NpcEmploymentData.Offer o) {
        // All switch labels, offline work included, go to alignSwitches so the switches line up;
        // with no cached roles only a note is shown.
        heading(t("allowed_tasks")); List<String> available = templateRoles.get(o.template); List<Component> labels = new ArrayList<>(); if (available != null) for (String role : available) labels.add(t("role." + role)); labels.add(t("offline_work")); alignSwitches(labels);
        if (available == null) note(t(o.template.isBlank() ? "choose_template" : "jobs_loading"));
        else for (String role : available) toggle(t("role." + role), () -> o.roles.contains(role), () -> { if (!o.roles.remove(role)) o.roles.add(role); });
        field(o.id + "radius", t("max_radius"), o.maxRadius + "", 76, 2, v -> o.maxRadius = Integer.parseInt(v)); toggle(t("offline_work"), () -> o.offlineWork, () -> o.offlineWork = !o.offlineWork);
    }
    private void rightsForm(NpcEmploymentData.Offer o) {
        heading(t("section.rights")); alignSwitches(List.of("edit_task", "edit_area", "edit_return", "edit_delivery", "edit_filter", "edit_tools", "edit_alias").stream().map(v -> t(v)).toList());
        toggle(t("edit_task"), () -> o.editTask, () -> o.editTask = !o.editTask); toggle(t("edit_area"), () -> o.editArea, () -> o.editArea = !o.editArea); toggle(t("edit_return"), () -> o.editReturn, () -> o.editReturn = !o.editReturn); toggle(t("edit_delivery"), () -> o.editDelivery, () -> o.editDelivery = !o.editDelivery); toggle(t("edit_filter"), () -> o.editFilter, () -> o.editFilter = !o.editFilter); toggle(t("edit_tools"), () -> o.editTools, () -> o.editTools = !o.editTools); toggle(t("edit_alias"), () -> o.editAlias, () -> o.editAlias = !o.editAlias);
        field(o.id + "limit", t("player_limit"), o.playerLimit + "", 76, 2, v -> o.playerLimit = Integer.parseInt(v));
    }
    // The same template is asked for again at most every 3 seconds.
    private void requestRoles() { NpcEmploymentData.Offer o = offer(); if (o == null || o.template.isBlank() || pending || o.template.equals(roleRequest) && System.nanoTime() - rolesRequestedAt < 3_000_000_000L) return; roleRequest = o.template; rolesRequestedAt = System.nanoTime(); JsonObject q = query(); q.addProperty("template", o.template); send("emp_template", 0, q); }
    /**
     * Library rows map a path to its name over the path; picking one loads it.
     */
    private void openLibrary() { LinkedHashMap<String, Component> values = new LinkedHashMap<>(); for (JsonElement row : rows("library")) { JsonObject value = row.getAsJsonObject(); values.put(value.get("path").getAsString(), Component.literal(value.get("name").getAsString()).append("\n" + value.get("path").getAsString())); } flyout = new NpcEmploymentLoadFlyout(font, t("load_function"), values, logicalW, logicalH, zoom, this::load, () -> flyout = null); }
    /**
     * Picking a template clears the offer's roles and hash and asks for its role list at once.
     */
    private void openTemplates() { LinkedHashMap<String, Component> values = new LinkedHashMap<>(); for (JsonElement row : rows("templates")) values.put(row.getAsString(), row.getAsString().equals("lorvifen_default_hired_npc") ? t("default_npc") : Component.literal(row.getAsString())); flyout = new NpcEmploymentLoadFlyout(font, t("template_set"), values, logicalW, logicalH, zoom, id -> { NpcEmploymentData.Offer current = offer(); current.template = id; current.templateHash = ""; current.roles.clear(); roleRequest = ""; requestRoles(); }, () -> flyout = null); }
    private void load(String path) { JsonObject q = query(); q.addProperty("path", path); send("emp_doc_load", 0, q); }
    private void save(boolean as) {
        // Checks in order: a pending request, invalid fields, then no offers or an offer without
        // template; each failure sets a status and sends nothing.
        if (pending) return; if (!invalid.isEmpty()) { status = t("invalid").getString(); return; } if (draft.offers.isEmpty() || draft.offers.stream().anyMatch(o -> o.template.isBlank())) { status = t("choose_template").getString(); return; }
        // A known id saves directly with the draft's revision; validate throwing shows the
        // invalid-definition status instead.
        if (!as && !draft.id.isBlank()) { try { draft.validate(); JsonObject q = query(); q.add("definition", JsonParser.parseString(draft.json())); send("emp_doc_save", draft.revision, q); } catch (RuntimeException ex) { status = t("invalid_definition").getString(); } return; }
        // The id must be 1 to 64 lowercase letters, digits, underscores or hyphens. A new id
        // resets revision and path, then the recursive save(false) takes the direct branch because
        // the id is set.
        dialog = new NpcEmploymentDialog(font, logicalW, logicalH, t("save_json"), List.of(t("file_name_help")), draft.id, t("save"), id -> { if (!id.matches("[a-z0-9_-]{1,64}")) throw new IllegalArgumentException(); if (!id.equals(draft.id)) { draft.id = id; draft.revision = 0; path = ""; } dialog = null; save(false); }, () -> { dialog = null; afterSave = null; });
    }
    /**
     * Wheel events over the offer list scroll only that list.
     */
    @Override protected boolean scrollOther(double x, double y, double delta) { if (list == null || !list.contains(x, y)) return false; list.wheel(delta); return true; }
    /**
     * Order per tick: a confirmed continuation runs first, then a layout refresh, then a role
     * request for an uncached template, skipped while a text box has focus.
     */
    @Override public void tick() { super.tick(); if (!pending && readyContinuation != null) { Runnable next = readyContinuation; readyContinuation = null; next.run(); return; } if (refreshGuiLayouts && !pending && !modal()) { refreshGuiLayouts = false; send("emp_doc_list", 0, query()); return; } NpcEmploymentData.Offer o = offer(); if (!pending && loaded && !modal() && !(getFocused() instanceof EditBox box && box.isFocused()) && o != null && !o.template.isBlank() && (!templateRoles.containsKey(o.template)) ) requestRoles(); }
    @Override protected void drawSurface(GuiGraphicsExtractor g) { g.fill(272, 58, logicalW - 24, bodyY - 18, 0x33273543); }
    @Override protected void drawExtra(GuiGraphicsExtractor g, int x, int y) { DrmClientBridge.divide(g, 260, 64, logicalH - 96, true); DrmClientBridge.divide(g, 280, bodyY - 12, logicalW - 308, false); }
}
