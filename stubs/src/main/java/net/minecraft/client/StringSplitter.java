// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    private final Font font;

    public StringSplitter(Font font) { this.font = font; }

    public float stringWidth(FormattedCharSequence text) { return font.width(text); }
}
