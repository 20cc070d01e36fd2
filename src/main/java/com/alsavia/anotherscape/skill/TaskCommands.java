/*
 * Registers the /task and /slayer commands when commands are registered. /task gathers the status
 * of slayer, hunter and sailing port tasks for the calling player. /slayer shows the slayer
 * status, and its subcommands hand off to SlayerTaskSystem for skipping, blocking, preferring,
 * unlocking, imbuing and buying rewards. The display methods return 1 on success, and the action
 * subcommands return whatever their SlayerTaskSystem call returns.
 */
package com.alsavia.anotherscape.skill;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.alsavia.anotherscape.economy.CoinEconomyEvents;
import com.alsavia.anotherscape.entity.SailingPortTasks;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class TaskCommands {
    private TaskCommands() {}
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The requirement always passes, so the console can run /task too; showTasks itself
        // handles a source that is not a player.
        dispatcher.register(Commands.literal("task").requires(source -> true).executes(context -> showTasks(context.getSource())));
        // Only player sources pass this requirement, so getPlayerOrException in the subcommands
        // below is reached only with a player.
        dispatcher.register(Commands.literal("slayer").requires(CommandSourceStack::isPlayer)
            .executes(context -> showSlayer(context.getSource().getPlayerOrException()))
            .then(Commands.literal("rewards").executes(context -> showRewards(context.getSource().getPlayerOrException())))
            .then(Commands.literal("skip").executes(context -> SlayerTaskSystem.skipTask(context.getSource().getPlayerOrException())))
            .then(Commands.literal("block").executes(context -> SlayerTaskSystem.blockCurrentTask(context.getSource().getPlayerOrException())))
            .then(Commands.literal("prefer").executes(context -> SlayerTaskSystem.preferCurrentTask(context.getSource().getPlayerOrException())))
            .then(Commands.literal("unlock")
                .then(Commands.literal("bosses").executes(context -> SlayerTaskSystem.unlock(context.getSource().getPlayerOrException(), "bosses")))
                .then(Commands.literal("extended_bosses").executes(context -> SlayerTaskSystem.unlock(context.getSource().getPlayerOrException(), "extended_bosses")))
                .then(Commands.literal("superiors").executes(context -> SlayerTaskSystem.unlock(context.getSource().getPlayerOrException(), "superiors"))))
            .then(Commands.literal("imbue").executes(context -> SlayerTaskSystem.imbueHelmet(context.getSource().getPlayerOrException())))
            .then(Commands.literal("buy").then(reward("clue")).then(reward("casket")).then(reward("orb")).then(reward("xp"))
                .then(reward("rune_pouch")).then(reward("herb_sack")).then(reward("seed_box"))));
    }
    /**
     * Sends a header, the slayer task, the slayer rewards, the hunter task and the sailing port
     * status, then returns 1. A source that is not a player gets a failure message and 0.
     */
    private static int showTasks(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal("Your current tasks:").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD));
            player.sendSystemMessage(SlayerTaskSystem.taskStatus(player));
            player.sendSystemMessage(SlayerTaskSystem.rewardStatus(player));
            player.sendSystemMessage(CoinEconomyEvents.hunterTaskStatus(player));
            // SailingPortTasks.status is called for its own messages; unlike the lines above, it
            // does not return a Component that is sent here.
            SailingPortTasks.status(player);
            return 1;
        }
        source.sendFailure(Component.literal("The /task command must be run by a player."));
        return 0;
    }
    private static int showSlayer(ServerPlayer player) {
        player.sendSystemMessage(SlayerTaskSystem.taskStatus(player));
        player.sendSystemMessage(SlayerTaskSystem.rewardStatus(player));
        return 1;
    }
    private static int showRewards(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("Slayer Reward Shop").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // These costs are literal text, not values looked up from anywhere, so this list does not
        // follow any change in the actual prices.
        player.sendSystemMessage(Component.literal("15 clue · 60 casket · 40 boss orb · 25 for 10,000 XP").withStyle(ChatFormatting.YELLOW));
        player.sendSystemMessage(Component.literal("150 rune pouch · 100 herb sack · 100 seed box").withStyle(ChatFormatting.GREEN));
        player.sendSystemMessage(Component.literal("150 superior unlock · 200 boss tasks").withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.literal("250 extended boss tasks (after bosses) · 400 helmet imbue").withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.literal("Use /slayer buy <reward>, /slayer unlock <type>, or /slayer imbue.").withStyle(ChatFormatting.GRAY));
        return 1;
    }
    /**
     * Builds a literal whose executor buys the reward with the same id, so reward("orb") makes
     * "/slayer buy orb" call buyReward(player, "orb").
     */
    private static LiteralArgumentBuilder<CommandSourceStack> reward(String id) {
        return Commands.literal(id).executes(context -> SlayerTaskSystem.buyReward(context.getSource().getPlayerOrException(), id));
    }
}
