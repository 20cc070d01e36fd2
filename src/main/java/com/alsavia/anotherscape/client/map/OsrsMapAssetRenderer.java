/*
 * Draws OSRS cache object models and OSRS terrain into Minecraft vertex buffers, for map asset
 * block entities and for standalone, sailing and rotating-top callers. Object paths load an asset,
 * pick the geometry for a location type, may swap in an animation frame, set up the pose, and pass
 * faces to emitGeometryPass. That method picks the faces for an opaque or translucent pass and
 * writes each triangle as a quad. Block entity instances are split by location type into wall,
 * architecture and decoration passes, then culled by distance and frustum. Terrain is drawn in
 * 3-block tiles from OSRS tile heights and per-region textures, and the static caches are cleared
 * together by clearTextureCache.
 */
package com.alsavia.anotherscape.client.map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.arena.ToaRaidFlow;
import com.alsavia.anotherscape.arena.ToaRewardRoom;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.world.osrs.CorruptedGauntletLayout;
import com.alsavia.anotherscape.world.osrs.FortisColosseumEntrance;
import com.alsavia.anotherscape.world.osrs.FortisColosseumHall;
import com.alsavia.anotherscape.world.osrs.OsrsDoorSwing;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.TzHaarMapGeometry;
import com.alsavia.anotherscape.world.osrs.WintertodtEntrance;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders OSRS cache objects and terrain for map asset block entities.
 */
public final class OsrsMapAssetRenderer {
    /**
     * A terrain region texture is 128 pixels across for 64 tiles, so each tile spans
     * TERRAIN_TEXELS_PER_TILE, 2 texels; renderTerrainPlane derives its UVs from both values.
     */
    private static final int TERRAIN_REGION_TEXTURE_SIZE = 128;
    private static final float TERRAIN_TEXELS_PER_TILE = 2.0F;

    /**
     * Horizontal limits in blocks, measured from the camera to an instance's bounds; renderPass
     * applies the architecture and decoration limits and lifts them inside the OSRS dimension.
     */
    static final int MAX_TERRAIN_RENDER_DISTANCE = 96;
    static final int MAX_UPPER_PLANE_RENDER_DISTANCE = 48;
    static final int MAX_ARCHITECTURE_RENDER_DISTANCE = 96;
    static final int MAX_DECORATION_RENDER_DISTANCE = 48;
    /**
     * Past 32 blocks an instance keeps its rest pose; only Crondis spear and sarcophagus objects
     * animate beyond it.
     */
    private static final int MAX_ANIMATION_RENDER_DISTANCE = 32;

    /**
     * Empty alpha array meaning no per-frame face alphas; emitGeometryPass uses animated alphas
     * only when the array length equals the face count, so each face's own alpha applies instead.
     */
    private static final byte[] NO_FACE_ALPHAS = new byte[0];
    /**
     * Block-atlas sprites by cache texture id, with key -1 holding the white sprite used for
     * untextured faces.
     */
    private static final Map<Integer, TextureAtlasSprite> CACHE_SPRITES = new ConcurrentHashMap<>();
    /**
     * Atlas UVs per geometry, six floats per face; weak keys let an entry go once its geometry is
     * no longer referenced, and the synchronized wrapper guards the WeakHashMap across threads.
     */
    private static final Map<OsrsObjectAsset.Geometry, float[]> PREPARED_FACE_UVS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Flipped once by compareAndSet so only the first instance that passes culling writes the
     * diagnostic log line.
     */
    private static final AtomicBoolean FIRST_RENDER_LOGGED =
            new AtomicBoolean();
    /**
     * Instance passes, chosen from the location type by belongsToPass.
     */
    private static final int PASS_STRUCTURAL_WALLS = 0;
    private static final int PASS_ARCHITECTURE_OBJECTS = 1;
    private static final int PASS_GROUND_DECORATIONS = 2;
    /**
     * Geometry passes in the order emitGeometry iterates them: culled opaque, no-cull opaque,
     * translucent.
     */
    static final int GEOMETRY_OPAQUE_CULLED = 0;
    static final int GEOMETRY_OPAQUE_DOUBLE_SIDED = 1;
    static final int GEOMETRY_TRANSLUCENT = 2;
    /**
     * Face subsets chosen by belongsToFacePart: every face, below or above a split height, the
     * fixed part and two leaves of a Tempoross cabin door, and a chest base under a split height.
     */
    private static final int FACE_PART_ALL = 0;
    private static final int FACE_PART_BASE = 1;
    private static final int FACE_PART_TOP = 2;
    private static final int FACE_PART_DOOR_STATIC = 3;
    private static final int FACE_PART_DOOR_NEGATIVE = 4;
    private static final int FACE_PART_DOOR_POSITIVE = 5;
    private static final int FACE_PART_CHEST_BASE = 6;

    private OsrsMapAssetRenderer() {
    }

    /**
     * Renders one cache object on its own. The object is centered
     * horizontally and placed on y=0.
     */
    public static boolean renderStandaloneObject(int objectId, int locationType, float animationTime,
                                                 float yaw, PoseStack poseStack, MultiBufferSource bufferSource,
                                                 int packedLight) {
        // Unit scale with the object resting on its lowest point rather than centred vertically.
        return renderStandaloneObject(objectId, locationType, animationTime, yaw, 1.0F, false,
                poseStack, bufferSource, packedLight);
    }

    /** Renders one cache object with the given scale and optional vertical centering. */
    public static boolean renderStandaloneObject(int objectId, int locationType, float animationTime,
                                                 float yaw, float scale, boolean centerVertically,
                                                 PoseStack poseStack, MultiBufferSource bufferSource,
                                                 int packedLight) {
        // Uses load rather than cached; a null asset or missing geometry returns false before the
        // pose stack is touched.
        OsrsObjectAsset asset = OsrsObjectAssetLoader.load(
                Minecraft.getInstance().getResourceManager(),
                objectId
        );
        if (asset == null) {
            return false;
        }
        OsrsObjectAsset.Geometry geometry = asset.geometryFor(locationType);
        if (geometry == null) {
            return false;
        }

        // Phase 0 keeps every standalone copy of an object animating in step; without a frame the
        // rest positions and the faces' own alphas are used.
        OsrsObjectAsset.AnimationFrame animationFrame = geometry.frameAt(animationTime, 0);
        float[] positions = animationFrame == null ? geometry.positions() : animationFrame.positions();
        byte[] faceAlphas = animationFrame == null ? NO_FACE_ALPHAS : animationFrame.faceAlphas();
        OsrsObjectAsset.Bounds bounds = geometry.bounds();
        // The centre is in model units: each vertex is translated first, then rotated, then
        // scaled, so the model turns about its own centre. Example: X bounds -0.5..1.5 give
        // centerX 0.5, so the model shifts by -0.5 before rotating.
        double centerX = (bounds.minX() + bounds.maxX()) * 0.5D;
        double centerY = centerVertically ? (bounds.minY() + bounds.maxY()) * 0.5D : bounds.minY();
        double centerZ = (bounds.minZ() + bounds.maxZ()) * 0.5D;

        poseStack.pushPose();
        poseStack.scale(scale, scale, scale);
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.translate(-centerX, -centerY, -centerZ);
        // With doubleSided true emitGeometry draws the no-cull opaque pass and the translucent
        // pass; a packed light of 0 is replaced by full brightness, 0xF000F0.
        emitGeometry(
                geometry,
                positions,
                faceAlphas,
                objectId,
                locationType,
                true,
                poseStack.last(),
                bufferSource,
                packedLight == 0 ? 0xF000F0 : packedLight
        );
        poseStack.popPose();
        return true;
    }

    /**
     * Per-geometry caches for sailing hulls and parts: visible-face bounds, the support pivot and
     * the water-mask outline, each computed once per geometry by computeIfAbsent.
     */
    private static final Map<OsrsObjectAsset.Geometry, OsrsObjectAsset.Bounds> SAILING_ANCHORS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<OsrsObjectAsset.Geometry, Vec3> SAILING_SUPPORTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<OsrsObjectAsset.Geometry, List<SailingHullWaterMask.Point>> SAILING_WATER_MASKS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * repeatedAtlasCoordinate maps a cache UV as (u + 1) / 4, so the range -1..3 spans one sprite.
     */
    private static final float CACHE_TEXTURE_REPEAT_TILES = 4.0F;
    private static final float CACHE_TEXTURE_REPEAT_BIAS = 1.0F;

    /**
     * Pivot at the center of the footprint of the hull's lowest 15% of
     * visible vertices, in the scaled sailing units.
     */
    private static Vec3 sailingSupport(OsrsObjectAsset.Geometry geometry) {
        // The anchor bounds are computed fresh here; renderSailingMounted caches the resulting
        // pivot in SAILING_SUPPORTS instead.
        OsrsObjectAsset.Bounds anchor = sailingAnchor(geometry);
        // Only vertices at or below 15% of the visible height count. Example: minY 0 and maxY 200
        // give a floor of 30, so a vertex at y 30 counts and one at 31 does not.
        float exclusionFloor = anchor.minY() + (anchor.maxY() - anchor.minY()) * 0.15F;
        float minX = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (OsrsObjectAsset.Face face : geometry.faces()) {
            // Alpha 0 faces are invisible and ignored, as in sailingAnchor.
            if (face.alpha() == 0) {
                continue;
            }
            for (int vertex : new int[]{face.first(), face.second(), face.third()}) {
                int offset = vertex * 3;
                if (geometry.positions()[offset + 1] > exclusionFloor) {
                    continue;
                }
                minX = Math.min(minX, geometry.positions()[offset]);
                maxX = Math.max(maxX, geometry.positions()[offset]);
                minZ = Math.min(minZ, geometry.positions()[offset + 2]);
                maxZ = Math.max(maxZ, geometry.positions()[offset + 2]);
            }
        }
        // Dividing the X and Z sums by 6 is the midpoint divided by 3, and minY is divided by 4,
        // matching the 1/3, 1/4, 1/3 mounting scale. Example: X from -60 to 120 gives 60 / 6 = 10
        // blocks. If no vertex qualifies, the infinities sum to NaN and renderSailingMounted
        // rejects the pivot.
        return new Vec3((minX + maxX) / 6.0F, anchor.minY() / 4.0F, (minZ + maxZ) / 6.0F);
    }

    /**
     * Renders a sailing object around the given pivot, or around the hull's
     * own support pivot when none is supplied.
     */
    public static boolean renderSailingMounted(int objectId, float time, float yaw, Vec3 nativePivot,
                                               PoseStack pose, MultiBufferSource buffers, int light) {
        OsrsObjectAsset asset = OsrsObjectAssetLoader.load(
                Minecraft.getInstance().getResourceManager(),
                objectId
        );
        // Sailing objects always use location type 10.
        OsrsObjectAsset.Geometry geometry = asset == null ? null : asset.geometryFor(10);
        if (geometry == null) {
            return false;
        }
        // A supplied pivot is used as is, in scaled block units; the computed support is cached
        // per geometry.
        Vec3 pivot = nativePivot == null
                ? SAILING_SUPPORTS.computeIfAbsent(geometry, OsrsMapAssetRenderer::sailingSupport)
                : nativePivot;
        // Only X is checked, since a hull with no qualifying vertices gives a NaN X.
        if (!Double.isFinite(pivot.x)) {
            return false;
        }
        // A negative time requests the rest pose.
        OsrsObjectAsset.AnimationFrame frame = time < 0.0F ? null : geometry.frameAt(time, 0);
        pose.pushPose();
        // Vertices are scaled first, then shifted by the pivot, then rotated, so the pivot is in
        // scaled block units and the hull turns about it.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.translate(-pivot.x, -pivot.y, -pivot.z);
        pose.scale(1.0F / 3.0F, 1.0F / 4.0F, 1.0F / 3.0F);
        emitGeometry(
                geometry,
                frame == null ? geometry.positions() : frame.positions(),
                frame == null ? NO_FACE_ALPHAS : frame.faceAlphas(),
                objectId,
                10,
                true,
                pose.last(),
                buffers,
                light == 0 ? 0xF000F0 : light
        );
        pose.popPose();
        return true;
    }

