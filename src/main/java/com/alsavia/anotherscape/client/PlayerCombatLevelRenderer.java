/*
 * Adds a combat level suffix to the name tags of other players within 32 blocks, using levels from
 * WildernessClient. The suffix is yellow, except when both the viewer and the target are in open
 * PvP: then it turns green if canAttack allows an attack and red otherwise.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.world.PvpRegionModel;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class PlayerCombatLevelRenderer {
    private static final double DISPLAY_RADIUS = 32.0D;
    /**
     * Compared against distanceToSqr, so no square root is taken.
     */
    private static final double DISPLAY_RADIUS_SQUARED = DISPLAY_RADIUS * DISPLAY_RADIUS;
    private static final int ATTACKABLE_COLOR = 0x00FF00;
    private static final int OUT_OF_RANGE_COLOR = 0xFF0000;

    private PlayerCombatLevelRenderer() {}

    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!(event.getEntity() instanceof Player target) || target == minecraft.player
                || minecraft.player == null || minecraft.player.distanceToSqr(target) > DISPLAY_RADIUS_SQUARED) {
            return;
        }

        int viewerLevel = WildernessClient.combatLevel(minecraft.player.getUUID());
        int targetLevel = WildernessClient.combatLevel(target.getUUID());
        // A level of zero or below is treated as unknown, and the tag is left unchanged.
        if (viewerLevel <= 0 || targetLevel <= 0) {
            return;
        }

        MutableComponent suffix = Component.literal(" (level-" + targetLevel + ")").withStyle(ChatFormatting.YELLOW);
        if (WildernessHudOverlay.isInOpenPvp(minecraft.player) && WildernessHudOverlay.isInOpenPvp(target)) {
            int color = canAttack(minecraft.player, target, viewerLevel, targetLevel) ? ATTACKABLE_COLOR : OUT_OF_RANGE_COLOR;
            suffix = suffix.withStyle(style -> style.withColor(TextColor.fromRgb(color)));
        }
        // Copies the content before appending, so the event's existing component is not modified
        // in place.
        event.setContent(event.getContent().copy().append(suffix));
    }

    private static boolean canAttack(Player viewer, Player target, int viewerLevel, int targetLevel) {
        // Players in different level instances cannot attack each other.
        if (viewer.level() != target.level()) {
            return false;
        }
        if (viewer.level().dimension().equals(Level.OVERWORLD)) {
            // In the overworld, only the two combat levels decide.
            return PvpRegionModel.isInVanillaCombatRange(targetLevel, viewerLevel);
        }
        if (viewer.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            // In the OSRS dimension, the allowed level gap depends on the wilderness level at the
            // target's position, found by converting its block Z to an OSRS Y coordinate.
            int targetWildernessLevel = PvpRegionModel.wildernessLevel(OsrsMapData.osrsY(target.getBlockZ()));
            return PvpRegionModel.isInCombatRange(targetLevel, viewerLevel, targetWildernessLevel);
        }
        // Any other dimension counts as out of range, which gives a red suffix.
        return false;
    }
}
