// Stand-in for Brigadier (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

/** A single word, or all the rest of the line. */
public record StringArgumentType(boolean greedy) implements ArgumentType<String> {
    public static StringArgumentType word() { return new StringArgumentType(false); }

    public static StringArgumentType greedyString() { return new StringArgumentType(true); }

    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    public String parse(StringReader reader) { return greedy ? reader.readRemaining() : reader.readUnquotedString(); }
}
