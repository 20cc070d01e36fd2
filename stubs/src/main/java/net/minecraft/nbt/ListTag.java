// Stand-in for Minecraft's net.minecraft.nbt.ListTag: a real list of tags of one type.
package net.minecraft.nbt;

import java.util.*;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;
    @Override public byte getId() { return TAG_LIST; }
    public int getElementType() { return type; }
    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public Tag set(int i, Tag tag) { check(tag); return list.set(i, tag); }
    @Override public void add(int i, Tag tag) { check(tag); list.add(i, tag); }
    @Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = TAG_END; return t; }
    /**
     * An EndTag is accepted here, and the list stays untyped; Minecraft's ListTag refuses it with
     * UnsupportedOperationException.
     */
    private void check(Tag tag) {
        if (type != TAG_END && tag.getId() != type) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        type = tag.getId();
    }
    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(int i) { return i >= 0 && i < size() && get(i) instanceof ListTag l ? l : new ListTag(); }
    public String getString(int i) { return i >= 0 && i < size() ? get(i).getAsString() : ""; }
    /**
     * Any number tag is converted here; Minecraft's getInt, getFloat and getDouble give 0 unless
     * the element has exactly that type.
     */
    public int getInt(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n.getAsInt() : 0; }
    public long getLong(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n.getAsLong() : 0L; }
    public double getDouble(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n.getAsDouble() : 0D; }
    public float getFloat(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n.getAsFloat() : 0F; }
    public int[] getIntArray(int i) { return i >= 0 && i < size() && get(i) instanceof IntArrayTag a ? a.getAsArray() : new int[0]; }
    public long[] getLongArray(int i) { return i >= 0 && i < size() && get(i) instanceof LongArrayTag a ? a.getAsArray() : new long[0]; }
    @Override public ListTag copy() { ListTag l = new ListTag(); for (Tag t : list) l.add(t.copy()); return l; }
    @Override public int sizeInBytes() { int s = 37; for (Tag t : list) s += 4 + t.sizeInBytes(); return s; }
    @Override public String toString() { return SnbtText.write(this); }
}
