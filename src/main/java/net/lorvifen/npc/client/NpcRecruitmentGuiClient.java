/*
 * Registers editor preview renderers for the recruitment layout and opens the GUI maker on a
 * recruitment layout file. register collects every element type from the layout defaults, plus a
 * free text type, and points each one at preview. preview turns an element's type into a role,
 * builds sample lines for it, and draws through NpcRecruitmentUi. The location and offers roles
 * get their own clipped layout instead. While a preview draws, the editor's render profile sits in
 * a thread-local; skin uses it when present and otherwise builds a profile from the layout root.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.List;

import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentRenderContext;
import net.lorvifen.gameeditor.api.client.GuiMakerOpenRequest;
import net.lorvifen.gameeditor.client.DrmUiSkinRenderer;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.npc.compat.NpcRecruitmentGui;
import net.lorvifen.npc.core.NpcRecruitmentLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class NpcRecruitmentGuiClient {
    /**
     * Set only for the length of one preview draw, and always cleared in a finally block. This
     * keeps the editor's profile from reaching a later non-preview skin call on the same thread.
     */
    private static final ThreadLocal<UiRenderProfile> PREVIEW = new ThreadLocal<>();

    public static void register() {
        // The LinkedHashSet keeps the defaults' order and drops repeated types, so each type is
        // registered once. The text type is added afterwards and is likewise not registered twice.
        LinkedHashSet<String> types = new LinkedHashSet<>();
        for (JsonElement raw : NpcRecruitmentGui.defaults().getAsJsonArray("elements")) {
            types.add(raw.getAsJsonObject().get("type").getAsString());
        }
        types.add("lorvifen_npc:recruit_text");
        for (String type : types) {
            GuiComponentClientRegistry.registerPreview(type, "lorvifen_npc:recruitment",
                    NpcRecruitmentGuiClient::preview);
        }
    }

    /**
     * The given path is resolved through NpcRecruitmentLayout.path and passed with the recruitment
     * editor id, the default dialogue document and the owner screen.
     */
    public static void open(Screen owner, String path) {
        LorvifenRpgMakerClientApi.openGuiMaker(new GuiMakerOpenRequest(
                -1,
                DialogueDocument.defaults(), "lorvifen_npc:recruitment",
                NpcRecruitmentLayout.path(path), owner));
    }

    /**
     * Most roles are drawn once with sample lines. The location and offers roles skip the switch:
     * the element is clipped and drawn by a dedicated layout, and the scissor is undone
     * afterwards.
     */
    private static void preview(GuiComponentRenderContext c) {
        String type = NpcRecruitmentLayout.text(c.element(), "type", "");
        // The role is the part after the last underscore, so "lorvifen_npc:recruit_hire" gives
        // "hire". A type with no underscore is used whole, and an empty type gives "".
        String role = type.substring(type.lastIndexOf('_') + 1);
        if (!role.equals("location") && !role.equals("offers")) {
            // Generic label for roles the switch does not name. For example,
            // "lorvifen_npc:recruit_frame" gives the key "gui_component.frame".
            Component t = NpcEmploymentScreen.t("gui_component." + role);
            List<Component> lines = switch (role) {
                case "title" -> List.of(NpcEmploymentScreen.t("recruitment_title"));
                case "details" -> List.of(
                        Component.literal("NPC"),
                        NpcEmploymentScreen.t("kind.WORKER"),
                        NpcEmploymentScreen.t("allowed_roles",
                                NpcEmploymentScreen.t("role.FOLLOW").getString() + ", "
                                        + NpcEmploymentScreen.t("role.GUARD").getString()),
                        NpcEmploymentScreen.t("waiting_period"));
                // Sample contract values: a cost of 10 emeralds and a term of 24000 real ticks.
                case "contract" -> List.of(
                        NpcEmploymentScreen.t("section.contract"),
                        NpcEmploymentScreen.t("cost", 10,
                                Component.translatable("item.minecraft.emerald").getString()),
                        NpcEmploymentScreen.t("term", 24_000,
                                NpcEmploymentScreen.t("clock.real_ticks").getString()));
                case "location" -> List.of(
                        NpcEmploymentScreen.t("hire_location"),
                        Component.literal("X    0       Y    64       Z    0"),
                        NpcEmploymentScreen.t("nearby_short").copy().append("     ")
                                .append(NpcEmploymentScreen.t("default_short")));
                case "offers" -> List.of(Component.literal("NPC"), NpcEmploymentScreen.t("kind.WORKER"));
                case "search" -> List.of(NpcEmploymentScreen.t("search"));
                // Element text overrides these fallbacks. The hire fallback starts with
                // "lorvifen_npc.", so it is translated.
                case "hire", "close", "text" -> List.of(NpcRecruitmentUi.text(c.element(), "text",
                        role.equals("hire") ? "lorvifen_npc.employment.hire"
                                : role.equals("close") ? "×" : "NPC"));
                default -> List.of(t);
            };
            PREVIEW.set(c.renderProfile());
            try {
                NpcRecruitmentUi.draw(c.graphics(), new JsonObject(), c.element(), c.x(), c.y(),
                        c.width(), c.height(), role.equals("offers") ? "row" : role, lines, 0,
                        role.equals("offers"), false, true);
            } finally {
                PREVIEW.remove();
            }
            return;
        }
        // The whole element is clipped here because the offers card and the location layout are
        // sized independently of the element's height.
        PREVIEW.set(c.renderProfile());
        NpcRecruitmentUi.clip(c.graphics(), c.x(), c.y(), c.width(), c.height());
        try {
            if (role.equals("location")) locationPreview(c);
            else NpcRecruitmentUi.draw(c.graphics(), new JsonObject(), c.element(), c.x(), c.y(),
                    c.width() - 8, 38, "row", List.of(Component.literal("NPC").append("\n")
                            .append(NpcEmploymentScreen.t("kind.WORKER"))), 0, true, false, true);
        } finally {
            // Same order as the finally block in NpcRecruitmentUi.draw: step to a new stratum,
            // then drop the scissor.
            c.graphics().nextStratum();
            c.graphics().disableScissor();
            PREVIEW.remove();
        }
    }

    /**
     * Stacks a heading, two location buttons, three coordinate fields and help text down the
     * element. Each block starts below the previous one.
     */
    private static void locationPreview(GuiComponentRenderContext c) {
        Font font = Minecraft.getInstance().font;
        var g = c.graphics();
        JsonObject e = c.element(), root = new JsonObject();
        // The usable width leaves a 12-pixel margin but never drops below 20. Heading height is
        // wrapped lines times line height plus 16; two lines at a line height of 9 give 34.
        int x = c.x(), y = c.y(), w = Math.max(20, c.width() - 12),
                headingH = font.split(NpcRecruitmentUi.text(e, "text",
                        "lorvifen_npc.employment.hire_location"), w).size() * font.lineHeight + 16;
        NpcRecruitmentUi.draw(g, root, e, x, y, w, headingH, "location",
                List.of(NpcRecruitmentUi.text(e, "text", "lorvifen_npc.employment.hire_location")), 0,
                false, false, true);
        Component near = NpcRecruitmentUi.text(e, "nearbyText", "lorvifen_npc.employment.nearby_short"),
                def = NpcRecruitmentUi.text(e, "defaultText", "lorvifen_npc.employment.default_short");
        // Each button is no wider than w, and its text wraps at the button width minus 12 (at
        // least 1). Its height is wrapped lines times line height plus 8, with a minimum of 20.
        int nw = Math.min(w, NpcEmploymentControls.width(near)),
                dw = Math.min(w, NpcEmploymentControls.width(def)),
                nh = Math.max(20, font.split(near, Math.max(1, nw - 12)).size() * font.lineHeight + 8),
                dh = Math.max(20, font.split(def, Math.max(1, dw - 12)).size() * font.lineHeight + 8);
        int by = y + headingH;
        // The default button sits beside the nearby button, 8 pixels to the right, when both fit.
        // Otherwise it drops 6 pixels below it. With w 200 and both buttons 90 wide, 188 fits, so
        // they share a row.
        int dy = nw + dw + 8 <= w ? by : by + nh + 6;
        NpcRecruitmentUi.draw(g, root, e, x, by, nw, nh, "hire", List.of(near), 0, false, false, true);
        NpcRecruitmentUi.draw(g, root, e, dy == by ? x + nw + 8 : x, dy, dw, dh, "hire", List.of(def),
                0, false, false, false);
        // Fields start 14 pixels below the lower button. From width 150 up, three fields share a
        // row, each (w-24)/3 wide capped at 80; w 200 gives 58. Narrower layouts stack full-width
        // fields capped at 80.
        int fy = Math.max(by + nh, dy + dh) + 14, fw = w >= 150 ? Math.min(80, (w - 24) / 3) : Math.min(80, w),
                xx = x;
        for (String axis : List.of("X", "Y", "Z")) {
            NpcRecruitmentUi.draw(g, root, e, xx, fy, fw, 14, "text",
                    List.of(Component.literal(axis)), 0, false, false, true);
            NpcRecruitmentUi.draw(g, root, e, xx, fy + 14, fw, 20, "search",
                    List.of(Component.literal(axis.equals("Y") ? "64" : "0")), 0, false, false, true);
            // Wide layouts advance right by one field plus a 12-pixel gap. Narrow layouts step
            // down 44 (a 14-pixel label, a 20-pixel field and a 10-pixel gap) after X and Y only,
            // so fy ends on the Z row.
            if (w >= 150) xx += fw + 12;
            else if (!axis.equals("Z")) fy += 44;
        }
        // Help text starts 44 below the last field row and fills to the element's bottom edge,
        // with a height of at least 1.
        NpcRecruitmentUi.draw(g, root, e, x, fy + 44, w,
                Math.max(1, c.y() + c.height() - fy - 44), "text",
                List.of(NpcEmploymentScreen.t("start_help")), 0, false, false, true);
    }

    /**
     * Draws the background for one role. When a DrmUiSkinRenderer call returns false, a flat fill
     * or outline is drawn in its place.
     */
    public static void skin(GuiGraphicsExtractor g, JsonObject root, JsonObject e, int x, int y,
            int w, int h, String role, boolean selected, boolean hovered, boolean enabled) {
        UiRenderProfile p = PREVIEW.get();
        if (p == null) {
            p = UiRenderProfile.from(root);
        }
        switch (role) {
            // frameOpacity is scaled by 2.55 and replaces the fill's alpha byte; the default 92
            // gives round(234.6) = 235.
            case "frame" -> DrmUiSkinRenderer.drawMainPanel(g, p, x, y, w, h,
                    (NpcRecruitmentUi.color(e, "frameFill", 0xff111820) & 0x00ffffff)
                            | (Math.round(NpcRecruitmentLayout.integer(e, "frameOpacity", 92) * 2.55f) << 24),
                    NpcRecruitmentUi.color(e, "frameBorder", 0xff445264));
            case "divider" -> {
                // An element taller than it is wide gets a vertical line through its horizontal
                // centre. Otherwise the line runs horizontally through the vertical centre.
                if (h > w) DrmUiSkinRenderer.drawVerticalDivider(g, p, x + w / 2, y, h,
                        NpcRecruitmentUi.color(e, "textColor", 0xff445264));
                else DrmUiSkinRenderer.drawDivider(g, p, x, y + h / 2, w,
                        NpcRecruitmentUi.color(e, "textColor", 0xff445264));
            }
            case "hire", "close" -> {
                if (!DrmUiSkinRenderer.drawButton(g, p, x, y, w, h, enabled, hovered)) {
                    g.fill(x, y, x + w, y + h, hovered ? 0xff334757 : 0xff202a35);
                    g.outline(x, y, w, h, 0xff8c916b);
                }
            }
            case "row" -> {
                if (!DrmUiSkinRenderer.drawListCard(g, p, x, y, w, h, selected, hovered)) {
                    g.fill(x, y, x + w, y + h, selected
                            ? NpcRecruitmentUi.color(e, "selectedColor", 0xff304b67)
                            : hovered ? 0xff25364a
                                    : NpcRecruitmentUi.color(e, "rowColor", 0xff181e27));
                }
            }
            case "search" -> {
                if (!DrmUiSkinRenderer.drawTextField(g, p, x, y, w, h, hovered)) {
                    g.fill(x, y, x + w, y + h, 0xff101820);
                    g.fill(x, y + h - 1, x + w, y + h, hovered ? 0xff9dcac3 : 0xff445264);
                }
            }
            default -> {
                // Plain elements are unfilled unless fillNone is explicitly false. The default
                // fill is a translucent dark colour.
                if (!NpcRecruitmentLayout.bool(e, "fillNone", true)) {
                    g.fill(x, y, x + w, y + h, NpcRecruitmentUi.color(e, "fillColor", 0x33202a35));
                }
            }
        }
    }
}