    /**
     * Masks water inside the hull's outline, fan-triangulated at the deck
     * height.
     */
    public static void renderSailingWaterMask(int hullObject, double deckY, PoseStack pose,
                                               MultiBufferSource buffers) {
        OsrsObjectAsset asset = OsrsObjectAssetLoader.load(
                Minecraft.getInstance().getResourceManager(),
                hullObject
        );
        OsrsObjectAsset.Geometry geometry = asset == null ? null : asset.geometryFor(10);
        if (geometry == null) {
            return;
        }
        // The outline is computed once per geometry; fewer than three points cannot form a
        // triangle, so nothing is drawn.
        List<SailingHullWaterMask.Point> outline = SAILING_WATER_MASKS.computeIfAbsent(
                geometry,
                SailingHullWaterMask::outline
        );
        if (outline.size() < 3) {
            return;
        }
        OsrsObjectAsset.Bounds bounds = SAILING_ANCHORS.computeIfAbsent(
                geometry,
                OsrsMapAssetRenderer::sailingAnchor
        );
        // The outline is centred on the middle of the visible bounds, the same horizontal origin
        // renderSailingPart uses, and divided by 3 to match the horizontal sailing scale.
        float cx = (bounds.minX() + bounds.maxX()) * 0.5F;
        float cz = (bounds.minZ() + bounds.maxZ()) * 0.5F;
        // The mask sits 0.02 above the deck but never lower than 0.09.
        float y = (float) Math.max(0.09D, deckY + 0.02D);
        VertexConsumer consumer = buffers.getBuffer(RenderType.waterMask());
        // Fan triangulation from the first point: n points give n - 2 triangles. Each is written
        // as four vertices with the last repeated, since the water-mask type takes quads, in the
        // order anchor, third, second.
        SailingHullWaterMask.Point anchor = outline.get(0);
        for (int i = 1; i < outline.size() - 1; i++) {
            SailingHullWaterMask.Point second = outline.get(i);
            SailingHullWaterMask.Point third = outline.get(i + 1);
            consumer.addVertex(pose.last(), (anchor.x() - cx) / 3.0F, y, (anchor.z() - cz) / 3.0F);
            consumer.addVertex(pose.last(), (third.x() - cx) / 3.0F, y, (third.z() - cz) / 3.0F);
            consumer.addVertex(pose.last(), (second.x() - cx) / 3.0F, y, (second.z() - cz) / 3.0F);
            consumer.addVertex(pose.last(), (second.x() - cx) / 3.0F, y, (second.z() - cz) / 3.0F);
        }
    }

