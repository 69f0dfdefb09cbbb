// Stand-in for Brigadier (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the command tree; parses a typed line word by word and runs the command it reaches. */
public final class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int cursor = 0;
        while (cursor < input.length()) {
            if (node != root && input.charAt(cursor++) != ' ') throw error("Expected whitespace to end one argument, but found trailing data");
            Match<S> next = match(node, source, input, cursor, arguments);
            if (next == null) throw error(node == root ? "Unknown command" : "Incorrect argument for command");
            node = next.node();
            cursor = next.reader().getCursor();
        }
        if (node == root || node.getCommand() == null) throw error("Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** Suggests texts for the last (possibly partly typed) word of the input. */
    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int start = 0;
        for (int space; (space = input.indexOf(' ', start)) >= 0; start = space + 1) {
            Match<S> next = match(node, source, input.substring(0, space), start, arguments);
            if (next == null) return new Suggestions(start, List.of());
            node = next.node();
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            // Literal prefixes match case-sensitively here; Brigadier compares lower-cased text.
            if (child.getType() == null && child.getName().startsWith(builder.getRemaining())) builder.suggest(child.getName());
            else if (child.getCustomSuggestions() != null)
                child.getCustomSuggestions().getSuggestions(new CommandContext<>(source, input, arguments), builder);
        }
        return builder.build();
    }

    /** The child that reads the input from the cursor: a literal equal to the next word first, else an argument that parses. */
    private Match<S> match(CommandNode<S> node, S source, String input, int cursor, Map<String, Object> arguments) {
        if (cursor >= input.length()) return null;
        for (boolean literal : new boolean[] {true, false}) {
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source) || (child.getType() == null) != literal) continue;
                StringReader reader = new StringReader(input, cursor);
                if (literal ? reader.readUnquotedString().equals(child.getName()) : parse(child, reader, arguments)) return new Match<>(child, reader);
            }
        }
        return null;
    }

    private record Match<S>(CommandNode<S> node, StringReader reader) {
    }

    private boolean parse(CommandNode<S> node, StringReader reader, Map<String, Object> arguments) {
        try {
            arguments.put(node.getName(), node.getType().parse(reader));
            return true;
        } catch (CommandSyntaxException e) {
            return false;
        }
    }

    private static CommandSyntaxException error(String message) { return new CommandSyntaxException(new LiteralMessage(message)); }
}
