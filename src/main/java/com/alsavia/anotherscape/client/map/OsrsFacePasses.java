/*
 * Splits a geometry's prepared face indices into an opaque list and a translucent list, and caches
 * the split per geometry and window style. indices uses a cached split only when the animated
 * alpha array does not have one entry per face and either the positions are the geometry's own
 * array (compared by identity) or no window style applies. In every other case it returns the
 * unsplit prepared list.
 */
package com.alsavia.anotherscape.client.map;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

final class OsrsFacePasses
{
    /**
     * Weak keys let a geometry's entry be dropped once nothing else holds that geometry. indices
     * and clear are both synchronized on the class because WeakHashMap itself is not.
     */
    private static final Map<OsrsObjectAsset.Geometry, EnumMap<OsrsWindowAppearance.Style, Partition>> CACHE =
            new WeakHashMap<>();

    private OsrsFacePasses()
    {
    }

    static synchronized int[] indices(
            OsrsObjectAsset.Geometry geometry,
            float[] positions,
            byte[] animatedAlphas,
            OsrsWindowAppearance.Style windowStyle,
            boolean opaque)
    {
        if (animatedAlphas.length != geometry.faces().length
                && (positions == geometry.positions() || windowStyle == OsrsWindowAppearance.Style.NONE))
        {
            EnumMap<OsrsWindowAppearance.Style, Partition> styles = CACHE.computeIfAbsent(
                    geometry, ignored -> new EnumMap<>(OsrsWindowAppearance.Style.class));
            Partition partition = styles.computeIfAbsent(
                    windowStyle, style -> prepare(geometry, style));
            return opaque ? partition.opaque() : partition.translucent();
        }

        return geometry.preparedFaceIndices();
    }

    /**
     * Each list keeps the order of preparedFaceIndices. The working arrays are sized for the case
     * where every face lands in one list, then trimmed with copyOf.
     */
    private static Partition prepare(OsrsObjectAsset.Geometry geometry, OsrsWindowAppearance.Style style)
    {
        int[] opaque = new int[geometry.preparedFaceIndices().length];
        int[] translucent = new int[opaque.length];
        int opaqueCount = 0;
        int translucentCount = 0;
        for (int index : geometry.preparedFaceIndices())
        {
            OsrsObjectAsset.Face face = geometry.faces()[index];
            // The window style can override the face's own alpha using the Y component of the face
            // normal, which is stored as three floats per face.
            int alpha = OsrsWindowAppearance.alpha(style, face.alpha(), face.rgb(),
                    face.textureId(), geometry.faceNormals()[index * 3 + 1]);
            if (OsrsFaceAlpha.isOpaque(alpha))
            {
                opaque[opaqueCount++] = index;
            }
            else
            {
                translucent[translucentCount++] = index;
            }
        }

        return new Partition(
                Arrays.copyOf(opaque, opaqueCount),
                Arrays.copyOf(translucent, translucentCount));
    }

    static synchronized void clear()
    {
        CACHE.clear();
    }

    private record Partition(int[] opaque, int[] translucent)
    {
    }
}
