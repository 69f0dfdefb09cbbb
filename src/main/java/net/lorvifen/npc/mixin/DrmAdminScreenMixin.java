/*
 * Adds an NPC admin button to the targeted screen once its init finishes. The button sits on the
 * top row near the right edge and opens the NPC admin screen for the same target id.
 */
package net.lorvifen.npc.mixin;

import java.util.UUID;

import net.lorvifen.npc.client.NpcAdminScreen;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.lorvifen.gameeditor.client.DrmAdminScreen", remap = false)
public abstract class DrmAdminScreenMixin {
    /**
     * Shadow bodies are replaced by the target's own members, so these throws never run.
     */
    @Shadow private int editorWidth() { throw new AssertionError(); }
    @Shadow private UUID targetId() { throw new AssertionError(); }
    @Shadow private Button addButton(int x, int y, int width, String label,
        Button.OnPress action) { throw new AssertionError(); }

    @Inject(method = "init", at = @At("TAIL"), remap = false)
    private void dnpc$admin(CallbackInfo callback) {
        // The button is added only when the screen already has a button at (146, 16), so other
        // layouts are left alone.
        if (((Screen) (Object) this).children().stream().noneMatch(child ->
            child instanceof Button button && button.getX() == 146 && button.getY() == 16)) {
            return;
        }
        addButton(editorWidth() - 174, 16, 150,
            Component.translatable("lorvifen_npc.admin.f7").getString(),
            button -> NpcAdminScreen.open(false, targetId()));
    }
}
