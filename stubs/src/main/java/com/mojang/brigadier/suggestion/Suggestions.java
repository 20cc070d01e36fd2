// Stand-in for Mojang's brigadier com.mojang.brigadier.suggestion.Suggestions: the completions offered for a command.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Has no StringRange, getRange, merge or create, unlike brigadier's Suggestions, which records the
 * span of input the completions replace.
 */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> suggestions;
    public Suggestions(List<Suggestion> suggestions) { this.suggestions = suggestions; }
    public List<Suggestion> getList() { return suggestions; }
    public boolean isEmpty() { return suggestions.isEmpty(); }
    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }
}
