/*
 * Registers the /account and /deiron chat commands and carries out the one-way switch from an
 * Ironman or Group Ironman account to a Main Account. Account state is read from and written to
 * PlayerIdentitySavedData by player UUID, and group membership comes from GroupIronmanSystem and
 * GroupIronmanSavedData. De-ironing takes two steps: the bare command only prints warnings and a
 * clickable confirm link, and only the "confirm" subcommand changes any state. The status command
 * reports the current mode and then reuses offerChoices to show the clickable buttons.
 */
package com.alsavia.anotherscape.player;

import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.world.osrs.TutorialIslandQuest;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class AccountModeCommands {
    private AccountModeCommands() {
    }

    /**
     * /account with no argument behaves like /account status, and /deiron mirrors /account main,
     * so both confirm paths reach the same chooseMain(source, true) call.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("account")
                .executes(context -> status(context.getSource()))
                .then(Commands.literal("status").executes(context -> status(context.getSource())))
                .then(Commands.literal("main")
                        .executes(context -> chooseMain(context.getSource(), false))
                        .then(Commands.literal("confirm").executes(context -> chooseMain(context.getSource(), true)))));
        event.getDispatcher().register(Commands.literal("deiron")
                .executes(context -> chooseMain(context.getSource(), false))
                .then(Commands.literal("confirm").executes(context -> chooseMain(context.getSource(), true))));
    }

    /**
     * Resolves the server and UUID from the player and defers to the saved-data lookup below.
     */
    public static boolean isMainAccount(ServerPlayer player) {
        return isMainAccount(player.server, player.getUUID());
    }

    public static boolean isMainAccount(MinecraftServer server, UUID playerId) {
        return PlayerIdentitySavedData.get(server).isMainAccount(playerId);
    }

    /**
     * Main Accounts get nothing, because their choice is already final. For others the label is
     * chosen by group membership first, so a hardcore group member reads "Hardcore Group Ironman"
     * whatever the solo hardcore flag says; for example, a non-member flagged hardcore reads
     * "Hardcore Ironman".
     */
    public static void offerChoices(ServerPlayer player) {
        if (isMainAccount(player)) {
            return;
        }
        GroupIronmanSystem.Badge group = GroupIronmanSystem.badge(player);
        String currentMode = group.member()
                ? group.hardcore() ? "Hardcore Group Ironman" : "Group Ironman"
                : PlayerIdentitySavedData.get(player.server).isHardcoreIronman(player.getUUID())
                ? "Hardcore Ironman" : "Ironman";
        player.sendSystemMessage(Component.literal("Keep your " + currentMode
                + " status, or use /deiron at any time to become a Main Account.")
                .withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.literal("Main Accounts can trade with other mains and use the Grand Exchange. Group Ironmen can trade only with their own teammates. Mains receive a cosmetic red heart until their first death as a Main, when its loss is announced publicly. It does not affect trading or account permissions. Choosing Main is permanent; you cannot join an Ironman team afterward.")
                .withStyle(ChatFormatting.YELLOW));
        // Each button runs its command when clicked. The Keep button runs /account status, which
        // ends by calling this method again, so clicking it shows these choices again.
        MutableComponent choices = action("[De-iron to Main]", "/account main",
                ChatFormatting.GREEN, "Review the permanent Main Account conversion before confirming.")
                .append(Component.literal("  "))
                .append(action("[Keep " + currentMode + "]", "/account status",
                        ChatFormatting.GOLD, "Keep your current account status."));
        // The Group Ironman button appears only for players who are not in a group and have
        // completed Tutorial Island.
        if (!group.member() && QuestData.isCompleted(player, QuestType.TUTORIAL_ISLAND)) {
            choices.append(Component.literal("  "))
                    .append(action("[Group Ironman]", "/gim node", ChatFormatting.AQUA,
                            "Visit The Node to create or join a 2-5 player Group Ironman team."));
        }
        player.sendSystemMessage(choices);
    }

    /**
     * Returns 0 only when the source is not a player; the already-main message, the unconfirmed
     * preview and a finished conversion all return 1.
     */
    private static int chooseMain(CommandSourceStack source, boolean confirmed) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }
        PlayerIdentitySavedData identity = PlayerIdentitySavedData.get(player.server);
        if (identity.isMainAccount(player.getUUID())) {
            source.sendSuccess(() -> Component.literal("You are already a Main Account."), false);
            return 1;
        }
        // Without confirmation nothing changes: the player only sees warnings and a link that runs
        // the confirm subcommand.
        if (!confirmed) {
            player.sendSystemMessage(Component.literal("De-ironing is permanent. You will lose all Ironman and Hardcore status and cannot join an Ironman team again. Your skills, quests, inventory, and private bank are kept.")
                    .withStyle(ChatFormatting.YELLOW));
            GroupIronmanSavedData.Group group = GroupIronmanSavedData.get(player.server)
                    .groupFor(player.getUUID());
            // A member count of 1 means this player is the only member left, so leaving would
            // disband the team.
            if (group != null) {
                player.sendSystemMessage(Component.literal("You will leave " + group.name()
                        + " and lose access to its shared storage. "
                        + (group.members().size() == 1
                        ? "You are the last member, so the team will disband. Withdraw any shared items you want to keep before confirming."
                        : "Shared items stay with the remaining team."))
                        .withStyle(ChatFormatting.YELLOW));
            }
            player.sendSystemMessage(action("[Confirm De-iron]", "/account main confirm",
                    ChatFormatting.RED, "Permanently become a Main Account.").append(Component.literal(
                    "  Type /deiron confirm to confirm, or do nothing to keep your status.")));
            return 1;
        }
        // Any open container is closed and the group is left while the player is still recorded as
        // an Ironman; only then is the identity switched, the displayed name refreshed and the
        // player sent to Lumbridge.
        player.closeContainer();
        GroupIronmanSystem.leaveForMainAccount(player);
        identity.chooseMainAccount(player.getUUID());
        NicknameCommands.refreshIdentity(player);
        TutorialIslandQuest.departMainAccountToLumbridge(player);
        source.sendSuccess(() -> Component.literal("You are now a Main Account. Your Ironman badge and Hardcore status have been removed. You have a cosmetic red heart until your first death as a Main; its loss is announced publicly and does not affect trading or account permissions. You can trade with other mains and use the Grand Exchange.")
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Mode priority is group member, then Main Account, then the hardcore flag, then plain
     * Ironman. The red-heart line is added only for mains, and the trailing offerChoices call
     * prints nothing for them.
     */
    private static int status(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }
        GroupIronmanSystem.Badge group = GroupIronmanSystem.badge(player);
        String mode = group.member() ? group.hardcore() ? "Hardcore Group Ironman" : "Group Ironman"
                : isMainAccount(player) ? "Main Account"
                : PlayerIdentitySavedData.get(player.server)
                .isHardcoreIronman(player.getUUID()) ? "Hardcore Ironman" : "Ironman";
        source.sendSuccess(() -> Component.literal("Account: " + mode + ".").withStyle(ChatFormatting.AQUA),
                false);
        if (isMainAccount(player)) {
            boolean hasBadge = PlayerIdentitySavedData.get(player.server)
                    .hasMainDeathBadge(player.getUUID());
            source.sendSuccess(() -> Component.literal(hasBadge
                    ? "Your cosmetic red heart is active. Your first death as a Main removes it and announces the loss publicly. Trading and account permissions are unaffected."
                    : "Your cosmetic red heart was lost on death. Trading and account permissions are unaffected.")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        offerChoices(player);
        return 1;
    }

    /**
     * For a non-player source such as the server console, sends the failure message and returns
     * null; every caller then returns 0.
     */
    private static ServerPlayer player(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command must be run by a player."));
        }
        return player;
    }

    /**
     * Builds a coloured label that runs the given command when clicked and shows the hint as hover
     * text.
     */
    private static MutableComponent action(String label, String command, ChatFormatting color, String hint) {
        return Component.literal(label).withStyle(style -> style
                .withColor(color)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hint))));
    }
}
