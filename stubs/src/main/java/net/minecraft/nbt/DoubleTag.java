// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: a double value.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;
    private DoubleTag(double value) { this.value = value; }
    /**
     * Minecraft reuses one tag for zero.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_DOUBLE; }
}
