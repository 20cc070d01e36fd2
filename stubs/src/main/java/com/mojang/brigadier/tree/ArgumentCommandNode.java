// Stand-in for Mojang's brigadier com.mojang.brigadier.tree.ArgumentCommandNode: a node that parses one named argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.function.Predicate;

/**
 * The custom suggestion provider is stored but never read, because this stub has no
 * getCustomSuggestions, listSuggestions, isValidInput or getExamples, all of which brigadier's
 * ArgumentCommandNode provides.
 */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;
    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect, RedirectModifier<S> modifier, boolean forks, SuggestionProvider<S> customSuggestions) {
        super(command, requirement, redirect, modifier, forks);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }
    public ArgumentType<T> getType() { return type; }
    @Override public String getName() { return name; }
    @Override public String getUsageText() { return "<" + name + ">"; }
    @Override public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException {
        int start = reader.getCursor();
        T result = type.parse(reader, contextBuilder.getSource());
        contextBuilder.withArgument(name, new ParsedArgument<>(start, reader.getCursor(), result));
        contextBuilder.withNode(this, start, reader.getCursor());
    }
}
