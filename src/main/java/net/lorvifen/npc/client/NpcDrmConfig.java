/*
 * Config tab for NPC client options: a hotkey switch, a key-binding button, an edit-distance field
 * and a button for the global settings screen. The switch value stays in this tab until apply,
 * which passes it and the distance draft to NpcEditorConfigDraft; discard rolls both back. form
 * works out one layout from the font and the content width, and init and render both call it, so
 * the widgets and the text drawn between them stay aligned as the width changes.
 */
package net.lorvifen.npc.client;

import net.lorvifen.gameeditor.api.client.LorvifenConfigTab;
import net.lorvifen.gameeditor.api.client.LorvifenConfigTabContext;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.client.LorvifenRpgMakerConfigScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class NpcDrmConfig implements LorvifenConfigTab {
    /**
     * Unsaved switch state, seeded from the stored preference and saved only when apply succeeds.
     */
    private boolean enabled = NpcClientPreferences.employmentKeyEnabled;
    private NpcEditorConfigDraft editor = new NpcEditorConfigDraft();
    public static Screen create(Screen parent) { return new LorvifenRpgMakerConfigScreen(parent); }
    /**
     * Registers a factory, so each opening of the config screen gets a fresh tab with fresh
     * drafts.
     */
    public static void register() { LorvifenRpgMakerClientApi.registerConfigTab("lorvifen_npc:main", "lorvifen_npc.config.title", 15, NpcDrmConfig::new); }
    @Override public boolean hasApplyButton() { return true; }
    /**
     * A draft that is still waiting for the server is kept, so its reply can still report into the
     * status line; otherwise a new draft reloads the current server distance.
     */
    @Override public void discard() { enabled = NpcClientPreferences.employmentKeyEnabled; if (!editor.pending()) { editor = new NpcEditorConfigDraft(); } }
    @Override public void apply(LorvifenConfigTabContext context) { editor.apply(enabled, context::setStatus, context::rebuild); }
    private static String tr(String key) { return Component.translatable("lorvifen_npc.config." + key).getString(); }

    @Override public void init(LorvifenConfigTabContext context) {
        Form form = form(context);
        int x = context.contentX(), y = context.contentY();
        // The tab is rebuilt after the toggle so the switch is recreated showing the new value.
        context.addSwitch(x, y + form.switchY(), form.width(), tr("hotkey"), enabled, button -> { enabled = !enabled; context.rebuild(); });
        context.addButton(x, y + form.keysY(), buttonWidth(context, "controls", form.width()), tr("controls"), button -> Minecraft.getInstance().gui.setScreen(new KeyBindsScreen(Minecraft.getInstance().gui.screen(), Minecraft.getInstance().options)));
        // If the host's text field API is missing or refuses, the field falls back to a button
        // that opens a standalone config screen.
        try {
            EditBox distanceField = context.addTextField(x, y + form.fieldY(), 72, editor.distance, 3, value -> editor.distance = value);
            distanceField.setMessage(Component.translatable("lorvifen_npc.config.edit_distance"));
            // The field is read-only without edit permission or while a save is waiting for the
            // server, and the global button on the next line follows the same rule.
            distanceField.setEditable(NpcEditorConfigDraft.editable() && !editor.pending());
        } catch (LinkageError | UnsupportedOperationException compatibility) {
            context.addButton(x, y + form.fieldY(), buttonWidth(context, "edit_distance",
                form.width()), tr("edit_distance"), button -> Minecraft.getInstance().gui
                .setScreen(new NpcStandaloneConfigScreen(Minecraft.getInstance().gui.screen())));
        }
        context.addButton(x, y + form.globalY(), buttonWidth(context, "global", form.width()), tr("global"), button -> NpcGlobalClient.open()).active = NpcEditorConfigDraft.editable() && !editor.pending();
        // Content height reaches 24 pixels below the global button's top; hosts without this call
        // are tolerated.
        try { context.setContentHeight(form.globalY() + 24); } catch (LinkageError ignored) {}
    }

    @Override public void render(LorvifenConfigTabContext context, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Ticking each frame lets a save that the server never answers time out while the tab is
        // visible.
        NpcEditorConfigDraft.tick();
        Form form = form(context);
        Font font = context.font();
        int x = context.contentX(), y = context.contentY();
        graphics.text(font, tr("section_keys"), x, y, 0xFF8DB7FF, false);
        graphics.text(font, tr("section_editor"), x, y + form.editorY(), 0xFF8DB7FF, false);
        graphics.text(font, tr("edit_distance"), x, y + form.distanceY(), 0xFFE5EAF1, false);
        int helpY = y + form.helpY();
        // Help text wraps to the form width, and each wrapped line moves down by the line height
        // plus 2.
        for (FormattedCharSequence line : font.split(Component.translatable("lorvifen_npc.config.edit_distance.help"), form.width())) {
            graphics.text(font, line, x, helpY, 0xFFD0DBDF, false);
            helpY += font.lineHeight + 2;
        }
    }

    private static int buttonWidth(LorvifenConfigTabContext context, String label, int width) {
        // Width is the label plus 24 pixels of padding, capped at the form width: a 100-pixel
        // label gives 124.
        return Math.min(width, context.font().width(tr(label)) + 24);
    }

    /**
     * Every offset is measured from the top of the content area, and each one builds on the one
     * before it.
     */
    private static Form form(LorvifenConfigTabContext context) {
        Font font = context.font();
        int width = Math.min(300, context.contentWidth());
        int line = font.lineHeight + 2;
        int switchY = line + 4;
        // The switch grows with its wrapped label but is at least 20 tall: with a line height of
        // 9, line is 11, and a label wrapping to two lines gives 2 × 11 + 8 = 30.
        int switchHeight = Math.max(20, font.split(Component.translatable("lorvifen_npc.config.hotkey"), Math.max(1, width - 36)).size() * line + 8);
        int keysY = switchY + switchHeight + 6;
        int editorY = keysY + 34;
        int distanceY = editorY + line + 5;
        int fieldY = distanceY + line + 3;
        int helpY = fieldY + 24;
        int helpHeight = font.split(Component.translatable("lorvifen_npc.config.edit_distance.help"), width).size() * line;
        // The global button sits 6 pixels below the end of the wrapped help text.
        return new Form(width, switchY, keysY, editorY, distanceY, fieldY, helpY, helpY + helpHeight + 6);
    }

    private record Form(int width, int switchY, int keysY, int editorY, int distanceY, int fieldY, int helpY, int globalY) {}
}
