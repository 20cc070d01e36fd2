// Stand-in for Minecraft's net.minecraft.util.Mth: the math helpers the mod calls.
package net.minecraft.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Mth {
    private Mth() {}
    public static final float PI = (float) Math.PI, HALF_PI = (float) (Math.PI / 2), TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0), RAD_TO_DEG = (float) (180.0 / Math.PI);
    public static final Vector3f Y_AXIS = new Vector3f(0F, 1F, 0F), X_AXIS = new Vector3f(1F, 0F, 0F), Z_AXIS = new Vector3f(0F, 0F, 1F);
    /**
     * Exact Math.sin and Math.cos here, unlike Minecraft's table lookup, so results can differ
     * slightly from the game's.
     */
    public static float sin(float v) { return (float) Math.sin(v); }
    public static float cos(float v) { return (float) Math.cos(v); }
    public static float sin(double v) { return (float) Math.sin(v); }
    public static float cos(double v) { return (float) Math.cos(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    /**
     * Plain Math.atan2 here; Minecraft uses its own approximation, so results can differ slightly.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static float wrapDegrees(float deg) { float d = deg % 360F; if (d >= 180F) d -= 360F; if (d < -180F) d += 360F; return d; }
    public static double wrapDegrees(double deg) { double d = deg % 360D; if (d >= 180D) d -= 360D; if (d < -180D) d += 360D; return d; }
    public static int wrapDegrees(int deg) { int d = deg % 360; if (d >= 180) d -= 360; if (d < -180) d += 360; return d; }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    public static int nextInt(RandomSource random, int min, int max) { return min >= max ? min : random.nextInt(max - min + 1) + min; }
    public static float nextFloat(RandomSource random, float min, float max) { return min >= max ? min : random.nextFloat() * (max - min) + min; }
    public static double nextDouble(RandomSource random, double min, double max) { return min >= max ? min : random.nextDouble() * (max - min) + min; }
    public static float abs(float v) { return Math.abs(v); }
    public static int abs(int v) { return Math.abs(v); }
    public static boolean equal(double a, double b) { return Math.abs(b - a) < 1.0E-5F; }
    public static int hsvToRgb(float hue, float saturation, float value) {
        int h = (int) (hue * 6F) % 6;
        float f = hue * 6F - (float) Math.floor(hue * 6F);
        float p = value * (1F - saturation), q = value * (1F - f * saturation), t = value * (1F - (1F - f) * saturation);
        float r, g, b;
        switch (h) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            // Here h of 5, and a negative h from a negative hue, land in this branch; Minecraft
            // throws for anything outside 0 to 5.
            default -> { r = value; g = p; b = q; }
        }
        return clamp((int) (r * 255F), 0, 255) << 16 | clamp((int) (g * 255F), 0, 255) << 8 | clamp((int) (b * 255F), 0, 255);
    }
    public static Quaternionf rotationAroundAxis(Vector3f axis, Quaternionf rotation, Quaternionf out) {
        float dot = axis.dot(rotation.x(), rotation.y(), rotation.z());
        return out.set(axis.x() * dot, axis.y() * dot, axis.z() * dot, rotation.w()).normalize();
    }
}
