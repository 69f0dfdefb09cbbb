/*
 * Shows an admin screen with two workspaces, picked by the snapshot's "world" flag. In the world
 * workspace there is a filtered list of actors and a detail panel with a background toggle,
 * teleport, edit, delete and train-cancel actions, and an entity preview. In the players workspace
 * there is a player list with editable score fields. accept() builds each snapshot from begin,
 * rows and end responses in static fields. On end it opens a new screen or replaces the open
 * screen's data and rebuilds it through init(). Actions go through request(), which allows one
 * outstanding request at a time. All drawing and hit testing use a logical space scaled by zoom.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcNbt;
import net.lorvifen.npc.NpcNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Administrative screen with an NPC (world) workspace and a player score workspace. */
public final class NpcAdminScreen extends Screen {
  /**
   * Current snapshot; the code reads "world", "player", "revision", "actors" or "players", and
   * "scores" from it.
   */
  private JsonObject data;
  private final Screen parent;
  private boolean world;
  /**
   * Id of the selected actor in the world workspace; empty means none. The players workspace uses
   * the snapshot's "player" instead.
   */
  private String selected = "";
  private String query = "";
  private String status = "";
  /**
   * Actor id whose preview was last requested. init() compares it with selected so that rebuilds
   * do not re-request, and acceptPreview() uses it to drop stale responses.
   */
  private String previewId = "";
  private int scroll;
  private int scoreScroll;
  private int rows;
  /**
   * Row heights in logical pixels, grown in buildRows and buildScores to fit wrapped labels.
   */
  private int listStride = 26;
  private int scoreStride = 30;
  /**
   * Top of the preview box, computed in init from the measured heights of the toggle label and the
   * status text.
   */
  private int backgroundBottom = 152;
  /**
   * Factor of at most 1 that maps logical coordinates to screen pixels.
   */
  private float zoom;
  private int logicalW;
  private int logicalH;
  private EditBox search;
  private Object hover;
  private net.lorvifen.npc.client.NpcGlobalCategoryMenu categories;
  /**
   * Action key that was already warned about unsaved score edits; repeating the same action
   * discards them.
   */
  private String discardAction = "";
  private NpcChoiceFlyout choice;
  private boolean dragging;
  private boolean scoreDragging;
  /**
   * Set while a request is outstanding; cleared by an end or error response, or by tick() once
   * deadline passes.
   */
  private boolean pending;
  private long deadline;
  /**
   * While this lies in the future, the empty preview box says "loading" instead of "missing".
   */
  private long previewDeadline;
  private LorvifenNpcEntity preview;
  /**
   * Preview text being assembled from parts, and its declared total length.
   */
  private StringBuilder previewData;
  private int previewLength;
  /**
   * Score edit boxes currently shown, keyed by score id; rebuilt on every init.
   */
  private final Map<String, EditBox> scores = new LinkedHashMap<>();
  /**
   * Edited score text by score id. It survives init rebuilds and is cleared only when a new
   * snapshot arrives.
   */
  private final Map<String, String> draftScores = new HashMap<>();
  /**
   * Filtered and sorted list rows; set to null whenever data, world or query can have changed.
   */
  private List<JsonObject> cachedEntries;
  private final List<Button> rowButtons = new ArrayList<>();
  /**
   * Snapshot being assembled across begin, rows and end responses, shared by all instances.
   */
  private static JsonObject incoming;
  /**
   * Screen that open() found current, used as the parent of a screen created on end.
   */
  private static Screen returnTo;
  /**
   * True between open() and its end or error response; it makes the end response create a new
   * screen instead of updating the current one.
   */
  private static boolean opening;

  public static Component t(String key) {
    return Component.translatable("lorvifen_npc.admin." + key);
  }

  /**
   * Every operation name is prefixed with "admin_" and sent with the snapshot revision and JSON
   * text.
   */
  private static void send(String operation, long revision, JsonObject object) {
    NpcGlobalClient.send("admin_" + operation, revision, object.toString());
  }

  /**
   * Revision 0 is sent because no snapshot exists yet; the player field is omitted when null.
   */
  public static void open(boolean world, UUID player) {
    returnTo = Minecraft.getInstance().gui.screen();
    opening = true;
    JsonObject data = new JsonObject();
    data.addProperty("world", world);
    if (player != null) {
      data.addProperty("player", player.toString());
    }
    send("open", 0, data);
  }

