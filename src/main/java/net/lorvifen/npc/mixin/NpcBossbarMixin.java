/*
 * Redraws boss bars that belong to a LorvifenNpcEntity in the NPC's own color. For each bar it
 * scans the client's rendered entities for an NPC whose bossbarId equals the bar's UUID string.
 * The first match draws the bar and cancels the vanilla drawing; without a match the vanilla bar
 * is drawn.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BossHealthOverlay.class)
public abstract class NpcBossbarMixin {
    @Inject(method = "extractBar(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IILnet/minecraft/world/BossEvent;)V",
        at = @At("HEAD"), cancellable = true)
    private void dnpc$rgb(GuiGraphicsExtractor g, int x, int y, BossEvent bossEvent,
                          CallbackInfo ci) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof LorvifenNpcEntity npc)
                || !npc.bossbarId().equals(bossEvent.getId().toString())) continue;
            int color = npc.bossbarColor();
            g.fill(x, y, x + 182, y + 5, 0xFF111111);
            g.fill(x + 1, y + 1, x + 181, y + 4,
                0xFF000000 | (((color & 0xFEFEFE) >> 1) & 0xFFFFFF));
            // Progress is clamped to 0..1 and scaled to the 180-pixel interior, so 0.5 fills 90.
            int filled = Math.round(180F * Math.max(0F, Math.min(1F,
                bossEvent.getProgress())));
            g.fill(x + 1, y + 1, x + 1 + filled, y + 4, 0xFF000000 | color);
            ci.cancel();
            return;
        }
    }
}
