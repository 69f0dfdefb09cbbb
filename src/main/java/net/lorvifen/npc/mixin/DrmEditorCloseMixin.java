/*
 * Gives NpcApplyOverlay first say when the editor screen closes. If its close returns true, the
 * original onClose does not run.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.client.NpcApplyOverlay;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.lorvifen.gameeditor.client.LorvifenEditorScreen", remap = false)
public abstract class DrmEditorCloseMixin {
    @Inject(method = "onClose", at = @At("HEAD"), cancellable = true, remap = false)
    private void dnpc$returnToDraft(CallbackInfo callback) {
        // Runs at HEAD, before any of the screen's own close logic.
        if (NpcApplyOverlay.close((Screen) (Object) this)) callback.cancel();
    }
}
