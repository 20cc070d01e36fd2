// Stand-in for Minecraft's net.minecraft.util.FastColor: packed ARGB colour helpers.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {}
    public static final class ARGB32 {
        private ARGB32() {}
        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c >> 16 & 255; }
        public static int green(int c) { return c >> 8 & 255; }
        public static int blue(int c) { return c & 255; }
        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }
        public static int color(int r, int g, int b) { return color(255, r, g, b); }
        public static int opaque(int c) { return c | 0xFF000000; }
    }
}
