// Stand-in helper for Minecraft's text form of NBT (what Tag.toString prints and TagParser reads).
package net.minecraft.nbt;

final class SnbtText {
    private SnbtText() {}
    static String write(Tag tag) { StringBuilder sb = new StringBuilder(); write(tag, sb); return sb.toString(); }
    private static void write(Tag tag, StringBuilder sb) {
        switch (tag) {
            case ByteTag b -> sb.append(b.getAsByte()).append('b');
            case ShortTag s -> sb.append(s.getAsShort()).append('s');
            case IntTag i -> sb.append(i.getAsInt());
            case LongTag l -> sb.append(l.getAsLong()).append('L');
            case FloatTag f -> sb.append(f.getAsFloat()).append('f');
            case DoubleTag d -> sb.append(d.getAsDouble()).append('d');
            case StringTag s -> quote(s.getAsString(), sb);
            case ByteArrayTag a -> { sb.append("[B;"); byte[] v = a.getAsArray(); for (int i = 0; i < v.length; i++) sb.append(i > 0 ? "," : "").append(v[i]).append('B'); sb.append(']'); }
            case IntArrayTag a -> { sb.append("[I;"); int[] v = a.getAsArray(); for (int i = 0; i < v.length; i++) sb.append(i > 0 ? "," : "").append(v[i]); sb.append(']'); }
            case LongArrayTag a -> { sb.append("[L;"); long[] v = a.getAsArray(); for (int i = 0; i < v.length; i++) sb.append(i > 0 ? "," : "").append(v[i]).append('L'); sb.append(']'); }
            case ListTag l -> { sb.append('['); for (int i = 0; i < l.size(); i++) { if (i > 0) sb.append(','); write(l.get(i), sb); } sb.append(']'); }
            case CompoundTag c -> {
                sb.append('{'); boolean first = true;
                // Keys print in insertion order; Minecraft's text form sorts them.
                for (String k : c.getAllKeys()) {
                    if (!first) sb.append(','); first = false;
                    if (k.matches("[A-Za-z0-9._+-]+")) sb.append(k); else quote(k, sb);
                    sb.append(':'); write(c.get(k), sb);
                }
                sb.append('}');
            }
            default -> sb.append(tag.getAsString());
        }
    }
    /**
     * Always double quotes; Minecraft uses single quotes when the text's first quote character is
     * a double quote.
     */
    private static void quote(String s, StringBuilder sb) {
        sb.append('"');
        for (char c : s.toCharArray()) { if (c == '"' || c == '\\') sb.append('\\'); sb.append(c); }
        sb.append('"');
    }
}
