/*
 * Helpers that read a layout element's JSON for text and colours, and draw one role as a skinned,
 * clipped block of wrapped text lines. Clipping always opens a new stratum with a scissor; draw
 * closes both in a finally block.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

import net.lorvifen.npc.core.NpcRecruitmentLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class NpcRecruitmentUi {
    private NpcRecruitmentUi() {}

    /**
     * The text is translated when "<key>TranslationKey" says so. When that flag is absent, it is
     * translated only if the value starts with "lorvifen_npc.".
     */
    public static Component text(JsonObject e, String key, String fallback) {
        String value = NpcRecruitmentLayout.text(e, key, fallback);
        return NpcRecruitmentLayout.bool(e, key + "TranslationKey",
                value.startsWith("lorvifen_npc.")) ? Component.translatable(value) : Component.literal(value);
    }

    /**
     * Accepts six hex digits, which are made opaque, or eight ARGB digits, with any '#' removed.
     * Any other length or bad hex gives the fallback; "#3a5f7d" gives 0xff3a5f7d. Parsing as a
     * long lets "ff…" values wrap into a negative int.
     */
    static int color(JsonObject e, String key, int fallback) {
        try {
            String s = NpcRecruitmentLayout.text(e, key, "").replace("#", "");
            return s.length() == 6 ? 0xff000000 | (int) Long.parseLong(s, 16)
                    : s.length() == 8 ? (int) Long.parseLong(s, 16) : fallback;
        } catch (RuntimeException ex) { return fallback; }
    }

    public static void clip(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.nextStratum();
        g.enableScissor(x, y, x + w, y + h);
    }

    /**
     * The skin is drawn first; frame and divider have no text. Other roles wrap each line to the
     * content width inside a scissor, with an 8-pixel gap after each line.
     */
    public static void draw(GuiGraphicsExtractor g, JsonObject root, JsonObject e, int x, int y,
            int w, int h, String role, List<Component> lines, int scroll, boolean selected,
            boolean hovered, boolean enabled) {
        var font = Minecraft.getInstance().font;
        DrmClientBridge.recruitmentSkin(g, root, e, x, y, w, h, role, selected, hovered, enabled);
        if (role.equals("frame") || role.equals("divider")) return;
        clip(g, x, y, w, h);
        try {
            // Boxed roles get a 6-pixel inset. total sums each line's wrapped rows times line
            // height plus 8. Buttons and search centre vertically without the last gap: h 20 and
            // one 9-pixel row give (20-17+8)/2 = 5. Other roles start 4 pixels down, and
            // everything shifts up by scroll.
            int inset = Set.of("hire", "close", "row", "search").contains(role) ? 6 : 0,
                    contentW = Math.max(1, w - inset * 2),
                    color = color(e, "textColor", enabled ? 0xffbbc9d4 : 0xff84909c),
                    total = lines.stream().mapToInt(l -> font.split(l, contentW).size() * font.lineHeight + 8).sum(),
                    vertical = Set.of("hire", "close", "search").contains(role) ? Math.max(0, (h - total + 8) / 2) : 4,
                    yy = y - scroll + vertical;
            for (int i = 0; i < lines.size(); i++) {
                for (var line : font.split(lines.get(i), contentW)) {
                    // Buttons centre each row across the full width, ignoring the inset.
                    boolean centered = Set.of("hire", "close").contains(role);
                    g.text(font, line, centered ? x + (w - font.width(line)) / 2 : x + inset, yy,
                            i == 0 && Set.of("details", "contract", "location").contains(role)
                                    ? color(e, "headingColor", 0xff9dcac3) : color, false);
                    yy += font.lineHeight;
                }
                yy += 8;
            }
        } finally {
            g.nextStratum();
            g.disableScissor();
        }
    }
}
