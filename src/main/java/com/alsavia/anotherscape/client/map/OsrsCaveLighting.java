package com.alsavia.anotherscape.client.map;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsSceneLights;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client half of the OSRS cave lighting. The server seals underground map areas against skylight
 * and lights them only around glowing objects and carried lamps (world/osrs/OsrsCaveEnclosure).
 * Map terrain and objects otherwise draw full-bright; inside a cave they take the level's own
 * light instead, so the cave stays dark away from its lights. Results are cached for one frame.
 */
public final class OsrsCaveLighting {
    private static final Long2BooleanOpenHashMap CAVE_TILES = new Long2BooleanOpenHashMap();
    private static final Long2IntOpenHashMap BLOCK_LIGHT = new Long2IntOpenHashMap();

    private OsrsCaveLighting() {
    }

    /** Drops last frame's samples, so lights that moved or changed show at once. */
    public static void beginFrame() {
        CAVE_TILES.clear();
        BLOCK_LIGHT.clear();
    }

    /**
     * Caves are the underground tiles of the OSRS map level: every tile off the surface map except
     * the raid source templates, matching the tiles the server encloses. Height is not needed.
     */
    public static boolean isCave(Level level, double x, double z) {
        if (level == null || !level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return false;
        }
        int osrsX = OsrsMapData.osrsX(Mth.floor(x));
        int osrsY = OsrsMapData.osrsY(Mth.floor(z));
        long tile = (long) osrsX << 32 | osrsY & 0xFFFFFFFFL;
        if (CAVE_TILES.containsKey(tile)) {
            return CAVE_TILES.get(tile);
        }
        boolean cave = !OsrsMapData.isSurfaceWorldCoordinate(osrsX, osrsY)
                && !CoxRaidLayout.isSourceTemplateCoordinate(osrsX, osrsY);
        CAVE_TILES.put(tile, cave);
        return cave;
    }

    /** Packed light at a point: the level's light inside caves, full-bright elsewhere. */
    public static int sample(Level level, double x, double y, double z) {
        if (!isCave(level, x, z)) {
            return LightTexture.FULL_BRIGHT;
        }
        return lightAt(level, BlockPos.containing(x, y, z));
    }

    /**
     * Wraps a buffer source so each vertex written through it takes the cave light at its own
     * world position in place of the light it was given. The pose is the anchor block's pose, the
     * one vertices are written relative to before the object's own transforms; its inverse takes a
     * written vertex back into the anchor's block space. Faces in a colour the object glows with
     * keep the light they were given.
     */
    public static MultiBufferSource buffers(Level level, BlockPos anchor, Matrix4f pose, MultiBufferSource source,
                                            int objectId) {
        Matrix4f toAnchor = new Matrix4f(pose).invert();
        return renderType -> new CaveLitConsumer(source.getBuffer(renderType), level, anchor, toAnchor, objectId);
    }

    /**
     * The brightest of the block and its six neighbours, so a vertex on a wall or floor face, which
     * sits on the edge of a dark solid block, takes the light of the open side.
     */
    private static int lightAt(Level level, BlockPos pos) {
        long key = pos.asLong();
        if (BLOCK_LIGHT.containsKey(key)) {
            return BLOCK_LIGHT.get(key);
        }
        int packed = LevelRenderer.getLightColor(level, pos);
        for (Direction direction : Direction.values()) {
            int neighbour = LevelRenderer.getLightColor(level, pos.relative(direction));
            packed = LightTexture.pack(
                    Math.max(LightTexture.block(packed), LightTexture.block(neighbour)),
                    Math.max(LightTexture.sky(packed), LightTexture.sky(neighbour)));
        }
        BLOCK_LIGHT.put(key, packed);
        return packed;
    }

    private static final class CaveLitConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final Level level;
        private final BlockPos anchor;
        private final Matrix4f toAnchor;
        private final int objectId;
        private final Vector3f local = new Vector3f();
        private int rgb;

        private CaveLitConsumer(VertexConsumer delegate, Level level, BlockPos anchor, Matrix4f toAnchor, int objectId) {
            this.delegate = delegate;
            this.level = level;
            this.anchor = anchor;
            this.toAnchor = toAnchor;
            this.objectId = objectId;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            toAnchor.transformPosition(x, y, z, local);
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            rgb = red << 16 | green << 8 | blue;
            delegate.setColor(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        /** The light coordinates; setLight arrives here too. */
        @Override
        public VertexConsumer setUv2(int u, int v) {
            if (OsrsSceneLights.isEmissiveColor(objectId, rgb)) {
                delegate.setUv2(u, v);
                return this;
            }
            int light = lightAt(level, BlockPos.containing(
                    anchor.getX() + local.x(), anchor.getY() + local.y(), anchor.getZ() + local.z()));
            delegate.setUv2(light & 0xFFFF, light >> 16 & 0xFFFF);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }
}
