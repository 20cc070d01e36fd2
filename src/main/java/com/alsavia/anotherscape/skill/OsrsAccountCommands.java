/*
 * Registers the /osrs command tree when commands are registered and turns each subcommand into a
 * call on OsrsAccountLinkService. Four subcommands take a display name and choose a hiscores mode
 * (MAIN, IRONMAN, ULTIMATE or HARDCORE) for preview. The confirm, refresh, status and unlink
 * subcommands take no arguments, and a bare /osrs prints help. Every handler except help first
 * resolves the caller through player. A source that is not a server player gets a failure message
 * and the command returns 0. Otherwise the handler returns 1 no matter what the service does.
 */
package com.alsavia.anotherscape.skill;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Only static members are used, and the private constructor stops instances from being created.
 */
public final class OsrsAccountCommands {
    private OsrsAccountCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // greedyString consumes the rest of the input, spaces included, so multi-word display
        // names reach preview intact. Because it must be last, displayName is the final node of
        // each branch.
        dispatcher.register(
                Commands.literal("osrs")
                        .then(Commands.literal("link")
                                .then(Commands.argument("displayName", StringArgumentType.greedyString())
                                        .executes(context -> preview(
                                                context.getSource(),
                                                OsrsHiscoresClient.Mode.MAIN,
                                                StringArgumentType.getString(context, "displayName")
                                        ))))
                        .then(Commands.literal("ironman")
                                .then(Commands.argument("displayName", StringArgumentType.greedyString())
                                        .executes(context -> preview(
                                                context.getSource(),
                                                OsrsHiscoresClient.Mode.IRONMAN,
                                                StringArgumentType.getString(context, "displayName")
                                        ))))
                        .then(Commands.literal("ultimate")
                                .then(Commands.argument("displayName", StringArgumentType.greedyString())
                                        .executes(context -> preview(
                                                context.getSource(),
                                                OsrsHiscoresClient.Mode.ULTIMATE,
                                                StringArgumentType.getString(context, "displayName")
                                        ))))
                        .then(Commands.literal("hardcore")
                                .then(Commands.argument("displayName", StringArgumentType.greedyString())
                                        .executes(context -> preview(
                                                context.getSource(),
                                                OsrsHiscoresClient.Mode.HARDCORE,
                                                StringArgumentType.getString(context, "displayName")
                                        ))))
                        .then(Commands.literal("confirm")
                                .executes(context -> confirm(context.getSource())))
                        .then(Commands.literal("refresh")
                                .executes(context -> refresh(context.getSource())))
                        .then(Commands.literal("status")
                                .executes(context -> status(context.getSource())))
                        .then(Commands.literal("unlink")
                                .executes(context -> unlink(context.getSource())))
                        .executes(context -> help(context.getSource()))
        );
    }

    /**
     * Returns 1 after delegating whether or not the service accepts the name, so the Brigadier
     * result only reflects whether a player ran the command.
     */
    private static int preview(
            CommandSourceStack source,
            OsrsHiscoresClient.Mode mode,
            String displayName
    ) {
        var player = player(source);
        if (player == null) {
            return 0;
        }
        OsrsAccountLinkService.preview(player, mode, displayName);
        return 1;
    }

    private static int confirm(CommandSourceStack source) {
        var player = player(source);
        if (player == null) {
            return 0;
        }
        OsrsAccountLinkService.confirm(player);
        return 1;
    }

    private static int refresh(CommandSourceStack source) {
        var player = player(source);
        if (player == null) return 0;
        OsrsAccountLinkService.refresh(player);
        return 1;
    }

    private static int status(CommandSourceStack source) {
        var player = player(source);
        if (player == null) return 0;
        OsrsAccountLinkService.status(player);
        return 1;
    }

    private static int unlink(CommandSourceStack source) {
        var player = player(source);
        if (player == null) return 0;
        OsrsAccountLinkService.unlink(player);
        return 1;
    }

    /**
     * Works for any source, including the console, because it needs no player. Passing false to
     * sendSuccess keeps the lines from being broadcast to other operators.
     */
    private static int help(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(
                "/osrs link <display name>, /osrs ironman <display name>, "
                        + "/osrs ultimate <display name>, or /osrs hardcore <display name>"
        ).withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(() -> Component.literal(
                "Then use /osrs confirm. /osrs refresh, /osrs status, and /osrs unlink are available later."
        ).withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Returns null after sending the failure message itself, so callers only need to return 0.
     */
    private static ServerPlayer player(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            return player;
        }
        source.sendFailure(Component.literal("This command must be run by a player."));
        return null;
    }
}
