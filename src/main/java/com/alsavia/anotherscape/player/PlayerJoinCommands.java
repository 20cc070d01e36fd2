/*
 * Registers a moderator-only /joins command that pages through the join records in
 * PlayerJoinSavedData, newest first, and records each server-side login into that data. showJoins
 * reads a fresh sorted copy on each call. It works out the page count, rejects pages past the end,
 * and prints up to ten numbered lines, with each player's name, online status, last join time and
 * join count.
 */
package com.alsavia.anotherscape.player;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class PlayerJoinCommands {
    private static final int RECORDS_PER_PAGE = 10;

    /**
     * Times are shown in the server's default time zone.
     */
    private static final DateTimeFormatter JOIN_TIME_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm z")
            .withZone(ZoneId.systemDefault());

    private PlayerJoinCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // /joins on its own shows page 1. The integer argument has a minimum of 1, so the parser
        // rejects 0 and negative pages before showJoins runs.
        dispatcher.register(Commands.literal("joins")
                .requires(source -> source.hasPermission(Commands.LEVEL_MODERATORS))
                .executes(context -> showJoins(context.getSource(), 1))
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(context -> showJoins(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "page")
                        ))));
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer instances are recorded, so logins seen as other player types leave the
        // data untouched.
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerJoinSavedData.get(player.getServer()).recordJoin(player);
        }
    }

    /**
     * Returns the number of lines shown as the command result. That is 0 when nothing is recorded
     * or the page is out of range.
     */
    private static int showJoins(CommandSourceStack source, int requestedPage) {
        MinecraftServer server = source.getServer();
        List<PlayerJoinSavedData.JoinRecord> records = PlayerJoinSavedData.get(server).newestFirst();
        if (records.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No player joins have been recorded yet."), false);
            return 0;
        }

        // Ceiling division: 25 records give (25 + 9) / 10 = 3 pages.
        int pageCount = (records.size() + RECORDS_PER_PAGE - 1) / RECORDS_PER_PAGE;
        if (requestedPage > pageCount) {
            source.sendFailure(Component.literal("Join-history page " + requestedPage
                    + " does not exist. Last page: " + pageCount + "."));
            return 0;
        }

        // For page 3 of 25 records, start is 20 and end is min(30, 25) = 25, so 5 lines are shown.
        int start = (requestedPage - 1) * RECORDS_PER_PAGE;
        int end = Math.min(start + RECORDS_PER_PAGE, records.size());
        source.sendSuccess(() -> Component.literal("Player joins - page "
                + requestedPage + "/" + pageCount + " (" + records.size() + " recorded):")
                .withStyle(ChatFormatting.GOLD), false);

        for (int index = start; index < end; index++) {
            PlayerJoinSavedData.JoinRecord record = records.get(index);
            // Online means the player list currently holds that UUID, whatever name it had at its
            // last join.
            boolean online = server.getPlayerList().getPlayer(record.playerId()) != null;
            Component status = Component.literal(online ? "ONLINE" : "offline")
                    .withStyle(online ? ChatFormatting.GREEN : ChatFormatting.GRAY);
            // Numbering uses the overall index plus one, so page 2 starts at 11 rather than 1.
            Component line = Component.literal((index + 1) + ". ")
                    .append(Component.literal(record.playerName()).withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(" ["))
                    .append(status)
                    .append(Component.literal("] - last joined "
                            + formatTime(record.lastJoinedAt())
                            + " - "
                            + record.joinCount()
                            + (record.joinCount() == 1 ? " join" : " joins")));
            source.sendSuccess(() -> line, false);
        }

        if (requestedPage < pageCount) {
            int nextPage = requestedPage + 1;
            source.sendSuccess(() -> Component.literal("Use /joins " + nextPage + " for the next page.")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return end - start;
    }

    /**
     * Timestamps of zero or below, such as a missing LastJoinedAt read back as 0, are shown as
     * "unknown".
     */
    private static String formatTime(long epochMillis) {
        if (epochMillis <= 0L) {
            return "unknown";
        }
        return JOIN_TIME_FORMAT.format(Instant.ofEpochMilli(epochMillis));
    }
}
