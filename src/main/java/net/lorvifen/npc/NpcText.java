/*
 * Handles text made of a plain string plus a JSON array of coloured, formatted character ranges.
 * normalize and adjust clean ranges and shift them after an edit, deferring to the editor's
 * RichTextStyleSupport when that class can be loaded by reflection and using local logic
 * otherwise. component turns text and ranges into a chat component and also applies & and
 * section-sign formatting codes embedded in the text.
 */
package net.lorvifen.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public final class NpcText {
    /**
     * Both are null when the editor class is absent, and callers then use the local logic.
     */
    private static final Method NORMALIZE;
    private static final Method ADJUST;

    /**
     * LinkageError is caught as well, so a missing or broken dependency only disables the
     * delegation.
     */
    private static Method method(String name, Class<?>... types) {
        try {
            return Class.forName("net.lorvifen.gameeditor.text.RichTextStyleSupport").getMethod(name, types);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    static {
        NORMALIZE = method("normalize", JsonArray.class, int.class);
        ADJUST = method("adjustForEdit", JsonArray.class, String.class, String.class);
    }

    /**
     * Null input gives an empty array. Over 256 ranges is rejected. Each range is clamped to
     * 0..length, colour defaults to white and each flag defaults to false; ranges that end up
     * empty are dropped, for example start -2 and end 9 with length 5 become 0..5.
     */
    public static JsonArray normalize(JsonArray styles, int length) {
        if (styles == null) return new JsonArray();
        if (styles.size() > 256) throw new IllegalArgumentException("text_styles");
        JsonArray result = new JsonArray();
        for (JsonElement value : styles) {
            if (!value.isJsonObject()) throw new IllegalArgumentException("text_style");
            JsonObject entry = value.getAsJsonObject();
            int start = entry.get("start").getAsInt();
            int end = entry.get("end").getAsInt();
            String color = entry.has("color") ? entry.get("color").getAsString() : "#FFFFFF";
            if (!color.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException("text_color");
            JsonObject next = new JsonObject();
            next.addProperty("start", Math.max(0, Math.min(length, start)));
            next.addProperty("end", Math.max(0, Math.min(length, end)));
            next.addProperty("color", color);
            for (String key : new String[]{"bold", "italic", "underline", "strikethrough"}) {
                next.addProperty(key, entry.has(key) && entry.get(key).getAsBoolean());
            }
            if (next.get("end").getAsInt() > next.get("start").getAsInt()) result.add(next);
        }
        // The external normalizer runs on the already cleaned ranges, and if invoking it fails the
        // local result is returned.
        if (NORMALIZE != null) {
            try {
                return (JsonArray) NORMALIZE.invoke(null, result, length);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return result;
    }

    public static JsonArray adjust(JsonArray styles, String before, String after) {
        // A delegated result is returned as is, without the local normalize pass.
        if (ADJUST != null) try {
            return (JsonArray) ADJUST.invoke(null, styles, before, after);
        } catch (ReflectiveOperationException ignored) {
        }
        if (before.equals(after)) return normalize(styles, after.length());
        // The edit is found by trimming the common prefix and suffix: before[prefix, oldEnd) was
        // replaced by after[prefix, newEnd).
        int prefix = 0;
        while (prefix < Math.min(before.length(), after.length()) && before.charAt(prefix) == after.charAt(prefix)) prefix++;
        int oldEnd = before.length();
        int newEnd = after.length();
        // The suffix scan stops at prefix, so the two never overlap; for "aa" to "aaa" prefix is
        // 2, oldEnd stays 2 and newEnd stays 3.
        while (oldEnd > prefix && newEnd > prefix && before.charAt(oldEnd - 1) == after.charAt(newEnd - 1)) {
            oldEnd--;
            newEnd--;
        }
        JsonArray result = styles.deepCopy();
        // For "abc" to "aXbc", prefix is 1, oldEnd 1, newEnd 2 and delta 1, so a range 1..3
        // covering "bc" becomes 2..4.
        int delta = newEnd - oldEnd;
        for (JsonElement e : result) {
            JsonObject entry = e.getAsJsonObject();
            int start = entry.get("start").getAsInt();
            int end = entry.get("end").getAsInt();
            // Ranges that end at or before the edit point are left unchanged.
            if (end <= prefix) continue;
            if (start >= oldEnd) start += delta;
            else if (start > prefix) start = prefix;
            entry.addProperty("start", start);
            // The end moves, but not before the edit point. A range inside a deletion then ends
            // at its start, and normalize drops it.
            entry.addProperty("end", Math.max(prefix, end + delta));
        }
        return normalize(result, after.length());
    }

    /**
     * Emits one literal component for each code point, each with its own style, so per-character
     * ranges can be applied.
     */
    public static MutableComponent component(String text, JsonArray styles, int color) {
        if (text == null) text = "";
        MutableComponent result = Component.empty();
        Style base = Style.EMPTY.withColor(color);
        Style legacy = base;
        for (int i = 0; i < text.length(); ) {
            var c = text.charAt(i);
            // A code character is treated as a code only when another character follows, so a
            // trailing & or section sign is shown as written.
            if ((c == '&' || c == '\u00A7') && i + 1 < text.length()) {
                // &#RRGGBB sets a hex colour and consumes all eight characters.
                if (text.charAt(i + 1) == '#' && i + 8 <= text.length() && text.substring(i + 2, i + 8).matches("[a-fA-F0-9]{6}")) {
                    legacy = legacy.withColor(Integer.parseInt(text.substring(i + 2, i + 8), 16));
                    i += 8;
                    continue;
                }
                var code = ChatFormatting.getByCode(text.charAt(i + 1));
                if (code != null) {
                    // RESET restores the base colour; a colour code starts a fresh style with only
                    // that colour, dropping earlier formats; other codes add a format to the
                    // current style.
                    legacy = code == ChatFormatting.RESET ? base : TextColor.fromLegacyFormat(code) != null ? Style.EMPTY.withColor(code) : legacy.applyFormat(code);
                    i += 2;
                    continue;
                }
            }
            Style style = legacy;
            // Ranges are applied in array order, so a later range that covers the same character
            // wins. Each range needs every key that normalize writes.
            if (styles != null) for (JsonElement value : styles) {
                var o = value.getAsJsonObject();
                if (o.get("start").getAsInt() <= i && o.get("end").getAsInt() > i) {
                    style = style
                            .withColor(Integer.parseInt(o.get("color").getAsString().substring(1), 16))
                            .withBold(o.get("bold").getAsBoolean())
                            .withItalic(o.get("italic").getAsBoolean())
                            .withUnderlined(o.get("underline").getAsBoolean())
                            .withStrikethrough(o.get("strikethrough").getAsBoolean());
                }
            }
            // Surrogate pairs stay together in one component.
            int end = i + Character.charCount(text.codePointAt(i));
            result.append(Component.literal(text.substring(i, end)).setStyle(style));
            i = end;
        }
        return result;
    }
}
