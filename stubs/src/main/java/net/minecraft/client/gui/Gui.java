// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Holds the open screen; setScreen removes the old one, lets go of the key mappings and sizes and inits the new one. */
public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    public Screen screen() { return screen; }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            KeyMapping.releaseAll();
            Window window = Minecraft.getInstance().getWindow();
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public static class Hud {
        public boolean hidden;

        public boolean isHidden() { return hidden; }
    }
}
