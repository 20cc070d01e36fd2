// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag: an array of byte.
package net.minecraft.nbt;

public class ByteArrayTag implements Tag {
    private final byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] getAsArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public Tag copy() { return new ByteArrayTag(data.clone()); }
    @Override public String toString() { return SnbtText.write(this); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag a && java.util.Arrays.equals(a.data, data); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(data); }
}
