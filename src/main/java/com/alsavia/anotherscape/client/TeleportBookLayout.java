/*
 * Fits the fixed 392 by 236 book into the viewport, keeping 8 pixels clear on each side, never
 * enlarging it, and centring it. localX and localY undo that placement so screen mouse positions
 * can be tested in book pixels.
 */
package com.alsavia.anotherscape.client;

/** Aspect-preserving fixed book geometry and mouse-coordinate conversion. */
public record TeleportBookLayout(double scale, double left, double top) {
    public static final int WIDTH = 392;
    public static final int HEIGHT = 236;

    public static TeleportBookLayout forViewport(int viewportWidth, int viewportHeight) {
        // The Math.max(1, …) floor keeps the scale positive on very small windows, so the
        // divisions in localX and localY never divide by zero.
        double fitX = Math.max(1, viewportWidth - 16) / (double) WIDTH;
        double fitY = Math.max(1, viewportHeight - 16) / (double) HEIGHT;
        double scale = Math.min(1.0D, Math.min(fitX, fitY));
        return new TeleportBookLayout(scale,
                (viewportWidth - WIDTH * scale) / 2.0D,
                (viewportHeight - HEIGHT * scale) / 2.0D);
    }

    public double localX(double screenX) {
        return (screenX - left) / scale;
    }

    public double localY(double screenY) {
        return (screenY - top) / scale;
    }
}
