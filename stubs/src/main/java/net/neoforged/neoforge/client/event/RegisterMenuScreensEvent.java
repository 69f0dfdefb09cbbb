// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;

/** Keeps the screen factory registered for each menu type. */
public class RegisterMenuScreensEvent extends Event {
    public final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new HashMap<>();

    public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
            MenuScreens.ScreenConstructor<M, U> factory) {
        // A second factory for one type silently replaces the first here; the game's MenuScreens
        // throws on duplicates.
        screens.put(type, factory);
    }
}