  /**
   * Returns false only for actions without the "g_admin_" prefix. Every admin action, malformed
   * ones included, is reported as handled. A snapshot arrives as one begin, any number of rows
   * responses whose arrays are appended to "actors", and then end.
   */
  public static boolean accept(NpcNetwork.Response response) {
    if (!response.action().startsWith("g_admin_")) {
      return false;
    }
    Minecraft client = Minecraft.getInstance();
    try {
      // Preview chunks are handed to an open admin screen only; otherwise they are dropped.
      if (response.action().startsWith("g_admin_preview_")) {
        if (client.gui.screen()
            instanceof net.lorvifen.npc.client.NpcAdminScreen screen) {
          screen.acceptPreview(response);
        }
        return true;
      }
      switch (response.action()) {
        case "g_admin_begin" -> {
          // A begin replaces any partial snapshot and resets "actors", so rows always append to an
          // empty array.
          incoming = JsonParser.parseString(response.data()).getAsJsonObject();
          incoming.add("actors", new JsonArray());
        }
        case "g_admin_rows" -> {
          // Rows or end without a preceding begin throws, which the catch below turns into a
          // reset.
          if (incoming == null) {
            throw new IllegalArgumentException();
          }
          incoming
              .getAsJsonArray("actors")
              .addAll(JsonParser.parseString(response.data()).getAsJsonArray());
        }
        case "g_admin_end" -> {
          if (incoming == null) {
            throw new IllegalArgumentException();
          }
          // A screen that is not waiting on open() is updated in place. Changing workspace clears
          // the search and both scroll positions, because the list holds different entities.
          if (!opening
              && client.gui.screen()
                  instanceof net.lorvifen.npc.client.NpcAdminScreen screen) {
            if (screen.world != incoming.get("world").getAsBoolean()) {
              screen.query = "";
              screen.scoreScroll = 0;
              screen.scroll = 0;
            }
            screen.world = incoming.get("world").getAsBoolean();
            screen.data = incoming;
            screen.pending = false;
            // The new snapshot's values become the baseline, so earlier edits no longer count as
            // unsaved.
            screen.draftScores.clear();
            screen.status =
                response.info().isEmpty()
                    ? ""
                    : Component.translatable("lorvifen_npc.message." + response.info())
                        .getString();
            screen.init();
          } else if (opening) {
            client.gui.setScreen(
                new net.lorvifen.npc.client.NpcAdminScreen(incoming, returnTo));
          }
          opening = false;
          incoming = null;
        }
        // Errors show in the status line of an open admin screen, or as a chat message otherwise.
        case "g_admin_error" -> {
          incoming = null;
          opening = false;
          if (client.gui.screen()
              instanceof net.lorvifen.npc.client.NpcAdminScreen screen) {
            screen.pending = false;
            screen.status =
                Component.translatable("lorvifen_npc.error." + response.info()).getString();
            screen.init();
          } else if (client.player != null) {
            client.player.sendSystemMessage(
                Component.translatable("lorvifen_npc.error." + response.info()));
          }
        }
        default -> {}
      }
    } catch (RuntimeException ex) {
      incoming = null;
      opening = false;
      LorvifenNpc.LOGGER.warn("Rejected admin snapshot", ex);
    }
    return true;
  }

  /**
   * The snapshot must carry a boolean "world", or construction throws.
   */
  private NpcAdminScreen(JsonObject data, Screen parent) {
    super(Component.translatable("lorvifen_npc.global.title"));
    this.data = data;
    this.parent = parent;
    world = data.get("world").getAsBoolean();
  }

  private Button button(int x, int y, int w, Component label, Button.OnPress action) {
    return addRenderableWidget(NpcControls.button(x, y, w, label, action));
  }

  /**
   * Square 20-pixel toolbar icon at fixed y 16, drawn by DrmClientBridge.icon. Its label is also
   * registered as the hover tooltip for the same rectangle.
   */
  private Button icon(int x, String kind, Component label, Button.OnPress action) {
    Button b =
        new Button(x, 16, 20, 20, label, action, Supplier::get) {
          public void extractContents(
              net.minecraft.client.gui.GuiGraphicsExtractor graphics,
              int mouseX,
              int mouseY,
              float partial) {
            DrmClientBridge.icon(
                graphics, font, getX(), getY(), kind, getMessage().getString(), active, isHoveredOrFocused());
          }
        };
    addRenderableWidget(b);
    DrmClientBridge.hoverAdd(hover, x, 16, 20, 20, label.getString());
    return b;
  }

  /**
   * Common request payload: the workspace flag and the snapshot's player. In the world workspace
   * it also carries the background revision of the selected actor when that actor has one.
   */
  private JsonObject body() {
    JsonObject object = new JsonObject();
    object.addProperty("world", world);
    object.add("player", data.get("player"));
    JsonObject row = world ? selectedRow() : null;
    if (row != null
        && row.has("background")
        && row.getAsJsonObject("background").has("revision")) {
      object.add("backgroundRevision", row.getAsJsonObject("background").get("revision"));
    }
    return object;
  }

  /**
   * Requests made while one is pending are silently dropped. Each request is stamped with the
   * current snapshot revision and gets a ten-second deadline.
   */
  private void request(String operation, JsonObject object) {
    if (pending) {
      return;
    }
    pending = true;
    deadline = System.currentTimeMillis() + 10_000L;
    send(operation, data.get("revision").getAsLong(), object);
  }

