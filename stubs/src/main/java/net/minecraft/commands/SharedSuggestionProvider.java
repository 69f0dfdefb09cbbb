// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    /** Suggests the values that start with what is typed so far. */
    static CompletableFuture<Suggestions> suggest(String[] values, SuggestionsBuilder builder) {
        // Matches only at the start; Minecraft also matches after word breaks such as underscores.
        for (String value : values) if (value.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) builder.suggest(value);
        return builder.buildFuture();
    }
}
