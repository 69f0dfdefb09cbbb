/*
 * Hooks the apply-target screen so an NPC overlay can draw around its rendering, tick with it,
 * keep the game running while shown, and mark some applied names as ignored. Rendering is
 * bracketed: begin runs first, and its result, kept in dnpc$overlay, decides whether end runs
 * after the screen has drawn.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.gameeditor.api.client.ApplyTargetDescriptor;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcDrmSchedule;
import net.lorvifen.npc.client.NpcApplyOverlay;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.lorvifen.gameeditor.client.NpcApplyTargetScreen", remap = false)
public abstract class DrmApplyScreenMixin extends Screen {
    /**
     * Entity id of the target. It is resolved against the client level below and passed to the
     * overlay.
     */
    @Shadow @Final private int entityId;
    @Unique private boolean dnpc$overlay;

    /**
     * Exists only so the class compiles against Screen's constructor.
     */
    protected DrmApplyScreenMixin(Component title) { super(title); }

    @Inject(method = "renderScreen", at = @At("HEAD"), remap = false)
    private void dnpc$begin(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                            float partialTick, CallbackInfo callback) {
        // Stored per screen so that end is skipped when begin set nothing up.
        dnpc$overlay = NpcApplyOverlay.begin(this, entityId, graphics, partialTick);
    }

    @Inject(method = "renderScreen", at = @At("RETURN"), remap = false)
    private void dnpc$end(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                          float partialTick, CallbackInfo callback) {
        if (dnpc$overlay) NpcApplyOverlay.end(graphics);
    }

    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void dnpc$tick(CallbackInfo callback) { NpcApplyOverlay.tick(this); }

    @Inject(method = "appliedJsonName", at = @At("RETURN"), cancellable = true, remap = false)
    private void dnpc$scheduled(ApplyTargetDescriptor descriptor,
                                CallbackInfoReturnable<String> callback) {
        ClientLevel level = Minecraft.getInstance().level;
        // Applies only while a level is loaded and the id resolves to an NPC whose schedule is
        // enabled. Descriptors whose id contains dialogue, shop or teleporter get the ignored
        // label prefixed to the original name.
        if (level != null && level.getEntity(entityId) instanceof LorvifenNpcEntity npc
            && NpcDrmSchedule.enabled(npc)
            && (descriptor.id().contains("dialogue") || descriptor.id().contains("shop")
            || descriptor.id().contains("teleporter"))) {
            callback.setReturnValue(Component.translatable("lorvifen_npc.drm.ignored").getString()
                + " · " + callback.getReturnValue());
        }
    }

    @Override
    public boolean isPauseScreen() {
        // While the overlay is active the screen never pauses; otherwise the superclass answer
        // stands.
        return !NpcApplyOverlay.active(this) && super.isPauseScreen();
    }
}
