package com.alsavia.anotherscape.world.osrs;

import java.util.Locale;

import net.minecraft.core.BlockPos;

/** Light emission for OSRS map objects. */
public final class OsrsSceneLights {
    private static final int CERBERUS_FLAMES = 732;
    private static final int LAVA_FALL = 11853;
    private static final int SOUL_DEVOURER = 21773;

    private OsrsSceneLights() {}

    /** Block light level of a map object, preferring known glowing ids over its name. */
    public static int emission(int objectId, String name, int animationId) {
        // Lava cracks win over the explicit ids and the name rules.
        if (TzHaarMapGeometry.hasLavaCracks(objectId)) return 14;
        if (objectId == CERBERUS_FLAMES || objectId == LAVA_FALL
                || objectId == SOUL_DEVOURER) return 15;
        return emission(name, animationId);
    }

    /** Whether a model colour of this object should be rendered as glowing. */
    public static boolean isEmissiveColor(int objectId, int rgb) {
        if (TzHaarMapGeometry.isLavaCrackColor(objectId, rgb)) return true;
        return switch (objectId) {
            // These ids glow in every colour; the soul devourer glows only in the listed colours.
            case CERBERUS_FLAMES, 2908, 2909, 4765, 4766, 5977, 5978, 5979, 5980,
                    LAVA_FALL -> true;
            // Masks off any alpha byte so only the RGB part is compared.
            case SOUL_DEVOURER -> switch (rgb & 0xFFFFFF) {
                case 0x7EDDA5, 0xAEE0C1, 0xD7E3DC, 0xE6E8E6 -> true;
                default -> false;
            };
            default -> false;
        };
    }

    /** Offset from an object's origin to where its light source is placed. */
    public static BlockPos sourceOffset(int objectId, int orientation) {
        if (objectId == LAVA_FALL) return new BlockPos(0, 4, 0);
        if (objectId != SOUL_DEVOURER) return BlockPos.ZERO;
        // The light sits 10 up and 5 out, turned a quarter per orientation step; only the low two
        // bits count.
        return switch (orientation & 3) {
            case 0 -> new BlockPos(-5, 10, 0);
            case 1 -> new BlockPos(0, 10, -5);
            case 2 -> new BlockPos(5, 10, 0);
            default -> new BlockPos(0, 10, 5);
        };
    }

    /** Name-based light level; unlit or empty props stay dark, animated fires and torches glow. */
    public static int emission(String name, int animationId) {
        // name must be non-null. The dark words are checked first, so "unlit torch" gives 0.
        String n = name.toLowerCase(Locale.ROOT);
        if (n.contains("unlit") || n.contains("unfilled") || n.contains("broken")
                || n.contains("holder") || n.contains("empty")) return 0;
        if (n.equals("candle") || n.equals("candles") || n.equals("ornate candle")) return 12;
        if (n.equals("mushroom torch")) return 10;
        if (n.equals("flame") || n.equals("flames") || n.equals("fire wall")
                || n.equals("wall of flame")) return 15;
        // A negative animationId leaves torches, lanterns and fires dark.
        return animationId >= 0 && (n.contains("torch") || n.contains("lantern")
                || n.contains("brazier") || n.equals("fire") || n.equals("campfire")
                || n.equals("fireplace")) ? 14 : 0;
    }
}
