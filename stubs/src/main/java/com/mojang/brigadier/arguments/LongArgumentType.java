// Stand-in for Mojang's brigadier com.mojang.brigadier.arguments.LongArgumentType: a long argument within optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

/**
 * Out-of-range errors here name only the bound, while brigadier's built-in long errors also give
 * the value found; getExamples gives an empty list, and there are no getMinimum or getMaximum
 * getters.
 */
public class LongArgumentType implements ArgumentType<Long> {
    private static final DynamicCommandExceptionType TOO_LOW = new DynamicCommandExceptionType(v -> new LiteralMessage("Long must not be less than " + v));
    private static final DynamicCommandExceptionType TOO_HIGH = new DynamicCommandExceptionType(v -> new LiteralMessage("Long must not be more than " + v));
    private final long minimum, maximum;
    private LongArgumentType(long minimum, long maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static LongArgumentType longArg() { return longArg(Long.MIN_VALUE); }
    public static LongArgumentType longArg(long min) { return longArg(min, Long.MAX_VALUE); }
    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }
    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, Long.class); }
    @Override public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long result = reader.readLong();
        if (result < minimum) { reader.setCursor(start); throw TOO_LOW.createWithContext(reader, minimum); }
        if (result > maximum) { reader.setCursor(start); throw TOO_HIGH.createWithContext(reader, maximum); }
        return result;
    }
}
