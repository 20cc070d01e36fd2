/*
 * Places a schematic in the world. A sneaking use on a block's face checks server-side that the
 * schematic fits beside that face, then hands it to SchematicPlacementQueue along with the player.
 * Only if the queue accepts it does the item award its used stat and a one-second cooldown. A
 * plain use only tells the player to sneak. The name and tooltip come from the wrapped schematic,
 * and raid schematics also list their height.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.arena.OsrsArenaSchematic;
import com.alsavia.anotherscape.arena.RaidEvents;
import com.alsavia.anotherscape.arena.SchematicPlacementQueue;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

public final class ArenaSchematicItem extends Item {
    /**
     * Each item instance wraps exactly one schematic, which it uses for placement, its name and
     * its tooltip.
     */
    private final OsrsArenaSchematic schematic;

    public ArenaSchematicItem(OsrsArenaSchematic schematic, Properties properties) {
        super(properties);
        this.schematic = schematic;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        final Player player = context.getPlayer();
        // With no player there is no one to message or check build rights for, so the use is
        // passed on.
        if (player == null) return InteractionResult.PASS;

        // Only a sneaking use places anything. The reminder is sent from the server side alone so
        // it appears once, and SUCCESS on both sides consumes the click.
        if (!player.isShiftKeyDown()) {
            if (!context.getLevel().isClientSide()) {
                player.sendSystemMessage(Component.translatable("message.anotherscape.arena_schematic_requires_sneak", schematic.displayName()));
            }
            return InteractionResult.SUCCESS;
        }

        // The client stops here with SUCCESS. All checks and placement run on the server.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }

        if (!player.mayBuild()) return InteractionResult.FAIL;

        // The origin is the block beside the clicked face. For example, clicking the top of a
        // block at y=64 gives y=65.
        BlockPos origin = context.getClickedPos().relative(context.getClickedFace());
        // If the schematic does not fit, a message is sent and nothing is queued.
        if (!schematic.fits(level, origin)) {
            player.sendSystemMessage(Component.translatable("message.anotherscape.arena_schematic_height_blocked", schematic.displayName()));
            return InteractionResult.FAIL;
        }

        // This runs before queuing, so the player is permitted even if the queue then refuses.
        RaidEvents.permitSchematicInteraction(player);
        // If the player is not a ServerPlayer or the queue returns false, the method falls through
        // to FAIL without a message.
        if (player instanceof ServerPlayer serverPlayer && SchematicPlacementQueue.queue(level, origin, schematic, serverPlayer)) {
            player.awardStat(Stats.ITEM_USED.get(this));
            // 20 ticks blocks another placement for one second.
            player.getCooldowns().addCooldown(this, 20);
            return InteractionResult.SUCCESS;
        }

        return InteractionResult.FAIL;
    }

    @Override
    public Component getName(ItemStack stack) {
        // A literal component is used, so the " Schematic" suffix is not translated.
        return Component.literal(schematic.displayName() + " Schematic");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Raid schematics get their own description key and a size line with width, length and
        // height. Other schematics show only width and length.
        String tooltipKey = schematic.isRaid() ? "item.anotherscape.osrs_raid_schematic.tooltip" : "item.anotherscape.osrs_arena_schematic.tooltip";
        tooltip.add(Component.translatable(tooltipKey).withStyle(ChatFormatting.GRAY));
        if (schematic.isRaid()) {
            tooltip.add(Component.translatable(
                    "item.anotherscape.osrs_raid_schematic.size",
                    schematic.width(),
                    schematic.length(),
                    schematic.height()
            ).withStyle(ChatFormatting.DARK_GRAY));
        } else {
            tooltip.add(Component.translatable("item.anotherscape.osrs_arena_schematic.size", schematic.width(), schematic.length()).withStyle(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.translatable("item.anotherscape.osrs_arena_schematic.mechanics", schematic.mechanicSummary()).withStyle(ChatFormatting.DARK_AQUA));
    }

    public OsrsArenaSchematic schematic() {
        return schematic;
    }
}
