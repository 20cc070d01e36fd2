// Stand-in for Minecraft's net.minecraft.nbt.TagParser: reads the text form of NBT back into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

public class TagParser {
    private final String s;
    private int pos;
    private TagParser(String s) { this.s = s; }
    /**
     * Errors surface as IllegalArgumentException, not the CommandSyntaxException Minecraft's
     * parser throws.
     */
    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        Tag t = p.value();
        p.ws();
        if (!(t instanceof CompoundTag c) || p.pos != text.length()) throw new IllegalArgumentException("Invalid compound tag at " + p.pos + ": " + text);
        return c;
    }
    private void ws() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }
    private char peek() { ws(); if (pos >= s.length()) throw new IllegalArgumentException("Unexpected end of tag: " + s); return s.charAt(pos); }
    private void expect(char c) { if (peek() != c) throw new IllegalArgumentException("Expected '" + c + "' at " + pos + ": " + s); pos++; }
    private String string() {
        char q = peek();
        if (q == '"' || q == '\'') {
            pos++; StringBuilder sb = new StringBuilder();
            while (s.charAt(pos) != q) { if (s.charAt(pos) == '\\') pos++; sb.append(s.charAt(pos++)); }
            pos++; return sb.toString();
        }
        int start = pos;
        while (pos < s.length() && "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_-.+".indexOf(s.charAt(pos)) >= 0) pos++;
        return s.substring(start, pos);
    }
    private Tag value() {
        char c = peek();
        if (c == '{') {
            pos++; CompoundTag tag = new CompoundTag();
            if (peek() == '}') { pos++; return tag; }
            do { String k = string(); expect(':'); tag.put(k, value()); } while (comma());
            expect('}'); return tag;
        }
        if (c == '[') {
            pos++;
            if (pos + 1 < s.length() && s.charAt(pos + 1) == ';' && "BIL".indexOf(s.charAt(pos)) >= 0) {
                char kind = s.charAt(pos); pos += 2; List<Number> nums = new ArrayList<>();
                // Any number tag is narrowed into the array; Minecraft rejects elements of another
                // type, such as 1b inside an int array.
                if (peek() != ']') do { nums.add(((NumericTag) value()).getAsNumber()); } while (comma());
                expect(']');
                if (kind == 'B') { byte[] a = new byte[nums.size()]; for (int i = 0; i < a.length; i++) a[i] = nums.get(i).byteValue(); return new ByteArrayTag(a); }
                if (kind == 'I') return new IntArrayTag(nums.stream().mapToInt(Number::intValue).toArray());
                return new LongArrayTag(nums.stream().mapToLong(Number::longValue).toArray());
            }
            ListTag list = new ListTag();
            if (peek() != ']') do { list.add(value()); } while (comma());
            expect(']'); return list;
        }
        if (c == '"' || c == '\'') return StringTag.valueOf(string());
        // An empty unquoted value becomes an empty string tag; Minecraft reports a missing value.
        return literal(string());
    }
    private boolean comma() { if (peek() == ',') { pos++; return true; } return false; }
    private static Tag literal(String t) {
        try {
            char last = t.isEmpty() ? ' ' : Character.toLowerCase(t.charAt(t.length() - 1));
            String body = t.substring(0, Math.max(0, t.length() - 1));
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(body));
                case 's': return ShortTag.valueOf(Short.parseShort(body));
                case 'l': return LongTag.valueOf(Long.parseLong(body));
                case 'f': return FloatTag.valueOf(Float.parseFloat(body));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(body));
                default:
            }
            if (t.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(t));
            if (t.matches("[-+]?\\d*\\.\\d+([eE][-+]?\\d+)?")) return DoubleTag.valueOf(Double.parseDouble(t));
        } catch (NumberFormatException ignored) {
        }
        // Exact case only; Minecraft also reads True or FALSE as booleans.
        if (t.equals("true")) return ByteTag.valueOf(true);
        if (t.equals("false")) return ByteTag.valueOf(false);
        return StringTag.valueOf(t);
    }
}
