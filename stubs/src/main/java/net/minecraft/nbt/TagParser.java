// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

/** Reads the text form of tags (what Tag.toString writes). */
public final class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) { this.text = text; }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        Tag tag = p.value();
        p.skip();
        if (!(tag instanceof CompoundTag c) || p.pos < text.length()) throw p.error("Expected a single compound tag");
        return c;
    }

    private CommandSyntaxException error(String message) { return new CommandSyntaxException(new LiteralMessage(message + " at: " + pos)); }

    private void skip() { while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++; }

    private boolean next(char c) {
        skip();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException { if (!next(c)) throw error("Expected '" + c + "'"); }

    private Tag value() throws CommandSyntaxException {
        if (next('{')) {
            CompoundTag tag = new CompoundTag();
            if (next('}')) return tag;
            do {
                String key = string();
                expect(':');
                tag.put(key, value());
            } while (next(','));
            expect('}');
            return tag;
        }
        if (next('[')) {
            if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(text.charAt(pos)) >= 0) return array();
            ListTag list = new ListTag();
            if (next(']')) return list;
            do list.add(value()); while (next(','));
            expect(']');
            return list;
        }
        skip();
        if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) return StringTag.valueOf(string());
        return scalar(string());
    }

    private Tag array() throws CommandSyntaxException {
        char kind = text.charAt(pos);
        pos += 2;
        List<Long> values = new ArrayList<>();
        if (!next(']')) {
            do {
                if (!(scalar(string()) instanceof NumericTag n)) throw error("Expected a number");
                values.add(n.box().longValue());
            } while (next(','));
            expect(']');
        }
        if (kind == 'B') {
            byte[] a = new byte[values.size()];
            for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue();
            return new ByteArrayTag(a);
        }
        return kind == 'I' ? new IntArrayTag(values.stream().mapToInt(Long::intValue).toArray())
                : new LongArrayTag(values.stream().mapToLong(Long::longValue).toArray());
    }

    /** A quoted string or an unquoted word. */
    private String string() throws CommandSyntaxException {
        skip();
        if (pos >= text.length()) throw error("Expected a value");
        char quote = text.charAt(pos);
        StringBuilder b = new StringBuilder();
        if (quote == '"' || quote == '\'') {
            for (pos++; pos < text.length() && text.charAt(pos) != quote; pos++) {
                char c = text.charAt(pos);
                if (c == '\\' && ++pos < text.length()) c = text.charAt(pos) == 'n' ? '\n' : text.charAt(pos);
                b.append(c);
            }
            expect(quote);
            return b.toString();
        }
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "._+-".indexOf(text.charAt(pos)) >= 0)) b.append(text.charAt(pos++));
        // Unquoted words were read with Character.isLetterOrDigit, which also accepts non-ASCII
        // letters, whereas Minecraft's parser allows only ASCII letters and digits in an unquoted
        // word.
        if (b.isEmpty()) throw error("Expected a value");
        return b.toString();
    }

    private static Tag scalar(String word) {
        if (word.equals("true") || word.equals("false")) return ByteTag.valueOf(word.equals("true"));
        try {
            String body = word.substring(0, word.length() - 1);
            switch (Character.toLowerCase(word.charAt(word.length() - 1))) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(body));
                case 's': return ShortTag.valueOf(Short.parseShort(body));
                case 'l': return LongTag.valueOf(Long.parseLong(body));
                case 'f': return FloatTag.valueOf(Float.parseFloat(body));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(body));
                default: return word.matches("[-+]?\\d+") ? IntTag.valueOf(Integer.parseInt(word)) : DoubleTag.valueOf(Double.parseDouble(word));
            }
        } catch (NumberFormatException e) {
            return StringTag.valueOf(word);
        }
    }
}
