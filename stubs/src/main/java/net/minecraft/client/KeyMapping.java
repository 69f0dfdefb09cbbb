// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named key binding: its key code, category, whether it is held and the clicks not yet taken. */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int key;
    private final Category category;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    /** Every mapping is let go, as when a screen opens: keys then go to the screen. */
    public static void releaseAll() {
        // Only down is cleared here; the game's release also drops the clicks not yet taken.
        for (KeyMapping mapping : ALL) mapping.down = false;
    }

    public Category getCategory() { return category; }
    public boolean isDown() { return down; }

    public void setDown(boolean down) {
        // Here a press counts a click; in the game setDown only sets the state and clicks are
        // counted by the key handler.
        if (down && !this.down) clicks++;
        this.down = down;
    }

    public boolean matches(KeyEvent event) { return event.key() == key; }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** The key's name: a letter for the host's letter codes 4 to 29, else the code. */
    public Component getTranslatedKeyMessage() {
        return Component.literal(key >= 4 && key <= 29 ? String.valueOf((char) ('A' + key - 4)) : Integer.toString(key));
    }

    public int compareTo(KeyMapping other) { return name.compareTo(other.name); }

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
