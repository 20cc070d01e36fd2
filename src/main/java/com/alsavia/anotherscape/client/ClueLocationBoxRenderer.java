/*
 * Draws an outlined box in the world around the location of each of the player's active clue
 * steps, tinted by that step's action. onRenderLevel acts only at the after-particles stage and
 * only in the OSRS map dimension. It gets the steps from ClueScrollItem.activeActionSteps and
 * drops any step that fails the tile-distance test in isNearEnoughToRender. It builds each
 * remaining box with worldBox, skips it if outside the view frustum, and draws it shifted into
 * camera-relative space. All boxes share one lines buffer, which is flushed once after the loop.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alsavia.anotherscape.item.ClueScrollItem;
import com.alsavia.anotherscape.item.ClueStepCatalog;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * World overlay for active clue steps: an outlined box around each step's OSRS location, coloured by
 * the step's action.
 */
@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class ClueLocationBoxRenderer {
    /**
     * Extra OSRS tiles beyond a location's own radius within which its box is still drawn, checked
     * separately on each axis.
     */
    private static final int MAX_RENDER_DISTANCE_TILES = 96;
    /**
     * The emote colour is the starting value, so any action other than DIG or SEARCH keeps it.
     */
    private static final float EMOTE_RED = 1.0F, EMOTE_GREEN = 0.78F, EMOTE_BLUE = 0.08F;
    private static final float DIG_RED = 0.20F, DIG_GREEN = 0.90F, DIG_BLUE = 1.0F;
    private static final float SEARCH_RED = 0.30F, SEARCH_GREEN = 1.0F, SEARCH_BLUE = 0.40F;
    private static final float ALPHA = 0.92F;

    private ClueLocationBoxRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per render stage, so without this filter the boxes would be drawn
        // several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (minecraft.level == null || player == null
                || !minecraft.level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return;
        }
        // An empty list returns before any buffer is requested, so nothing is drawn.
        List<ClueStepCatalog.Step> steps = ClueScrollItem.activeActionSteps(player);
        if (steps.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        RenderType renderType = RenderType.lines();
        // One line buffer is shared by every step and submitted once by endBatch after the loop.
        VertexConsumer lines = buffers.getBuffer(renderType);
        for (ClueStepCatalog.Step step : steps) {
            if (!isNearEnoughToRender(player, step.location())) {
                continue;
            }
            // The box is built in world coordinates because the frustum test below expects them.
            AABB worldBox = worldBox(player, step.location());
            if (!event.getFrustum().isVisible(worldBox)) {
                continue;
            }
            float red = EMOTE_RED, green = EMOTE_GREEN, blue = EMOTE_BLUE;
            switch (step.action()) {
                case DIG -> {
                    red = DIG_RED;
                    green = DIG_GREEN;
                    blue = DIG_BLUE;
                }
                case SEARCH -> {
                    red = SEARCH_RED;
                    green = SEARCH_GREEN;
                    blue = SEARCH_BLUE;
                }
                default -> {
                }
            }
            // renderLineBox draws in pose-stack space, which is relative to the camera, so the
            // world box is shifted by minus the camera position.
            LevelRenderer.renderLineBox(poseStack, lines, worldBox.move(-camera.x, -camera.y, -camera.z),
                    red, green, blue, ALPHA);
        }
        // Submits the queued line vertices for this render type at this stage instead of leaving
        // them pending in the shared buffer source.
        buffers.endBatch(renderType);
    }

    /**
     * Converts the player's block X and Z to OSRS tiles and accepts a square area. For example,
     * with radius 2 the range is 98, so a player 98 tiles away on X passes and one 99 away fails.
     * The long cast keeps the subtraction from overflowing int.
     */
    private static boolean isNearEnoughToRender(LocalPlayer player, ClueStepCatalog.Location location) {
        int osrsX = OsrsMapData.osrsX(player.getBlockX());
        int osrsY = OsrsMapData.osrsY(player.getBlockZ());
        int range = location.radiusTiles() + MAX_RENDER_DISTANCE_TILES;
        return Math.abs((long) osrsX - location.osrsX()) <= range
                && Math.abs((long) osrsY - location.osrsY()) <= range;
    }

    private static AABB worldBox(LocalPlayer player, ClueStepCatalog.Location location) {
        // The box covers tiles from centre minus radius to centre plus radius inclusive, so the
        // exclusive X end adds one tile. Radius 0 still yields a one-tile-wide box.
        int minOsrsX = location.osrsX() - location.radiusTiles();
        int maxOsrsXExclusive = location.osrsX() + location.radiusTiles() + 1;
        int minOsrsY = location.osrsY() - location.radiusTiles();
        int maxOsrsY = location.osrsY() + location.radiusTiles();
        // Taking min and max of the two Z values below keeps the AABB ordered whichever way
        // minecraftZ runs.
        double firstZ = OsrsMapData.minecraftZ(maxOsrsY);
        double secondZ = OsrsMapData.minecraftZ(minOsrsY) + 3;
        // The height follows the player rather than the terrain. For example, player Y 64.7 gives
        // minY 63 and maxY 67, a box 4 blocks tall.
        double minY = Math.floor(player.getY()) - 1.0;
        double maxY = minY + 4.0;
        return new AABB(
                OsrsMapData.minecraftX(minOsrsX), minY, Math.min(firstZ, secondZ),
                OsrsMapData.minecraftX(maxOsrsXExclusive), maxY, Math.max(firstZ, secondZ));
    }
}
