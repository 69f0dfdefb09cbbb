/*
 * Checks a recruitment GUI JSON definition and builds an immutable layout from it: the stage size
 * plus the visible elements, each resolved from its anchor to absolute top-left coordinates and
 * sorted by z. path turns a user-given file name into a relative .json path, or the default file
 * when blank. Structural problems throw IllegalArgumentException("gui_invalid"). The text, integer
 * and bool readers return their fallback for missing or mistyped fields.
 */
package net.lorvifen.npc.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NpcRecruitmentLayout {
  public static final String TYPE = "lorvifen_npc:recruitment";
  public static final String DEFAULT_FILE = "default_dnpc_recruitment_gui.json";
  public final JsonObject source;
  public final int width;
  public final int height;
  public final List<Element> elements;

  public record Element(String id, String type, int x, int y, int width, int height, int z, JsonObject source) {}

  private NpcRecruitmentLayout(JsonObject source, int width, int height, List<Element> elements) {
    this.source = source;
    this.width = width;
    this.height = height;
    this.elements = List.copyOf(elements);
  }

  public static String path(String raw) {
    // Null counts as blank, and backslashes become slashes so both separators pass the same
    // checks; for example "gui\shops\a.json" becomes "shops/a.json".
    String value = raw == null ? "" : raw.trim().replace('\\', '/');
    if (value.startsWith("gui/"))
      value = value.substring(4);
    if (value.isBlank())
      return DEFAULT_FILE;
    // The first character cannot be a dot or slash, so absolute and hidden-style paths fail; ".."
    // segments and empty segments are also rejected.
    if (value.length() > 160 || !value.matches("[A-Za-z0-9_-][A-Za-z0-9_./-]*\\.json")
        || Arrays.asList(value.split("/")).contains("..") || value.contains("//"))
      throw new IllegalArgumentException("gui_invalid");
    return value;
  }

  public static NpcRecruitmentLayout parse(String json) {
    // The 262,144-character cap bounds parsing work before the JSON tree is built.
    if (json == null || json.length() > 262_144)
      throw new IllegalArgumentException("gui_invalid");
    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
    if (!TYPE.equals(text(root, "guiType", "")))
      throw new IllegalArgumentException("gui_invalid");
    JsonObject stage = root.getAsJsonObject("stage");
    // A missing stage gives null here; integer catches the resulting exception, so the stage
    // defaults to 800 by 420.
    int w = integer(stage, "width", 800);
    int h = integer(stage, "height", 420);
    if (w < 480 || w > 1920 || h < 300 || h > 1080 || !root.has("elements")
        || root.getAsJsonArray("elements").size() > 128)
      throw new IllegalArgumentException("gui_invalid");
    ArrayList<Element> result = new ArrayList<>();
    HashSet<String> ids = new HashSet<>();
    HashSet<String> roles = new HashSet<>();
    for (JsonElement value : root.getAsJsonArray("elements")) {
      JsonObject e = value.getAsJsonObject();
      String id = text(e, "id", ""), type = text(e, "type", "");
      // Ids must be unique across all elements, hidden ones included, because this check runs
      // before the visibility skip.
      if (id.isBlank() || !ids.add(id))
        throw new IllegalArgumentException("gui_invalid");
      if (bool(e, "hidden", false) || !bool(e, "visible", true))
        continue;
      int ew = integer(e, "w", 80), eh = integer(e, "h", 20);
      int x = integer(e, "x", 0), y = integer(e, "y", 0);
      String anchor = text(e, "anchor", "top_left");
      // Offsets count inward from the anchored edge: with stage width 800, element width 100 and x
      // 10, "right" gives 690 and a horizontal "center" gives 360. Vertical centering applies only
      // when the anchor starts with center or middle, so "top_center" stays at the top.
      if (anchor.contains("right"))
        x = w - ew - x;
      else if (anchor.contains("center"))
        x = (w - ew) / 2 + x;
      if (anchor.contains("bottom"))
        y = h - eh - y;
      else if (anchor.startsWith("center") || anchor.startsWith("middle"))
        y = (h - eh) / 2 + y;
      // After anchoring, each element must lie wholly inside the stage.
      if (ew < 1 || eh < 1 || x < 0 || y < 0 || x + ew > w || y + eh > h)
        throw new IllegalArgumentException("gui_invalid");
      // Each recruit_ role type may appear once, except dividers and text, which may repeat.
      if (type.startsWith("lorvifen_npc:recruit_")
          && !Set.of("lorvifen_npc:recruit_divider", "lorvifen_npc:recruit_text").contains(type) && !roles.add(type))
        throw new IllegalArgumentException("gui_invalid");
      result.add(new Element(id, type, x, y, ew, eh, integer(e, "z", 0), e.deepCopy()));
    }
    // List.sort is stable, so elements with equal z keep their file order.
    result.sort(Comparator.comparingInt(Element::z));
    return new NpcRecruitmentLayout(root.deepCopy(), w, h, result);
  }

  public static String text(JsonObject o, String name, String fallback) {
    try {
      // A non-primitive value makes getAsString throw, and the fallback is returned.
      return o.has(name) ? o.get(name).getAsString() : fallback;
    } catch (RuntimeException ex) {
      return fallback;
    }
  }

  public static int integer(JsonObject o, String name, int fallback) {
    try {
      // A missing field yields null, and the resulting NullPointerException is caught like any
      // parse failure.
      return o.get(name).getAsInt();
    } catch (RuntimeException ex) {
      return fallback;
    }
  }

  public static boolean bool(JsonObject o, String name, boolean fallback) {
    try {
      return o.get(name).getAsBoolean();
    } catch (RuntimeException ex) {
      return fallback;
    }
  }
}