  /**
   * Case-insensitive substring filter on "name", so an empty query keeps every row; for example
   * "ann" matches "JoAnna". The result is sorted by name ignoring case and cached until
   * invalidated.
   */
  private List<JsonObject> entries() {
    if (cachedEntries != null) {
      return cachedEntries;
    }
    List<JsonObject> result = new ArrayList<>();
    JsonArray source = data.getAsJsonArray(world ? "actors" : "players");
    for (JsonElement value : source) {
      JsonObject row = value.getAsJsonObject();
      if (row.get("name").getAsString()
          .toLowerCase(Locale.ROOT)
          .contains(query.toLowerCase(Locale.ROOT))) {
        result.add(row);
      }
    }
    result.sort(Comparator.comparing(row -> row.get("name").getAsString(), String.CASE_INSENSITIVE_ORDER));
    cachedEntries = result;
    return result;
  }

  /**
   * Searches only the filtered rows, so a selection hidden by the search returns null and the
   * detail panel is not drawn.
   */
  private JsonObject selectedRow() {
    String id = world ? selected : data.get("player").getAsString();
    for (JsonObject row : entries()) {
      if (row.get("id").getAsString().equals(id)) {
        return row;
      }
    }
    return null;
  }

  /**
   * Ids without a draft count as their stored value, and typing the original value back counts as
   * clean.
   */
  private boolean dirty() {
    for (JsonElement value : data.getAsJsonArray("scores")) {
      JsonObject row = value.getAsJsonObject();
      if (!draftScores.getOrDefault(row.get("id").getAsString(), row.get("value").getAsString()).equals(row.get("value").getAsString())) return true;
    }
    return false;
  }

  /**
   * Blocks navigation while pending. With unsaved scores, the first attempt only records the
   * action and shows a warning. For example, Refresh twice in a row goes through on the second
   * click, but Refresh then Close warns again for Close.
   */
  private boolean leave(String action) {
    if (pending) return false;
    if (dirty() && !discardAction.equals(action)) { discardAction = action; status = net.lorvifen.npc.client.NpcGlobalScreen.t("unsaved").getString(); return false; }
    discardAction = "";
    return true;
  }

  /**
   * Clearing previewId makes init request a fresh preview once the new snapshot arrives.
   */
  private void refresh() {
    if (leave("refresh")) {
      previewId = "";
      preview = null;
      request("open", body());
    }
  }

  /**
   * Ignores unknown sections and the section already shown. Sections other than world and players
   * are handed to the global screen: the parent is reused if it is one, otherwise NpcGlobalClient
   * opens it.
   */
  private void section(String section) {
    if (!net.lorvifen.npc.client.NpcGlobalCategoryMenu.SECTIONS.contains(section) || section.equals(world ? "world" : "players")) return;
    if (!leave("section:" + section)) return;
    if (!section.equals("world") && !section.equals("players")) {
      if (parent instanceof net.lorvifen.npc.client.NpcGlobalScreen global) { minecraft.gui.setScreen(global); global.showSection(section); } else net.lorvifen.npc.client.NpcGlobalClient.openSection(section);
      return;
    }
    // Reopens with the same player but the workspace flag overridden.
    JsonObject object = body(); object.addProperty("world", section.equals("world")); request("open", object);
  }

