// Stand-in for Minecraft's net.minecraft.core.Rotations: three rotation angles in degrees.
package net.minecraft.core;

public class Rotations {
    private final float x, y, z;
    public Rotations(float x, float y, float z) {
        this.x = Float.isInfinite(x) || Float.isNaN(x) ? 0F : x % 360F;
        this.y = Float.isInfinite(y) || Float.isNaN(y) ? 0F : y % 360F;
        this.z = Float.isInfinite(z) || Float.isNaN(z) ? 0F : z % 360F;
    }
    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    @Override public boolean equals(Object o) { return o instanceof Rotations r && r.x == x && r.y == y && r.z == z; }
    @Override public int hashCode() { return Float.hashCode(x) * 961 + Float.hashCode(y) * 31 + Float.hashCode(z); }
}
