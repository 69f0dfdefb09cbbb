// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The key binding options; closing it returns to the screen it was opened from. */
public class KeyBindsScreen extends Screen {
    private final Screen parent;

    /**
     * The options are ignored and no binding list is added, unlike Minecraft's screen.
     */
    public KeyBindsScreen(Screen parent, Options options) {
        super(Component.translatable("controls.keybinds.title"));
        this.parent = parent;
    }

    public void onClose() { minecraft.gui.setScreen(parent); }
}
