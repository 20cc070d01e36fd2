/*
 * Gives a player a one-in-ten chance of receiving a single Mark of Grace each time it is called.
 * The mark goes into the inventory or is dropped at the player's feet when the inventory is full,
 * then the open menu is synced and a gold chat message announces it.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Shared agility checkpoint reward rule. */
public final class AgilityCheckpointRewards {
    public static final int MARK_CHANCE_DENOMINATOR = 10;

    private AgilityCheckpointRewards() {}

    public static void roll(ServerPlayer player) {
        // nextInt(10) returns 0 to 9, and only 0 continues, so nine calls in ten return here with
        // no reward.
        if (player.getRandom().nextInt(MARK_CHANCE_DENOMINATOR) != 0) return;
        ItemStack mark = new ItemStack(ModItems.MARK_OF_GRACE.get());
        if (!player.getInventory().add(mark)) {
            player.drop(mark, false);
        }
        player.containerMenu.broadcastChanges();
        player.sendSystemMessage(Component
                .literal("Checkpoint reward: +1 Mark of Grace!")
                .withStyle(ChatFormatting.GOLD));
    }
}
