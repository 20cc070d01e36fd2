/*
 * Right-clicking the book does different work on each side. The client reflectively calls a static
 * openSkillsScreen(ItemStack) on a class that it loads by name. The server calls
 * SkillProgress.initialize and then SkillProgress.syncBooks for a ServerPlayer. The tooltip reads
 * the total level from the stack through SkillsBookData.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Opens the skills screen on the client; the server pushes the player's skill state to it. */
public final class SkillsBookItem extends Item {
    public SkillsBookItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            // The held stack is passed to the client method. A missing class or method is caught
            // and logged here, and so is an exception thrown inside the method, which arrives
            // wrapped as a ReflectiveOperationException. The use still reports success either way.
            try {
                // Loaded by name, so this common class holds no reference to client code.
                Class.forName("com.alsavia.anotherscape.client.SkillsBookClient")
                        .getMethod("openSkillsScreen", ItemStack.class).invoke(null, stack);
            } catch (ReflectiveOperationException exception) {
                AnotherScape.LOGGER.error("Failed to open the AnotherScape skills book", exception);
            }
            return InteractionResultHolder.success(stack);
        }
        // initialize runs before syncBooks on every use. A Player on the server side that is not a
        // ServerPlayer skips both calls but still gets consume.
        if (player instanceof ServerPlayer serverPlayer) {
            SkillProgress.initialize(serverPlayer);
            SkillProgress.syncBooks(serverPlayer);
        }
        // consume returns the stack unchanged, so reading the book never uses it up.
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Total level: " + SkillsBookData.totalLevel(stack)).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Right-click to open").withStyle(ChatFormatting.GOLD));
    }
}
