// Stand-in for Mojang's brigadier com.mojang.brigadier.suggestion.Suggestion: one completion text for a command.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
    public String getText() { return text; }
}
