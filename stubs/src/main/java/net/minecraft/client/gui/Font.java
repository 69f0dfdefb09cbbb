// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A plain font: every character is 6 pixels wide and a line is 9 high. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text.codePointCount(0, text.length()) * 6; }
    public int width(Component text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(text.getString()); }
    public StringSplitter getSplitter() { return new StringSplitter(this); }

    /** Wraps the text into lines no wider than maxWidth, breaking at spaces where it can. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int n = Math.max(1, maxWidth / 6);
        for (String rest : text.getString().split("\n", -1)) {
            do {
                int space = rest.lastIndexOf(' ', n);
                int cut = rest.length() <= n ? rest.length() : space > 0 ? space : n;
                // Every line carries only the component's own style; the game keeps each part's
                // style, so sibling styles are lost here.
                lines.add(FormattedCharSequence.forward(rest.substring(0, cut), text.getStyle()));
                rest = rest.substring(cut < rest.length() && rest.charAt(cut) == ' ' ? cut + 1 : cut);
            } while (!rest.isEmpty());
        }
        return lines;
    }

    public enum DisplayMode {
        NORMAL
    }
}
