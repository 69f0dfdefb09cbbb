/*
 * Injects at the head of KeyboardHandler.keyPress so each key event reaches NpcCoreControls.key
 * before vanilla handling; when that returns true, cancelling the callback stops vanilla keyPress
 * from running for that event.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.client.NpcCoreControls;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class CoreKeyboardMixin {
    // Swallows key presses on the game window that the core controls handle.
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void lorvifen$coreKeys(
        long window,
        int action,
        KeyEvent event,
        CallbackInfo ci
    ) {
        // The && short-circuits, so NpcCoreControls.key is consulted only for events from the
        // game's own window handle; other windows pass through untouched.
        if (window == Minecraft.getInstance().getWindow().handle()
            && NpcCoreControls.key(
                event.key(),
                action,
                event.modifiers()
            ))
            ci.cancel();
    }
}
