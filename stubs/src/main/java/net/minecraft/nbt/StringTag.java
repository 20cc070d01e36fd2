// Stand-in for Minecraft's net.minecraft.nbt.StringTag: a text value.
package net.minecraft.nbt;

/**
 * sizeInBytes stays 8; Minecraft's is 36 plus 2 per char.
 */
public class StringTag implements Tag {
    private final String value;
    private StringTag(String value) { this.value = value; }
    public static StringTag valueOf(String value) { return new StringTag(value); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public String getAsString() { return value; }
    @Override public String toString() { return SnbtText.write(this); }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
}