  @Override
  protected void init() {
    // Shrinks the layout to fit a 960x540 logical canvas but never enlarges it. For example, a
    // 800x600 window gives zoom min(0.833, 1.111) = 0.833 and a logical size of 960x720.
    zoom = Math.min(1f, Math.min(width / 960f, height / 540f));
    logicalW = Math.round(width / zoom);
    logicalH = Math.round(height / zoom);
    // Rough count using the default stride; buildRows recomputes it from measured labels.
    rows = Math.max(1, (logicalH - 174) / 26);
    // init is also the full-rebuild path after data or scroll changes, so caches, widgets, focus
    // and score boxes are all reset here.
    cachedEntries = null;
    categories = null;
    clearWidgets();
    setFocused(null);
    scores.clear();
    // The hover controller is created once and only cleared on later rebuilds.
    if (hover == null) {
      hover = DrmClientBridge.hoverController();
    }
    DrmClientBridge.hoverClear(hover);
    // The callback gets x 16 for the back icon; any other x is drawn as forward. History moves are
    // gated by leave().
    DrmClientBridge.globalNavigation(
        this,
        (x, y, w, icon, action) ->
            icon(x, x == 16 ? "BACK" : "FORWARD", Component.literal(icon), action),
        () -> leave("history"));
    icon(68, "EDITORS", Component.translatable("lorvifen_npc.editors"), button -> {
      if (leave("editors")) DrmClientBridge.globalSelector(); });
    // Placeholder icons that are always disabled.
    icon(94, "CREATE_NEW", t("new"), button -> {}).active = false;
    icon(120, "LOAD", t("refresh"), button -> refresh());
    // Saving applies only to the players workspace.
    icon(146, "SAVE", t("save"), button -> saveScores()).active = !world;
    icon(172, "SAVE_AS", Component.translatable("lorvifen_npc.save_as"), button -> {}).active = false;
    icon(198, "RESET", Component.translatable("lorvifen_npc.reset"), button -> refresh());
    addRenderableWidget(net.lorvifen.npc.client.NpcGlobalCategoryMenu.button(font, logicalW, world ? "world" : "players", button -> categories = new net.lorvifen.npc.client.NpcGlobalCategoryMenu(font, world ? "world" : "players", button, logicalH, zoom, this::section, () -> categories = null)));

    search =
        new net.lorvifen.npc.client.NpcTextField(
            font, 24, 102, 270, 18, t(world ? "search" : "player_search"));
    search.setMaxLength(64);
    // The query is kept in a field so that it survives widget rebuilds.
    search.setValue(query);
    search.setHint(t(world ? "search" : "player_search"));
    // A new query resets the scroll position and the cache but rebuilds only the row buttons, so
    // the search box keeps focus.
    search.setResponder(text -> {
      query = text;
      scroll = 0;
      cachedEntries = null;
      refreshRows();
    });
    addRenderableWidget(search);
    buildRows();

    if (world) {
      JsonObject row = selectedRow();
      if (row != null) {
        JsonObject background =
            row.has("background") ? row.getAsJsonObject("background") : new JsonObject();
        int labelWidth = logicalW - 400;
        Component enabledLabel = Component.translatable("lorvifen_npc.cycle.unloaded.enabled");
        int enabledLabelHeight = Math.max(20, net.lorvifen.npc.client.NpcLabelUi.height(font, enabledLabel, labelWidth));
        Button enabled =
            addRenderableWidget(
                NpcControls.standaloneToggle(
                    logicalW - 56,
                    150,
                    enabledLabel,
                    () ->
                        background.has("enabled")
                            && background.get("enabled").getAsBoolean(),
                    button -> {
                      JsonObject object = body();
                      object.addProperty("npc", selected);
                      // Sends the inverse of the currently shown state, together with that
                      // background's revision.
                      object.addProperty(
                          "enabled", !background.get("enabled").getAsBoolean());
                      object.add("backgroundRevision", background.get("revision"));
                      request("unloaded", object);
                    }));
        enabled.active =
            background.has("editable") && background.get("editable").getAsBoolean();
        // Example: with a label 20 high and a status 10 high, the preview starts at 150 + 20 + 6 +
        // 10 + 8 = 194.
        backgroundBottom =
            150 + enabledLabelHeight + 6 + net.lorvifen.npc.client.NpcLabelUi.height(font, backgroundStatus(row), logicalW - 358) + 8;
        int y = logicalH - 68;
        Button tp =
            button(
                330,
                y,
                130,
                t("teleport"),
                button -> {
                  JsonObject object = body();
                  object.addProperty("npc", selected);
                  request("teleport", object);
                });
        // Teleport needs the actor to be in train custody or to not be virtual.
        tp.active =
            trainCustody(row)
                || !background.has("virtual") || !background.get("virtual").getAsBoolean();
        Button edit =
            button(
                NpcControls.after(tp),
                y,
                100,
                t("edit"),
                button -> {
                  JsonObject object = body();
                  object.addProperty("npc", selected);
                  request("edit", object);
                });
        // Edit and delete need a loaded actor or one in train custody.
        edit.active = row.get("loaded").getAsBoolean() || trainCustody(row);
        Button deletion =
            button(
                NpcControls.after(edit),
                y,
                100,
                t("delete"),
                button -> confirmDelete());
        deletion.active = row.get("loaded").getAsBoolean() || trainCustody(row);
        // Shown only for a non-empty train request; it fills the width up to the right margin of
        // 28.
        if (row.has("trainRequest")
            && !row.getAsJsonObject("trainRequest").entrySet().isEmpty()) {
          button(NpcControls.after(deletion), y, logicalW - NpcControls.after(deletion) - 28, Component.translatable("lorvifen_npc.train.admin.cancel"), unused -> {
            JsonObject object = body(); object.addProperty("npc", selected);
            object.add("requestId", row.getAsJsonObject("trainRequest").get("id"));
            request("unqueue", object);
          });
        }
        // A virtual actor gets no preview request. previewId is set so none is sent later, and a
        // zero deadline shows "missing" at once.
        if (background.has("virtual")
            && background.get("virtual").getAsBoolean()) {
          preview = null;
          previewData = null;
          previewId = selected;
          previewDeadline = 0;
        } else if (!selected.equals(previewId)) {
          preview = null;
          previewData = null;
          previewId = selected;
          previewDeadline = System.currentTimeMillis() + 10_000L;
          JsonObject object = body();
          object.addProperty("npc", selected);
          send("preview", data.get("revision").getAsLong(), object);
        }
      }
    } else {
      buildScores();
    }
  }

  /**
   * Replaces only the list buttons and leaves the toolbar, search and detail widgets in place.
   */
  private void refreshRows() {
    for (Button row : rowButtons) removeWidget(row);
    rowButtons.clear();
    buildRows();
  }