    /**
     * Bounds of only the vertices used by visible faces, so vertices that belong to no face or
     * only to alpha-0 faces do not widen them. With no visible faces every bound stays infinite,
     * which renderSailingPart detects through minX.
     */
    private static OsrsObjectAsset.Bounds sailingAnchor(OsrsObjectAsset.Geometry geometry) {
        float[] positions = geometry.positions();
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (OsrsObjectAsset.Face face : geometry.faces()) {
            if (face.alpha() == 0) {
                continue;
            }
            for (int vertex : new int[]{face.first(), face.second(), face.third()}) {
                int offset = vertex * 3;
                minX = Math.min(minX, positions[offset]);
                maxX = Math.max(maxX, positions[offset]);
                minY = Math.min(minY, positions[offset + 1]);
                maxY = Math.max(maxY, positions[offset + 1]);
                minZ = Math.min(minZ, positions[offset + 2]);
                maxZ = Math.max(maxZ, positions[offset + 2]);
            }
        }
        return new OsrsObjectAsset.Bounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Draws a sailing part placed relative to another object's visible bounds so separate parts
     * share one origin: centred on the anchor horizontally and, with groundAnchor, resting on the
     * anchor's lowest visible point. Returns false if either asset or geometry is missing or the
     * anchor has no visible faces.
     */
    public static boolean renderSailingPart(int objectId, int anchorObjectId, float animationTime, float yaw,
                                            boolean groundAnchor, PoseStack poseStack,
                                            MultiBufferSource bufferSource, int packedLight) {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        OsrsObjectAsset asset = OsrsObjectAssetLoader.load(resources, objectId);
        OsrsObjectAsset anchor = OsrsObjectAssetLoader.load(resources, anchorObjectId);
        if (asset == null || anchor == null) {
            return false;
        }
        OsrsObjectAsset.Geometry geometry = asset.geometryFor(10);
        OsrsObjectAsset.Geometry anchorGeometry = anchor.geometryFor(10);
        if (geometry == null || anchorGeometry == null) {
            return false;
        }
        OsrsObjectAsset.AnimationFrame frame = animationTime < 0.0F
                ? null
                : geometry.frameAt(animationTime, 0);
        OsrsObjectAsset.Bounds bounds = SAILING_ANCHORS.computeIfAbsent(
                anchorGeometry,
                OsrsMapAssetRenderer::sailingAnchor
        );
        if (!Float.isFinite(bounds.minX())) {
            return false;
        }

        poseStack.pushPose();
        // Vertices are translated first, then rotated, then scaled, so the anchor centre is
        // subtracted in model units; X and Z share the 1/3 factor, so scaling after the Y rotation
        // does not distort the part.
        poseStack.scale(1.0F / 3.0F, 1.0F / 4.0F, 1.0F / 3.0F);
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.translate(
                -(bounds.minX() + bounds.maxX()) * 0.5D,
                groundAnchor ? -bounds.minY() : 0.0D,
                -(bounds.minZ() + bounds.maxZ()) * 0.5D
        );
        emitGeometry(
                geometry,
                frame == null ? geometry.positions() : frame.positions(),
                frame == null ? NO_FACE_ALPHAS : frame.faceAlphas(),
                objectId,
                10,
                true,
                poseStack.last(),
                bufferSource,
                packedLight == 0 ? 0xF000F0 : packedLight
        );
        poseStack.popPose();
        return true;
    }

    /**
     * Renders the faces lying entirely at or above the split height rotated
     * by the top yaw; all other faces stay fixed.
     */
    public static boolean renderStandaloneObjectWithRotatingTop(int objectId, int locationType,
                                                                float animationTime, float topYaw,
                                                                float scale, boolean centerVertically,
                                                                float topMinimumHeight,
                                                                PoseStack poseStack,
                                                                MultiBufferSource bufferSource,
                                                                int packedLight) {
        OsrsObjectAsset asset = OsrsObjectAssetLoader.load(
                Minecraft.getInstance().getResourceManager(),
                objectId
        );
        if (asset == null) {
            return false;
        }
        OsrsObjectAsset.Geometry geometry = asset.geometryFor(locationType);
        if (geometry == null) {
            return false;
        }
        OsrsObjectAsset.AnimationFrame animationFrame = geometry.frameAt(animationTime, 0);
        float[] positions = animationFrame == null ? geometry.positions() : animationFrame.positions();
        byte[] faceAlphas = animationFrame == null ? NO_FACE_ALPHAS : animationFrame.faceAlphas();
        OsrsObjectAsset.Bounds bounds = geometry.bounds();
        double centerX = (bounds.minX() + bounds.maxX()) * 0.5D;
        double centerY = centerVertically ? (bounds.minY() + bounds.maxY()) * 0.5D : bounds.minY();
        double centerZ = (bounds.minZ() + bounds.maxZ()) * 0.5D;
        // The split is measured up from the bottom of the bounds and never below it. Example: minY
        // 0 and topMinimumHeight 1.5 rotate only faces lying entirely at or above 1.5; a height of
        // 0 or less puts every rest-pose face in the top.
        float splitY = bounds.minY() + Math.max(0.0F, topMinimumHeight);
        int light = packedLight == 0 ? 0xF000F0 : packedLight;
        // The base is drawn with yaw 0 so it stays fixed; both parts share one centre so they line
        // up.
        renderStandalonePart(
                geometry,
                positions,
                faceAlphas,
                objectId,
                locationType,
                scale,
                0.0F,
                centerX,
                centerY,
                centerZ,
                FACE_PART_BASE,
                splitY,
                poseStack,
                bufferSource,
                light
        );
        renderStandalonePart(
                geometry,
                positions,
                faceAlphas,
                objectId,
                locationType,
                scale,
                topYaw,
                centerX,
                centerY,
                centerZ,
                FACE_PART_TOP,
                splitY,
                poseStack,
                bufferSource,
                light
        );
        return true;
    }

    /**
     * Same transform order as renderStandaloneObject, restricted to one face part.
     */
    private static void renderStandalonePart(OsrsObjectAsset.Geometry geometry,
                                             float[] positions,
                                             byte[] faceAlphas,
                                             int objectId,
                                             int locationType,
                                             float scale,
                                             float yaw,
                                             double centerX,
                                             double centerY,
                                             double centerZ,
                                             int facePart,
                                             float splitY,
                                             PoseStack poseStack,
                                             MultiBufferSource bufferSource,
                                             int packedLight) {
        poseStack.pushPose();
        poseStack.scale(scale, scale, scale);
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.translate(-centerX, -centerY, -centerZ);
        emitGeometry(
                geometry,
                positions,
                faceAlphas,
                objectId,
                locationType,
                true,
                poseStack.last(),
                bufferSource,
                packedLight,
                facePart,
                splitY
        );
        poseStack.popPose();
    }

    /**
     * Draws all four planes of terrain for the anchor's section with no offset or rotation, and
     * adds water and lava only for exact distant terrain; positions are relative to the anchor in
     * the caller's pose.
     */
    static void bakeDistantTerrain(BlockPos anchor, boolean exactDistantTerrain, PoseStack poseStack,
                                   MultiBufferSource bufferSource) {
        for (int plane = 0; plane < 4; plane++) {
            renderTerrainPlane(anchor, plane, poseStack.last(), bufferSource);
        }
        if (exactDistantTerrain) {
            renderDistantFluids(anchor, poseStack.last(), bufferSource);
        }
    }

    /**
     * A camera 4096 blocks away in X and Z with no frustum and an unlimited distance means
     * distance and frustum tests never drop an instance, and every instance except sarcophagus and
     * Crondis spear objects is baked in its rest frame. The pose is not moved to the anchor here.
     */
    static void bakeDistantObjects(OsrsMapAssetBlockEntity blockEntity, PoseStack poseStack,
                                   MultiBufferSource bufferSource) {
        BlockPos anchor = blockEntity.getBlockPos();
        Vec3 distantCamera = new Vec3(anchor.getX() + 4096, 0.0D, anchor.getZ() + 4096);
        // Decorations, then architecture, then walls; the culled opaque pass is left out because
        // renderInstance returns at once for it.
        for (int pass : new int[]{
                PASS_GROUND_DECORATIONS,
                PASS_ARCHITECTURE_OBJECTS,
                PASS_STRUCTURAL_WALLS
        }) {
            for (int geometryPass = GEOMETRY_OPAQUE_DOUBLE_SIDED;
                    geometryPass <= GEOMETRY_TRANSLUCENT;
                    geometryPass++) {
                for (OsrsMapAssetBlockEntity.Instance instance : blockEntity.instances()) {
                    if (!isSuppressedInstance(blockEntity, instance)
                            && belongsToPass(instance.type(), pass)) {
                        renderInstance(
                                blockEntity,
                                0.0F,
                                poseStack,
                                bufferSource,
                                instance,
                                distantCamera,
                                null,
                                Integer.MAX_VALUE,
                                geometryPass
                        );
                    }
                }
            }
        }
    }

    /**
     * Water and lava tops for each 3x3-block tile whose origin lies in this 16-block section.
     * Example: anchor X 16 gives origins 18, 21, 24, 27 and 30; the last tile reaches 33, past the
     * section, and the next section starts at 33, so no tile is drawn twice.
     */
    private static void renderDistantFluids(BlockPos anchor, PoseStack.Pose pose, MultiBufferSource bufferSource) {
        Minecraft minecraft = Minecraft.getInstance();
        ResourceManager resources = minecraft.getResourceManager();
        for (int plane = 0; plane < 4; plane++) {
            for (int worldX = firstTileOriginAtOrAfter(anchor.getX());
                 worldX < anchor.getX() + 16;
                 worldX += 3) {
                for (int worldZ = firstTileOriginAtOrAfter(anchor.getZ());
                     worldZ < anchor.getZ() + 16;
                     worldZ += 3) {
                    int osrsX = OsrsMapData.osrsX(worldX);
                    int osrsY = OsrsMapData.osrsY(worldZ);
                    OsrsTerrainRegionLoader.Tile tile =
                            OsrsTerrainRegionLoader.tile(resources, plane, osrsX, osrsY);
                    // Only ground tiles that are lava or continuous water, and whose plane should
                    // render, are drawn here; renderTerrainPlane skips exactly those water and
                    // lava tiles.
                    if (tile == null || !tile.hasGround()) {
                        continue;
                    }
                    boolean lava = OsrsTerrainRegionLoader.isLava(tile);
                    if (!lava && !OsrsTerrainRegionLoader.isContinuousWater(
                            resources,
                            plane,
                            osrsX,
                            osrsY,
                            tile
                    )) {
                        continue;
                    }
                    if (!OsrsTerrainRegionLoader.shouldRenderPlane(
                            resources,
                            plane,
                            osrsX,
                            osrsY,
                            tile
                    )) {
                        continue;
                    }
                    TextureAtlasSprite sprite = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                            .apply(ResourceLocation.withDefaultNamespace(
                                    lava ? "block/lava_still" : "block/water_still"
                            ));
                    // Lava keeps its sprite colours; water is tinted by world position, with a
                    // fixed fallback colour when the lookup returns a negative value.
                    int rgb = lava
                            ? 0xFFFFFF
                            : OsrsWaterColors.color(new BlockPos(worldX, 0, worldZ));
                    if (rgb < 0) {
                        rgb = 0x39715F;
                    }
                    // Slightly below the floor height, relative to the anchor.
                    float y = OsrsTerrainRegionLoader.renderFloorY(
                            resources,
                            plane,
                            osrsX,
                            osrsY,
                            tile
                    ) - anchor.getY() - 0.125F;
                    // Lava is opaque with cutout; water uses the translucent type with alpha 220.
                    VertexConsumer consumer = bufferSource.getBuffer(
                            lava
                                    ? RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS)
                                    : RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS)
                    );
                    // Corners run NW (0, 0), NE (3, 0), SE (3, 3), SW (0, 3) in block offsets,
                    // with matching sprite UV corners; i of 1 or 2 is the east side and i of 2 or
                    // more the south.
                    for (int i = 0; i < 4; i++) {
                        boolean east = i == 1 || i == 2;
                        boolean south = i >= 2;
                        consumer.addVertex(
                                        pose,
                                        worldX - anchor.getX() + (east ? 3 : 0),
                                        y,
                                        worldZ - anchor.getZ() + (south ? 3 : 0)
                                )
                                .setColor(
                                        rgb >> 16 & 255,
                                        rgb >> 8 & 255,
                                        rgb & 255,
                                        lava ? 255 : 220
                                )
                                .setUv(
                                        east ? sprite.getU1() : sprite.getU0(),
                                        south ? sprite.getV1() : sprite.getV0()
                                )
                                .setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(0xF000F0)
                                .setNormal(pose, 0.0F, 1.0F, 0.0F);
                    }
                }
            }
        }
    }

    /**
     * Thin wrappers that fix the instance pass; the caller supplies the geometry pass.
     */
    static void renderStructuralWalls(OsrsMapAssetBlockEntity blockEntity, float partialTick,
                                      PoseStack poseStack, MultiBufferSource bufferSource,
                                      Vec3 camera, Frustum frustum, int geometryPass) {
        renderPass(
                blockEntity,
                partialTick,
                poseStack,
                bufferSource,
                camera,
                frustum,
                PASS_STRUCTURAL_WALLS,
                geometryPass
        );
    }

    static void renderArchitectureObjects(OsrsMapAssetBlockEntity blockEntity, float partialTick,
                                          PoseStack poseStack, MultiBufferSource bufferSource,
                                          Vec3 camera, Frustum frustum, int geometryPass) {
        renderPass(
                blockEntity,
                partialTick,
                poseStack,
                bufferSource,
                camera,
                frustum,
                PASS_ARCHITECTURE_OBJECTS,
                geometryPass
        );
    }

    static void renderDecorations(OsrsMapAssetBlockEntity blockEntity, float partialTick,
                                  PoseStack poseStack, MultiBufferSource bufferSource,
                                  Vec3 camera, Frustum frustum, int geometryPass) {
        renderPass(
                blockEntity,
                partialTick,
                poseStack,
                bufferSource,
                camera,
                frustum,
                PASS_GROUND_DECORATIONS,
                geometryPass
        );
    }

    /**
     * Outside the OSRS dimension walls and architecture stop at 96 blocks and decorations at 48;
     * inside it there is no distance limit.
     */
    private static void renderPass(OsrsMapAssetBlockEntity blockEntity, float partialTick,
                                   PoseStack poseStack, MultiBufferSource bufferSource,
                                   Vec3 camera, Frustum frustum, int pass, int geometryPass) {
        if (blockEntity.getLevel() == null) {
            return;
        }

        BlockPos anchor = blockEntity.getBlockPos();
        int maximumDistance = pass == PASS_GROUND_DECORATIONS
                ? MAX_DECORATION_RENDER_DISTANCE
                : MAX_ARCHITECTURE_RENDER_DISTANCE;
        if (blockEntity.getLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            maximumDistance = Integer.MAX_VALUE;
        }
        poseStack.pushPose();
        // Moves the origin to the anchor relative to the camera, so offsets in renderInstance are
        // anchor-relative.
        poseStack.translate(
                anchor.getX() - camera.x,
                anchor.getY() - camera.y,
                anchor.getZ() - camera.z
        );

        for (OsrsMapAssetBlockEntity.Instance instance : blockEntity.instances()) {
            if (isSuppressedInstance(blockEntity, instance)
                    || !belongsToPass(instance.type(), pass)) {
                continue;
            }
            // In terrain clones inside the Corrupted Gauntlet layout, object 36046 keeps the
            // architecture limit even where the limit would otherwise be lifted.
            renderInstance(
                    blockEntity,
                    partialTick,
                    poseStack,
                    bufferSource,
                    instance,
                    camera,
                    frustum,
                    blockEntity.isTerrainClone()
                            && CorruptedGauntletLayout.contains(anchor)
                            && instance.objectId() == 36046
                            ? MAX_ARCHITECTURE_RENDER_DISTANCE
                            : maximumDistance,
                    geometryPass
            );
        }
        poseStack.popPose();
    }

    /**
     * An instance is hidden when map data suppresses its id or when a live phase-one Verzik NPC
     * replaces it.
     */
    private static boolean isSuppressedInstance(OsrsMapAssetBlockEntity blockEntity,
                                                OsrsMapAssetBlockEntity.Instance instance) {
        if (OsrsMapData.isSuppressedStaticObject(instance.objectId())) {
            return true;
        }

        BlockPos anchor = blockEntity.getBlockPos();
        // Instance offsets are in half blocks, so x2, y2 and z2 are halved to get the world
        // position.
        double instanceX = anchor.getX() + instance.x2() / 2.0D;
        double instanceY = anchor.getY() + instance.y2() / 2.0D;
        double instanceZ = anchor.getZ() + instance.z2() / 2.0D;
        return isReplacedByVerzikPhaseOne(blockEntity, instance, instanceX, instanceY, instanceZ);
    }

    private static boolean isReplacedByVerzikPhaseOne(
            OsrsMapAssetBlockEntity blockEntity,
            OsrsMapAssetBlockEntity.Instance instance,
            double instanceX,
            double instanceY,
            double instanceZ
    ) {
        // Cache object 32736 is hidden while a live Verzik phase-one NPC is
        // nearby.
        if (instance.objectId() != 32736 || blockEntity.getLevel() == null) {
            return false;
        }
        // The search box reaches 12 blocks either side horizontally, 8 below and 32 above the
        // object.
        AABB search = new AABB(
                instanceX - 12.0D,
                instanceY - 8.0D,
                instanceZ - 12.0D,
                instanceX + 12.0D,
                instanceY + 32.0D,
                instanceZ + 12.0D
        );
        // Matches on the registry path of the NPC's entity type, so the namespace is not checked.
        return !blockEntity.getLevel().getEntitiesOfClass(
                OsrsNpcEntity.class,
                search,
                npc -> {
                    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
                    return npc.isAlive()
                            && id != null
                            && "verzik_phase1".equals(id.getPath());
                }
        ).isEmpty();
    }

    /**
     * Each location type lands in exactly one pass: 0-3 and 9 are walls, the rest of 0-21 are
     * architecture, and any other value, negatives included, is a decoration.
     */
    private static boolean belongsToPass(int locationType, int pass) {
        return switch (pass) {
            case PASS_STRUCTURAL_WALLS -> isStructuralWallType(locationType);
            case PASS_ARCHITECTURE_OBJECTS -> isArchitectureType(locationType)
                    && !isStructuralWallType(locationType);
            case PASS_GROUND_DECORATIONS -> !isArchitectureType(locationType);
            default -> false;
        };
    }

    /**
     * Per-instance steps: reward-room swaps, asset and geometry lookup, culling, pose setup,
     * animation, door and chest cases, then one geometry pass.
     */
    private static void renderInstance(OsrsMapAssetBlockEntity blockEntity, float partialTick,
                                       PoseStack poseStack, MultiBufferSource bufferSource,
                                       OsrsMapAssetBlockEntity.Instance instance,
                                       Vec3 camera, Frustum frustum, int maximumDistance,
                                       int geometryPass) {
        // Instances are always treated as double-sided, so the culled opaque pass returns
        // immediately.
        boolean doubleSided = true;
        if (geometryPass == GEOMETRY_OPAQUE_CULLED && doubleSided
                || geometryPass == GEOMETRY_OPAQUE_DOUBLE_SIDED && !doubleSided) {
            return;
        }
        // A non-null list replaces this instance with relocated ones, each drawn through this same
        // method; an empty list draws nothing.
        List<OsrsMapAssetBlockEntity.Instance> tobRewardInstances =
                TobRewardObjectSwap.relocatedInstances(blockEntity, instance);
        if (tobRewardInstances != null) {
            for (OsrsMapAssetBlockEntity.Instance relocated : tobRewardInstances) {
                renderInstance(
                        blockEntity,
                        partialTick,
                        poseStack,
                        bufferSource,
                        relocated,
                        camera,
                        frustum,
                        maximumDistance,
                        geometryPass
                );
            }
            return;
        }
        // For CoX completion objects the open state of their control door picks the rendered id; a
        // negative id hides the instance.
        boolean coxCompletionState = CoxRewardObjectSwap.isCompletionObject(instance.objectId())
                && instance.door()
                && isDoorOpen(blockEntity, instance);
        int renderedObjectId = CoxRewardObjectSwap.renderedObjectId(
                instance.objectId(),
                coxCompletionState
        );
        if (renderedObjectId < 0) {
            return;
        }
        // Uses cached rather than load on this per-frame path; a null result skips the instance
        // for this frame.
        OsrsObjectAsset asset = OsrsObjectAssetLoader.cached(
                Minecraft.getInstance().getResourceManager(),
                renderedObjectId
        );
        if (asset == null) {
            return;
        }
        OsrsObjectAsset.Geometry geometry = asset.geometryFor(instance.type());
        if (geometry == null) {
            return;
        }
        // Non-clone instances pass their geometry through OsrsGroundDecorationContour, which may
        // return a different geometry for this position; terrain clones keep the cached one.
        if (!blockEntity.isTerrainClone()) {
            geometry = OsrsGroundDecorationContour.geometry(
                    Minecraft.getInstance().getResourceManager(),
                    blockEntity.getBlockPos(),
                    instance,
                    geometry
            );
        }
        // Culling uses world-space bounds that already include orientation, offsets and room for
        // door, spear and chest movement.
        AABB bounds = instanceBounds(blockEntity.getBlockPos(), instance, geometry);
        if (FortisColosseumHall.intersectsCacheMask(bounds)) {
            // Objects overlapping the Fortis hall cache mask are not drawn.
            return;
        }
        // Distance is horizontal only, from the camera to the nearest point of the bounds,
        // compared squared; the double cast stops Integer.MAX_VALUE squared from overflowing int.
        double distanceSquared = horizontalDistanceSquared(bounds, camera);
        if (distanceSquared > (double) maximumDistance * maximumDistance) {
            return;
        }
        // A null frustum, as when baking, skips the visibility test.
        if (frustum != null && !frustum.isVisible(bounds)) {
            return;
        }
        if (FIRST_RENDER_LOGGED.compareAndSet(false, true)) {
            AnotherScape.LOGGER.info(
                    "OSRS cache-object renderer active: anchor={} instances={} object={} type={} vertices={} triangles={}",
                    blockEntity.getBlockPos(),
                    blockEntity.instances().size(),
                    instance.objectId(),
                    instance.type(),
                    geometry.positions().length / 3,
                    geometry.faces().length
            );
        }

        BlockPos anchor = blockEntity.getBlockPos();
        // instanceBounds uses the same offsets; a change here must be matched there or culling
        // will not agree with what is drawn.
        double offsetX = instance.x2() / 2.0D
                + RaidChestAnimationGeometry.sarcophagusRenderOffsetX(instance.objectId());
        double offsetY = instance.y2() / 2.0D
                + grandExchangeBoothRenderOffsetY(instance.objectId());
        double offsetZ = instance.z2() / 2.0D
                + RaidChestAnimationGeometry.sarcophagusRenderOffsetZ(instance.objectId());
        int renderOrientation = renderOrientation(anchor, instance);
        // Objects are lit at full brightness unless cave buffers take over below.
        int light = 0xF000F0;
        if (!blockEntity.isTerrainClone()) {
            // The cave test uses the instance's horizontal position; the replacement bufferSource
            // applies to the rest of this instance only.
            if (OsrsCaveLighting.isCave(
                    blockEntity.getLevel(),
                    anchor.getX() + offsetX,
                    anchor.getZ() + offsetZ
            )) {
                // Objects inside caves draw through cave-lit buffers.
                bufferSource = OsrsCaveLighting.buffers(
                        blockEntity.getLevel(),
                        anchor,
                        poseStack.last().pose(),
                        bufferSource,
                        instance.objectId()
                );
            }
        }
        boolean crondisSpear = ToaRaidFlow.isCrondisSpearObject(instance.objectId());
        poseStack.pushPose();
        // Move to the instance, turn by quarter turns, stretch Y, then shift along X; because the
        // shifts come last in the stack, wall outsets and spear retraction move along the object's
        // own X axis before it is rotated.
        poseStack.translate(
                offsetX,
                offsetY + (crondisSpear
                        ? ToaRaidFlow.crondisSpearRenderOffsetY()
                        : 0.0D),
                offsetZ
        );
        poseStack.mulPose(Axis.YP.rotationDegrees(-90.0F * renderOrientation));
        poseStack.scale(
                1.0F,
                TzHaarMapGeometry.groundDetailScaleY(
                        instance.objectId(),
                        instance.type()
                ),
                1.0F
        );
        double wallDecorationOutset = OsrsWallDecorationPlacement.outset(instance.type());
        if (wallDecorationOutset > 0.0D) {
            // Wall decorations are shifted by their outset along local X.
            poseStack.translate(-wallDecorationOutset, 0.0D, 0.0D);
        }
        // Animation time is in game ticks, with the partial tick for smooth playback.
        double animationTime = blockEntity.getLevel().getGameTime() + partialTick;
        if (crondisSpear) {
            // The spear's retraction depends on its OSRS Y row, derived from its world Z.
            int osrsY = OsrsMapData.osrsY((int) Math.floor(
                    blockEntity.getBlockPos().getZ() + offsetZ
            ));
            poseStack.translate(
                    ToaRaidFlow.crondisSpearRetraction(animationTime, osrsY),
                    0.0D,
                    0.0D
            );
        }
        // A per-instance phase from the id, half-block position and orientation, so identical
        // nearby objects do not animate in lockstep.
        int animationPhase = 31 * instance.objectId()
                + 17 * instance.x2()
                + 13 * instance.y2()
                + 7 * instance.z2()
                + instance.orientation();
        OsrsObjectAsset.AnimationFrame animationFrame = null;
        // Sarcophagi play a one-shot animation from their own start time at any distance; other
        // objects animate only within 32 blocks, except the Crondis spear.
        boolean sarcophagus = ToaRewardRoom.isSarcophagusObject(instance.objectId());
        if (sarcophagus) {
            animationFrame = oneShotSarcophagusFrame(
                    geometry,
                    RaidChestClientAnimation.elapsed(
                            instance.objectId(),
                            animationTime
                    ),
                    instance.objectId()
            );
        } else if (crondisSpear
                || distanceSquared
                        <= (double) MAX_ANIMATION_RENDER_DISTANCE * MAX_ANIMATION_RENDER_DISTANCE) {
            animationFrame = geometry.frameAt(
                    animationTime,
                    animationPhase
            );
        }
        float[] renderPositions = animationFrame == null
                ? geometry.positions()
                : animationFrame.positions();
        byte[] renderFaceAlphas = animationFrame == null
                ? NO_FACE_ALPHAS
                : animationFrame.faceAlphas();
        // Doors open from their control block, except CoX completion objects, whose open state
        // picks the rendered id above, and Wintertodt entrance objects, which are never swung
        // here.
        boolean openDoor = instance.door()
                && !CoxRewardObjectSwap.isCompletionObject(instance.objectId())
                && !WintertodtEntrance.isObject(instance.objectId())
                && isDoorOpen(blockEntity, instance);
        // Tempoross cabin doors draw a fixed part and two leaves and return, skipping the
        // whole-door rotation.
        if (openDoor && OsrsDoorSwing.isTemporossCabinDoor(instance.objectId())) {
            renderTemporossCabinDoor(
                    geometry,
                    renderPositions,
                    renderFaceAlphas,
                    renderedObjectId,
                    instance.type(),
                    doubleSided,
                    poseStack,
                    bufferSource,
                    light,
                    geometryPass
            );
            poseStack.popPose();
            return;
        }
        if (openDoor) {
            // Other open doors turn as a whole by a quarter turn about a hinge taken from the
            // model's footprint.
            rotateOpenDoor(poseStack, geometry, doorOpensPositive(blockEntity, instance));
        }
        // An opening ToA player chest draws through renderOpenToaRewardChest and returns; a closed
        // one falls through to the normal path.
        if (ToaRewardRoom.isPlayerChestObject(instance.objectId())) {
            float openness = RaidChestClientAnimation.openness(
                    instance.objectId(),
                    animationTime
            );
            if (openness > 0.0F) {
                renderOpenToaRewardChest(
                        geometry,
                        renderPositions,
                        renderFaceAlphas,
                        renderedObjectId,
                        instance.type(),
                        doubleSided,
                        poseStack,
                        bufferSource,
                        light,
                        geometryPass
                );
                poseStack.popPose();
                return;
            }
        }
        // RaidChestAnimationGeometry may substitute positions depending on whether this is the
        // translucent pass.
        float[] passPositions = RaidChestAnimationGeometry.positionsForPass(
                geometry,
                renderPositions,
                renderedObjectId,
                geometryPass == GEOMETRY_TRANSLUCENT
        );
        emitGeometryPass(
                geometry,
                passPositions,
                renderFaceAlphas,
                renderedObjectId,
                instance.type(),
                doubleSided,
                poseStack.last(),
                bufferSource,
                light,
                geometryPass
        );
        poseStack.popPose();
    }

    /**
     * World-space box matching renderInstance's transforms. Turning by -90 degrees per step maps a
     * model point (x, z) to (-z, x) for orientation 1, (-x, -z) for 2 and (z, -x) for 3, applied
     * to the min and max. Example: X 0..1 and Z -0.25..0.25 at orientation 1 give X -0.25..0.25
     * and Z 0..1.
     */
    private static AABB instanceBounds(BlockPos anchor, OsrsMapAssetBlockEntity.Instance instance,
                                       OsrsObjectAsset.Geometry geometry) {
        OsrsObjectAsset.Bounds source = geometry.bounds();
        // The outset is taken off X before rotating, as renderInstance shifts along local X.
        double wallDecorationOutset = OsrsWallDecorationPlacement.outset(instance.type());
        double sourceMinimumX = source.minX() - wallDecorationOutset;
        double sourceMaximumX = source.maxX() - wallDecorationOutset;
        double minimumX;
        double maximumX;
        double minimumZ;
        double maximumZ;
        switch (renderOrientation(anchor, instance)) {
            case 1 -> {
                minimumX = -source.maxZ();
                maximumX = -source.minZ();
                minimumZ = sourceMinimumX;
                maximumZ = sourceMaximumX;
            }
            case 2 -> {
                minimumX = -sourceMaximumX;
                maximumX = -sourceMinimumX;
                minimumZ = -source.maxZ();
                maximumZ = -source.minZ();
            }
            case 3 -> {
                minimumX = source.minZ();
                maximumX = source.maxZ();
                minimumZ = -sourceMaximumX;
                maximumZ = -sourceMinimumX;
            }
            default -> {
                minimumX = sourceMinimumX;
                maximumX = sourceMaximumX;
                minimumZ = source.minZ();
                maximumZ = source.maxZ();
            }
        }
        double originX = anchor.getX() + instance.x2() / 2.0D
                + RaidChestAnimationGeometry.sarcophagusRenderOffsetX(instance.objectId());
        double originY = anchor.getY() + instance.y2() / 2.0D
                + grandExchangeBoothRenderOffsetY(instance.objectId())
                + (ToaRaidFlow.isCrondisSpearObject(instance.objectId())
                        ? ToaRaidFlow.crondisSpearRenderOffsetY()
                        : 0.0D);
        double originZ = anchor.getZ() + instance.z2() / 2.0D
                + RaidChestAnimationGeometry.sarcophagusRenderOffsetZ(instance.objectId());
        // Only the Y bounds are scaled, as renderInstance scales only Y.
        float scaleY = TzHaarMapGeometry.groundDetailScaleY(
                instance.objectId(),
                instance.type()
        );
        // A quarter-block margin on every side.
        AABB bounds = new AABB(
                originX + minimumX,
                originY + source.minY() * scaleY,
                originZ + minimumZ,
                originX + maximumX,
                originY + source.maxY() * scaleY,
                originZ + maximumZ
        ).inflate(0.25D);
        if (instance.door()) {
            // Open doors may swing to either side; keep every rotated pose
            // inside the bounds.
            double swing = Math.max(maximumX - minimumX, maximumZ - minimumZ);
            // Example: a door 1 wide and 0.25 deep grows by 1 on each horizontal side.
            bounds = bounds.inflate(swing, 0.0D, swing);
        }
        // Retraction runs along local X, which orientation may turn onto world Z, so both
        // horizontal axes grow by the full travel.
        if (ToaRaidFlow.isCrondisSpearObject(instance.objectId())) {
            double travel = ToaRaidFlow.crondisSpearMaximumRetraction();
            bounds = bounds.inflate(travel, 0.0D, travel);
        }
        if (ToaRewardRoom.isPlayerChestObject(instance.objectId())) {
            // Leave room for the opening lid.
            double swing = source.maxZ() - source.minZ();
            bounds = bounds.inflate(
                    swing,
                    source.maxY() - source.minY(),
                    swing
            );
        }
        return bounds;
    }

    /** Vertical render offset for Grand Exchange booth objects. */
    static double grandExchangeBoothRenderOffsetY(int objectId) {
        return switch (objectId) {
            // These booth ids move down 2.5 blocks; instanceBounds applies the same shift.
            case 10059, 10060, 10061, 10062, 30389 -> -2.5D;
            default -> 0.0D;
        };
    }

    /**
     * Render orientation of an instance, as adjusted for the Fortis
     * Colosseum entrance at its OSRS tile.
     */
    private static int renderOrientation(
            BlockPos anchor,
            OsrsMapAssetBlockEntity.Instance instance
    ) {
        // The half-block origin is floored to whole blocks before converting to OSRS tile
        // coordinates.
        double originX = anchor.getX() + instance.x2() / 2.0D;
        double originZ = anchor.getZ() + instance.z2() / 2.0D;
        return FortisColosseumEntrance.renderOrientation(
                instance.objectId(),
                OsrsMapData.osrsX((int) Math.floor(originX)),
                OsrsMapData.osrsY((int) Math.floor(originZ)),
                instance.orientation()
        );
    }

    /**
     * While a chest is open, opaque passes draw only faces whose centroid lies below 53% of the
     * model height, and the translucent pass draws its faces unchanged. Example: Y bounds 0..2
     * split at 1.06.
     */
    private static void renderOpenToaRewardChest(
            OsrsObjectAsset.Geometry geometry,
            float[] positions,
            byte[] animatedFaceAlphas,
            int objectId,
            int locationType,
            boolean doubleSided,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int geometryPass
    ) {
        if (geometryPass == GEOMETRY_TRANSLUCENT) {
            emitGeometryPass(
                    geometry,
                    positions,
                    animatedFaceAlphas,
                    objectId,
                    locationType,
                    doubleSided,
                    poseStack.last(),
                    bufferSource,
                    light,
                    geometryPass
            );
            return;
        }

        OsrsObjectAsset.Bounds bounds = geometry.bounds();
        float height = bounds.maxY() - bounds.minY();
        float splitY = bounds.minY() + height * 0.53F;
        emitGeometryPass(
                geometry,
                positions,
                animatedFaceAlphas,
                objectId,
                locationType,
                doubleSided,
                poseStack.last(),
                bufferSource,
                light,
                geometryPass,
                FACE_PART_CHEST_BASE,
                splitY
        );
    }

    /**
     * Walks frame durations to find the frame for the elapsed tick count, each frame lasting at
     * least one tick. Example: durations 2, 3, 1 and 4.7 elapsed give tick 4; after the first
     * frame 2 remain, under 3, so the second frame. From 6 ticks on it is finished; negative time
     * shows the first frame.
     */
    private static OsrsObjectAsset.AnimationFrame oneShotSarcophagusFrame(
            OsrsObjectAsset.Geometry geometry,
            float elapsedTicks,
            int objectId
    ) {
        OsrsObjectAsset.AnimationFrame[] frames = geometry.animationFrames();
        if (frames.length == 0) {
            return null;
        }
        OsrsObjectAsset.AnimationFrame restFrame = frames[0];
        if (elapsedTicks < 0.0F) {
            return restFrame;
        }

        int tick = (int) Math.floor(elapsedTicks);
        for (OsrsObjectAsset.AnimationFrame frame : frames) {
            int duration = Math.max(1, frame.durationTicks());
            if (tick < duration) {
                return frame;
            }
            tick -= duration;
        }

        // The animation has finished; stop it and return to the rest frame.
        RaidChestClientAnimation.stop(objectId);
        return restFrame;
    }

    /**
     * Squared XZ distance from the point to the nearest part of the box, 0 when inside. Example:
     * point x 10 against box X 0..4 gives dx 6; with z inside, the result is 36.
     */
    private static double horizontalDistanceSquared(AABB bounds, Vec3 point) {
        double dx = point.x < bounds.minX ? bounds.minX - point.x
                : point.x > bounds.maxX ? point.x - bounds.maxX : 0.0D;
        double dz = point.z < bounds.minZ ? bounds.minZ - point.z
                : point.z > bounds.maxZ ? point.z - bounds.maxZ : 0.0D;
        return dx * dx + dz * dz;
    }

    /**
     * Location types 0 to 21 count as architecture; belongsToPass sends every other value to
     * decorations.
     */
    static boolean isArchitectureType(int locationType) {
        return locationType >= 0 && locationType <= 21;
    }

    static boolean isStructuralWallType(int locationType) {
        return locationType >= 0 && locationType <= 3 || locationType == 9;
    }

    /**
     * Terrain for the anchor's own section, with no source offset, height offset or rotation.
     */
    static int renderTerrainPlane(BlockPos anchor, int plane, PoseStack.Pose pose,
                                  MultiBufferSource bufferSource) {
        return renderTerrainPlane(anchor, anchor.getX(), anchor.getZ(), plane, 0, 0, pose, bufferSource);
    }

    /**
     * Renders the 3x3-block terrain tiles of one plane inside the 16x16
     * section at the anchor, optionally sourced from a rotated and offset
     * area. Returns the number of tiles rendered.
     */
    static int renderTerrainPlane(BlockPos anchor, int sourceMinimumWorldX, int sourceMinimumWorldZ,
                                   int plane, int yOffset, int rotation,
                                   PoseStack.Pose pose, MultiBufferSource bufferSource) {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        int minimumWorldX = anchor.getX();
        int maximumWorldX = minimumWorldX + 15;
        int minimumWorldZ = anchor.getZ();
        int maximumWorldZ = minimumWorldZ + 15;

        // Tiles sit on a 3-block grid and only those whose origin lies in the section are drawn,
        // so neighbouring sections never share a tile.
        int firstWorldX = firstTileOriginAtOrAfter(minimumWorldX);
        int firstWorldZ = firstTileOriginAtOrAfter(minimumWorldZ);
        int renderedTiles = 0;
        // Any source offset, height offset or rotation marks an assembled CoX clone, which changes
        // the plane check, skips the object-cover, Warden and collision tests, and draws the
        // terrain at full brightness.
        boolean assembledCoxClone = sourceMinimumWorldX != anchor.getX()
                || sourceMinimumWorldZ != anchor.getZ()
                || yOffset != 0
                || (rotation & 3) != 0;
        for (int worldX = firstWorldX; worldX <= maximumWorldX;
                worldX += 3) {
            for (int worldZ = firstWorldZ; worldZ <= maximumWorldZ;
                    worldZ += 3) {
                int localX = worldX - anchor.getX();
                int localZ = worldZ - anchor.getZ();
                // Local offsets are rotated into the source area. Example: rotation 2 and local
                // (3, 6) read the source tile at source X - 3 and source Z - 6.
                int sourceWorldX = rotatedSourceWorldX(
                        sourceMinimumWorldX,
                        localX,
                        localZ,
                        rotation
                );
                int sourceWorldZ = rotatedSourceWorldZ(
                        sourceMinimumWorldZ,
                        localX,
                        localZ,
                        rotation
                );
                int osrsX = OsrsMapData.osrsX(sourceWorldX);
                int osrsY = OsrsMapData.osrsY(sourceWorldZ);
                OsrsTerrainRegionLoader.Tile tile =
                        OsrsTerrainRegionLoader.tile(resources, plane, osrsX, osrsY);
                // Continuous water and lava are left to renderDistantFluids; tiles with no ground
                // or hidden by shouldRenderPlane are skipped too.
                boolean continuousWater = tile != null
                        && OsrsTerrainRegionLoader.isContinuousWater(
                                resources,
                                plane,
                                osrsX,
                                osrsY,
                                tile
                        );
                if (tile == null || !tile.hasGround() || continuousWater
                        || OsrsTerrainRegionLoader.isLava(tile)
                        || !OsrsTerrainRegionLoader.shouldRenderPlane(
                                resources,
                                plane,
                                osrsX,
                                osrsY,
                                tile,
                                assembledCoxClone
                        )
                        || !assembledCoxClone
                                && OsrsTerrainRegionLoader.terrainCoveredByObject(
                                        resources,
                                        plane,
                                        osrsX,
                                        osrsY
                                )) {
                    continue;
                }
                // Tiles one row up at osrsY + 1 give the corners on the z0 edge and those at osrsX
                // + 1 the corners on the x1 edge; the current tile is passed as the fallback for
                // each lookup.
                OsrsTerrainRegionLoader.Tile northWest =
                        OsrsTerrainRegionLoader.tile(resources, plane, osrsX, osrsY + 1);
                OsrsTerrainRegionLoader.Tile northEast =
                        OsrsTerrainRegionLoader.tile(resources, plane, osrsX + 1, osrsY + 1);
                OsrsTerrainRegionLoader.Tile southEast =
                        OsrsTerrainRegionLoader.tile(resources, plane, osrsX + 1, osrsY);

                float x0 = worldX - anchor.getX();
                float x1 = x0 + 3.0F;
                float z0 = worldZ - anchor.getZ();
                float z1 = z0 + 3.0F;
                float yNorthWest = terrainY(resources, anchor, plane, osrsX, osrsY + 1,
                        northWest, tile, yOffset);
                float yNorthEast = terrainY(resources, anchor, plane, osrsX + 1, osrsY + 1,
                        northEast, tile, yOffset);
                float ySouthEast = terrainY(resources, anchor, plane, osrsX + 1, osrsY,
                        southEast, tile, yOffset);
                float ySouthWest = terrainY(resources, anchor, plane, osrsX, osrsY,
                        tile, tile, yOffset);
                // A plane-one Warden opening tile lying exactly on the plane-zero surface below is
                // skipped, since that surface is already drawn.
                if (!assembledCoxClone && redundantWardenOpeningFloorLayer(
                        resources,
                        anchor,
                        plane,
                        osrsX,
                        osrsY,
                        yOffset,
                        yNorthWest,
                        yNorthEast,
                        ySouthEast,
                        ySouthWest
                )) {
                    continue;
                }
                // The area limits are inclusive OSRS tile coordinates and are tested before
                // terrainCollisionRemoved, which scans world blocks.
                if (!assembledCoxClone
                        && plane == 1
                        && osrsX >= 3926
                        && osrsX <= 3946
                        && osrsY >= 5143
                        && osrsY <= 5161
                        && terrainCollisionRemoved(
                                anchor,
                                worldX,
                                worldZ,
                                yNorthWest,
                                yNorthEast,
                                ySouthEast,
                                ySouthWest
                        )) {
                    // Upper-floor tiles in this area are skipped once their
                    // collision blocks are gone.
                    continue;
                }
                // Heights are read in source order NW, NE, SE, SW and reassigned to target corners
                // by the rotation. Example: rotation 1 gives {3, 0, 1, 2}, so the target
                // north-west takes the source south-west height.
                float[] sourceHeights = {yNorthWest, yNorthEast, ySouthEast, ySouthWest};
                int[] corners = rotatedTerrainCorners(rotation);
                yNorthWest = sourceHeights[corners[0]];
                yNorthEast = sourceHeights[corners[1]];
                ySouthEast = sourceHeights[corners[2]];
                ySouthWest = sourceHeights[corners[3]];

                // Each 64x64-tile region has its own texture; the tile's place inside the region
                // sets its UVs.
                int regionX = Math.floorDiv(osrsX, 64);
                int regionY = Math.floorDiv(osrsY, 64);
                int localTileX = Math.floorMod(osrsX, 64);
                int localTileY = Math.floorMod(osrsY, 64);
                float texturePixel = 1.0F / TERRAIN_REGION_TEXTURE_SIZE;
                // A 0.01-texel inset keeps samples inside the tile's own texels. Example:
                // localTileX 10 gives u0 = 20.01 / 128 and u1 = 21.99 / 128.
                float textureInset = Math.min(
                        0.01F,
                        TERRAIN_TEXELS_PER_TILE / 4.0F
                );
                float u0 = (localTileX * TERRAIN_TEXELS_PER_TILE + textureInset) * texturePixel;
                float u1 = ((localTileX + 1) * TERRAIN_TEXELS_PER_TILE - textureInset)
                        * texturePixel;
                // Texture rows run from north to south, so OSRS Y is flipped.
                int textureNorthRow = 64 - 1 - localTileY;
                // Example: localTileY 0 uses texture rows 63 to 64, so v runs from 126.01 / 128 to
                // 127.99 / 128.
                int textureSouthRow = 64 - localTileY;
                float v0 = (textureNorthRow * TERRAIN_TEXELS_PER_TILE + textureInset) * texturePixel;
                float v1 = (textureSouthRow * TERRAIN_TEXELS_PER_TILE - textureInset) * texturePixel;
                // UVs follow the same NW, NE, SE, SW order as the heights and the same
                // permutation, so the texture turns with the tile.
                float[] sourceU = {u0, u1, u1, u0};
                float[] sourceV = {v0, v0, v1, v1};
                float targetNorthWestU = sourceU[corners[0]];
                float targetNorthWestV = sourceV[corners[0]];
                float targetNorthEastU = sourceU[corners[1]];
                float targetNorthEastV = sourceV[corners[1]];
                float targetSouthEastU = sourceU[corners[2]];
                float targetSouthEastV = sourceV[corners[2]];
                float targetSouthWestU = sourceU[corners[3]];
                float targetSouthWestV = sourceV[corners[3]];
                ResourceLocation texture = OsrsTerrainRegionLoader.texture(
                        resources, regionX, regionY, plane
                );
                // No-cull cutout, so terrain is visible from below as well.
                VertexConsumer consumer = bufferSource.getBuffer(
                        RenderType.entityCutoutNoCull(texture)
                );
                int alpha = 255;
                // Even rotations split along NW-SE and odd ones along NE-SW, which after the
                // corner permutation is the same source diagonal in both cases.
                if ((rotation & 1) == 0) {
                    emitTerrainTriangle(consumer, pose, anchor,
                            assembledCoxClone,
                            x0, yNorthWest, z0, targetNorthWestU, targetNorthWestV,
                            x1, yNorthEast, z0, targetNorthEastU, targetNorthEastV,
                            x1, ySouthEast, z1, targetSouthEastU, targetSouthEastV, alpha);
                    emitTerrainTriangle(consumer, pose, anchor,
                            assembledCoxClone,
                            x0, yNorthWest, z0, targetNorthWestU, targetNorthWestV,
                            x1, ySouthEast, z1, targetSouthEastU, targetSouthEastV,
                            x0, ySouthWest, z1, targetSouthWestU, targetSouthWestV, alpha);
                } else {
                    emitTerrainTriangle(consumer, pose, anchor,
                            assembledCoxClone,
                            x0, yNorthWest, z0, targetNorthWestU, targetNorthWestV,
                            x1, yNorthEast, z0, targetNorthEastU, targetNorthEastV,
                            x0, ySouthWest, z1, targetSouthWestU, targetSouthWestV, alpha);
                    emitTerrainTriangle(consumer, pose, anchor,
                            assembledCoxClone,
                            x1, yNorthEast, z0, targetNorthEastU, targetNorthEastV,
                            x1, ySouthEast, z1, targetSouthEastU, targetSouthEastV,
                            x0, ySouthWest, z1, targetSouthWestU, targetSouthWestV, alpha);
                }
                // Only drawn tiles are counted; skipped tiles are not.
                renderedTiles++;
            }
        }
        return renderedTiles;
    }

    /**
     * Whether a plane-one tile of the ToA Warden opening floor has exactly
     * the same corner heights as the ground tile below it.
     */
    private static boolean redundantWardenOpeningFloorLayer(ResourceManager resources, BlockPos anchor,
                                                            int plane, int osrsX, int osrsY, int yOffset,
                                                            float yNorthWest, float yNorthEast,
                                                            float ySouthEast, float ySouthWest) {
        // Only plane 1 inside the Warden opening area is tested; a missing or groundless tile
        // below keeps the upper tile.
        if (plane != 1 || !OsrsMapData.isToaWardenOpeningFloorCoordinate(osrsX, osrsY)) {
            return false;
        }
        OsrsTerrainRegionLoader.Tile lower = OsrsTerrainRegionLoader.tile(
                resources, 0, osrsX, osrsY
        );
        if (lower == null || !lower.hasGround()) {
            return false;
        }
        OsrsTerrainRegionLoader.Tile lowerNorthWest =
                OsrsTerrainRegionLoader.tile(resources, 0, osrsX, osrsY + 1);
        OsrsTerrainRegionLoader.Tile lowerNorthEast =
                OsrsTerrainRegionLoader.tile(resources, 0, osrsX + 1, osrsY + 1);
        OsrsTerrainRegionLoader.Tile lowerSouthEast =
                OsrsTerrainRegionLoader.tile(resources, 0, osrsX + 1, osrsY);
        float lowerYNorthWest = terrainY(
                resources, anchor, 0, osrsX, osrsY + 1, lowerNorthWest, lower, yOffset
        );
        float lowerYNorthEast = terrainY(
                resources, anchor, 0, osrsX + 1, osrsY + 1, lowerNorthEast, lower, yOffset
        );
        float lowerYSouthEast = terrainY(
                resources, anchor, 0, osrsX + 1, osrsY, lowerSouthEast, lower, yOffset
        );
        float lowerYSouthWest = terrainY(
                resources, anchor, 0, osrsX, osrsY, lower, lower, yOffset
        );
        // All four corners must agree within 0.0001.
        return sameTerrainHeight(yNorthWest, lowerYNorthWest)
                && sameTerrainHeight(yNorthEast, lowerYNorthEast)
                && sameTerrainHeight(ySouthEast, lowerYSouthEast)
                && sameTerrainHeight(ySouthWest, lowerYSouthWest);
    }

    private static boolean sameTerrainHeight(float first, float second) {
        return Math.abs(first - second) < 0.0001F;
    }

    /**
     * Whether no map collision blocks remain in the tile's 3x3 columns,
     * scanned from two blocks below the lowest corner up to the highest.
     */
    private static boolean terrainCollisionRemoved(BlockPos anchor, int worldX, int worldZ,
                                                    float... cornerHeights) {
        // Without a client level the tile is kept.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return false;
        }
        float bottom = Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;
        for (float cornerHeight : cornerHeights) {
            bottom = Math.min(bottom, cornerHeight + anchor.getY());
            top = Math.max(top, cornerHeight + anchor.getY());
        }
        // Example: anchor Y 64 and corners 0.5 to 1.5 scan Y 62 to 66 in each of the nine columns.
        int minimumSectionY = Mth.floor(bottom) - 2;
        int maximumSectionY = Mth.ceil(top);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 3; dx++) {
            for (int dz = 0; dz < 3; dz++) {
                for (int y = minimumSectionY; y <= maximumSectionY; y++) {
                    cursor.set(worldX + dx, y, worldZ + dz);
                    if (level.getBlockState(cursor).is((Block) ModBlocks.OSRS_MAP_COLLISION.get())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Maps an offset in the target section to the source X for quarter-turn rotations; only the
     * low two bits of rotation matter.
     */
    private static int rotatedSourceWorldX(int anchorX, int localX, int localZ, int rotation) {
        return switch (rotation & 3) {
            case 1 -> anchorX + localZ;
            case 2 -> anchorX - localX;
            case 3 -> anchorX - localZ;
            default -> anchorX + localX;
        };
    }

    private static int rotatedSourceWorldZ(int anchorZ, int localX, int localZ, int rotation) {
        return switch (rotation & 3) {
            case 1 -> anchorZ - localX;
            case 2 -> anchorZ - localZ;
            case 3 -> anchorZ + localX;
            default -> anchorZ + localZ;
        };
    }

    /**
     * For each target corner NW, NE, SE, SW, the index of the source corner it takes.
     */
    private static int[] rotatedTerrainCorners(int rotation) {
        return switch (rotation & 3) {
            case 1 -> new int[]{3, 0, 1, 2};
            case 2 -> new int[]{2, 3, 0, 1};
            case 3 -> new int[]{1, 2, 3, 0};
            default -> new int[]{0, 1, 2, 3};
        };
    }

    /**
     * Smallest multiple of 3 at or above the coordinate; floorDiv keeps negatives right. Examples:
     * 16 gives 18, 15 gives 15, -1 gives 0.
     */
    private static int firstTileOriginAtOrAfter(int coordinate) {
        int scale = 3;
        int origin = Math.floorDiv(coordinate, scale) * scale;
        return origin < coordinate ? origin + scale : origin;
    }

    /**
     * Corner height relative to the anchor, moved by yOffset.
     */
    private static float terrainY(ResourceManager resources, BlockPos anchor, int plane,
                                  int osrsX, int osrsY, OsrsTerrainRegionLoader.Tile tile,
                                  OsrsTerrainRegionLoader.Tile fallback, int yOffset) {
        return OsrsTerrainRegionLoader.renderCornerY(
                resources, plane, osrsX, osrsY, tile, fallback
        ) + yOffset - anchor.getY();
    }

    /**
     * Open only when the block at the instance's control offset from the anchor is a map collision
     * block with both DOOR and OPEN set.
     */
    private static boolean isDoorOpen(OsrsMapAssetBlockEntity blockEntity,
                                      OsrsMapAssetBlockEntity.Instance instance) {
        if (blockEntity.getLevel() == null) {
            return false;
        }
        BlockPos control = blockEntity.getBlockPos()
                .offset(instance.controlX(), instance.controlY(), instance.controlZ());
        BlockState state = blockEntity.getLevel().getBlockState(control);
        return state.is((Block) ModBlocks.OSRS_MAP_COLLISION.get())
                && (Boolean) state.getValue((Property) OsrsMapCollisionBlock.DOOR)
                && (Boolean) state.getValue((Property) OsrsMapCollisionBlock.OPEN);
    }

    /**
     * Defaults to the positive direction with no level or when the control block is not a map
     * collision door; otherwise OPEN_POSITIVE decides.
     */
    private static boolean doorOpensPositive(OsrsMapAssetBlockEntity blockEntity,
                                             OsrsMapAssetBlockEntity.Instance instance) {
        if (blockEntity.getLevel() == null) {
            return true;
        }
        BlockPos control = blockEntity.getBlockPos()
                .offset(instance.controlX(), instance.controlY(), instance.controlZ());
        BlockState state = blockEntity.getLevel().getBlockState(control);
        return !state.is((Block) ModBlocks.OSRS_MAP_COLLISION.get())
                || !(Boolean) state.getValue((Property) OsrsMapCollisionBlock.DOOR)
                || (Boolean) state.getValue((Property) OsrsMapCollisionBlock.OPEN_POSITIVE);
    }

    /**
     * The fixed part is drawn in place, then each leaf turns a quarter turn about its own hinge,
     * the negative leaf by -90 degrees and the positive by +90.
     */
    private static void renderTemporossCabinDoor(OsrsObjectAsset.Geometry geometry, float[] positions,
                                                 byte[] animatedFaceAlphas, int objectId,
                                                 int locationType, boolean doubleSided,
                                                 PoseStack poseStack, MultiBufferSource bufferSource,
                                                 int light, int geometryPass) {
        emitGeometryPass(
                geometry,
                positions,
                animatedFaceAlphas,
                objectId,
                locationType,
                doubleSided,
                poseStack.last(),
                bufferSource,
                light,
                geometryPass,
                FACE_PART_DOOR_STATIC,
                0.0F
        );
        renderTemporossCabinLeaf(
                geometry,
                positions,
                animatedFaceAlphas,
                objectId,
                locationType,
                doubleSided,
                false,
                poseStack,
                bufferSource,
                light,
                geometryPass
        );
        renderTemporossCabinLeaf(
                geometry,
                positions,
                animatedFaceAlphas,
                objectId,
                locationType,
                doubleSided,
                true,
                poseStack,
                bufferSource,
                light,
                geometryPass
        );
    }

    private static void renderTemporossCabinLeaf(OsrsObjectAsset.Geometry geometry, float[] positions,
                                                 byte[] animatedFaceAlphas, int objectId,
                                                 int locationType, boolean doubleSided, boolean positive,
                                                 PoseStack poseStack, MultiBufferSource bufferSource,
                                                 int light, int geometryPass) {
        int facePart = positive ? FACE_PART_DOOR_POSITIVE : FACE_PART_DOOR_NEGATIVE;
        // A leaf with no faces skips the pose work.
        if (!hasFacePart(geometry, positions, objectId, facePart)) {
            return;
        }
        double hingeX = OsrsDoorSwing.temporossCabinHingeX(objectId, positive);
        double hingeZ = OsrsDoorSwing.temporossCabinHingeZ(objectId);
        // Translate to the hinge, rotate, translate back, so the leaf turns about the hinge rather
        // than the model origin.
        poseStack.pushPose();
        poseStack.translate(hingeX, 0.0D, hingeZ);
        poseStack.mulPose(Axis.YP.rotationDegrees(positive ? 90.0F : -90.0F));
        poseStack.translate(-hingeX, 0.0D, -hingeZ);
        emitGeometryPass(
                geometry,
                positions,
                animatedFaceAlphas,
                objectId,
                locationType,
                doubleSided,
                poseStack.last(),
                bufferSource,
                light,
                geometryPass,
                facePart,
                0.0F
        );
        poseStack.popPose();
    }

    private static boolean hasFacePart(OsrsObjectAsset.Geometry geometry, float[] positions,
                                       int objectId, int facePart) {
        // Uses the geometry's prepared face order and stops at the first face in the part.
        for (int faceIndex : geometry.preparedFaceIndices()) {
            OsrsObjectAsset.Face face = geometry.faces()[faceIndex];
            if (belongsToFacePart(objectId, face, positions, facePart, 0.0F)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The hinge comes from the X and Z extents of every rest-pose vertex, not the animated
     * positions, so it stays put while a frame plays.
     */
    private static void rotateOpenDoor(PoseStack poseStack, OsrsObjectAsset.Geometry geometry, boolean positive) {
        float[] positions = geometry.positions();
        if (positions.length < 3) {
            return;
        }
        float minimumX = Float.MAX_VALUE;
        float maximumX = -Float.MAX_VALUE;
        float minimumZ = Float.MAX_VALUE;
        float maximumZ = -Float.MAX_VALUE;
        for (int offset = 0; offset + 2 < positions.length; offset += 3) {
            minimumX = Math.min(minimumX, positions[offset]);
            maximumX = Math.max(maximumX, positions[offset]);
            minimumZ = Math.min(minimumZ, positions[offset + 2]);
            maximumZ = Math.max(maximumZ, positions[offset + 2]);
        }
        OsrsDoorSwing.Hinge hinge = OsrsDoorSwing.localHinge(
                minimumX, maximumX, minimumZ, maximumZ, positive
        );
        poseStack.translate(hinge.x(), 0.0D, hinge.z());
        poseStack.mulPose(Axis.YP.rotationDegrees(positive ? 90.0F : -90.0F));
        poseStack.translate(-hinge.x(), 0.0D, -hinge.z());
    }

    /**
     * Face normal from the cross product of AB and AC, flipped to point up so terrain shading does
     * not depend on winding; a degenerate triangle gets a straight-up normal. The third vertex is
     * sent twice to fill the quad.
     */
    private static void emitTerrainTriangle(VertexConsumer consumer, PoseStack.Pose pose, BlockPos anchor,
                                            boolean fullBright,
                                            float ax, float ay, float az, float au, float av,
                                            float bx, float by, float bz, float bu, float bv,
                                            float cx, float cy, float cz, float cu, float cv,
                                            int alpha) {
        float abx = bx - ax;
        float aby = by - ay;
        float abz = bz - az;
        float acx = cx - ax;
        float acy = cy - ay;
        float acz = cz - az;
        float normalX = aby * acz - abz * acy;
        float normalY = abz * acx - abx * acz;
        float normalZ = abx * acy - aby * acx;
        float normalLength = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        if (normalLength > 1.0E-6F) {
            normalX /= normalLength;
            normalY /= normalLength;
            normalZ /= normalLength;
            if (normalY < 0.0F) {
                normalX = -normalX;
                normalY = -normalY;
                normalZ = -normalZ;
            }
        } else {
            normalX = 0.0F;
            normalY = 1.0F;
            normalZ = 0.0F;
        }

        emitTerrainVertex(consumer, pose, ax, ay, az, au, av, normalX, normalY, normalZ, alpha, anchor,
                fullBright);
        emitTerrainVertex(consumer, pose, bx, by, bz, bu, bv, normalX, normalY, normalZ, alpha, anchor,
                fullBright);
        emitTerrainVertex(consumer, pose, cx, cy, cz, cu, cv, normalX, normalY, normalZ, alpha, anchor,
                fullBright);
        emitTerrainVertex(consumer, pose, cx, cy, cz, cu, cv, normalX, normalY, normalZ, alpha, anchor,
                fullBright);
    }

    /**
     * Full-bright vertices use 0xF000F0; others sample cave lighting 0.05 above the surface at the
     * vertex's world position.
     */
    private static void emitTerrainVertex(VertexConsumer consumer, PoseStack.Pose pose, float x,
                                          float y, float z, float u, float v, float normalX,
                                          float normalY, float normalZ, int alpha, BlockPos anchor,
                                          boolean fullBright) {
        consumer.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(
                        fullBright
                                ? 0xF000F0
                                : OsrsCaveLighting.sample(
                                        Minecraft.getInstance().level,
                                        anchor.getX() + x,
                                        anchor.getY() + y + 0.05D,
                                        anchor.getZ() + z
                                )
                )
                .setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * Draws all faces with no split height.
     */
    private static void emitGeometry(OsrsObjectAsset.Geometry geometry, float[] positions,
                                     byte[] animatedFaceAlphas, int objectId, int locationType,
                                     boolean doubleSided, PoseStack.Pose pose,
                                     MultiBufferSource bufferSource, int light) {
        emitGeometry(
                geometry,
                positions,
                animatedFaceAlphas,
                objectId,
                locationType,
                doubleSided,
                pose,
                bufferSource,
                light,
                FACE_PART_ALL,
                0.0F
        );
    }

    /**
     * Runs the geometry passes that fit doubleSided: with true, as every caller here passes, the
     * no-cull opaque and translucent passes; with false, the culled opaque and translucent passes.
     */
    private static void emitGeometry(OsrsObjectAsset.Geometry geometry, float[] positions,
                                     byte[] animatedFaceAlphas, int objectId, int locationType,
                                     boolean doubleSided, PoseStack.Pose pose,
                                     MultiBufferSource bufferSource, int light, int facePart,
                                     float splitY) {
        for (int geometryPass = GEOMETRY_OPAQUE_CULLED;
                geometryPass <= GEOMETRY_TRANSLUCENT; geometryPass++) {
            if (geometryPass == GEOMETRY_OPAQUE_CULLED && doubleSided
                    || geometryPass == GEOMETRY_OPAQUE_DOUBLE_SIDED && !doubleSided) {
                continue;
            }
            emitGeometryPass(
                    geometry,
                    positions,
                    animatedFaceAlphas,
                    objectId,
                    locationType,
                    doubleSided,
                    pose,
                    bufferSource,
                    light,
                    geometryPass,
                    facePart,
                    splitY
            );
        }
    }

    /**
     * Whole-geometry form of one pass, as block entity instances use it.
     */
    private static void emitGeometryPass(OsrsObjectAsset.Geometry geometry, float[] positions,
                                         byte[] animatedFaceAlphas, int objectId, int locationType,
                                         boolean doubleSided, PoseStack.Pose pose,
                                         MultiBufferSource bufferSource, int light,
                                         int geometryPass) {
        emitGeometryPass(
                geometry,
                positions,
                animatedFaceAlphas,
                objectId,
                locationType,
                doubleSided,
                pose,
                bufferSource,
                light,
                geometryPass,
                FACE_PART_ALL,
                0.0F
        );
    }

    /**
     * OsrsFacePasses supplies candidate face indices; faces are then filtered by face part,
     * authored alpha and window-adjusted alpha, and each one kept is written as a quad with its
     * third vertex repeated.
     */
    private static void emitGeometryPass(OsrsObjectAsset.Geometry geometry, float[] positions,
                                         byte[] animatedFaceAlphas, int objectId, int locationType,
                                         boolean doubleSided, PoseStack.Pose pose,
                                         MultiBufferSource bufferSource, int light,
                                         int geometryPass, int facePart, float splitY) {
        ResourceLocation texture = TextureAtlas.LOCATION_BLOCKS;
        // Per-frame alphas apply only when there is one per face; NO_FACE_ALPHAS never matches a
        // geometry that has faces.
        boolean animatedAlpha = animatedFaceAlphas.length == geometry.faces().length;
        // Reference comparison: any positions array other than the geometry's own means moved
        // vertices, so normals are recomputed below.
        boolean animatedPositions = positions != geometry.positions();
        // Geometry with authored transparency ignores window styling.
        OsrsWindowAppearance.Style windowStyle = geometry.authoredTransparency()
                ? OsrsWindowAppearance.Style.NONE
                : OsrsTerrainRegionLoader.windowStyle(
                        Minecraft.getInstance().getResourceManager(),
                        objectId
                );
        boolean renderOpaque = geometryPass != GEOMETRY_TRANSLUCENT;
        int[] faceIndices = OsrsFacePasses.indices(
                geometry,
                positions,
                animatedFaceAlphas,
                windowStyle,
                renderOpaque
        );
        // Nothing to draw in this pass, so no buffer is requested.
        if (faceIndices.length == 0) {
            return;
        }
        RenderType renderType;
        if (renderOpaque) {
            // Double-sided geometry is drawn without backface culling.
            renderType = doubleSided
                    ? RenderType.entityCutoutNoCull(texture)
                    : RenderType.entityCutout(texture);
        } else {
            renderType = RenderType.entityTranslucent(texture);
        }
        VertexConsumer consumer = bufferSource.getBuffer(renderType);
        // UVs are prepared once per geometry and reused across frames and passes.
        float[] preparedUvs = PREPARED_FACE_UVS.computeIfAbsent(geometry, OsrsMapAssetRenderer::prepareFaceUvs);
        int rewardLightRgb = RaidChestClientAnimation.rewardLightRgb(objectId);
        boolean coxRope = isCoxRope(objectId);
        for (int faceIndex : faceIndices) {
            OsrsObjectAsset.Face face = geometry.faces()[faceIndex];
            if (!belongsToFacePart(objectId, face, positions, facePart, splitY)) {
                continue;
            }
            // Frame alphas are bytes read as unsigned, 0 to 255.
            int authoredAlpha = animatedAlpha
                    ? Byte.toUnsignedInt(animatedFaceAlphas[faceIndex])
                    : face.alpha();
            if (coxRope && authoredAlpha < 250) {
                // The CoX rope drops its partly transparent faces.
                continue;
            }
            // Without a window style, a face is drawn only in the pass that
            // matches its authored opacity.
            if (windowStyle == OsrsWindowAppearance.Style.NONE
                    && OsrsFaceAlpha.isOpaque(authoredAlpha) != renderOpaque) {
                continue;
            }

            int first = face.first() * 3;
            int second = face.second() * 3;
            int third = face.third() * 3;
            int normalOffset = faceIndex * 3;
            float normalX = geometry.faceNormals()[normalOffset];
            float normalY = geometry.faceNormals()[normalOffset + 1];
            float normalZ = geometry.faceNormals()[normalOffset + 2];
            // Moved vertices make the stored normals stale, so the normal comes from the animated
            // triangle, facing up when degenerate; unlike terrain it is not flipped.
            if (animatedPositions) {
                float abx = positions[second] - positions[first];
                float aby = positions[second + 1] - positions[first + 1];
                float abz = positions[second + 2] - positions[first + 2];
                float acx = positions[third] - positions[first];
                float acy = positions[third + 1] - positions[first + 1];
                float acz = positions[third + 2] - positions[first + 2];
                normalX = aby * acz - abz * acy;
                normalY = abz * acx - abx * acz;
                normalZ = abx * acy - aby * acx;
                float normalLength = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
                if (normalLength > 1.0E-6F) {
                    normalX /= normalLength;
                    normalY /= normalLength;
                    normalZ /= normalLength;
                } else {
                    normalX = 0.0F;
                    normalY = 1.0F;
                    normalZ = 0.0F;
                }
            }
            // Window styling may change the alpha, so opacity is checked again against this pass.
            int cacheAlpha = OsrsWindowAppearance.alpha(
                    windowStyle,
                    authoredAlpha,
                    face.rgb(),
                    face.textureId(),
                    normalY
            );
            boolean opaque = OsrsFaceAlpha.isOpaque(cacheAlpha);
            if (opaque != renderOpaque) {
                continue;
            }
            int alpha = cacheAlpha;
            // The reward light colour tints only faces that RaidChestAnimationGeometry selects; -1
            // keeps the face colour.
            int tintRgb = rewardLightRgb >= 0
                    && RaidChestAnimationGeometry.usesOwnershipLight(objectId, opaque, face.rgb())
                    ? rewardLightRgb
                    : -1;
            // Six floats per face: U and V for each of its three vertices.
            int uvOffset = faceIndex * 6;
            float firstU = preparedUvs[uvOffset];
            float firstV = preparedUvs[uvOffset + 1];
            float secondU = preparedUvs[uvOffset + 2];
            float secondV = preparedUvs[uvOffset + 3];
            float thirdU = preparedUvs[uvOffset + 4];
            float thirdV = preparedUvs[uvOffset + 5];
            emitVertex(consumer, pose, positions, first, face, tintRgb, alpha, light, normalX, normalY, normalZ,
                    firstU, firstV);
            emitVertex(consumer, pose, positions, second, face, tintRgb, alpha, light, normalX, normalY, normalZ,
                    secondU, secondV);
            emitVertex(consumer, pose, positions, third, face, tintRgb, alpha, light, normalX, normalY, normalZ,
                    thirdU, thirdV);
            emitVertex(consumer, pose, positions, third, face, tintRgb, alpha, light, normalX, normalY, normalZ,
                    thirdU, thirdV);
        }
    }

    /**
     * The chest-base test must come before the door test, since its value 6 also satisfies
     * facePart >= FACE_PART_DOOR_STATIC.
     */
    private static boolean belongsToFacePart(
            int objectId,
            OsrsObjectAsset.Face face,
            float[] positions,
            int facePart,
            float splitY
    ) {
        if (facePart == FACE_PART_ALL) {
            return true;
        }
        if (facePart == FACE_PART_CHEST_BASE) {
            // Chest base is chosen by centroid height: a centroid below the split is base.
            double centerY = (
                    positions[face.first() * 3 + 1]
                            + positions[face.second() * 3 + 1]
                            + positions[face.third() * 3 + 1]
            ) / 3.0D;
            return centerY < splitY;
        }
        if (facePart >= FACE_PART_DOOR_STATIC) {
            double centerX = (
                    positions[face.first() * 3]
                            + positions[face.second() * 3]
                            + positions[face.third() * 3]
            ) / 3.0D;
            double centerY = (
                    positions[face.first() * 3 + 1]
                            + positions[face.second() * 3 + 1]
                            + positions[face.third() * 3 + 1]
            ) / 3.0D;
            // temporossCabinLeaf gives 0 for the fixed part and a sign for each leaf.
            int leaf = OsrsDoorSwing.temporossCabinLeaf(objectId, centerX, centerY);
            return switch (facePart) {
                case FACE_PART_DOOR_STATIC -> leaf == 0;
                case FACE_PART_DOOR_NEGATIVE -> leaf < 0;
                case FACE_PART_DOOR_POSITIVE -> leaf > 0;
                default -> false;
            };
        }
        // A face is top only when all three vertices are at or above the split; a face crossing it
        // stays with the base.
        boolean top = positions[face.first() * 3 + 1] >= splitY
                && positions[face.second() * 3 + 1] >= splitY
                && positions[face.third() * 3 + 1] >= splitY;
        return facePart == FACE_PART_TOP ? top : !top;
    }

    /**
     * Untextured faces sample the white sprite at its centre, 0.5; textured faces map their cache
     * UVs into their sprite through repeatedAtlasCoordinate.
     */
    private static float[] prepareFaceUvs(OsrsObjectAsset.Geometry geometry) {
        OsrsObjectAsset.Face[] faces = geometry.faces();
        float[] result = new float[faces.length * 6];
        for (int faceIndex = 0; faceIndex < faces.length; faceIndex++) {
            OsrsObjectAsset.Face face = faces[faceIndex];
            TextureAtlasSprite sprite = face.textureId() < 0
                    ? cacheWhiteSprite()
                    : CACHE_SPRITES.computeIfAbsent(face.textureId(), OsrsMapAssetRenderer::cacheSprite);
            float firstU = face.textureId() < 0 ? 0.5F : face.firstU();
            float firstV = face.textureId() < 0 ? 0.5F : face.firstV();
            float secondU = face.textureId() < 0 ? 0.5F : face.secondU();
            float secondV = face.textureId() < 0 ? 0.5F : face.secondV();
            float thirdU = face.textureId() < 0 ? 0.5F : face.thirdU();
            float thirdV = face.textureId() < 0 ? 0.5F : face.thirdV();
            int offset = faceIndex * 6;
            result[offset] = atlasU(sprite, firstU);
            result[offset + 1] = atlasV(sprite, firstV);
            result[offset + 2] = atlasU(sprite, secondU);
            result[offset + 3] = atlasV(sprite, secondV);
            result[offset + 4] = atlasU(sprite, thirdU);
            result[offset + 5] = atlasV(sprite, thirdV);
        }
        return result;
    }

    private static boolean isCoxRope(int objectId) {
        return OsrsMapData.isCoxRopeObject(objectId);
    }

    /**
     * Stored under key -1; cacheSprite is only called for texture ids of 0 or more, so the key
     * never collides.
     */
    private static TextureAtlasSprite cacheWhiteSprite() {
        return CACHE_SPRITES.computeIfAbsent(-1, ignored -> Minecraft.getInstance()
                .getModelManager()
                .getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(ResourceLocation.fromNamespaceAndPath("anotherscape", "osrs_map/cache/white")));
    }

    /**
     * The sprite name is t followed by the decimal texture id, under osrs_map/cache in the block
     * atlas.
     */
    private static TextureAtlasSprite cacheSprite(int textureId) {
        ResourceLocation sprite = ResourceLocation.fromNamespaceAndPath(
                "anotherscape",
                "osrs_map/cache/t" + textureId
        );
        return Minecraft.getInstance()
                .getModelManager()
                .getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(sprite);
    }

    /**
     * A null sprite leaves the coordinate as is.
     */
    private static float atlasU(TextureAtlasSprite sprite, float value) {
        return sprite == null ? value : sprite.getU(repeatedAtlasCoordinate(value));
    }

    private static float atlasV(TextureAtlasSprite sprite, float value) {
        return sprite == null ? value : sprite.getV(repeatedAtlasCoordinate(value));
    }

    /**
     * Example: 0 maps to 0.25, 1 to 0.5 and 3 to 1; values below -1 or above 3 clamp to the sprite
     * edge.
     */
    private static float repeatedAtlasCoordinate(float value) {
        float repeated = (value + CACHE_TEXTURE_REPEAT_BIAS)
                / CACHE_TEXTURE_REPEAT_TILES;
        return Math.max(0.0F, Math.min(1.0F, repeated));
    }

    /**
     * Prepared UVs hold atlas coordinates from the cached sprites, so the sprite, UV, face-pass
     * and terrain texture caches are cleared together whenever the atlas may have changed.
     */
    public static void clearTextureCache() {
        CACHE_SPRITES.clear();
        PREPARED_FACE_UVS.clear();
        OsrsFacePasses.clear();
        OsrsTerrainRegionLoader.clearTextureCache();
    }

    /**
     * Textured faces are white so the texture shows unchanged unless a tint overrides it;
     * untextured faces take the face RGB or the tint.
     */
    private static void emitVertex(VertexConsumer consumer, PoseStack.Pose pose, float[] positions, int offset,
                                   OsrsObjectAsset.Face face, int tintRgb, int alpha, int light, float normalX, float normalY, float normalZ,
                                   float u, float v) {
        int rgb = tintRgb >= 0 ? tintRgb : face.rgb();
        int red = tintRgb < 0 && face.textureId() >= 0 ? 255 : rgb >> 16 & 255;
        int green = tintRgb < 0 && face.textureId() >= 0 ? 255 : rgb >> 8 & 255;
        int blue = tintRgb < 0 && face.textureId() >= 0 ? 255 : rgb & 255;
        consumer.addVertex(pose, positions[offset], positions[offset + 1], positions[offset + 2])
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
    }

}
