// Stand-in for Mojang's brigadier com.mojang.brigadier.arguments.FloatArgumentType: a float argument within optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

/**
 * Out-of-range errors here name only the bound, while brigadier's built-in float errors also give
 * the value found; getExamples gives an empty list, and there are no getMinimum or getMaximum
 * getters.
 */
public class FloatArgumentType implements ArgumentType<Float> {
    private static final DynamicCommandExceptionType TOO_LOW = new DynamicCommandExceptionType(v -> new LiteralMessage("Float must not be less than " + v));
    private static final DynamicCommandExceptionType TOO_HIGH = new DynamicCommandExceptionType(v -> new LiteralMessage("Float must not be more than " + v));
    private final float minimum, maximum;
    private FloatArgumentType(float minimum, float maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static FloatArgumentType floatArg() { return floatArg(-Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min) { return floatArg(min, Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }
    public static float getFloat(CommandContext<?> context, String name) { return context.getArgument(name, Float.class); }
    @Override public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float result = reader.readFloat();
        if (result < minimum) { reader.setCursor(start); throw TOO_LOW.createWithContext(reader, minimum); }
        if (result > maximum) { reader.setCursor(start); throw TOO_HIGH.createWithContext(reader, maximum); }
        return result;
    }
}
