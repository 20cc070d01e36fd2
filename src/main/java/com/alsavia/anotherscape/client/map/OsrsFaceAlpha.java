package com.alsavia.anotherscape.client.map;

/**
 * Single alpha cutoff for splitting faces into opaque and translucent passes.
 */
final class OsrsFaceAlpha
{
    private OsrsFaceAlpha()
    {
    }

    /**
     * For example, 249 counts as translucent and 255 as opaque.
     */
    static boolean isOpaque(int alpha)
    {
        // Alpha values of 250 and above are rendered as solid.
        return alpha >= 250;
    }
}
