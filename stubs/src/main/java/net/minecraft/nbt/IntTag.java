// Stand-in for Minecraft's net.minecraft.nbt.IntTag: a int value.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int value;
    private IntTag(int value) { this.value = value; }
    /**
     * Uncached here; Minecraft caches small values.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_INT; }
}
