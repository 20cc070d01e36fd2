// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: a float value.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float value;
    private FloatTag(float value) { this.value = value; }
    /**
     * Minecraft reuses one tag for zero.
     */
    public static FloatTag valueOf(float value) { return new FloatTag(value); }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_FLOAT; }
}
