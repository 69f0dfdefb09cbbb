// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;

/** What the config screen offers a tab: its content area and widgets placed in it. */
public interface LorvifenConfigTabContext {
    Font font();
    int contentX();
    int contentY();
    int contentWidth();
    void setContentHeight(int height);
    Button addButton(int x, int y, int width, String label, Button.OnPress action);
    Button addSwitch(int x, int y, int width, String label, boolean on, Button.OnPress action);
    EditBox addTextField(int x, int y, int width, String value, int maxLength, Consumer<String> changed);
    void setStatus(String status);
    void rebuild();
}
