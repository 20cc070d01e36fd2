package com.alsavia.anotherscape.world.osrs;

/** Classifies OSRS floor overlays and textures as fluids. */
public final class OsrsFluidMaterials {
    private OsrsFluidMaterials() {
    }

    public static boolean isLava(int overlayIndex, int texture) {
        return texture == 31 || overlayIndex == 18;
    }

    /**
     * Swamp water also counts as water here.
     */
    public static boolean isWater(int overlayIndex, int texture) {
        return isSwampWater(overlayIndex, texture)
                || texture == 1
                || (texture >= 130 && texture <= 189)
                || (overlayIndex >= 441 && overlayIndex <= 623);
    }

    public static boolean isSwampWater(int overlayIndex, int texture) {
        return texture == 25 || overlayIndex == 84;
    }

    /**
     * Swamp overlay 84 on plane 0 inside a fixed map area counts as poison water.
     */
    public static boolean isPoisonWater(int plane, int x, int y, int overlayIndex) {
        // The bounds are half-open: x from 2160 to 2367 and y from 3008 to 3137.
        return plane == 0 && x >= 2160 && x < 2368
                && y >= 3008 && y < 3138 && overlayIndex == 84;
    }
}
