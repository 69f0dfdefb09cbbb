// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.util;

import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.Style;

/** Styled text laid out for drawing: hands each piece, with its style, to a sink. */
@FunctionalInterface
public interface FormattedCharSequence {
    void accept(BiConsumer<Style, String> sink);

    static FormattedCharSequence forward(String text, Style style) { return sink -> sink.accept(style, text); }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) { return sink -> parts.forEach(p -> p.accept(sink)); }

    default String getString() {
        StringBuilder b = new StringBuilder();
        accept((style, text) -> b.append(text));
        return b.toString();
    }
}
