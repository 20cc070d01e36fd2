/*
 * Registers the /bank, /ge, /sell, /wheel and /pay commands. The first four only open a menu for
 * the player who ran them; /pay moves carried coins from that player to another. Each menu command
 * refuses non-player sources, /ge also requires a main account and /wheel a living non-spectator.
 * pay walks a fixed chain of checks before touching either pouch, so any refusal leaves both
 * balances as they were.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.alsavia.anotherscape.player.AccountModeCommands;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class EconomyCommands {
	private EconomyCommands() {
	}

	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
		dispatcher.register(Commands.literal("bank")
				.executes(context -> openBank(context.getSource())));
		dispatcher.register(Commands.literal("ge")
				.executes(context -> openGrandExchange(context.getSource())));
		dispatcher.register(Commands.literal("sell")
				.executes(context -> openSell(context.getSource())));
		dispatcher.register(Commands.literal("wheel")
				.executes(context -> openPrizeWheel(context.getSource())));
		// Bare /pay only prints usage and counts as success. The argument form uses longArg(1), so
		// Brigadier rejects amounts below 1 before pay runs.
		dispatcher.register(Commands.literal("pay")
				.executes(context -> {
					context.getSource().sendSuccess(() -> Component.literal(
							"Usage: /pay <player> <amount>. Sends carried coins to an online player; mains can pay mains, and Group Ironmen can pay their teammates."), false);
					return 1;
				})
				.then(Commands.argument("player", EntityArgument.player())
						.then(Commands.argument("amount", LongArgumentType.longArg(1L))
								.executes(context -> pay(
										context.getSource(),
										EntityArgument.getPlayer(context, "player"),
										LongArgumentType.getLong(context, "amount"))))));
	}

	/**
	 * Returns 1 on success and 0 on any refusal. The positive-amount check repeats the argument
	 * bound because this package-visible method can be called without going through the command
	 * parser.
	 */
	static int pay(CommandSourceStack source, ServerPlayer recipient, long amount) {
		ServerPlayer sender = source.getPlayer();
		if (sender == null) {
			source.sendFailure(Component.literal("Only a player can use /pay."));
			return 0;
		}
		if (sender.getUUID().equals(recipient.getUUID())) {
			source.sendFailure(Component.literal("You cannot pay yourself."));
			return 0;
		}
		if (amount <= 0L) {
			source.sendFailure(Component.literal("Enter a positive whole number of coins."));
			return 0;
		}
		if (!sender.isAlive() || !recipient.isAlive()
				|| sender.hasDisconnected() || recipient.hasDisconnected()) {
			source.sendFailure(Component.literal("Both players must be online and alive to send coins."));
			return 0;
		}
		if (!PlayerTradeSession.canTradeAccounts(sender, recipient)) {
			source.sendFailure(Component.literal("Main Accounts can pay other mains. Group Ironmen can pay only their own teammates. Solo Ironmen cannot send or receive player payments."));
			return 0;
		}
		// Only carried coins can be sent; banked coins must be withdrawn first.
		if (CoinPouchData.carried(sender) < amount) {
			source.sendFailure(Component.literal("You do not have enough carried coins. Withdraw banked coins with /bank first."));
			return 0;
		}
		// This check runs before the sender is charged. For example, a recipient holding
		// Long.MAX_VALUE - 10 cannot take 11; without the check, addCarried would saturate and
		// those coins would vanish after being debited.
		if (amount > Long.MAX_VALUE - CoinPouchData.carried(recipient)) {
			source.sendFailure(Component.literal("That player's coin pouch cannot hold this payment."));
			return 0;
		}
		// spendCarried checks the balance again; if it still refuses, the command fails without a
		// message.
		if (!CoinPouchData.spendCarried(sender, amount)) {
			return 0;
		}
		CoinPouchData.addCarried(recipient, amount);
		source.sendSuccess(() -> Component.literal(
				"You paid " + recipient.getGameProfile().getName() + " " + amount + " coins.")
				.withStyle(ChatFormatting.GOLD), false);
		recipient.sendSystemMessage(Component.literal(
				sender.getGameProfile().getName() + " paid you " + amount + " coins.")
				.withStyle(ChatFormatting.GOLD));
		return 1;
	}

	private static int openPrizeWheel(CommandSourceStack source) {
		ServerPlayer player = source.getPlayer();
		if (player == null) {
			source.sendFailure(Component.literal("Only a player can use /wheel."));
			return 0;
		}
		if (!player.isAlive() || player.isSpectator()) {
			source.sendFailure(Component.literal("You must be alive and playing to use /wheel."));
			return 0;
		}
		player.openMenu(new SimpleMenuProvider(
				(id, inventory, menuPlayer) -> new PrizeWheelMenu(id, inventory),
				Component.literal("Prize Wheel")));
		return 1;
	}

	/**
	 * getPlayerOrException throws for non-player sources such as the console; the exception is
	 * caught and turned into a failure message.
	 */
	private static int openSell(CommandSourceStack source) {
		ServerPlayer player;
		try {
			player = source.getPlayerOrException();
		} catch (CommandSyntaxException exception) {
			source.sendFailure(Component.literal("Only a player can use /sell."));
			return 0;
		}
		SurplusSellMenu.open(player);
		return 1;
	}

	private static int openBank(CommandSourceStack source) {
		ServerPlayer player;
		try {
			player = source.getPlayerOrException();
		} catch (CommandSyntaxException exception) {
			source.sendFailure(Component.literal("Only a player can use /bank."));
			return 0;
		}
		player.openMenu(new SimpleMenuProvider(
				(containerId, inventory, menuPlayer) -> new PrivateBankMenu(containerId, inventory, menuPlayer),
				Component.translatable("menu.anotherscape.private_bank")));
		return 1;
	}

	private static int openGrandExchange(CommandSourceStack source) {
		ServerPlayer player;
		try {
			player = source.getPlayerOrException();
		} catch (CommandSyntaxException exception) {
			source.sendFailure(Component.literal("Only a player can use /ge."));
			return 0;
		}
		// Account-mode gate: players who are not on a main account are refused before any menu
		// opens.
		if (!AccountModeCommands.isMainAccount(player)) {
			source.sendFailure(Component.literal("Only Main Accounts can use the Grand Exchange."));
			return 0;
		}
		player.openMenu(new SimpleMenuProvider(
				(containerId, inventory, menuPlayer) -> new GrandExchangeMenu(containerId, inventory, menuPlayer),
				Component.translatable("menu.anotherscape.grand_exchange")));
		return 1;
	}
}
