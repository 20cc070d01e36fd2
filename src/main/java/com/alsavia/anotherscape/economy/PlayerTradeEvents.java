/*
 * Opens a player-to-player trade when one player sneaks and uses their main hand on another, and
 * passes players who log out to the trade session. A valid target cancels the normal interaction
 * before any further check, so refused attempts are consumed as well. The trade opens only on the
 * server, when both players stand inside the spawn hub and neither is already trading.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.world.WorldSpawnPvpProtection;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class PlayerTradeEvents {
	private PlayerTradeEvents() {
	}

	@SubscribeEvent
	public static void onPlayerInteract(PlayerInteractEvent.EntityInteract event) {
		if (event.getHand() != InteractionHand.MAIN_HAND
			|| !event.getEntity().isShiftKeyDown()
			|| !(event.getTarget() instanceof ServerPlayer target)) {
			return;
		}

		// A held orb keeps its own shift-use on players, so no trade is opened.
		if (event.getEntity().getMainHandItem().is(ModItems.WORLDWEAVERS_ORB.get())
			|| event.getEntity().getOffhandItem().is(ModItems.WORLDWEAVERS_ORB.get())
			|| event.getEntity().getMainHandItem().is(ModItems.AWAKENERS_ORB.get())
			|| event.getEntity().getOffhandItem().is(ModItems.AWAKENERS_ORB.get())) {
			return;
		}

		// sidedSuccess reports success on the client and consume on the server, so both sides
		// treat the click as handled.
		event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
		event.setCanceled(true);

		// On the client the entity is not a ServerPlayer, so only the cancellation applies there.
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}

		if (!WorldSpawnPvpProtection.isInsideSpawnHub(player) || !WorldSpawnPvpProtection.isInsideSpawnHub(target)) {
			player.sendSystemMessage(Component.literal("Player trading is only available inside World Spawn.").withStyle(ChatFormatting.RED), true);
			return;
		}

		// Both players are checked so that neither can be in two trades at once.
		if (PlayerTradeSession.isTrading(player) || PlayerTradeSession.isTrading(target)) {
			player.sendSystemMessage(Component.literal("One of you is already trading.").withStyle(ChatFormatting.RED), true);
			return;
		}

		PlayerTradeSession.open(player, target);
	}

	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			PlayerTradeSession.disconnect(player);
		}
	}
}
