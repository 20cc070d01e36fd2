// Stand-in for Minecraft's net.minecraft.nbt.LongTag: a long value.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long value;
    private LongTag(long value) { this.value = value; }
    /**
     * Uncached here; Minecraft caches small values.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_LONG; }
}
