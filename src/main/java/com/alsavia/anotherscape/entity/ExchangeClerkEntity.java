/*
 * The Grand Exchange clerk NPC: a right-click that OsrsNpcEntity leaves unclaimed opens the Grand
 * Exchange menu for Main Accounts and sends other accounts a red refusal message. Only the server
 * side sends the message or opens the menu.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.player.AccountModeCommands;
import com.alsavia.anotherscape.economy.GrandExchangeMenu;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A Grand Exchange clerk. Talking to it opens the Grand Exchange, with the same Main Account rule
 * as the /ge command.
 */
public final class ExchangeClerkEntity extends OsrsNpcEntity {
    public ExchangeClerkEntity(EntityType<ExchangeClerkEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        InteractionResult result = super.mobInteract(player, hand);
        if (result != InteractionResult.PASS) {
            return result;
        }
        // Only the server player can open a menu, so on the client this branch is skipped and the
        // method simply reports success.
        if (player instanceof ServerPlayer serverPlayer) {
            if (!AccountModeCommands.isMainAccount(serverPlayer)) {
                serverPlayer.sendSystemMessage(Component.literal("Only Main Accounts can use the Grand Exchange.")
                        .withStyle(ChatFormatting.RED));
            } else {
                serverPlayer.openMenu(new SimpleMenuProvider(
                        (containerId, inventory, menuPlayer) -> new GrandExchangeMenu(containerId, inventory, menuPlayer),
                        Component.translatable("menu.anotherscape.grand_exchange")));
            }
        }
        // Success is returned even after a refusal, so the click counts as used and is not passed
        // on to other interaction handlers.
        return InteractionResult.sidedSuccess(level().isClientSide());
    }
}
