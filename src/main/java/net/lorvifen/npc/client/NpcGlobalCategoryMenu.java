/*
 * Shows a scrollable drop-down of the fixed settings sections beneath an anchor button, and
 * reports the chosen id through the select callback after running close. The constructor sizes the
 * popup from the anchor and the wrapped row heights, then build asks NpcMappingList for rows and
 * button widgets; build runs again after every scroll, drag or focus change. The owner forwards
 * render, click, drag, release, scroll and key calls, and a drag only moves the list between a
 * click on the scrollbar and release.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

final class NpcGlobalCategoryMenu {
    static final List<String> SECTIONS = List.of("poser", "bindings", "interaction", "factions", "names", "display", "world", "players", "experimental");
    private final Consumer<String> select;
    private final Runnable close;
    private final net.minecraft.client.gui.Font font;
    private final float zoom;
    private final List<Button> widgets = new ArrayList<>();
    private final int x;
    private final int y;
    private final int w;
    private final int h;
    private int offset;
    private int focus;
    private boolean dragging;
    private NpcMappingList list;

    private static Component text(String key) {
        return NpcGlobalScreen.t(key);
    }

    /**
     * The width is the widest label over all sections plus 34, capped at width minus 48, so the
     * button keeps one size whichever section is current.
     */
    static Button button(net.minecraft.client.gui.Font font, int width, String current, Button.OnPress on) {
        int selectedWidth = NpcGlobalCategoryMenu.SECTIONS.stream()
                .mapToInt(s -> font.width(Component.translatable("lorvifen_npc.global.category", text(s))) + 34)
                .max()
                .orElse(200);
        Button b = NpcControls.choice(24, 58, Math.min(width - 48, selectedWidth), Component.translatable("lorvifen_npc.global.category", text(current)), on);
        b.setWidth(Math.min(width - 48, selectedWidth));
        return b;
    }

    NpcGlobalCategoryMenu(net.minecraft.client.gui.Font font, String current, Button anchor, int height, float zoom, Consumer<String> select, Runnable close) {
        this.font = font;
        this.zoom = zoom;
        this.select = select;
        this.close = close;
        this.x = anchor.getX();
        this.y = anchor.getY() + anchor.getHeight() + 2;
        this.w = anchor.getWidth();
        // Each row is at least 26 pixels tall, or its wrapped line count times lineHeight plus 12;
        // with a lineHeight of 9, three lines give 39.
        int content = SECTIONS.stream().mapToInt(id -> Math.max(26, font.split(text(id), this.w - 32).size() * font.lineHeight + 12)).sum();
        // The popup is clipped so that it stops 16 pixels above the bottom of the screen height it
        // is given.
        this.h = Math.min(content + 6, height - this.y - 16);
        // An unknown current id gives an indexOf of -1, so focus falls back to the first section.
        this.focus = Math.max(0, SECTIONS.indexOf(current));
        this.build();
    }

    private void build() {
        this.widgets.clear();
        this.list = NpcMappingList.centered(this.font, this.x + 3, this.y + 3, this.w - 6, this.h - 6, this.zoom, this.offset, SECTIONS, NpcGlobalCategoryMenu::text, () -> SECTIONS.get(this.focus), id -> {
            this.close.run();
            this.select.accept(id);
        }, this.widgets::add);
        // When the first pass reports something to scroll, the list is built again 14 pixels
        // narrower than the first pass.
        if (this.list.maxScroll > 0) {
            this.widgets.clear();
            this.list = NpcMappingList.centered(this.font, this.x + 3, this.y + 3, this.w - 20, this.h - 6, this.zoom, this.offset, SECTIONS, NpcGlobalCategoryMenu::text, () -> SECTIONS.get(this.focus), id -> {
                this.close.run();
                this.select.accept(id);
            }, this.widgets::add);
        }
        // Takes back the scroll value the list reports, so later scroll and key steps start from
        // the list's value instead of the one requested.
        this.offset = this.list.scroll;
    }

    void render(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Both the try block and the finally clause are needed, so that the matrix pushed here is
        // popped even if drawing throws.
        g.nextStratum();
        g.pose().pushMatrix();
        g.pose().translate(0.0f, 0.0f);
        try {
            g.fill(this.x, this.y, this.x + this.w, this.y + this.h, 0xFF121518);
            DrmClientBridge.panel(g, this.x, this.y, this.w, this.h);
            this.list.renderSections(g);
            for (Button widget : this.widgets) {
                widget.extractRenderState(g, mouseX, mouseY, 0.0f);
            }
            g.nextStratum();
        } finally {
            g.pose().popMatrix();
        }
    }

    void click(double mouseX, double mouseY, int button) {
        // A click anywhere outside the popup closes it and is consumed.
        if (mouseX < this.x || mouseX >= this.x + this.w || mouseY < this.y || mouseY >= this.y + this.h) {
            this.close.run();
            return;
        }
        if (button == 0 && this.list.scrollbar(mouseX, mouseY)) {
            this.dragging = true;
            this.drag(mouseY);
            return;
        }
        // Iterates over a copy because a press can rebuild the menu, and build clears and refills
        // this widget list.
        for (Button widget : List.copyOf(this.widgets)) {
            if (widget.mouseClicked(NpcInput.click(mouseX, mouseY, button), NpcInput.doubleClick)) {
                return;
            }
        }
    }

    void drag(double mouseY) {
        if (this.dragging) {
            this.offset = this.list.dragged(mouseY);
            this.build();
        }
    }

    void release() {
        this.dragging = false;
    }

    void scroll(double mouseX, double mouseY, double amount) {
        if (this.list.contains(mouseX, mouseY)) {
            // Each wheel notch moves by 28 pixels, and only the lower bound of 0 is enforced here;
            // build then takes back the list's value.
            this.offset = Math.max(0, this.offset - (int)Math.signum(amount) * 28);
            this.build();
        }
    }

    void key(int key, int scan, int mods) {
        // Escape and Tab close, Enter and keypad Enter choose the focused row.
        if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_TAB) {
            this.close.run();
        } else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            String id = SECTIONS.get(this.focus);
            this.close.run();
            this.select.accept(id);
        } else if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
            // Up and Down wrap around, so Up on row 0 gives floorMod(-1, 9) = 8, the last section.
            this.focus = key == GLFW.GLFW_KEY_HOME ? 0 : key == GLFW.GLFW_KEY_END ? SECTIONS.size() - 1 : Math.floorMod(this.focus + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1), SECTIONS.size());
            int top = 0;
            for (int i = 0; i < this.focus; ++i) {
                top += Math.max(26, this.font.split(text(SECTIONS.get(i)), this.w - 32).size() * this.font.lineHeight + 12);
            }
            int height = Math.max(26, this.font.split(text(SECTIONS.get(this.focus)), this.w - 32).size() * this.font.lineHeight + 12);
            // Scrolls the focused row into view. With h = 100, a row at top 130 and height 26 ends
            // at 156, past offset + 94 when the offset is 0, so the offset becomes 62.
            if (top < this.offset) {
                this.offset = top;
            } else if (top + height > this.offset + this.h - 6) {
                this.offset = top + height - this.h + 6;
            }
            this.build();
        }
    }

    void character(int codePoint, int mods) {
    }
}
