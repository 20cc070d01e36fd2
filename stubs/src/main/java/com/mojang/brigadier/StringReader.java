// Stand-in for Mojang's brigadier com.mojang.brigadier.StringReader: a cursor over command text that reads words, numbers and quoted strings.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class StringReader implements ImmutableStringReader {
    private static final SimpleCommandExceptionType EXPECTED_INT = new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));
    private static final SimpleCommandExceptionType EXPECTED_LONG = new SimpleCommandExceptionType(new LiteralMessage("Expected long"));
    private static final SimpleCommandExceptionType EXPECTED_DOUBLE = new SimpleCommandExceptionType(new LiteralMessage("Expected double"));
    private static final SimpleCommandExceptionType EXPECTED_FLOAT = new SimpleCommandExceptionType(new LiteralMessage("Expected float"));
    private static final SimpleCommandExceptionType EXPECTED_BOOL = new SimpleCommandExceptionType(new LiteralMessage("Expected bool"));
    private static final SimpleCommandExceptionType EXPECTED_START_QUOTE = new SimpleCommandExceptionType(new LiteralMessage("Expected quote to start a string"));
    private static final SimpleCommandExceptionType EXPECTED_END_QUOTE = new SimpleCommandExceptionType(new LiteralMessage("Unclosed quoted string"));
    /**
     * Number, bool and escape failures all share this one invalid-value error here, while
     * Brigadier gives each its own error type and message.
     */
    private static final DynamicCommandExceptionType INVALID = new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid value '" + v + "'"));
    private static final DynamicCommandExceptionType EXPECTED_SYMBOL = new DynamicCommandExceptionType(c -> new LiteralMessage("Expected '" + c + "'"));
    private final String string;
    private int cursor;
    public StringReader(StringReader other) { this.string = other.string; this.cursor = other.cursor; }
    public StringReader(String string) { this.string = string; }
    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public int getTotalLength() { return string.length(); }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char peek(int offset) { return string.charAt(cursor + offset); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public static boolean isAllowedNumber(char c) { return c >= '0' && c <= '9' || c == '.' || c == '-'; }
    public static boolean isQuotedStringStart(char c) { return c == '"' || c == '\''; }
    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }
    private String readNumber() {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) skip();
        return string.substring(start, cursor);
    }
    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        if (number.isEmpty()) throw EXPECTED_INT.createWithContext(this);
        try { return Integer.parseInt(number); } catch (NumberFormatException e) { cursor = start; throw INVALID.createWithContext(this, number); }
    }
    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        if (number.isEmpty()) throw EXPECTED_LONG.createWithContext(this);
        try { return Long.parseLong(number); } catch (NumberFormatException e) { cursor = start; throw INVALID.createWithContext(this, number); }
    }
    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        if (number.isEmpty()) throw EXPECTED_DOUBLE.createWithContext(this);
        try { return Double.parseDouble(number); } catch (NumberFormatException e) { cursor = start; throw INVALID.createWithContext(this, number); }
    }
    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        if (number.isEmpty()) throw EXPECTED_FLOAT.createWithContext(this);
        try { return Float.parseFloat(number); } catch (NumberFormatException e) { cursor = start; throw INVALID.createWithContext(this, number); }
    }
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }
    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char next = peek();
        if (!isQuotedStringStart(next)) throw EXPECTED_START_QUOTE.createWithContext(this);
        skip();
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                // The reported value is a backslash plus the character, as an invalid value, while
                // Brigadier reports only the character in its own invalid-escape error.
                if (c != next && c != '\\') { setCursor(getCursor() - 1); throw INVALID.createWithContext(this, "\\" + c); }
                result.append(c);
                escaped = false;
            } else if (c == '\\') escaped = true;
            else if (c == next) return result.toString();
            else result.append(c);
        }
        throw EXPECTED_END_QUOTE.createWithContext(this);
    }
    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        return isQuotedStringStart(peek()) ? readQuotedString() : readUnquotedString();
    }
    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String value = readString();
        if (value.isEmpty()) throw EXPECTED_BOOL.createWithContext(this);
        if (value.equals("true")) return true;
        if (value.equals("false")) return false;
        cursor = start;
        throw INVALID.createWithContext(this, value);
    }
    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) throw EXPECTED_SYMBOL.createWithContext(this, String.valueOf(c));
        skip();
    }
}
