/*
 * Wraps the apply-target screen's rendering in NpcApplyOverlay: begin runs at the head of
 * renderScreen, and its result is kept for the rest of that frame. That stored flag decides both
 * whether end runs at return and whether the main panel call is swapped for the bridge's modal
 * panel. Each tick forwards a heartbeat to the overlay, closing asks the overlay first, and
 * pausing is turned off while the overlay is active. The applied-name hook prefixes a translated
 * warning for some targets when the entity is a scheduled NPC.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.gameeditor.api.client.ApplyTargetDescriptor;
import net.lorvifen.gameeditor.client.DrmUiSkinRenderer;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.client.DrmClientBridge;
import net.lorvifen.npc.client.NpcApplyOverlay;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the DrM apply screen double as an NPC overlay: while
 * {@link NpcApplyOverlay} takes over the screen we draw its overlay and modal
 * panel, pause nothing, and run a heartbeat; otherwise the screen behaves as
 * before.
 */
@Mixin(targets = "net.lorvifen.gameeditor.client.NpcApplyTargetScreen",
        remap = false)
public abstract class DrmScheduledApplyMixin extends Screen {
    /**
     * Entity id held by the target screen, shadowed so the overlay hooks and the warning can look
     * up the entity.
     */
    @Shadow @Final private int entityId;
    /**
     * Result of begin for the frame being drawn; the end hook and the panel redirect read it later
     * in the same renderScreen call, so begin must run first.
     */
    @Unique private boolean dnpc$overlay;

    /**
     * Matches Screen's constructor so the mixin can extend Screen and override onClose and
     * isPauseScreen.
     */
    protected DrmScheduledApplyMixin(Component title) {
        super(title);
    }

    @Inject(method = "renderScreen",
            at = @At("HEAD"), require = 0, remap = false)
    private void dnpc$background(GuiGraphicsExtractor g, int mx, int my, float partial,
                                 CallbackInfo ci) {
        this.dnpc$overlay = NpcApplyOverlay.begin(
                this, this.entityId, g, partial);
    }

    @Inject(method = "renderScreen", at = @At("RETURN"), require = 0,
            remap = false)
    private void dnpc$end(GuiGraphicsExtractor g, int mx, int my, float partial,
                          CallbackInfo ci) {
        if (this.dnpc$overlay) NpcApplyOverlay.end(g);
    }

    @Inject(method = {"tick", "m_86600_"},
            at = @At("HEAD"), require = 0, remap = false)
    private void dnpc$heartbeat(CallbackInfo ci) {
        NpcApplyOverlay.tick(this);
    }

    @Override
    public void onClose() {
        // The overlay gets the first say; only when close returns false does the screen close the
        // normal way.
        if (!NpcApplyOverlay.close(this)) super.onClose();
    }

    /**
     * When the overlay drew this frame, the bridge's modal panel replaces the main panel and the
     * fill and border colours are dropped; otherwise the original call runs with its arguments
     * unchanged.
     */
    @Redirect(method = "renderScreen",
            at = @At(value = "INVOKE",
                    target = "Lnet/lorvifen/gameeditor/client/"
                            + "DrmUiSkinRenderer;"
                            + "drawClientMainPanel(Lnet/minecraft/client/"
                            + "gui/GuiGraphicsExtractor;IIIIII)V",
                    remap = true),
            require = 0, remap = false)
    private void dnpc$flyoutPanel(GuiGraphicsExtractor g, int x, int y, int w, int h,
                                  int fill, int border) {
        if (this.dnpc$overlay) {
            DrmClientBridge.modalPanel(g, x, y, w, h);
        } else {
            DrmUiSkinRenderer.drawClientMainPanel(g, x, y, w, h,
                    fill, border);
        }
    }

    /** Do not pause the game while the NPC overlay is active. */
    @Override
    public boolean isPauseScreen() {
        // The screen pauses only when the overlay is inactive and the screen itself would pause.
        return !NpcApplyOverlay.active(this) && super.isPauseScreen();
    }

    /**
     * Prefixes an "ignored" warning to dialogue, shop and teleporter targets
     * on scheduled NPCs.
     */
    @Inject(method = "appliedJsonName", at = @At("RETURN"),
            cancellable = true, remap = false)
    private void dnpc$warning(ApplyTargetDescriptor target,
                              CallbackInfoReturnable<String> cir) {
        var mc = Minecraft.getInstance();
        String id = target.id();
        // The id test is a substring match, so an id such as "npc_shop_2" counts as a shop; no
        // level or an entity that is not a scheduled NPC leaves the name unchanged.
        if (mc.level != null
                && mc.level.getEntity(this.entityId)
                instanceof LorvifenNpcEntity npc
                && npc.drmScheduled()
                && (id.contains("dialogue") || id.contains("shop")
                || id.contains("teleporter"))) {
            // The name becomes the translated warning, a middle dot, then the original name.
            cir.setReturnValue(Component.translatable(
                    "lorvifen_npc.drm.ignored").getString()
                    + " · " + cir.getReturnValue());
        }
    }
}
