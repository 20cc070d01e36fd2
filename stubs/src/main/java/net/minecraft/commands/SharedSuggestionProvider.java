// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider: what a command source can suggest, and the suggest helpers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();
    boolean hasPermission(int level);
    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        // Matches only from the start of each value; Minecraft also matches right after each
        // underscore in it.
        for (String v : values) if (v.toLowerCase(Locale.ROOT).startsWith(remaining)) builder.suggest(v);
        return builder.buildFuture();
    }
    static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder builder) { return suggest(values::iterator, builder); }
    static CompletableFuture<Suggestions> suggest(String[] values, SuggestionsBuilder builder) { return suggest(java.util.Arrays.asList(values), builder); }
}
