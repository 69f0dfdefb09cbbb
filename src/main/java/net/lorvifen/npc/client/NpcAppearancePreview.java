/*
 * Draws a live preview of an NPC built from the given settings, next to a vertical divider. The
 * preview entity is rebuilt only when the level changes or the settings JSON differs from the
 * cached copy. An error during creation or drawing sets failed, which shows a warning text until
 * the next rebuild.
 */
package net.lorvifen.npc.client;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class NpcAppearancePreview {
    private LorvifenNpcEntity actor;
    private String cached = "";
    private boolean failed;
    private long started;

    void draw(GuiGraphicsExtractor g, NpcSettings settings, int x, int y, int w, int h) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        String json = settings.toJson();
        if (actor == null || actor.level() != mc.level || !cached.equals(json)) {
            cached = json;
            failed = false;
            // Rebuild time, so tickCount counts from zero.
            started = mc.level.getGameTime();
            try {
                actor = NpcPreviewEntity.create(mc.level);
                actor.applySettings(settings);
                actor.setCustomNameVisible(false);
                if (mc.player != null) actor.snapTo(mc.player.position());
            } catch (RuntimeException error) {
                failed = true;
            }
        }
        DrmClientBridge.divide(g, x - 8, y, h, true);
        if (failed || actor == null) {
            g.textWithWordWrap(mc.font, NpcEditorScreen.t("preview.unavailable"),
                    x + 8, y + 12, w - 16, 0xFFE9CD82);
            return;
        }
        // Ticks since the rebuild, clamped at 0 if game time goes backwards.
        actor.tickCount = (int) Math.max(0L, mc.level.getGameTime() - started);
        try {
            NpcPreview.drawInBounds(g, actor, x, y, w, h, 155.0F, -8.0F);
        } catch (RuntimeException error) {
            // failed stays set until the settings or level change, so each error is logged once
            // rather than on every frame.
            failed = true;
            LorvifenNpc.LOGGER.warn("NPC candidate preview failed: {}", error.toString());
        }
    }
}
