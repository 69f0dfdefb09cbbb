/*
 * Draws a centered modal panel with a title, a scrollable block of translated risk and scope
 * paragraphs, and a close button. Each frame, render measures the wrapped text to size the panel,
 * then passes the paragraphs to an NpcChangingText, which keeps the scroll state across frames.
 * Click, drag, release, scroll and key events from the owner go to that text block first. Closing
 * only runs the supplied callback, through the button or a key.
 */
package net.lorvifen.npc.client;

import java.util.List;

import net.minecraft.client.gui.components.Button;

import org.lwjgl.glfw.GLFW;

final class NpcChangingRiskFlyout {
    private final NpcChangingText text = new NpcChangingText();
    private final Runnable close;
    /**
     * done is rebuilt on every render, so a click acts on the button from the last frame drawn; it
     * is null until the first render.
     */
    private Button done; private int x; private int y; private int w; private int h;

    NpcChangingRiskFlyout(Runnable close) { this.close = close; }

    void render(net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, int mx, int my, int sw, int sh) {
        // Capped at 640 px, with at least 20 px of margin on each side; a 500 px wide screen gives
        // w = 460.
        w = Math.min(640, sw - 40);
        int content = 0;
        // The keys measured here must match the paragraphs built in the try block, or the panel
        // height drifts from its content.
        for (String key : List.of("backup_required", "scope_backup", "scope_identity", "scope_omitted", "scope_supported", "scope_approximate", "scope_operation", "partial_help"))
            content += font.split(NpcChangingPanel.t(key), w - 50).size() * font.lineHeight + 8;
        content += font.split(NpcChangingPanel.t("report", NpcChangingClient.text("backup", "data/dnpc-changing/")), w - 50).size() * font.lineHeight + 8;
        // The extra 86 px covers the title and the button row, and height is capped at 400 and at
        // sh - 40; content 250 gives h = 336.
        h = Math.min(Math.min(400, sh - 40), content + 86); x = (sw - w) / 2; y = (sh - h) / 2;
        NpcFlyoutUi.begin(g, sw, sh);
        try {
            NpcFlyoutUi.drawPanel(g, x, y, w, h);
            g.text(font, NpcChangingPanel.t("risks_title"), x + 16, y + 14, 0xFFE5EAF1, false);
            java.util.ArrayList<NpcChangingText.Paragraph> paragraphs = new java.util.ArrayList<>();
            for (String key : List.of("backup_required", "scope_backup", "scope_identity", "scope_omitted", "scope_supported", "scope_approximate", "scope_operation"))
                paragraphs.add(new NpcChangingText.Paragraph(NpcChangingPanel.t(key), key.equals("backup_required") ? 0xFFFF5555 : 0xFFBEC9D6));
            paragraphs.add(new NpcChangingText.Paragraph(NpcChangingPanel.t("partial_help"), 0xFFE9CD82));
            paragraphs.add(new NpcChangingText.Paragraph(NpcChangingPanel.t("report", NpcChangingClient.text("backup", "data/dnpc-changing/")), 0xFF9BAEBA));
            // The text area starts below the title and stops 48 px above the bottom edge, which
            // leaves room for the button.
            text.draw(g, font, x + 16, y + 38, w - 32, h - 86, paragraphs);
            net.minecraft.network.chat.Component label = NpcChangingPanel.t("close"); int bw = font.width(label) + 22;
            // Right-aligned 16 px from the panel edge, and 22 px wider than its label.
            done = NpcControls.button(x + w - 16 - bw, y + h - 32, bw, label, b -> close.run()); done.extractRenderState(g, mx, my, 0f);
        } finally { NpcFlyoutUi.end(g); }
    }

    void click(double x, double y, int button) {
        // The text block gets the left click first, so a click on its scrollbar does not also
        // press the button.
        if (button == 0 && !text.click(x, y) && done != null) done.mouseClicked(NpcInput.click(x, y, button), NpcInput.doubleClick);
    }

    void drag(double y) { text.drag(y); }
    void release() { text.release(); }
    void scroll(double x, double y, double amount) { text.scroll(x, y, amount); }
    // Escape, Enter and keypad Enter all close the flyout
    void key(int key) { if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) close.run(); }
}
