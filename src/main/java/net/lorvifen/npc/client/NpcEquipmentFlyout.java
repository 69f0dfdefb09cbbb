/*
 * A modal editor for one NPC equipment pool. It deep-copies the given pool into a draft and lets
 * the user edit the draft's events, interval, remainder and replacement modes, and a list of up to
 * 32 weighted candidate stacks. The draft reaches the apply callback only after capture passes,
 * and capture needs every number field to have parsed and the draft's own validate to succeed.
 * Most changes discard the whole widget list and build it again through rebuild; text that failed
 * to parse is carried across rebuilds by field id. One panel serves two modes, the editor and an
 * item picker, and the owning screen must forward render, click, scroll, drag, release, key and
 * character calls to it.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.lorvifen.npc.NpcEquipmentPools;
import net.lorvifen.npc.NpcProbability;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.NpcStackData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

final class NpcEquipmentFlyout {
  private final Minecraft mc = Minecraft.getInstance();
  private final String key;
  private final Component title;
  private final ItemStack equipped;
  private final Consumer<NpcEquipmentPools.Pool> apply;
  private final Runnable close;
  private final List<AbstractWidget> widgets = new ArrayList<>();
  /**
   * Parse state of each number field: it is false when the field's last edit threw, and while any
   * entry is false capture fails.
   */
  private final Map<EditBox, Boolean> valid = new HashMap<>();
  /**
   * Gives each box a stable id such as "interval" or "chance:2", so rebuild can move its text into
   * the newly built box.
   */
  private final Map<EditBox, String> fieldIds = new HashMap<>();
  /**
   * Raw text of the fields that were invalid at the last rebuild, keyed by field id; number puts
   * it back into the new box.
   */
  private Map<String, String> retainedInvalid = Map.of();
  /**
   * Identity set of the widgets built for candidate rows; these are clipped to the viewport when
   * drawn and skipped by clicks outside it.
   */
  private final Set<AbstractWidget> rowWidgets =
      Collections.newSetFromMap(new IdentityHashMap<>());
  private final NpcListSelection<NpcEquipmentPools.Candidate> checked =
      new NpcListSelection<>();
  private NpcEquipmentPools.Pool draft;
  private NpcItemBrowser browser;
  private NpcListViewport viewport;
  private boolean picking;
  private boolean dragging;
  private int x;
  private int y;
  /**
   * Pixel scroll offset into the candidate list; rebuild clamps it to 0..maxScroll, so setting
   * Integer.MAX_VALUE scrolls to the bottom.
   */
  private int offset;
  private int maxScroll;
  private int footerMessageWidth;
  private String status = "";
  NpcEquipmentFlyout(
      String key,
      Component title,
      ItemStack equipped,
      NpcEquipmentPools.Pool original,
      Consumer<NpcEquipmentPools.Pool> apply,
      Runnable close) {
    this.key = key;
    this.title = title;
    this.equipped = equipped.copy();
    this.apply = apply;
    this.close = close;
    // A JSON round trip gives a deep copy, so edits to the draft's lists and candidates leave the
    // original untouched until apply.
    this.draft =
        NpcSettings.GSON.fromJson(
            NpcSettings.GSON.toJson(original), NpcEquipmentPools.Pool.class);
  }
  private Component t(String id) {
    return NpcEditorScreen.t(id);
  }
  private Button button(
      int x, int y, int w, String id, Button.OnPress press) {
    Button b = NpcControls.button(x, y, w, t(id), press);
    widgets.add(b);
    return b;
  }
  private EditBox number(
      String id,
      int x,
      int y,
      int w,
      String value,
      int max,
      Consumer<String> change) {
    NpcTextField b = new NpcTextField(mc.font, x, y, w, 18, Component.empty());
    b.setMaxLength(max);
    // The value is set before the responder is attached, so the initial text does not run the
    // change callback.
    b.setValue(value);
    valid.put(b, true);
    // On every edit the callback either commits the value to the draft or throws; a
    // RuntimeException, NumberFormatException included, turns the field red and leaves the draft
    // holding its last accepted value.
    b.setResponder(
        v -> {
          try {
            change.accept(b.getValue());
            valid.put(b, true);
            b.setTextColor(0xFFE0E0E0);
          } catch (RuntimeException e) {
            valid.put(b, false);
            b.setTextColor(0xFFFF7777);
          }
        });
    fieldIds.put(b, id);
    // This setValue runs after the responder is attached, so the restored text is checked again
    // and shows red again.
    if (retainedInvalid.containsKey(id)) b.setValue(retainedInvalid.get(id));
    widgets.add(b);
    return b;
  }
  private boolean capture() {
    try {
      // An invalid field fails capture even when the draft validates, because the draft holds the
      // last good value and not the text on screen.
      if (valid.containsValue(false)) throw new IllegalArgumentException();
      draft.validate();
      status = "";
      return true;
    } catch (RuntimeException error) {
      status = t("equipment.invalid").getString();
      return false;
    }
  }
  private void add(ItemStack stack) {
    // Empty stacks are ignored, and so is any add once the list holds 32.
    if (stack.isEmpty() || draft.candidates.size() >= 32) return;
    NpcEquipmentPools.Candidate c = new NpcEquipmentPools.Candidate();
    c.stack = NpcStackData.encode(stack, mc.level.registryAccess());
    // The new candidate takes what is left of 100 percent: existing chances of 60 and 25 give it
    // 15, and a sum of 100 or more gives 0.
    c.chance = Math.max(0.0, 100.0 - draft.candidates.stream().mapToDouble(v -> v.chance).sum());
    draft.candidates.add(c);
    offset = Integer.MAX_VALUE;
    rebuild();
  }
  /**
   * The label wraps at 241 px, the same width the row button uses for its text; with 9-px lines,
   * three lines give 39 and one line gives max(26, 21) = 26.
   */
  private int rowHeight(ItemStack stack) {
    int size =
        mc.font.split(
                stack.isEmpty() ? t("equipment.empty") : stack.getHoverName(), 241)
            .size();
    return Math.max(26, size * mc.font.lineHeight + 12);
  }
  private void rebuild() {
    // Keep the raw text of invalid fields so it survives the widget rebuild.
    HashMap<String, String> raw = new HashMap<>();
    // This must run before valid and fieldIds are cleared, since it reads both.
    valid.forEach((box, ok) -> {
      if (!ok) raw.put(fieldIds.get(box), box.getValue());
    });
    retainedInvalid = raw;
    fieldIds.clear();
    // The old browser is kept so the new one can take over its state through retain.
    NpcItemBrowser previousBrowser = browser;
    widgets.clear();
    rowWidgets.clear();
    valid.clear();
    browser = null;
    checked.retain(draft.candidates);
    // Picker mode builds only the browser search box and a back button and returns early, so no
    // editor widgets exist in this mode.
    if (picking) {
      browser =
          new NpcItemBrowser(
                  x + 18,
                  y + 62,
                  s -> {
                    // add already rebuilds while still in picker mode; clearing picking and
                    // rebuilding again switches back to the editor.
                    add(s);
                    picking = false;
                    rebuild();
                  })
              .selectionOnly()
              .title("equipment.catalog");
      if (previousBrowser != null) browser.retain(previousBrowser);
      widgets.add(browser.search);
      button(
          x + 18,
          y + 238,
          100,
          "back",
          b -> {
            picking = false;
            rebuild();
          });
      return;
    }
    NpcEquipmentPools.Event[] events = NpcEquipmentPools.Event.values();
    // The toggles are laid out three per row in 174-px columns; index 4 lands at x+192, y+72.
    for (int i = 0; i < events.length; i++) {
      final NpcEquipmentPools.Event e = events[i];
      widgets.add(
          NpcControls.toggle(
              x + 18 + i % 3 * 174,
              y + 46 + i / 3 * 26,
              162,
              t(
                  "equipment.event."
                      + e.name()
                          .toLowerCase(java.util.Locale.ROOT)),
              () -> draft.events.contains(e),
              b -> {
                // remove returns false when the event is absent, and in that case the event is
                // added instead.
                if (!draft.events.remove(e)) draft.events.add(e);
              }));
    }
    number(
        "interval",
        x + 130,
        y + 106,
        70,
        String.valueOf(draft.interval),
        7,
        v -> {
          int n = Integer.parseInt(v);
          // Only 20..1728000 is accepted; anything else marks the field invalid.
          if (n < 20 || n > 1728000) throw new IllegalArgumentException();
          draft.interval = n;
        });
    widgets.add(
        NpcControls.choice(
            x + 244,
            y + 106,
            292,
            t(
                "equipment.remainder."
                    + draft.remainder.name().toLowerCase(java.util.Locale.ROOT)),
            b -> {
              draft.remainder =
                  draft.remainder == NpcEquipmentPools.Remainder.KEEP
                      ? NpcEquipmentPools.Remainder.EMPTY
                      : NpcEquipmentPools.Remainder.KEEP;
              rebuild();
            }));
    widgets.add(
        NpcControls.choice(
            x + 244,
            y + 140,
            292,
            t(
                "equipment.replacement."
                    + draft.replacement
                        .name()
                        .toLowerCase(java.util.Locale.ROOT)),
            b -> {
              // The mode advances through the enum's declaration order and wraps after the last
              // value.
              if (capture()) {
                var values = NpcEquipmentPools.Replacement.values();
                draft.replacement =
                    values[(draft.replacement.ordinal() + 1) % values.length];
                rebuild();
              }
            }));
    Button addButton =
        button(
            x + 18,
            y + 178,
            70,
            "add",
            b -> {
              // The picker has no number fields, so invalid text could not survive the trip there
              // and back; capture must pass first.
              if (capture()) {
                picking = true;
                rebuild();
              }
            });
    // Same 32-candidate cap that add enforces.
    addButton.active = draft.candidates.size() < 32;
    Button remove =
        button(
            NpcControls.after(addButton),
            y + 178,
            80,
            "cycle.remove",
            b -> {
              if (capture()) {
                checked.remove(draft.candidates);
                rebuild();
              }
            });
    remove.active = !checked.empty();
    Button current =
        button(
            NpcControls.after(remove),
            y + 178,
            190,
            "equipment.add_current",
            b -> {
              if (capture()) add(equipped);
            });
    current.active = !equipped.isEmpty() && draft.candidates.size() < 32;
    button(
            NpcControls.after(current),
            y + 178,
            70,
            "probability.equal",
            b -> {
              if (capture()) {
                // Each candidate's chance is written through the setter lambda.
                NpcProbability.equal(draft.candidates, (candidate, v) -> candidate.chance = v);
                rebuild();
              }
            })
        .active = !draft.candidates.isEmpty();
    widgets.add(
        NpcControls.checkbox(
            x + 18,
            y + 204,
            t("list.select_all"),
            () -> checked.all(draft.candidates),
            b -> {
              if (capture()) {
                checked.toggleAll(draft.candidates);
                rebuild();
              }
            }));
    viewport = new NpcListViewport(x + 18, y + 228, 508, 140);
    int total = 0;
    for (NpcEquipmentPools.Candidate c : draft.candidates) {
      total += rowHeight(NpcStackData.decode(c.stack, mc.level.registryAccess()));
    }
    // Example: eight 26-px rows total 208, and with a 140-px viewport maxScroll is 68.
    maxScroll = Math.max(0, total - viewport.h);
    // Clamping here absorbs both the MAX_VALUE set by add and any shrink after a removal.
    offset = Math.max(0, Math.min(offset, maxScroll));
    int top = 0;
    for (NpcEquipmentPools.Candidate c : draft.candidates) {
      ItemStack stack = NpcStackData.decode(c.stack, mc.level.registryAccess());
      int h = rowHeight(stack);
      int yy = viewport.y + top - offset;
      top += h;
      // Rows wholly outside the viewport get no widgets; partly visible rows are built and then
      // clipped when drawn.
      if (yy + h <= viewport.y || yy >= viewport.y + viewport.h) continue;
      int start = widgets.size();
      widgets.add(
          NpcControls.checkbox(
              x + 18, yy, stack.getHoverName(), () -> checked.contains(c), b -> {
                if (capture()) {
                  checked.toggle(c);
                  rebuild();
                }
              }));
      Component label =
          stack.isEmpty() ? t("equipment.empty") : stack.getHoverName();
      // A row-wide button that toggles selection and draws its own background, item icon and
      // wrapped label.
      widgets.add(
          new Button(
              x + 44,
              yy,
              270,
              h - 2,
              label,
              b -> {
                if (capture()) {
                  checked.toggle(c);
                  rebuild();
                }
              },
              b -> b.get()) {
            @Override
            protected void extractContents(
                GuiGraphicsExtractor g, int mx, int my, float partial) {
              DrmClientBridge.row(
                  g,
                  getX(),
                  getY(),
                  getWidth(),
                  getHeight(),
                  checked.contains(c),
                  isHoveredOrFocused());
              g.item(stack, getX() + 2, getY() + 2);
              g.textWithWordWrap(
                  mc.font,
                  getMessage(),
                  getX() + 23,
                  getY() + 6,
                  241,
                  0xFFE5EAF1);
            }
          });
      // Centers the 20-px fields in the row: a 39-px row gives an inset of (39 - 20) / 2 = 9.
      int fieldY = yy + Math.max(0, (h - 20) / 2);
      // The id uses the candidate's index, so retained text returns to the same row position.
      number(
          "chance:" + draft.candidates.indexOf(c),
          x + 326,
          fieldY,
          70,
          String.format(java.util.Locale.ROOT, "%.2f", c.chance),
          7,
          v -> {
            double chance = Double.parseDouble(v);
            // Accepts finite values from 0 to 100 inclusive; NaN and infinities are rejected.
            if (!Double.isFinite(chance) || chance < 0 || chance > 100)
              throw new IllegalArgumentException();
            c.chance = chance;
          });
      number(
          "count:" + draft.candidates.indexOf(c),
          x + 418,
          fieldY,
          64,
          String.valueOf(Math.max(1, stack.getCount())),
          3,
          v -> {
            int count = Integer.parseInt(v);
            // The count must be 1..max stack size, and an empty stack always rejects; an accepted
            // count is re-encoded into the candidate at once.
            if (stack.isEmpty() || count < 1 || count > stack.getMaxStackSize())
              throw new IllegalArgumentException();
            stack.setCount(count);
            c.stack = NpcStackData.encode(stack, mc.level.registryAccess());
          });
      // Every widget added since start belongs to this row.
      rowWidgets.addAll(widgets.subList(start, widgets.size()));
    }
    Button ok =
        button(
            0,
            y + 428,
            100,
            "apply",
            b -> {
              if (capture()) {
                apply.accept(draft);
                close.run();
              }
            });
    Button cancel = button(0, y + 428, 100, "cancel", b -> close.run());
    NpcControls.rightRow(x + 542, ok, cancel);
    // Keeps the status message clear of the apply button, with a width of at least 1.
    footerMessageWidth = Math.max(1, ok.getX() - x - 26);
  }
  void render(GuiGraphicsExtractor g, int mx, int my, int sw, int sh) {
    // The panel size depends on the mode, so switching modes moves the centered origin.
    int pw = picking ? 420 : 560, ph = picking ? 286 : 464;
    int xx = (sw - pw) / 2, yy = (sh - ph) / 2;
    // Rebuilds on the first draw and whenever a screen resize or a mode switch moves the panel,
    // because widget positions are absolute.
    if (widgets.isEmpty() || xx != x || yy != y) {
      x = xx;
      y = yy;
      rebuild();
    }
    NpcFlyoutUi.begin(g, sw, sh);
    try {
      NpcFlyoutUi.drawPanel(g, x, y, pw, ph);
      g.centeredText(
          mc.font,
          t("equipment.list").copy().append(" · ").append(title),
          x + pw / 2,
          y + 16,
          0xFFFFFFFF);
      if (picking) {
        browser.tick();
        browser.render(g, mx, my);
      } else {
        for (int line : new int[] {34, 98, 132, 170, 204, 396})
          DrmClientBridge.divide(g, x + 18, y + line, 524, false);
        for (int col : new int[] {186, 360})
          DrmClientBridge.divide(g, x + col, y + 42, 50, true);
        DrmClientBridge.divide(g, x + 224, y + 104, 22, true);
        for (int col : new int[] {318, 410})
          DrmClientBridge.divide(g, x + col, y + 204, 164, true);
        g.textWithWordWrap(
            mc.font, t("equipment.replacement"), x + 18, y + 145, 186, 0xFFBBC7D6);
        g.item(equipped, x + 210, y + 142);
        g.text(mc.font, t("equipment.interval"), x + 18, y + 111, 0xFFBBC7D6, false);
        g.text(mc.font, t("equipment.candidate"), x + 44, y + 209, 0xFFBBC7D6, false);
        g.text(mc.font, "%", x + 326, y + 209, 0xFFBBC7D6, false);
        g.text(mc.font, t("items.count"), x + 418, y + 209, 0xFFBBC7D6, false);
        if (draft.candidates.isEmpty())
          g.centeredText(mc.font, t("equipment.no_candidates"), x + 280, y + 278, 0xFFBBC7D6);
        if (maxScroll > 0) {
          // The thumb is proportional, at least 18 and at most h - 1: with h 140 and maxScroll 68
          // it is 19600 / 208 = 94.
          int thumb = Math.min(Math.max(1, viewport.h - 1), Math.max(18, viewport.h * viewport.h / (viewport.h + maxScroll)));
          DrmClientBridge.scrollbar(
              g,
              x + 536,
              viewport.y,
              viewport.h,
              viewport.y + (viewport.h - thumb) * offset / maxScroll,
              thumb,
              dragging);
        }
        g.text(
            mc.font,
            t("equipment.save_hint"),
            x + 18,
            y + 404,
            0xFF9DCAC3,
            false);
        if (!status.isEmpty())
          g.textWithWordWrap(mc.font, Component.literal(status), x + 18, y + 429, footerMessageWidth, 0xFFFF8B8B);
      }
      for (AbstractWidget w : widgets) {
        // Row widgets are drawn between viewport begin and end so that partial rows are clipped.
        if (rowWidgets.contains(w)) {
          viewport.begin(g);
          w.extractRenderState(g, mx, my, 0.0F);
          viewport.end(g);
        } else w.extractRenderState(g, mx, my, 0.0F);
      }
    } finally {
      NpcFlyoutUi.end(g);
    }
  }
  boolean click(double mx, double my, int button) {
    // In picker mode the browser gets the click first.
    if (picking && browser.click(mx, my, button)) return true;
    // A press in the 18-px track at x+530..548 starts a drag and jumps the thumb to the pointer at
    // once.
    if (!picking
        && button == 0
        && maxScroll > 0
        && mx >= x + 530
        && mx < x + 548
        && my >= viewport.y
        && my < viewport.y + viewport.h) {
      dragging = true;
      drag(my);
      return true;
    }
    // Clearing focus on every widget means keys and characters go only to the widget clicked now.
    for (AbstractWidget w : widgets) w.setFocused(false);
    // The loop walks a copy because click handlers often rebuild and replace widgets.
    for (AbstractWidget w : List.copyOf(widgets)) {
      if (rowWidgets.contains(w) && !viewport.contains(mx, my)) continue;
      if (w.mouseClicked(
          NpcInput.click(mx, my, button), NpcInput.doubleClick)) {
        // After a rebuild the clicked widget may no longer be in the list, so it is focused only
        // if it still is.
        if (widgets.contains(w)) w.setFocused(true);
        return true;
      }
    }
    // Returns true whether or not a widget took the click, so clicks never reach the screen
    // behind.
    return true;
  }
  void scroll(double mx, double my, double amount) {
    if (picking) {
      browser.scroll(mx, my, amount);
      return;
    }
    // Wheel scrolling works only over the list and only while capture passes; each notch moves 28
    // px whatever its size, since only the sign is used.
    if (viewport.contains(mx, my) && capture()) {
      offset =
          Math.max(
              0, Math.min(maxScroll, offset - (int) Math.signum(amount) * 28));
      rebuild();
    }
  }
  void drag(double my) {
    if (picking) {
      browser.drag(my);
      return;
    }
    if (dragging && capture()) {
      // Same thumb formula as render, so the drag mapping matches the drawn thumb.
      int thumb = Math.min(Math.max(1, viewport.h - 1), Math.max(18, viewport.h * viewport.h / (viewport.h + maxScroll)));
      // Maps the pointer to the thumb's center: with the pointer 70 px down and a 94 thumb, (70 -
      // 47) / 46 * 68 = 34.
      offset = Math.max(0, Math.min(maxScroll,
          (int) Math.round((my - viewport.y - thumb / 2.0) / Math.max(1, viewport.h - thumb) * maxScroll)));
      rebuild();
    }
  }
  void release() {
    dragging = false;
    if (picking) browser.release();
  }
  void key(int key, int scan, int mods) {
    // Escape closes the flyout without applying the draft.
    if (key == GLFW.GLFW_KEY_ESCAPE) {
      // The close callback runs without apply, so the draft is dropped.
      close.run();
      return;
    }
    // Keys go to the focused widgets; the loop walks a copy because a key handler may rebuild the
    // list.
    for (AbstractWidget w : List.copyOf(widgets))
      if (w.isFocused()) w.keyPressed(NpcInput.keyEvent(key, scan, mods));
  }
  void character(int c, int mods) {
    // Typed characters go only to focused widgets, for the same reason iterating over a copy.
    for (AbstractWidget w : List.copyOf(widgets))
      if (w.isFocused()) w.charTyped(new CharacterEvent(c));
  }
}
