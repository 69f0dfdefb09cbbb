// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/** The back and forward buttons of the editor's screen history. */
public final class EditorNavigationButtons {
    public interface ButtonAdder {
        Button add(int x, int y, int width, String label, Button.OnPress action);
    }

    /**
     * Adds both buttons at x and x + 26. The stand-in keeps no screen history, so they stay
     * disabled and a press only lets the owner capture its state.
     */
    public static void addChecked(Screen owner, ButtonAdder adder, BooleanSupplier capture, int x, int y) {
        adder.add(x, y, 20, "<", button -> capture.getAsBoolean()).active = false;
        adder.add(x + 26, y, 20, ">", button -> capture.getAsBoolean()).active = false;
    }
}
