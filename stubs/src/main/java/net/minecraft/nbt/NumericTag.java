// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: base of the number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();
    public int getAsInt() { return getAsNumber().intValue(); }
    public long getAsLong() { return getAsNumber().longValue(); }
    public short getAsShort() { return getAsNumber().shortValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    @Override public Tag copy() { return this; }
    /**
     * Gives the bare number; Minecraft's number tags give their SNBT text here, such as 5b.
     */
    @Override public String getAsString() { return getAsNumber().toString(); }
    @Override public String toString() { return SnbtText.write(this); }
    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber()); }
    @Override public int hashCode() { return getAsNumber().hashCode(); }
}
