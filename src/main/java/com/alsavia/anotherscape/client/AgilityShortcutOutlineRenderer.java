/*
 * Stores the skill levels the server sends for this player. In the OSRS map dimension it draws the
 * collision shapes of map blocks near agility shortcuts, coloured by whether those levels unlock
 * each shortcut, and outlines linked traversal blocks around the player in green. The levels count
 * only for the exact player object that was current when the payload arrived, so another player
 * object reads 0 everywhere until a new payload comes. Outlines are collected into a cached list
 * at most once per player tick and redrawn every frame. The block-highlight handler applies the
 * same tests to the looked-at block and replaces the vanilla outline.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapTraversalBlock;
import com.alsavia.anotherscape.world.osrs.OsrsAgilityShortcutLevelsPayload;
import com.alsavia.anotherscape.world.osrs.OsrsAgilityShortcuts;
import com.alsavia.anotherscape.world.osrs.OsrsAgilityTeleports;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Shows the shortcut collision footprint directly on the terrain when the
 * player is close to the shortcut's point of use. Red means the
 * client-synced Agility level is too low; green means the shortcut is
 * available. Nearby linked traversal blocks are outlined in green.
 */
@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class AgilityShortcutOutlineRenderer {
    /**
     * Compared by identity in `skillLevel`, `isSynced` and the render guards; the levels count
     * only for this object.
     */
    private static LocalPlayer syncedPlayer;
    /**
     * Skill name to level, as sent in the last payload; it is empty before the first payload and
     * after logout.
     */
    private static Map<String, Integer> levels = Map.of();
    /**
     * Together with `outlineTick`, this is the cache key for `outlines`. A change of level or of
     * player tick forces a rebuild.
     */
    private static ClientLevel outlineLevel;
    /**
     * -1 never equals a player `tickCount`, so setting it forces the next render to recollect.
     */
    private static int outlineTick = -1;
    private static List<Outline> outlines = List.of();

    private record Outline(AABB box, boolean unlocked) {}

    private AgilityShortcutOutlineRenderer() {}

    public static void accept(OsrsAgilityShortcutLevelsPayload payload) {
        syncedPlayer = Minecraft.getInstance().player;
        levels = payload.levels();
        outlineTick = -1; // force the outlines to be recollected
    }

    static int skillLevel(LocalPlayer player, String skill) {
        // Returns 0 both for a player other than the synced one and for a skill missing from the
        // payload.
        return player == syncedPlayer ? levels.getOrDefault(skill, 0) : 0;
    }

    /** Whether the synced skill levels belong to the given player. */
    static boolean isSynced(LocalPlayer player) {
        return player == syncedPlayer;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears every piece of cached state, so levels and outlines from one session never carry
        // into the next.
        syncedPlayer = null;
        levels = Map.of();
        outlineLevel = null;
        outlineTick = -1;
        outlines = List.of();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Draws nothing until a level payload has arrived for this exact player object.
        if (minecraft.level == null || player == null || player != syncedPlayer) return;
        if (!player.isAlive() || player.isSpectator() || player.isPassenger()
                || !minecraft.level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) return;

        // A rebuild happens only when the level object or the player tick changes; extra frames
        // within the same tick reuse the list.
        if (outlineLevel != minecraft.level || outlineTick != player.tickCount) {
            outlines = collectOutlines(minecraft, player);
            outlineLevel = minecraft.level;
            outlineTick = player.tickCount;
        }
        if (outlines.isEmpty()) return;

        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        RenderType lines = RenderType.lines();
        VertexConsumer consumer = buffers.getBuffer(lines);
        for (Outline outline : outlines) {
            // Culls each box against the frustum before it is emitted.
            if (!event.getFrustum().isVisible(outline.box())) continue;
            LevelRenderer.renderLineBox(event.getPoseStack(), consumer,
                    outline.box().move(-camera.x, -camera.y, -camera.z),
                    outline.unlocked() ? 0.15F : 1F, outline.unlocked() ? 1F : 0.15F, 0.15F, 0.75F);
        }
        buffers.endBatch(lines);
    }

    private static List<Outline> collectOutlines(Minecraft minecraft, LocalPlayer player) {
        List<Outline> result = new ArrayList<>();
        // The scan cubes around neighbouring shortcuts can overlap, and this set makes a shared
        // block produce its outline only once. `immutable()` is needed because `betweenClosed`
        // reuses a single mutable position.
        HashSet<BlockPos> seen = new HashSet<>();
        CollisionContext context = CollisionContext.of(player);
        // Only scan around shortcuts within 8 blocks of the player.
        for (var shortcut : OsrsAgilityShortcuts.shortcuts()) {
            var anchor = shortcut.source().position();
            // 64 is 8 squared, so only shortcuts whose anchor is within 8 blocks of the player are
            // scanned.
            if (player.position().distanceToSqr(anchor) > 64D) continue;
            BlockPos center = BlockPos.containing(anchor);
            // Scans a 9 by 9 by 9 cube centred on the shortcut anchor.
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-4, -4, -4), center.offset(4, 4, 4))) {
                if (!seen.add(pos.immutable()) || !minecraft.level.hasChunkAt(pos)) continue;
                // Interactive positions are left to the course renderer, so they are not outlined
                // here.
                if (OsrsAgilityTeleports.isInteractivePosition(pos)) continue;
                BlockState state = minecraft.level.getBlockState(pos);
                if (!state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                        && !state.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())) continue;
                // A block is outlined only if `nearby` ties it to a shortcut for this player. That
                // shortcut's skill requirements decide the colour.
                Optional<OsrsAgilityShortcuts.Shortcut> match = OsrsAgilityShortcuts.nearby(player, pos);
                if (match.isEmpty()) continue;
                VoxelShape shape = state.getShape(minecraft.level, pos, context);
                boolean unlocked = match.get().unlocked(
                        skill -> levels.getOrDefault(skill, 0));
                for (AABB box : shape.toAabbs()) {
                    // Shape boxes are relative to the block, so they are moved to world
                    // coordinates and inflated slightly to avoid drawing flush on the faces.
                    result.add(new Outline(box.move(pos).inflate(0.005D), unlocked));
                }
            }
        }
        collectTeleportOutlines(minecraft, player, context, result);
        return result;
    }

    private static void collectTeleportOutlines(Minecraft minecraft, LocalPlayer player, CollisionContext context, List<Outline> result) {
        // Scans a 17 by 17 by 17 cube around the player, which is 4913 positions per rebuild.
        BlockPos center = BlockPos.containing(player.position());
        HashSet<BlockPos> seen = new HashSet<>();
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-8, -8, -8), center.offset(8, 8, 8))) {
            if (!seen.add(pos.immutable()) || !minecraft.level.hasChunkAt(pos)) continue;
            BlockState state = minecraft.level.getBlockState(pos);
            // Keeps only traversal blocks whose LINK property is true and that are not interactive
            // positions.
            if (!state.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                    || !state.getValue(OsrsMapTraversalBlock.LINK)
                    || OsrsAgilityTeleports.isInteractivePosition(pos)) continue;
            VoxelShape shape = state.getShape(minecraft.level, pos, context);
            for (AABB box : shape.toAabbs()) {
                // Linked traversal outlines are always green, whatever the synced levels are.
                result.add(new Outline(box.move(pos).inflate(0.005D), true));
            }
        }
    }

    @SubscribeEvent
    public static void onBlockHighlight(RenderHighlightEvent.Block event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (minecraft.level == null || player == null || player != syncedPlayer) return;
        if (!player.isAlive() || player.isSpectator() || player.isPassenger()
                || !minecraft.level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) return;
        BlockPos pos = event.getTarget().getBlockPos();
        // Interactive positions keep the default highlight.
        if (OsrsAgilityTeleports.isInteractivePosition(pos)) return;
        BlockState state = minecraft.level.getBlockState(pos);
        // A linked traversal block gets a green outline regardless of shortcut levels and returns
        // before the shortcut lookup.
        if (state.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                && state.getValue(OsrsMapTraversalBlock.LINK)) {
            VoxelShape shape = state.getShape(minecraft.level, pos, CollisionContext.of(player));
            // An empty shape has nothing to outline, so the vanilla highlight is left in place.
            if (shape.isEmpty()) return;
            Vec3 camera = event.getCamera().getPosition();
            VertexConsumer consumer = event.getMultiBufferSource().getBuffer(RenderType.lines());
            for (AABB box : shape.toAabbs()) {
                LevelRenderer.renderLineBox(event.getPoseStack(), consumer,
                        box.move(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z),
                        0.15F, 1F, 0.15F, 1F);
            }
            // Suppresses the vanilla outline because the green one replaces it.
            event.setCanceled(true);
            return;
        }
        if (!state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                && !state.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())) return;
        // Non-linked collision and traversal blocks change the highlight only when they belong to
        // a nearby shortcut; otherwise the vanilla outline stays.
        Optional<OsrsAgilityShortcuts.Shortcut> match = OsrsAgilityShortcuts.nearby(player, pos);
        if (match.isEmpty()) return;
        VoxelShape shape = state.getShape(minecraft.level, pos, CollisionContext.of(player));
        if (shape.isEmpty()) return;
        boolean unlocked = match.get().unlocked(
                skill -> levels.getOrDefault(skill, 0));
        // These are the same colours as the cached outlines, but at full alpha for the looked-at
        // block.
        float red = unlocked ? 0.15F : 1F;
        float green = unlocked ? 1F : 0.15F;
        float blue = 0.15F;
        Vec3 camera = event.getCamera().getPosition();
        VertexConsumer consumer = event.getMultiBufferSource().getBuffer(RenderType.lines());
        for (AABB box : shape.toAabbs()) {
            LevelRenderer.renderLineBox(event.getPoseStack(), consumer,
                    box.move(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z),
                    red, green, blue, 1F);
        }
        // Suppresses the vanilla outline only after the coloured boxes have been emitted.
        event.setCanceled(true);
    }
}
