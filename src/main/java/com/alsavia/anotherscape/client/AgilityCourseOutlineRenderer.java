/*
 * Outlines agility obstacles in the OSRS map dimension using a fixed table that maps each obstacle
 * box to the lowest course level that uses it. Every frame, boxes near the camera that are visible
 * and still contain one of the three map blocks are drawn. The Agility level comes from
 * `AgilityShortcutOutlineRenderer.skillLevel`, which returns 0 until the server has synced levels
 * for this player, so both handlers draw nothing before then. The highlight handler replaces the
 * vanilla block outline on obstacle blocks with the coloured part of each obstacle box that falls
 * inside the targeted block.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.world.osrs.OsrsAgilityTeleports;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Outlines agility course obstacle footprints within range of the camera,
 * showing whether each one is available at the player's synced Agility
 * level. Unlocked obstacles get a green outline and locked ones a red
 * outline.
 */
@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class AgilityCourseOutlineRenderer {

    /**
     * The margin in blocks added to each box for the distance cull.
     */
    private static final int RENDER_DISTANCE = 48;

    /**
     * Built once when the class loads and never changed afterwards.
     */
    private static final Map<AABB, Integer> MARKERS = markerLevels();

    private AgilityCourseOutlineRenderer() {}

    private static Map<AABB, Integer> markerLevels() {
        Map<AABB, Integer> markers = new LinkedHashMap<>();
        for (OsrsAgilityTeleports.Course course : OsrsAgilityTeleports.courses()) {
            for (OsrsAgilityTeleports.Obstacle obstacle : course.obstacles()) {
                // If two courses share an identical box, the lower requirement wins. For example,
                // a box used by a level-20 course and a level-40 course is stored as 20 and shows
                // as unlocked from level 20.
                markers.merge(obstacle.box(), course.requiredLevel(), Math::min);
            }
        }
        // Returns an unmodifiable copy whose iteration order is unspecified; the drawing loops do
        // not depend on order.
        return Map.copyOf(markers);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires once per render stage, so this limits drawing to a single stage each
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return;
        if (!client.level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) return;
        int agility = AgilityShortcutOutlineRenderer.skillLevel(client.player, "agility");
        if (agility < 1) return;

        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
        RenderType lines = RenderType.lines();
        VertexConsumer consumer = buffers.getBuffer(lines);
        for (Map.Entry<AABB, Integer> marker : MARKERS.entrySet()) {
            AABB box = marker.getKey();
            // Passes when the camera lies within 48 blocks of the box on every axis. This is a
            // box-shaped range rather than a spherical distance.
            if (!box.inflate(RENDER_DISTANCE).contains(camera)) continue; // cheap distance cull before frustum work
            if (!event.getFrustum().isVisible(box)) continue;
            boolean interactive = false;
            // Walks every block the box covers. The 0.001 pull-in keeps a box that ends exactly on
            // a block boundary from including the next block; for example, x from 10 to 12 visits
            // blocks 10 and 11 only.
            for (BlockPos pos : BlockPos.betweenClosed(
                    BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX - 0.001D, box.maxY - 0.001D, box.maxZ - 0.001D))) {
                // Positions in unloaded chunks are treated as empty rather than read.
                if (!client.level.hasChunkAt(pos)) continue;
                BlockState state = client.level.getBlockState(pos);
                if (state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                        || state.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                        || state.is(ModBlocks.OSRS_RESOURCE.get())) { interactive = true; break; }
            }
            // Obstacles whose whole footprint lacks collision, traversal and resource blocks are
            // not outlined.
            if (!interactive) continue;
            boolean unlocked = agility >= marker.getValue();
            // Unlocked draws green (0.15, 1, 0.15) and locked draws red (1, 0.15, 0.15), both at
            // 0.75 alpha. The 0.005 inflation keeps the lines from sitting flush on block faces,
            // and subtracting the camera position converts to the camera-relative pose.
            LevelRenderer.renderLineBox(event.getPoseStack(), consumer,
                    box.inflate(0.005D).move(-camera.x, -camera.y, -camera.z),
                    unlocked ? 0.15F : 1F, unlocked ? 1F : 0.15F, 0.15F, 0.75F);
        }
        // Flushes the line buffer immediately so these lines are drawn in this stage.
        buffers.endBatch(lines);
    }

    @SubscribeEvent
    public static void highlight(RenderHighlightEvent.Block event) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return;
        if (!client.level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) return;
        int agility = AgilityShortcutOutlineRenderer.skillLevel(client.player, "agility");
        if (agility < 1) return;
        BlockPos target = event.getTarget().getBlockPos();
        BlockState state = client.level.getBlockState(target);
        if (!state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                && !state.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                && !state.is(ModBlocks.OSRS_RESOURCE.get())) return;
        // Only positions reported as interactive by the course data get the replacement highlight;
        // other positions keep the vanilla one.
        if (!OsrsAgilityTeleports.isInteractivePosition(target)) return;

        Vec3 camera = event.getCamera().getPosition();
        VertexConsumer consumer = event.getMultiBufferSource().getBuffer(RenderType.lines());
        // The unit cube of the targeted block, used to clip each obstacle box down to the part
        // inside that block.
        AABB targetBox = new AABB(target);
        for (Map.Entry<AABB, Integer> marker : MARKERS.entrySet()) {
            if (!marker.getKey().intersects(targetBox)) continue;
            boolean unlocked = agility >= marker.getValue();
            LevelRenderer.renderLineBox(event.getPoseStack(), consumer,
                    marker.getKey().intersect(targetBox).move(-camera.x, -camera.y, -camera.z),
                    unlocked ? 0.15F : 1F, unlocked ? 1F : 0.15F, 0.15F, 1F);
        }
        // Suppresses the vanilla outline even when no marker intersects the block, in which case
        // the block shows no outline at all.
        event.setCanceled(true);
    }
}
