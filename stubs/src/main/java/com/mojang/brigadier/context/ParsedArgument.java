// Stand-in for Mojang's brigadier com.mojang.brigadier.context.ParsedArgument: a parsed argument value and where it stood in the input.
package com.mojang.brigadier.context;

public class ParsedArgument<S, T> {
    private final int start, end;
    private final T result;
    public ParsedArgument(int start, int end, T result) { this.start = start; this.end = end; this.result = result; }
    public int getStart() { return start; }
    public T getResult() { return result; }
}
