// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: an array of long.
package net.minecraft.nbt;

/**
 * sizeInBytes stays 8; Minecraft's is 24 plus 8 per long.
 */
public class LongArrayTag implements Tag {
    private final long[] data;
    public LongArrayTag(long[] data) { this.data = data; }
    public long[] getAsArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public Tag copy() { return new LongArrayTag(data.clone()); }
    @Override public String toString() { return SnbtText.write(this); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag a && java.util.Arrays.equals(a.data, data); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(data); }
}
