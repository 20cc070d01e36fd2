// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: an array of int.
package net.minecraft.nbt;

/**
 * sizeInBytes stays 8; Minecraft's is 24 plus 4 per int.
 */
public class IntArrayTag implements Tag {
    private final int[] data;
    public IntArrayTag(int[] data) { this.data = data; }
    public int[] getAsArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public Tag copy() { return new IntArrayTag(data.clone()); }
    @Override public String toString() { return SnbtText.write(this); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag a && java.util.Arrays.equals(a.data, data); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(data); }
}
