/*
 * Draws wireframe boxes around nearby skilling targets on each frame. A box is green when the
 * player's skill level (and, for fishing, the held tool) allows using the target, and red
 * otherwise. In the OSRS map dimension it scans resource blocks and fishing-spot NPCs; in the
 * spawn hub it scans rune altars. render rebuilds the outline list through collectOutlines at most
 * once per player tick and per level, caching it in static fields, then draws each cached box that
 * passes the frustum test. Skill levels come from AgilityShortcutOutlineRenderer.skillLevel, and
 * nothing is drawn until its isSynced check passes.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.block.RuneAltarBlock;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.fishing.FishingProgression;
import com.alsavia.anotherscape.fishing.FishingSpotInteraction;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsResourceKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class OsrsSkillingOutlineRenderer {
    private static final int BLOCK_RANGE = 32;
    private static final int ENTITY_RANGE = 48;
    /**
     * These fields form the cache key: the level and player tick that the cached outlines were
     * built for. The starting tick of -1 makes the first frame rebuild.
     */
    private static ClientLevel outlineLevel;
    private static int outlineTick = -1;
    private static List<Outline> outlines = List.of();

    private record Outline(AABB box, boolean unlocked) {}

    private OsrsSkillingOutlineRenderer() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires once for every render stage, so this check limits drawing to the single
        // stage after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (minecraft.level == null || player == null || !player.isAlive()
                || player.isSpectator() || player.isPassenger()
                || !AgilityShortcutOutlineRenderer.isSynced(player)) {
            return;
        }
        boolean osrsWorld = minecraft.level.dimension().equals(OsrsMapDimension.OSRS_LEVEL);
        boolean altarWorld = minecraft.level.dimension().equals(SpawnHubDimension.SPAWN_LEVEL);
        if (!osrsWorld && !altarWorld) {
            return;
        }

        // Each block scan covers a 65-block cube, or 274,625 positions. Rebuilding only when the
        // tick or level changes keeps that cost off every frame, and a level change also drops
        // boxes left over from the old world.
        if (outlineLevel != minecraft.level || outlineTick != player.tickCount) {
            outlines = collectOutlines(minecraft, player, osrsWorld, altarWorld);
            outlineLevel = minecraft.level;
            outlineTick = player.tickCount;
        }
        if (outlines.isEmpty()) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        RenderType renderType = RenderType.lines();
        VertexConsumer lines = buffers.getBuffer(renderType);
        for (Outline outline : outlines) {
            if (!event.getFrustum().isVisible(outline.box())) {
                continue;
            }
            // Boxes stay in world coordinates for the frustum test and are shifted by the camera
            // position only for drawing. Locked targets get red 1.0 and green 0.15, unlocked
            // targets the reverse, both at alpha 0.75.
            LevelRenderer.renderLineBox(event.getPoseStack(), lines,
                    outline.box().move(-camera.x, -camera.y, -camera.z),
                    outline.unlocked() ? 0.15F : 1.0F,
                    outline.unlocked() ? 1.0F : 0.15F,
                    0.15F,
                    0.75F);
        }
        // Flushes the line batch now, so these boxes draw at this stage rather than with a later
        // batch.
        buffers.endBatch(renderType);
    }

    private static List<Outline> collectOutlines(Minecraft minecraft, LocalPlayer player,
            boolean osrsWorld, boolean altarWorld) {
        List<Outline> result = new ArrayList<>();
        if (osrsWorld) {
            collectResources(minecraft, player, result);
            collectFishingSpots(minecraft, player, result);
        }
        if (altarWorld) {
            collectAltars(minecraft, player, result);
        }
        return result;
    }

    private static void collectResources(Minecraft minecraft, LocalPlayer player,
            List<Outline> result) {
        BlockPos center = BlockPos.containing(player.position());
        CollisionContext context = CollisionContext.of(player);
        int miningLevel = AgilityShortcutOutlineRenderer.skillLevel(player, "mining");
        int woodcuttingLevel = AgilityShortcutOutlineRenderer.skillLevel(player, "woodcutting");
        // Visits every position within 32 blocks on each axis of the player's block, skipping any
        // position whose chunk the client has not loaded.
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-BLOCK_RANGE, -BLOCK_RANGE, -BLOCK_RANGE),
                center.offset(BLOCK_RANGE, BLOCK_RANGE, BLOCK_RANGE))) {
            if (!minecraft.level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = minecraft.level.getBlockState(pos);
            if (!state.is(ModBlocks.OSRS_RESOURCE.get())) {
                continue;
            }
            OsrsResourceKind kind = state.getValue(OsrsResourceBlock.KIND);
            // Resource kinds marked as persistent minigame resources never get an outline.
            if (kind.isPersistentMinigameResource()) {
                continue;
            }
            VoxelShape shape = state.getShape(minecraft.level, pos, context);
            if (shape.isEmpty()) {
                continue;
            }
            // Trees are gated by woodcutting and every other kind by mining; a kind that needs
            // level 15 shows green at level 15 or above.
            int level = kind.isTree() ? woodcuttingLevel : miningLevel;
            boolean unlocked = level >= kind.requiredLevel();
            for (AABB box : shape.toAabbs()) {
                // Adds one outline per box of the shape, each grown by 0.005 so the lines sit just
                // outside the block's faces instead of on them.
                result.add(new Outline(box.move(pos).inflate(0.005), unlocked));
            }
        }
    }

    private static void collectFishingSpots(Minecraft minecraft, LocalPlayer player,
            List<Outline> result) {
        AABB search = player.getBoundingBox().inflate(ENTITY_RANGE);
        FishingProgression.Tool tool = heldFishingTool(player);
        int fishingLevel = AgilityShortcutOutlineRenderer.skillLevel(player, "fishing");
        // Only spots with both a non-blank method and a non-blank fish are kept, because both are
        // passed to FishingProgression.available below.
        List<OsrsNpcEntity> spots = minecraft.level.getEntitiesOfClass(OsrsNpcEntity.class, search,
                candidate -> FishingSpotInteraction.isFishingSpot(candidate)
                        && !candidate.fishingSpotMethod().isBlank()
                        && !candidate.fishingSpotFish().isBlank());
        for (OsrsNpcEntity spot : spots) {
            // A spot is green only when a tool is held and FishingProgression.available returns at
            // least one entry for this fish, method, tool and level. With a null tool the box is
            // always red.
            boolean unlocked = tool != null && !FishingProgression.available(
                    spot.fishingSpotFish(), spot.fishingSpotMethod(), tool, fishingLevel).isEmpty();
            result.add(new Outline(spot.getBoundingBox().inflate(0.005), unlocked));
        }
    }

    private static FishingProgression.Tool heldFishingTool(LocalPlayer player) {
        ResourceLocation item = BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem());
        // Looks up the main-hand item's namespaced registry id as a string, or null when the
        // registry returns no key.
        return FishingProgression.Tool.fromItem(item == null ? null : item.toString());
    }

    private static void collectAltars(Minecraft minecraft, LocalPlayer player, List<Outline> result) {
        BlockPos center = BlockPos.containing(player.position());
        CollisionContext context = CollisionContext.of(player);
        int runecraftingLevel = AgilityShortcutOutlineRenderer.skillLevel(player, "runecrafting");
        // This uses the same cube scan as collectResources, but it accepts any block that is a
        // RuneAltarBlock, and each altar supplies its own required runecrafting level.
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-BLOCK_RANGE, -BLOCK_RANGE, -BLOCK_RANGE),
                center.offset(BLOCK_RANGE, BLOCK_RANGE, BLOCK_RANGE))) {
            if (!minecraft.level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = minecraft.level.getBlockState(pos);
            if (!(state.getBlock() instanceof RuneAltarBlock altar)) {
                continue;
            }
            VoxelShape shape = state.getShape(minecraft.level, pos, context);
            if (shape.isEmpty()) {
                continue;
            }
            boolean unlocked = runecraftingLevel >= altar.requiredLevel();
            for (AABB box : shape.toAabbs()) {
                result.add(new Outline(box.move(pos).inflate(0.005), unlocked));
            }
        }
    }

}
