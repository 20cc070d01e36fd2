/*
 * Registers the /leaderboardbook command, which gives the executing player a Leaderboard Book
 * unless their inventory already holds one. getPlayerOrException makes the command fail for
 * non-player sources. Both paths return 1, the command's success count.
 */
package com.alsavia.anotherscape.leaderboard;

import com.alsavia.anotherscape.ModItems;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class LeaderboardCommands {
    private LeaderboardCommands() {}

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("leaderboardbook").executes(context ->
                giveBook(context.getSource().getPlayerOrException())));
    }

    private static int giveBook(ServerPlayer player) {
        if (player.getInventory().contains(new ItemStack(ModItems.LEADERBOARD_BOOK.get()))) {
            player.sendSystemMessage(Component.literal(
                    "You already have a Leaderboard Book. Right-click it to open."));
            return 1;
        }
        ItemStack book = new ItemStack(ModItems.LEADERBOARD_BOOK.get());
        // add returns false when the book does not fit; it is then dropped into the world, so the
        // player still gets it.
        if (!player.getInventory().add(book)) {
            player.drop(book, false);
        }
        player.sendSystemMessage(Component.literal(
                "Right-click your Leaderboard Book to browse this server's rankings."));
        return 1;
    }
}
