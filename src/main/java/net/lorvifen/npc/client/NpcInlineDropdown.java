package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;

import org.lwjgl.glfw.GLFW;

/**
 * Draws a floating list of choices anchored to a button, sized to its labels and placed below the
 * anchor, or above it when there is no room. The constructor precomputes each row's top and height
 * once, and render, click and key all use that geometry. Choosing an enabled row runs close before
 * select. A left click outside every row, or Escape, only closes. Keyboard focus starts on the row
 * matching the selected id.
 */
final class NpcInlineDropdown {
    private final Font font;
    private final List<NpcChoiceFlyout.Choice> rows;
    private final Consumer<String> select;
    private final Runnable close;
    private final String selected;
    private final int x, y, width, height;
    private final List<Integer> tops = new ArrayList<>(), heights = new ArrayList<>();
    private int focus;

    NpcInlineDropdown(Font font, Button anchor,
            List<NpcChoiceFlyout.Choice> rows, String selected, int screenWidth, int screenHeight,
            Consumer<String> select, Runnable close) {
        this.font = font;
        this.rows = List.copyOf(rows);
        this.select = select;
        this.close = close;
        this.selected = selected;
        // Width is the larger of the anchor width and the widest label plus 20, or 80 when there
        // are no rows, and is capped at screenWidth - 32.
        width = Math.min(screenWidth - 32, Math.max(anchor.getWidth(),
                rows.stream().mapToInt(row -> font.width(row.label()) + 20).max().orElse(80)));
        int top = 4;
        for (int index = 0; index < rows.size(); index++) {
            tops.add(top);
            // Each wrapped line takes 9 pixels plus 12 of padding, with at least 24. For example,
            // two lines give 30.
            int height = Math.max(24, font.split(rows.get(index).label(), width - 16).size() * 9 + 12);
            heights.add(height);
            top += height;
            if (rows.get(index).id().equals(selected)) focus = index;
        }
        height = top + 4;
        // x is clamped to keep a 16-pixel margin on both sides.
        x = Math.max(16, Math.min(screenWidth - width - 16, anchor.getX()));
        int below = anchor.getY() + anchor.getHeight() + 2;
        // The list opens below the anchor if it fits within 16 of the bottom edge. Otherwise it
        // opens above, with y no less than 16.
        y = below + height <= screenHeight - 16 ? below : Math.max(16, anchor.getY() - height - 2);
    }

    void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Moves to a new stratum so the panel draws over earlier content. The finally block starts
        // another one so later drawing is not covered by the panel.
        graphics.nextStratum();
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0F, 0.0F);
        try {
            NpcFlyoutUi.drawPanel(graphics, x, y, width, height);
            for (int index = 0; index < rows.size(); index++) {
                NpcChoiceFlyout.Choice row = rows.get(index);
                int rowY = y + tops.get(index), rowH = heights.get(index);
                // A row is highlighted when it has keyboard focus or the mouse is over it.
                DrmClientBridge.row(graphics, x + 4, rowY, width - 8, rowH - 2, row.id().equals(selected),
                        index == focus || mouseX >= x + 4 && mouseX < x + width - 4 && mouseY >= rowY && mouseY < rowY + rowH);
                graphics.textWithWordWrap(font, row.label(), x + 8, rowY + 6, width - 16,
                        row.enabled() ? 0xFFE5EAF1 : 0xFF8894A2);
            }
        } finally {
            graphics.nextStratum();
            graphics.pose().popMatrix();
        }
    }

    void click(double mouseX, double mouseY, int button) {
        // Other buttons are ignored and the list stays open.
        if (button != 0) return;
        for (int index = 0; index < rows.size(); index++) {
            if (mouseX >= x + 4 && mouseX < x + width - 4 && mouseY >= y + tops.get(index)
                    && mouseY < y + tops.get(index) + heights.get(index)) {
                choose(index);
                return;
            }
        }
        close.run();
    }

    private void choose(int index) {
        // Out-of-range or disabled rows are ignored and the list stays open. With no rows,
        // pressing Down sets focus to -1, which lands here.
        if (index < 0 || index >= rows.size() || !rows.get(index).enabled()) return;
        String id = rows.get(index).id();
        // Close runs before select, so the callback sees the dropdown already dismissed.
        close.run();
        select.accept(id);
    }

    void key(int key) {
        if (key == GLFW.GLFW_KEY_ESCAPE) close.run();
        else if (key == GLFW.GLFW_KEY_DOWN) focus = Math.min(rows.size() - 1, focus + 1);
        else if (key == GLFW.GLFW_KEY_UP) focus = Math.max(0, focus - 1);
        else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) choose(focus);
    }
}
