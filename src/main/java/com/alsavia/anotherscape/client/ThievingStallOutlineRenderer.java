/*
 * Draws coloured line boxes around Interaction entities in the OSRS dimension that carry a
 * thieving-stall level, and hides the name tag that carries that level. Both handlers are static
 * client event listeners that share requiredLevel as their parser. It reads the level first from a
 * custom name that matches the client metadata pattern, and otherwise from an entity tag. A result
 * of zero means the entity is not a stall, so the same parser both filters the candidates and, set
 * against the player's thieving skill, chooses each box's colour.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Outlines nearby thieving stalls: green when the player's thieving level unlocks them, red otherwise.
 */
@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class ThievingStallOutlineRenderer {
    /**
     * Half-width in blocks of the cube searched around the camera, so the search box is 96 blocks
     * on each side.
     */
    private static final int RENDER_DISTANCE = 48;
    /**
     * Matches a whole entity tag of the form prefix plus digits and captures the digits;
     * Pattern.quote keeps the prefix literal, so its colon and letters are never read as regex
     * syntax.
     */
    private static final Pattern LEVEL_TAG = Pattern.compile(
            Pattern.quote("anotherscapeThievingStallLevel:") + "(\\d+)");
    /**
     * matches() requires the whole custom name to fit, so a name with any extra text is neither
     * hidden nor parsed as a level.
     */
    private static final Pattern CLIENT_METADATA = Pattern.compile(Pattern.quote("anotherscape:thieving_stall:") + "(\\d+)");

    private ThievingStallOutlineRenderer() {
    }

    /** Hides the name tag that only carries the stall's level metadata. */
    @SubscribeEvent
    public static void hideMetadataNameTag(RenderNameTagEvent event) {
        // Only Interaction entities whose name is exactly the metadata form lose their tag; other
        // named entities render normally.
        if (event.getEntity() instanceof Interaction target && target.hasCustomName()
                && CLIENT_METADATA.matcher(target.getCustomName().getString()).matches()) {
            event.setCanRender(TriState.FALSE);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // This event fires once per stage, so filtering to a single stage draws each box once per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Bails out when there is no world or player, when the player is dead, spectating or
        // riding, or when the world is not the OSRS dimension.
        if (minecraft.level == null || player == null || !player.isAlive() || player.isSpectator()
                || player.isPassenger()
                || !minecraft.level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return;
        }

        // A level below 1 is taken as no usable skill value, and nothing is drawn.
        int thievingLevel = AgilityShortcutOutlineRenderer.skillLevel(player, "thieving");
        if (thievingLevel < 1) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        // A zero-size box at the camera, grown by RENDER_DISTANCE on every axis, bounds the entity
        // query.
        AABB search = new AABB(camera, camera).inflate(RENDER_DISTANCE);
        List<Interaction> targets = minecraft.level.getEntitiesOfClass(
                Interaction.class, search, candidate -> requiredLevel(candidate) > 0);
        if (targets.isEmpty()) {
            return;
        }

        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        RenderType renderType = RenderType.lines();
        VertexConsumer lines = buffers.getBuffer(renderType);
        for (Interaction target : targets) {
            AABB box = target.getBoundingBox();
            // Entities outside the view frustum are skipped before any vertices are emitted.
            if (!event.getFrustum().isVisible(box)) {
                continue;
            }
            // Example: with thieving 15, a stall needing 20 gives false and a red box (1.0, 0.15,
            // 0.15), while one needing 5 gives green (0.15, 1.0, 0.15), both at alpha 0.75.
            boolean unlocked = thievingLevel >= requiredLevel(target);
            // The box is grown by 0.005 so its lines sit just outside the entity's bounds, and it
            // is shifted by the negated camera position into the camera-relative space the pose
            // stack uses at this stage.
            LevelRenderer.renderLineBox(
                    event.getPoseStack(),
                    lines,
                    box.inflate(0.005).move(-camera.x, -camera.y, -camera.z),
                    unlocked ? 0.15F : 1.0F,
                    unlocked ? 1.0F : 0.15F,
                    0.15F,
                    0.75F);
        }
        // Ends this render type's batch so the lines are drawn now rather than left in the shared
        // buffer source.
        buffers.endBatch(renderType);
    }

    private static int requiredLevel(Interaction target) {
        if (target.hasCustomName()) {
            Matcher metadata = CLIENT_METADATA.matcher(target.getCustomName().getString());
            if (metadata.matches()) {
                // The name takes priority over tags; a digit run too large for an int makes
                // parseInt throw NumberFormatException.
                return Integer.parseInt(metadata.group(1));
            }
        }
        // Tags are the fallback source; if several match, the one returned depends on the set's
        // iteration order.
        for (String tag : target.getTags()) {
            Matcher matcher = LEVEL_TAG.matcher(tag);
            if (matcher.matches()) {
                return Integer.parseInt(matcher.group(1));
            }
        }
        // Zero marks a non-stall, which the candidate filter in render relies on.
        return 0;
    }
}
