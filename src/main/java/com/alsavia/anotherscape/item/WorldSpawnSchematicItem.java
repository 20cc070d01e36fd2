/*
 * Handles using the world spawn schematic on a block. Only a sneaking player with build
 * permission, on the server, starts the hub, at the block one step out from the clicked face,
 * through WorldSpawnHub.startAt. Each start outcome is reported to the player as a translated chat
 * message. A successful start also plays a beacon sound, counts the item as used and puts the item
 * on a 20-tick cooldown.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.world.WorldSpawnHub;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Spawn world starter: sneak-use on a block to start the hub through {@link WorldSpawnHub}.
 */
public final class WorldSpawnSchematicItem extends Item {
    public WorldSpawnSchematicItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Uses with no player, such as from a non-player source, are passed on untouched.
        if (player == null) {
            return InteractionResult.PASS;
        }

        // Without sneaking, only a hint message is sent, and only from the server so it is not
        // shown twice; SUCCESS still marks the click as handled on both sides.
        if (!player.isShiftKeyDown()) {
            if (!context.getLevel().isClientSide()) {
                player.sendSystemMessage(
                        Component.translatable("message.anotherscape.world_spawn_schematic_requires_sneak"));
            }
            return InteractionResult.SUCCESS;
        }

        // On the client the method stops here, so the start, the messages, the sound and the
        // cooldown below run only on the server.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        // A player who may not build gets FAIL with no message.
        if (!player.mayBuild()) {
            return InteractionResult.FAIL;
        }

        // Start at the block adjacent to the clicked face.
        BlockPos worldPos = context.getClickedPos().relative(context.getClickedFace());
        WorldSpawnHub.StartResult result = WorldSpawnHub.startAt(level, worldPos);
        // The switch expression has no default, so it must name every StartResult constant; adding
        // a constant without a key here fails to compile.
        String key = switch (result) {
            case STARTED -> "message.anotherscape.world_spawn_schematic_started";
            case ALREADY_STARTED -> "message.anotherscape.world_spawn_schematic_already_started";
            case WRONG_DIMENSION -> "message.anotherscape.world_spawn_schematic_spawn_world_only";
            case HEIGHT_BLOCKED -> "message.anotherscape.world_spawn_schematic_height_blocked";
            case CHUNKS_NOT_READY -> "message.anotherscape.world_spawn_schematic_chunks_not_ready";
        };
        player.sendSystemMessage(Component.translatable(key));
        // Every failed outcome has already been reported above, so the sound, the stat and the
        // cooldown are skipped.
        if (result != WorldSpawnHub.StartResult.STARTED) {
            return InteractionResult.FAIL;
        }

        level.playSound(null, worldPos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.9F, 0.8F);
        player.awardStat(Stats.ITEM_USED.get(this));
        // A cooldown of 20 ticks is one second at the normal tick rate.
        player.getCooldowns().addCooldown(this, 20);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(
            ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.anotherscape.world_spawn_schematic.tooltip")
                .withStyle(ChatFormatting.GRAY));
        // 4096 is passed as the argument of the translated line.
        tooltip.add(Component.translatable(
                        "item.anotherscape.world_spawn_schematic.incremental",
                        4096)
                .withStyle(ChatFormatting.DARK_AQUA));
    }
}
