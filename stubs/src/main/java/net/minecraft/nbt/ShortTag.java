// Stand-in for Minecraft's net.minecraft.nbt.ShortTag: a short value.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short value;
    private ShortTag(short value) { this.value = value; }
    /**
     * Uncached here; Minecraft caches small values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_SHORT; }
}
