/*
 * Opens the NPC loot book from the client only. On the client, use calls the static no-argument
 * open method of the client class through reflection; the server side does nothing but return the
 * result. A failed lookup or call is logged, and the use still reports success without consuming
 * the stack.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.AnotherScape;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Opens the NPC loot table book on the client. The server has nothing to send for it. */
public final class NpcLootTableItem extends Item {
    public NpcLootTableItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the logical client makes the reflective call; the server side skips straight to the
        // result.
        if (level.isClientSide()) {
            try {
                // Loaded by name, so this common class holds no reference to client code.
                Class.forName("com.alsavia.anotherscape.client.NpcLootTableClient").getMethod("open").invoke(null);
            } catch (ReflectiveOperationException exception) {
                // Reached when the class or method is missing, or when open itself throws, because
                // invoke wraps that in InvocationTargetException; the error is logged instead of
                // crashing the use.
                AnotherScape.LOGGER.error("Failed to open the AnotherScape NPC loot table", exception);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Right-click to browse NPC drops").withStyle(ChatFormatting.GOLD));
    }
}