  private void buildRows() {
    // Drops references to buttons already removed by clearWidgets in init.
    rowButtons.removeIf(row -> !children().contains(row));
    List<JsonObject> list = entries();
    // One stride for every row, measured over all filtered names wrapped at width 252, with 26 as
    // the minimum.
    listStride = net.lorvifen.npc.client.NpcLabelUi.stride(font, list.stream().map(row -> row.get("name").getAsString()).toList(), 252, 26);
    rows = Math.max(1, (logicalH - 174) / listStride);
    // Clamps to the last full page; for example 30 entries and 10 rows allow scroll 0 to 20.
    scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - rows)));
    for (int i = scroll; i < Math.min(list.size(), scroll + rows); i++) {
      JsonObject row = list.get(i);
      String id = row.get("id").getAsString();
      Button button = NpcControls.tab(24, 136 + (i - scroll) * listStride, 270, Component.literal(row.get("name").getAsString()), () -> id.equals(world ? selected : data.get("player").getAsString()), value -> {
        // In the world workspace, selecting only rebuilds locally and init requests the preview.
        // Choosing another player loads that player's snapshot, gated per target player.
        if (world) { selected = id; init(); } else if (!id.equals(data.get("player").getAsString()) && leave("player:" + id)) { scoreScroll = 0; JsonObject object = body(); object.addProperty("player", id); request("open", object); }
      });
      rowButtons.add(addRenderableWidget(button));
    }
  }

  /**
   * The stride starts at 30 and grows to the tallest score id wrapped at width 210 plus 10. Only
   * boxes for the visible scroll window are created.
   */
  private void buildScores() {
    JsonArray list = data.getAsJsonArray("scores");
    scoreStride = 30;
    for (JsonElement value : list) {
      scoreStride = Math.max(
          scoreStride,
          net.lorvifen.npc.client.NpcLabelUi.height(font, value.getAsJsonObject().get("id").getAsString(), 210) + 10);
    }
    int visible = Math.max(1, (logicalH - 220) / scoreStride);
    scoreScroll = Math.max(0, Math.min(scoreScroll, Math.max(0, list.size() - visible)));
    for (int i = scoreScroll; i < Math.min(list.size(), scoreScroll + visible); i++) {
      JsonObject row = list.get(i).getAsJsonObject();
      String id = row.get("id").getAsString();
      int y = 150 + (i - scoreScroll) * scoreStride;
      // Static label for the score id: never highlighted and does nothing when pressed.
      addRenderableWidget(NpcControls.tab(330, y, 230, Component.literal(id), () -> false, value -> {}));
      net.lorvifen.npc.client.NpcTextField value =
          new net.lorvifen.npc.client.NpcTextField(
              font, 576, y + 1, 90, 18, t("score"));
      value.setMaxLength(8);
      // Shows the draft when one exists, so rebuilds caused by scrolling keep the edits.
      value.setValue(draftScores.getOrDefault(id, row.get("value").getAsString()));
      // Editing clears the discard warning, so new edits are warned about again.
      value.setResponder(text -> { draftScores.put(id, text); discardAction = ""; });
      scores.put(id, value);
      addRenderableWidget(value);
    }
  }

  /**
   * Sends every score, draft or stored, in one request. Any value that is not an integer or lies
   * beyond plus or minus 1,000,000 cancels the whole save and shows "invalid". For example
   * "1000001" parses but is rejected, and "abc" throws NumberFormatException.
   */
  private void saveScores() {
    if (world) return;
    try {
      JsonObject object = new JsonObject();
      for (JsonElement value : data.getAsJsonArray("scores")) {
        JsonObject row = value.getAsJsonObject();
        String id = row.get("id").getAsString();
        int parsed = Integer.parseInt(draftScores.getOrDefault(id, row.get("value").getAsString()));
        if (Math.abs((long) parsed) > 1_000_000L) throw new IllegalArgumentException();
        object.addProperty(id, parsed);
      }
      JsonObject request = body(); request.add("scores", object); request("scores", request);
    } catch (RuntimeException ex) {
      status = Component.translatable("lorvifen_npc.error.invalid").getString();
    }
  }
  /**
   * Deletion goes through a confirmation flyout. Only the "delete" choice sends the request and
   * clears the preview, and closing the flyout clears choice.
   */
  private void confirmDelete() {
    choice =
        new NpcChoiceFlyout(
            t("delete_confirm"),
            List.of(
                new NpcChoiceFlyout.Choice("cancel", Component.translatable("lorvifen_npc.cancel")),
                new NpcChoiceFlyout.Choice("delete", Component.translatable("lorvifen_npc.confirm"))),
            id -> {
              if (id.equals("delete")) {
                JsonObject object = body();
                object.addProperty("npc", selected);
                request("delete", object);
                previewId = "";
                preview = null;
              }
            },
            () -> choice = null).actions();
  }

  /**
   * Ignored unless the response names the current selection and the requested preview. This drops
   * chunks that belong to an earlier selection.
   */
  private void acceptPreview(NpcNetwork.Response response) {
    if (!world || !response.info().equals(selected) || !response.info().equals(previewId)) return;
    try {
      switch (response.action()) {
        case "g_admin_preview_begin" -> {
          // The begin response's revision field carries the total text length, limited to 0 to
          // 1,048,576 characters.
          previewLength = (int) response.revision();
          if (previewLength < 0 || previewLength > 1_048_576) throw new IllegalArgumentException();
          previewData = new StringBuilder();
        }
        case "g_admin_preview_part" -> {
          // Parts must arrive after begin and may not overrun the declared length.
          if (previewData == null || previewData.length() + response.data().length() > previewLength) throw new IllegalArgumentException();
          previewData.append(response.data());
        }
        case "g_admin_preview_end" -> {
          // The end response requires the exact length. A zero length, or no level, leaves preview
          // null, so the box shows "missing".
          if (previewData == null || previewData.length() != previewLength) throw new IllegalArgumentException();
          if (previewLength > 0 && minecraft.level != null) {
            // The text is parsed as an SNBT compound and loaded into a new preview entity with its
            // name tag hidden.
            CompoundTag tag = TagParser.parseCompoundFully(previewData.toString());
            preview = net.lorvifen.npc.client.NpcPreviewEntity.create(minecraft.level);
            preview.load(NpcNbt.input(tag, preview.registryAccess()));
            preview.setCustomNameVisible(false);
          }
          previewData = null;
          previewDeadline = 0;
        }
      }
    } catch (Exception error) {
      preview = null;
      previewData = null;
      previewDeadline = 0;
      LorvifenNpc.LOGGER.warn("Rejected selected NPC preview", error);
    }
  }

  /**
   * True when a non-empty transit object exists or the background flags train custody.
   */
  private boolean trainCustody(JsonObject row) {
    return row.has("transit") && !row.getAsJsonObject("transit").entrySet().isEmpty()
        || row.has("background") && row.getAsJsonObject("background").has("trainCustody")
            && row.getAsJsonObject("background").get("trainCustody").getAsBoolean();
  }

  /**
   * A false positionAvailable flag on either the background or the transit gives the
   * unknown-position text. Otherwise coordinates print as their JSON text.
   */
  private String actorPosition(JsonObject row) {
    JsonObject bg = row.has("background") ? row.getAsJsonObject("background") : new JsonObject();
    JsonObject transit = row.has("transit") ? row.getAsJsonObject("transit") : new JsonObject();
    if ((bg.has("positionAvailable") && !bg.get("positionAvailable").getAsBoolean())
        || (transit.has("positionAvailable") && !transit.get("positionAvailable").getAsBoolean())) {
      return Component.translatable("lorvifen_npc.train.position_unknown").getString();
    }
    return row.get("dimension").getAsString() + "   "
        + row.get("x") + ", " + row.get("y") + ", " + row.get("z");
  }

  /**
   * The status key comes from background.status, or "unregistered" when it is absent. A non-empty
   * train request adds a second line built from its lower-cased operation and status keys.
   */
  private String backgroundStatus(JsonObject row) {
    String pending = "";
    if (row.has("trainRequest") && !row.getAsJsonObject("trainRequest").entrySet().isEmpty()) {
      JsonObject q = row.getAsJsonObject("trainRequest");
      pending = "\n" + Component.translatable("lorvifen_npc.train.admin.operation."
          + q.get("operation").getAsString().toLowerCase(Locale.ROOT)).getString()
          + " · " + Component.translatable("lorvifen_npc.train.admin.status."
          + q.get("status").getAsString().toLowerCase(Locale.ROOT)).getString();
    }
    JsonObject background =
        row.has("background") ? row.getAsJsonObject("background") : new JsonObject();
    return Component.translatable(
        "lorvifen_npc.background.status."
            + (background.has("status")
                ? background.get("status").getAsString()
                : "unregistered")).getString() + pending;
  }

  /**
   * The box runs from backgroundBottom down to 110 above the bottom, and right to a 28 margin.
   */
  private void renderPreview(GuiGraphicsExtractor graphics) {
    int left = 330;
    int top = backgroundBottom;
    int w = logicalW - left - 28;
    int h = Math.max(1, logicalH - 110 - top);
    if (preview == null) {
      graphics.centeredText(
          font,
          t(previewDeadline > System.currentTimeMillis() ? "preview_loading" : "preview_missing"),
          left + w / 2,
          top + h / 2,
          0xFFBEC9D6);
      return;
    }
    // Undoes the outer zoom so that the scissor and the entity are drawn in screen pixels; the box
    // corners are converted to match.
    graphics.pose().pushMatrix();
    graphics.pose().scale(1.0F / zoom, 1.0F / zoom);
    int px = Math.round(left * zoom);
    int py = Math.round(top * zoom);
    int pw = Math.round(w * zoom);
    int ph = Math.round(h * zoom);
    try {
      graphics.nextStratum();
      graphics.enableScissor(px, py, px + pw, py + ph);
      // Fits 2.4 times the bounding width (at least 0.6) and 1.2 times the height (at least 1.8).
      // For example, pw 400, ph 300 and a 0.6x1.8 box give min(277.8, 138.9), which truncates to
      // scale 138.
      float scale = Math.min(pw / (Math.max(0.6F, preview.getBbWidth()) * 2.4F), ph / (Math.max(1.8F, preview.getBbHeight()) * 1.2F));
      net.lorvifen.npc.client.NpcPreview.draw(graphics, preview, px + pw / 2, py + ph - 10, Math.max(1, (int) scale), 160, -5);
    } finally { graphics.nextStratum(); graphics.disableScissor(); graphics.pose().popMatrix(); }
  }

  @Override
  public void tick() {
    // After a timeout, a late end response is still applied by accept, which does not check
    // pending.
    if (pending && System.currentTimeMillis() > deadline) {
      pending = false;
      status = Component.translatable("lorvifen_npc.error.timeout").getString();
    }
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  public void onClose() {
    // Returns to the parent only when leave() allows it, so a pending request or first-time
    // unsaved edits keep the screen open.
    if (leave("close")) minecraft.gui.setScreen(parent);
  }

  /**
   * The backdrop is filled inside extractRenderState instead.
   */
  @Override
  public void extractBackground(GuiGraphicsExtractor graphics, int x, int y, float partial) {}

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
    // Mouse position converted to logical coordinates to match the scaled drawing.
    int x = (int) (mouseX / zoom);
    int y = (int) (mouseY / zoom);
    graphics.pose().pushMatrix();
    graphics.pose().scale(zoom, zoom);
    try {
      graphics.fill(0, 0, logicalW, logicalH, 0xF012151B);
    DrmClientBridge.panel(graphics, 6, 6, logicalW - 12, logicalH - 12);
    DrmClientBridge.divide(graphics, 16, 44, logicalW - 32, false);
    DrmClientBridge.divide(graphics, 24, 84, logicalW - 48, false);
    DrmClientBridge.divide(graphics, 312, 102, logicalH - 154, true);
    graphics.text(font, title, 236, 22, 0xFFE5EAF1, false);
    JsonObject row = selectedRow();
    if (row != null) {
      net.lorvifen.npc.client.NpcLabelUi.left(graphics, font, row.get("name").getAsString(), 330, 108, logicalW - 358, 0xFFE5EAF1);
      if (world) {
        graphics.text(font, t(row.get("loaded").getAsBoolean() ? "loaded" : "preview_cached"), 330, 128, 0xFFBEC9D6, false);
        net.lorvifen.npc.client.NpcLabelUi.left(
            graphics, font, Component.translatable("lorvifen_npc.cycle.unloaded.enabled").getString(), 330, 150, logicalW - 400, 0xFFE5EAF1);
        // Same y offset as the backgroundBottom calculation, without its trailing padding.
        net.lorvifen.npc.client.NpcLabelUi.left(graphics, font, backgroundStatus(row), 330, 150 + Math.max(20, net.lorvifen.npc.client.NpcLabelUi.height(font, Component.translatable("lorvifen_npc.cycle.unloaded.enabled"), logicalW - 400)) + 6, logicalW - 358, 0xFFBEC9D6);
        renderPreview(graphics);
        net.lorvifen.npc.client.NpcLabelUi.left(
            graphics, font, actorPosition(row), 330, logicalH - 102, logicalW - 358, 0xFFBEC9D6);
        DrmClientBridge.divide(graphics, 330, logicalH - 82, logicalW - 358, false);
      } else {
        graphics.text(font, Component.translatable("lorvifen_npc.global.factions"), 330, 132, 0xFF9DCAC3, false);
        graphics.text(font, t("score"), 576, 132, 0xFF9DCAC3, false);
        if (data.getAsJsonArray("scores").isEmpty()) graphics.text(font, t("no_groups"), 330, 160, 0xFFBEC9D6, false);
      }
    }
    for (GuiEventListener child : children()) {
      if (child instanceof Renderable renderable) {
        // While an overlay is open or a request is pending, widgets get a far-off mouse position
        // so nothing under them highlights.
        renderable.extractRenderState(graphics, choice == null && categories == null && !pending ? x : -1000, choice == null && categories == null && !pending ? y : -1000, partial);
      }
    }
    int count = entries().size();
    // For example, 40 entries, 10 rows and stride 26 give track 260 and thumb 65; scroll 15 puts
    // the thumb at 136 + 195*15/30, which is 233 after integer division.
    if (count > rows) { int track = rows * listStride; int thumb = Math.max(16, track * rows / count); DrmClientBridge.scrollbar(graphics, 298, 136, track, 136 + (track - thumb) * scroll / (count - rows), thumb, dragging); }
    // Same visible-row formula as buildScores, so the bar matches the boxes shown.
    int visible = Math.max(1, (logicalH - 220) / scoreStride); int size = data.getAsJsonArray("scores").size();
    if (!world && size > visible) { int track = visible * scoreStride; int thumb = Math.max(16, track * visible / size); DrmClientBridge.scrollbar(graphics, 678, 150, track, 150 + (track - thumb) * scoreScroll / (size - visible), thumb, scoreDragging); }
    // The status is anchored to the bottom and grows upward as it wraps.
    net.lorvifen.npc.client.NpcLabelUi.left(graphics, font, status, 24, logicalH - 16 - net.lorvifen.npc.client.NpcLabelUi.height(font, status, logicalW - 48), logicalW - 48, 0xFFE9CD82);
    if (categories != null) categories.render(graphics, x, y);
    if (choice != null) choice.render(graphics, font, x, y, logicalW, logicalH);
    DrmClientBridge.hoverRender(hover, graphics, font, x, y, logicalW, logicalH, choice != null || categories != null);
    graphics.nextStratum();
    } finally { graphics.pose().popMatrix(); }
  }

  /**
   * Overlays take every click first, and a pending request swallows the rest. Scrollbar strips are
   * hit-tested before widgets. All coordinates are logical.
   */
  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    NpcInput.doubleClick = doubleClick;
    double mx = event.x();
    double my = event.y();
    int button = NpcInput.legacyButton(event.button());
    double x = mx / zoom;
    double y = my / zoom;
    if (categories != null) { categories.click(x, y, button); return true; }
    if (choice != null) { choice.click(x, y, button); return true; }
    if (pending) return true;
    if (button == 0 && x >= 296 && x < 310 && y >= 136 && y < 136 + rows * listStride) { dragging = true; dragScroll(y); return true; }
    if (!world && button == 0 && x >= 674 && x < 690 && y >= 150 && y < logicalH - 70) { scoreDragging = true; dragScore(y); return true; }
    // Iterates a copy because a click can call init and replace the children. Focus is set only if
    // the clicked widget still exists.
    for (GuiEventListener child : List.copyOf(children())) {
      if (child.mouseClicked(NpcInput.click(x, y, button), NpcInput.doubleClick)) {
        if (children().contains(child)) {
          setFocused(child);
        }
        if (button == 0) setDragging(true);
        return true;
      }
    }
    setFocused(null);
    return false;
  }

  /**
   * Maps the pointer's fraction along the track to a scroll offset. For example, with a 260 track,
   * y 266 is halfway, so 40 entries over 10 rows give scroll 15.
   */
  private void dragScroll(double y) {
    scroll = (int) Math.round(Math.max(0, Math.min(1, (y - 136) / (rows * listStride))) * Math.max(0, entries().size() - rows)); refreshRows();
  }

  /**
   * Unlike the list, score boxes are rebuilt only by init, so each drag step rebuilds the whole
   * screen.
   */
  private void dragScore(double y) {
    int visible = Math.max(1, (logicalH - 220) / scoreStride); scoreScroll = (int) Math.round(Math.max(0, Math.min(1, (y - 150) / (visible * scoreStride))) * Math.max(0, data.getAsJsonArray("scores").size() - visible)); init();
  }


  @Override
  public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
    double x = event.x();
    double y = event.y();
    int button = NpcInput.legacyButton(event.button());
    if (categories != null) { categories.drag(y / zoom); return true; }
    if (choice != null) { choice.drag(y / zoom); return true; }
    // Scrollbar drags take priority over widget dragging, with coordinates scaled to logical
    // space.
    if (dragging) { dragScroll(y / zoom); return true; }
    if (scoreDragging) { dragScore(y / zoom); return true; }
    return super.mouseDragged(NpcInput.click(x / zoom, y / zoom, button), dx / zoom, dy / zoom);
  }

  @Override
  public boolean mouseReleased(MouseButtonEvent event) {
    double x = event.x();
    double y = event.y();
    int button = NpcInput.legacyButton(event.button());
    // Releasing always ends both scrollbar drags, even when an overlay consumes the event.
    scoreDragging = false; dragging = false;
    if (categories != null) { categories.release(); return true; }
    if (choice != null) { choice.release(); return true; }
    return super.mouseReleased(NpcInput.click(x / zoom, y / zoom, button));
  }

  @Override
  public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
    if (categories != null) { categories.scroll(x / zoom, y / zoom, vertical); return true; }
    if (choice != null) { choice.scroll(vertical); return true; }
    // Left of the divider at 312, each notch moves the list one row; buildRows clamps the result.
    if (x / zoom < 312) { scroll -= Math.signum(vertical); refreshRows(); return true; }
    // Other score scroll positions are clamped by buildScores during init. In the world workspace
    // the right side does not scroll.
    if (!world) { scoreScroll -= (int) Math.signum(vertical); init(); return true; }
    return false;
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    int key = NpcInput.legacyKey(event.key());
    int scan = event.keycode();
    int modifiers = NpcInput.legacyModifiers(event.modifiers());
    if (categories != null) { categories.key(key, scan, modifiers); return true; }
    // With a flyout open, Escape only closes the flyout.
    if (choice != null) { if (key == GLFW.GLFW_KEY_ESCAPE) choice = null; return true; }
    // While pending, onClose does nothing because leave() refuses.
    if (key == GLFW.GLFW_KEY_ESCAPE) {
      onClose();
      return true;
    }
    if (pending) return true;
    // saveScores itself ignores world mode.
    if (key == GLFW.GLFW_KEY_S && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) { saveScores(); return true; }
    return super.keyPressed(NpcInput.keyEvent(key, scan, modifiers));
  }

  @Override
  public boolean charTyped(CharacterEvent event) {
    // Overlays always receive zero modifiers for typed characters.
    int c = event.codepoint(); int modifiers = 0;
    if (categories != null) { categories.character(c, modifiers); return true; }
    if (choice != null || pending) return true;
    // Only the codepoint is passed on to widgets.
    return super.charTyped(new CharacterEvent(c));
  }
}
