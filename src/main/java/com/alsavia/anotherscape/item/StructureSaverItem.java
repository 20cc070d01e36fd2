package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.AnotherScape;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Creative tool that exports the structure at the clicked block to a schematic file on the
 * client. The client starts the transfer; StructureExportQueue checks the hand, creative mode or
 * permission level 2, and reach. Sneak-clicking cancels a running export.
 */
public final class StructureSaverItem extends Item {
    public StructureSaverItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        if (context.getLevel().isClientSide()) {
            try {
                // Loaded by name, so this common class holds no reference to client code.
                Class.forName("com.alsavia.anotherscape.client.StructureExportClient")
                        .getMethod("begin", BlockPos.class, InteractionHand.class, boolean.class)
                        .invoke(null, context.getClickedPos(), context.getHand(), player.isShiftKeyDown());
            } catch (ReflectiveOperationException exception) {
                AnotherScape.LOGGER.error("Failed to start an AnotherScape structure export", exception);
            }
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Right-click a structure to save it as a schematic").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Sneak-right-click to cancel").withStyle(ChatFormatting.DARK_GRAY));
    }
}
