/*
 * Runs Group Ironman teams on the server: the /gim chat commands, clicks on the tutor entity,
 * Hardcore death handling and login summaries. Each command handler first resolves the calling
 * player and checks location and account mode. It then passes the state change to the per-server
 * GroupIronmanSavedData and turns the returned enum into chat feedback. After a roster or lives
 * change, the handlers message the online members and refresh each one's identity through
 * NicknameCommands. A team moves through create, invite, accept and finalize on The Node, and
 * members of an unfinalized team cannot continue to Lumbridge.
 */
package com.alsavia.anotherscape.player;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.alsavia.anotherscape.economy.GroupBankStorage;
import com.alsavia.anotherscape.economy.PrivateBankMenu;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;
import com.alsavia.anotherscape.world.osrs.TutorialIslandQuest;

import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageTypes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Holds only static event handlers and helpers; the private constructor keeps it from being
 * instantiated.
 */
public final class GroupIronmanSystem {
    /**
     * Within this class the value appears only in displayed counts such as "3/5". The FULL
     * outcomes handled in invite and accept come from the saved data's own results.
     */
    public static final int MAX_MEMBERS = 5;
    /**
     * onTutorInteract compares against the same text written as a literal, so the two must be
     * changed together.
     */
    public static final String TUTOR_ROLE = "Group Ironman Tutor";

    /**
     * matches() requires the whole name to fit, so "My_Team" passes while "ab" (too short) and
     * "team-1" (hyphen) fail.
     */
    private static final Pattern VALID_GROUP_NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    /**
     * These are inclusive bounds in OSRS tile coordinates, not Minecraft block coordinates;
     * isAtNode converts the player's block position before comparing. The arrival point used by
     * visitNode, 3090/3049, lies inside this box.
     */
    private static final int NODE_MIN_X = 3065;
    private static final int NODE_MAX_X = 3135;
    private static final int NODE_MIN_Y = 3015;
    private static final int NODE_MAX_Y = 3062;

    /**
     * This is the Lumbridge arrival tile in OSRS coordinates, and the clearance is passed to
     * teleportNear as its minimum distance in blocks.
     */
    private static final int LUMBRIDGE_X = 3222;
    private static final int LUMBRIDGE_Y = 3218;
    private static final int LUMBRIDGE_SHARESTONE_CLEARANCE_BLOCKS = 3;

    private GroupIronmanSystem() { }

    /**
     * Builds the whole /gim tree. A bare /gim behaves like /gim status, and "storage" and "bank"
     * both open the same group storage. Under "create", five mode words map onto one hardcore
     * flag: regular and gim give false, while hardcore, hcgim and ghcim give true. requires(source
     * -> true) lets any source run the commands; each handler rejects non-players itself, either
     * through a failure message or by returning 0.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.literal("gim")
                .requires(source -> true)
                .executes(context -> status(context.getSource()))
                .then(Commands.literal("status").executes(context ->
                        status(context.getSource())))
                .then(Commands.literal("node").executes(context ->
                        visitNode(context.getSource())))
                .then(Commands.literal("continue").executes(context ->
                        continueToMainland(context.getSource())))
                .then(Commands.literal("storage").executes(context ->
                        openGroupStorage(context.getSource())))
                .then(Commands.literal("bank").executes(context ->
                        openGroupStorage(context.getSource())))
                .then(Commands.literal("create")
                        .then(modeBranch("regular", false))
                        .then(modeBranch("gim", false))
                        .then(modeBranch("hardcore", true))
                        .then(modeBranch("hcgim", true))
                        .then(modeBranch("ghcim", true)))
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> invite(context.getSource(),
                                        EntityArgument.getPlayer(context, "player")))))
                .then(Commands.literal("accept").executes(context ->
                        accept(context.getSource())))
                .then(Commands.literal("finalize").executes(context ->
                        finalizeGroup(context.getSource()))));
    }

    /**
     * Each mode literal takes a single "team" argument. StringArgumentType.word() stops at
     * whitespace, so a name with spaces never reaches create, which still applies
     * VALID_GROUP_NAME.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> modeBranch(String mode, boolean hardcore) {
        return Commands.literal(mode)
                .then(Commands.argument("team", StringArgumentType.word())
                        .executes(context -> create(context.getSource(),
                                StringArgumentType.getString(context, "team"), hardcore)));
    }

    /**
     * Only main-hand interactions are handled, so the off-hand pass of the same click does not
     * open the tutor a second time. An entity counts as the tutor if either its display name or
     * its persisted "anotherscapeSpawnHubRole" tag equals the tutor text.
     */
    @SubscribeEvent
    public static void onTutorInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!"Group Ironman Tutor".equals(event.getTarget().getName().getString())
                && !"Group Ironman Tutor".equals(
                event.getTarget().getPersistentData().getString("anotherscapeSpawnHubRole"))) {
            return;
        }
        // The event is cancelled on both sides so the normal entity interaction does not run. Only
        // the server side, where the entity is a ServerPlayer, sends the tutor dialogue.
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player) {
            openTutor(player);
        }
    }

    /**
     * LOWEST priority lets other death handlers act first, and a death they cancelled is ignored
     * here. Deaths from the generic kill damage type do not cost a shared life.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHardcoreDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (event.getSource().is(DamageTypes.GENERIC_KILL)) {
            return;
        }
        // A null result means no life was taken for this player, and nothing is announced.
        GroupIronmanSavedData.DeathResult result = data(player).loseHardcoreLife(player.getUUID());
        if (result == null) {
            return;
        }
        // When remainingLives is 1 the message reads "1 shared Hardcore life remains."; when it is
        // 3 it reads "3 shared Hardcore lives remain.". When lostHardcore is true, the red message
        // says the team has become a regular GIM team.
        String message = result.lostHardcore()
                ? player.getName().getString() + " died and used the final shared life. "
                + result.group().name() + " is now a regular GIM team."
                : player.getName().getString() + " died. " + result.remainingLives()
                + " shared Hardcore " + (result.remainingLives() == 1 ? "life remains." : "lives remain.");
        broadcast(player.server, result.group(), message,
                result.lostHardcore() ? ChatFormatting.RED : ChatFormatting.GOLD);
        // Refreshing identities lets names or badges that depend on the hardcore flag update for
        // every online member.
        refreshGroup(player.server, result.group());
    }

    /**
     * A player in a team gets the team summary on join, in gold for Hardcore and green otherwise.
     * The identity refresh runs even for players with no team.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        GroupIronmanSavedData.Group group = data(player).groupFor(player.getUUID());
        if (group != null) {
            player.sendSystemMessage(groupSummary(group)
                    .withStyle(group.hardcore() ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        }
        NicknameCommands.refreshIdentity(player);
    }

    /**
     * A null player is treated as not a member instead of causing a lookup.
     */
    public static boolean isMember(ServerPlayer player) {
        return player != null && data(player).groupFor(player.getUUID()) != null;
    }

    /**
     * Returns null both for a null player and for a player with no team.
     */
    public static UUID groupId(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        GroupIronmanSavedData.Group group = data(player).groupFor(player.getUUID());
        return group == null ? null : group.id();
    }

    /**
     * Counts every entry in the team's member map, the leader included, and returns 0 when there
     * is no player or no team.
     */
    public static int memberCount(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        GroupIronmanSavedData.Group group = data(player).groupFor(player.getUUID());
        return group == null ? 0 : group.members().size();
    }

    /**
     * Both players must belong to the same server instance, because the team data is read from the
     * first player's server.
     */
    public static boolean sameGroup(ServerPlayer first, ServerPlayer second) {
        return first != null
                && second != null
                && first.server == second.server
                && sameGroupMember(first, second.getUUID());
    }

    /**
     * Both UUIDs are looked up in the first player's server data, and the teams are compared by
     * id. The result is false when either side has no team, even if both are ungrouped.
     */
    public static boolean sameGroupMember(ServerPlayer first, UUID second) {
        if (first == null || second == null) {
            return false;
        }
        GroupIronmanSavedData.Group firstGroup = data(first).groupFor(first.getUUID());
        GroupIronmanSavedData.Group secondGroup = data(first).groupFor(second);
        return firstGroup != null
                && secondGroup != null
                && firstGroup.id().equals(secondGroup.id());
    }

    /**
     * Non-members share the NONE instance; members get a fresh Badge whose hardcore flag copies
     * the team's.
     */
    static Badge badge(ServerPlayer player) {
        GroupIronmanSavedData.Group group = data(player).groupFor(player.getUUID());
        return group == null ? Badge.NONE : new Badge(true, group.hardcore());
    }

    /**
     * leave returns the team the player was removed from, or null if they were in none, and in
     * that case nothing is sent.
     */
    static void leaveForMainAccount(ServerPlayer player) {
        GroupIronmanSavedData.Group group = data(player).leave(player.getUUID());
        if (group != null) {
            broadcast(player.server, group,
                    player.getName().getString() + " left the team to become a Main Account.",
                    ChatFormatting.YELLOW);
            refreshGroup(player.server, group);
        }
    }

    /**
     * The team is looked up after the restore so the refresh reflects the new state. The refresh
     * happens whenever the player is in a team, whatever the restore result was.
     */
    static GroupIronmanSavedData.RestoreResult restoreHardcoreGroup(MinecraftServer server, UUID playerId) {
        GroupIronmanSavedData data = GroupIronmanSavedData.get(server);
        GroupIronmanSavedData.RestoreResult result = data.restoreHardcore(playerId);
        GroupIronmanSavedData.Group group = data.groupFor(playerId);
        if (group != null) {
            refreshGroup(server, group);
        }
        return result;
    }

    /**
     * Checks run in this order: a player is present, they stand on The Node, they are not a Main
     * Account, the name is valid, they are not already in a team, and the name is unused. Only
     * then is the team created. Following the Brigadier convention, it returns 1 on success and 0
     * on any rejection.
     */
    private static int create(CommandSourceStack source, String requestedName, boolean hardcore) {
        ServerPlayer player = source.getPlayer();
        if (player == null || !requireNode(player) || !requireIronmanAccount(player)) {
            return 0;
        }
        String name = requestedName.trim();
        if (!VALID_GROUP_NAME.matcher(name).matches()) {
            source.sendFailure(Component.literal("Team names must be 3-16 letters, numbers, or underscores."));
            return 0;
        }
        GroupIronmanSavedData data = data(player);
        if (data.groupFor(player.getUUID()) != null) {
            source.sendFailure(Component.literal("You are already in a GIM team."));
            return 0;
        }
        if (data.nameTaken(name)) {
            source.sendFailure(Component.literal("That GIM team name is already taken."));
            return 0;
        }
        // The founder is stored under their profile name; a null result is reported as a generic
        // failure.
        GroupIronmanSavedData.Group group = data.create(
                player.getUUID(), player.getGameProfile().getName(), name, hardcore);
        if (group == null) {
            source.sendFailure(Component.literal("The GIM team could not be created."));
            return 0;
        }
        // Called for the founder straight after creation, just as accept does for each new member.
        GroupBankStorage.open(player);
        NicknameCommands.refreshIdentity(player);
        player.sendSystemMessage(Component.literal("Created "
                + (hardcore ? "Hardcore " : "") + "GIM team " + name + ".")
                .withStyle(hardcore ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        player.sendSystemMessage(Component.literal(
                "Invite 1-4 players here with /gim invite <player>, then use /gim finalize."));
        player.sendSystemMessage(Component.literal(
                "Your private bank begins with 4 pages. Your team storage begins with 5 shared pages, plus 1 for each member after the founder; open it with /gim storage.")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Only the inviter must stand on The Node and pass the player check. The target must not be a
     * Main Account and must also be inside the Node bounds. Leadership, capacity and the target's
     * existing membership are judged by the saved data's invite result.
     */
    private static int invite(CommandSourceStack source, ServerPlayer target) {
        ServerPlayer player = source.getPlayer();
        if (player == null || !requireNode(player)) {
            return 0;
        }
        if (target.equals(player)) {
            source.sendFailure(Component.literal("You cannot invite yourself."));
            return 0;
        }
        if (AccountModeCommands.isMainAccount(target)) {
            source.sendFailure(Component.literal(target.getName().getString()
                    + " is a Main Account and cannot join an Ironman team."));
            return 0;
        }
        if (!isAtNode(target)) {
            source.sendFailure(Component.literal(target.getName().getString()
                    + " must be with you on The Node."));
            return 0;
        }
        GroupIronmanSavedData data = data(player);
        // The team is read before invite so the INVITED branch can name it in both messages.
        GroupIronmanSavedData.Group group = data.groupFor(player.getUUID());
        GroupIronmanSavedData.InviteResult result = data.invite(player.getUUID(), target.getUUID());
        switch (result) {
            case INVITED -> {
                player.sendSystemMessage(Component.literal("Invited "
                        + target.getName().getString() + " to " + group.name() + ".")
                        .withStyle(ChatFormatting.GREEN));
                target.sendSystemMessage(Component.literal(player.getName().getString()
                        + " invited you to " + group.name() + " ("
                        + (group.hardcore() ? "Hardcore GIM" : "GIM") + ").")
                        .withStyle(ChatFormatting.AQUA));
                // RUN_COMMAND makes clicking the button send /gim accept directly.
                target.sendSystemMessage(action("[Accept GIM Invite]", "/gim accept",
                        ClickEvent.Action.RUN_COMMAND, ChatFormatting.GREEN,
                        "Join this Group Ironman team."));
                return 1;
            }
            case NOT_LEADER -> source.sendFailure(Component.literal(
                    "Only a GIM team leader can invite players."));
            case FULL -> source.sendFailure(Component.literal(
                    "That team already has the maximum of five members."));
            case HARDCORE_FORMED -> source.sendFailure(Component.literal(
                    "A finalized Hardcore GIM team cannot recruit more members."));
            case ALREADY_GROUPED -> source.sendFailure(Component.literal(
                    target.getName().getString() + " is already in a GIM team."));
            // Any other result falls through and returns 0 with no message.
            default -> {
            }
        }
        return 0;
    }

    /**
     * Requires The Node and a non-Main account, like create. The saved data then decides between
     * joining and the failure cases shown in the switch.
     */
    private static int accept(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null || !requireNode(player) || !requireIronmanAccount(player)) {
            return 0;
        }
        GroupIronmanSavedData data = data(player);
        // The invited team is fetched before accept so the JOINED branch has it for the broadcast
        // and the identity refresh.
        GroupIronmanSavedData.Group invited = data.invitedGroup(player.getUUID());
        GroupIronmanSavedData.JoinResult result = data.accept(player.getUUID(),
                player.getGameProfile().getName());
        switch (result) {
            case JOINED -> {
                GroupBankStorage.open(player);
                broadcast(player.server, invited,
                        player.getName().getString() + " joined " + invited.name()
                                + " (" + invited.members().size() + "/" + MAX_MEMBERS + ").",
                        ChatFormatting.GREEN);
                // Every online member is refreshed, not only the newcomer, so all of them see the
                // updated team.
                refreshGroup(player.server, invited);
                player.sendSystemMessage(Component.literal(
                        "Your 4-page private bank remains yours. Use /gim storage for 5 shared starting pages, plus 1 for each member after the founder.")
                        .withStyle(ChatFormatting.AQUA));
                return 1;
            }
            case NO_INVITE -> source.sendFailure(Component.literal(
                    "You do not have an active GIM invitation."));
            case ALREADY_GROUPED -> source.sendFailure(Component.literal(
                    "You are already in a GIM team."));
            case FULL -> source.sendFailure(Component.literal(
                    "That GIM team has reached the five-member limit."));
            case HARDCORE_FORMED -> source.sendFailure(Component.literal(
                    "That Hardcore GIM team has already finalized its roster."));
            default -> {
            }
        }
        return 0;
    }

    /**
     * Only the location check runs here; leadership, the formed state and the two-member minimum
     * are reported back by the saved data's form result.
     */
    private static int finalizeGroup(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null || !requireNode(player)) {
            return 0;
        }
        GroupIronmanSavedData data = data(player);
        GroupIronmanSavedData.Group group = data.groupFor(player.getUUID());
        GroupIronmanSavedData.FormResult result = data.form(player.getUUID());
        switch (result) {
            case FORMED -> {
                // The shared-lives sentence is added only for Hardcore teams, for example
                // "Iron_Five is now finalized with 3 members. The team shares 3 Hardcore lives."
                // when lives() is 3.
                String suffix = group.hardcore()
                        ? " The team shares " + group.lives() + " Hardcore lives." : "";
                broadcast(player.server, group,
                        group.name() + " is now finalized with " + group.members().size()
                                + " members." + suffix,
                        ChatFormatting.GOLD);
                refreshGroup(player.server, group);
                return 1;
            }
            case NOT_LEADER -> source.sendFailure(Component.literal(
                    "Only the GIM team leader can finalize the roster."));
            case ALREADY_FORMED -> source.sendFailure(Component.literal(
                    "This GIM team is already finalized."));
            case NEEDS_MEMBER -> source.sendFailure(Component.literal(
                    "A GIM team needs at least two members before it can be finalized."));
            default -> {
            }
        }
        return 0;
    }

    /**
     * Works anywhere, with no Node check. A player with no team and no invite gets a message but a
     * 0 result, while Main Accounts and players with a pending invite get 1.
     */
    private static int status(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
        GroupIronmanSavedData data = data(player);
        GroupIronmanSavedData.Group group = data.groupFor(player.getUUID());
        if (group == null) {
            if (AccountModeCommands.isMainAccount(player)) {
                player.sendSystemMessage(Component.literal(
                        "You are a Main Account. Main Accounts cannot join Group Ironman teams.")
                        .withStyle(ChatFormatting.AQUA));
                return 1;
            }
            GroupIronmanSavedData.Group invited = data.invitedGroup(player.getUUID());
            player.sendSystemMessage(Component.literal(
                    invited == null
                            ? "You are not in a Group Ironman team. Visit The Node after Tutorial Island to form one."
                            : "Pending invite: " + invited.name()
                            + " (" + (invited.hardcore() ? "Hardcore GIM" : "GIM")
                            + "). Use /gim accept on The Node.")
                    .withStyle(ChatFormatting.YELLOW));
            return invited == null ? 0 : 1;
        }
        player.sendSystemMessage(groupSummary(group)
                .withStyle(group.hardcore() ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        // Members are listed from the name values of the member map, and the leader's UUID is
        // marked, for example "Members: Alpha (leader), Beta".
        player.sendSystemMessage(Component.literal("Members: " + String.join(", ", group.members()
                .entrySet().stream()
                .map(entry -> entry.getValue()
                        + (entry.getKey().equals(group.leader()) ? " (leader)" : ""))
                .toList())));
        return 1;
    }

    /**
     * Builds the tutor dialogue in one of three forms: a Main Account with no team, an ungrouped
     * Ironman, or a team member. The bank buttons and the continue button follow in every case.
     */
    private static void openTutor(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("Tony - Group Ironman Tutor")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal(
                "Tony: Your private bank opens at any banker or with /bank and begins with 4 pages. "
                        + "A GIM team starts with 5 shared storage pages through /gim storage, plus 1 free page for each member after the founder; purchased shared pages cost twice the matching private-bank page."));
        GroupIronmanSavedData data = data(player);
        GroupIronmanSavedData.Group group = data.groupFor(player.getUUID());
        if (group == null && AccountModeCommands.isMainAccount(player)) {
            player.sendSystemMessage(Component.literal(
                    "You have chosen a Main Account. Continue to Lumbridge to begin your adventure."));
        } else if (group == null) {
            player.sendSystemMessage(Component.literal(
                    "Create a regular or Hardcore GIM team, or accept a leader's invite. Teams support 2-5 players."));
            // SUGGEST_COMMAND only fills the chat box, and the trailing space leaves room for the
            // player to type the team name.
            player.sendSystemMessage(action("[Create Regular GIM]", "/gim create regular ",
                            ClickEvent.Action.SUGGEST_COMMAND, ChatFormatting.GREEN,
                            "Enter a unique team name after the command.")
                    .append(Component.literal("  "))
                    .append(action("[Create Hardcore GIM]", "/gim create hardcore ",
                            ClickEvent.Action.SUGGEST_COMMAND, ChatFormatting.GOLD,
                            "Enter a unique team name after the command.")));
            if (data.invitedGroup(player.getUUID()) != null) {
                player.sendSystemMessage(action("[Accept Pending Invite]", "/gim accept",
                        ClickEvent.Action.RUN_COMMAND, ChatFormatting.AQUA,
                        "Accept your current GIM invitation."));
            }
        } else {
            player.sendSystemMessage(groupSummary(group)
                    .withStyle(group.hardcore() ? ChatFormatting.GOLD : ChatFormatting.GREEN));
            MutableComponent actions = action("[Team Status]", "/gim status",
                    ClickEvent.Action.RUN_COMMAND, ChatFormatting.AQUA,
                    "Show the complete team roster.");
            // Only the leader of a team that is not yet finalized sees the invite and finalize
            // buttons.
            if (group.leader().equals(player.getUUID()) && !group.formed()) {
                actions.append(Component.literal("  "))
                        .append(action("[Invite Player]", "/gim invite ",
                                ClickEvent.Action.SUGGEST_COMMAND, ChatFormatting.GREEN,
                                "Enter the name of a player standing on The Node."))
                        .append(Component.literal("  "))
                        .append(action("[Finalize Team]", "/gim finalize",
                                ClickEvent.Action.RUN_COMMAND, ChatFormatting.GOLD,
                                "Lock the starting roster and activate shared Hardcore lives."));
            }
            player.sendSystemMessage(actions);
        }
        MutableComponent banks = action("[Open Private Bank]", "/bank",
                ClickEvent.Action.RUN_COMMAND, ChatFormatting.GREEN,
                "Open your personal four-page starting bank.");
        // The group-storage button is added only when the player has a team, since
        // openGroupStorage rejects players without one.
        if (group != null) {
            banks.append(Component.literal("  "))
                    .append(action("[Open Group Storage]", "/gim storage",
                            ClickEvent.Action.RUN_COMMAND, ChatFormatting.AQUA,
                            "Open your team's shared storage: 5 starting pages, plus 1 per additional member."));
        }
        player.sendSystemMessage(banks);
        player.sendSystemMessage(action("[Continue to Lumbridge]", "/gim continue",
                ClickEvent.Action.RUN_COMMAND, ChatFormatting.YELLOW,
                "Leave The Node and begin your mainland adventure."));
    }

    /**
     * The player must have finished Tutorial Island and must not be a Main Account. The teleport
     * to tile 3090/3049, facing yaw 180, fails only when the OSRS dimension is not loaded.
     */
    private static int visitNode(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
        if (!QuestData.isCompleted(player, QuestType.TUTORIAL_ISLAND)) {
            source.sendFailure(Component.literal(
                    "Finish the Tutorial Guide's starter quest before visiting The Node."));
            return 0;
        }
        if (!requireIronmanAccount(player)) {
            return 0;
        }
        if (!teleport(player, 3090, 3049, 180.0F)) {
            source.sendFailure(Component.literal("The Node is not available right now."));
            return 0;
        }
        // The departure is recorded and the tutor entity is ensured only after a successful
        // teleport.
        TutorialIslandQuest.markDeparted(player);
        TutorialIslandQuest.ensureGroupIronmanTutor(player.serverLevel());
        player.sendSystemMessage(Component.literal(
                "Welcome to The Node. Speak with Tony to create or join a GIM team.")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * No Node check applies here, so a team member can open shared storage from anywhere. The menu
     * is a PrivateBankMenu built with its flag set to true, and its translated title receives the
     * team name.
     */
    private static int openGroupStorage(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("Only a player can open Group Ironman storage."));
            return 0;
        }
        GroupIronmanSavedData.Group group = data(player).groupFor(player.getUUID());
        if (group == null) {
            source.sendFailure(Component.literal(
                    "Join or create a Group Ironman team before opening group storage."));
            return 0;
        }
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new PrivateBankMenu(
                        containerId, inventory, menuPlayer, true),
                Component.translatable("menu.anotherscape.group_storage", group.name())));
        return 1;
    }

    /**
     * Solo Ironmen and Main Accounts may leave at once. A member of an unfinalized team, leader
     * included, is held until finalize succeeds.
     */
    private static int continueToMainland(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null || !requireNode(player)) {
            return 0;
        }
        GroupIronmanSavedData.Group group = data(player).groupFor(player.getUUID());
        if (group != null && !group.formed()) {
            source.sendFailure(Component.literal(
                    "Your leader must finalize the GIM team before members leave The Node."));
            return 0;
        }
        if (!teleportNear(player, LUMBRIDGE_X, LUMBRIDGE_Y, 180.0F,
                LUMBRIDGE_SHARESTONE_CLEARANCE_BLOCKS)) {
            source.sendFailure(Component.literal("Lumbridge is not available right now."));
            return 0;
        }
        TutorialIslandQuest.markDeparted(player);
        // The nested conditional picks one of three texts: Main Account without a team, solo
        // Ironman without a team, or leaving with the named team.
        player.sendSystemMessage(Component.literal(group == null
                        ? AccountModeCommands.isMainAccount(player)
                        ? "You leave The Node as a Main Account."
                        : "You leave The Node with your solo Ironman status."
                        : "You leave The Node with " + group.name() + ".")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Returns true for any non-Main account; a Main Account receives the red message directly
     * instead of a command failure.
     */
    private static boolean requireIronmanAccount(ServerPlayer player) {
        if (!AccountModeCommands.isMainAccount(player)) {
            return true;
        }
        player.sendSystemMessage(Component.literal(
                "Main Accounts cannot create or join Ironman teams.")
                .withStyle(ChatFormatting.RED));
        return false;
    }

    /**
     * On failure it messages the player and returns false, so callers just return 0 with no
     * failure text of their own.
     */
    private static boolean requireNode(ServerPlayer player) {
        if (isAtNode(player)) {
            return true;
        }
        player.sendSystemMessage(Component.literal(
                "GIM team formation is only available from Tony on The Node.")
                .withStyle(ChatFormatting.RED));
        return false;
    }

    /**
     * The dimension is checked first, because OSRS coordinates only make sense inside the OSRS map
     * level. Block X converts to OSRS x and block Z to OSRS y; a position converting to 3100/3040
     * is inside, while 3140/3040 is outside.
     */
    public static boolean isAtNode(ServerPlayer player) {
        if (player == null
                || !player.serverLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return false;
        }
        int x = OsrsMapData.osrsX(player.getBlockX());
        int y = OsrsMapData.osrsY(player.getBlockZ());
        return x >= NODE_MIN_X && x <= NODE_MAX_X && y >= NODE_MIN_Y && y <= NODE_MAX_Y;
    }

    /**
     * Targets the centre block of the OSRS tile, one block above the plane-0 surface height, then
     * adds 0.5 to stand in the middle of that block. Loading the chunk before teleportTo makes
     * sure the destination exists, and zeroing the motion stops leftover velocity from carrying
     * the player away.
     */
    private static boolean teleport(ServerPlayer player, int osrsX, int osrsY, float yaw) {
        ServerLevel level = player.server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        if (level == null) {
            return false;
        }
        int x = OsrsMapData.minecraftCenterX(osrsX);
        int z = OsrsMapData.minecraftCenterZ(osrsY);
        OsrsMapData data = OsrsMapData.forServer(player.server);
        int y = data.surfaceY(0, osrsX, osrsY) + 1;
        BlockPos target = new BlockPos(x, y, z);
        level.getChunkAt(target);
        player.teleportTo(level, x + 0.5D, y, z + 0.5D, yaw, 0.0F);
        player.setDeltaMovement(0.0D, 0.0D, 0.0D);
        return true;
    }

    /**
     * prepareNearbyCoordinate chooses a plane-0 spot near the tile, at least the given number of
     * blocks away. Dismounting first lets the player move alone, and resetting the fall distance
     * stops the drop from counting as a fall on arrival.
     */
    private static boolean teleportNear(
            ServerPlayer player, int osrsX, int osrsY, float yaw, int minimumDistanceBlocks) {
        ServerLevel level = player.server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        if (level == null) {
            return false;
        }
        BlockPos target = OsrsMapTraversal.prepareNearbyCoordinate(
                level, osrsX, osrsY, 0, minimumDistanceBlocks);
        player.stopRiding();
        player.teleportTo(level, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D,
                yaw, 0.0F);
        player.setDeltaMovement(0.0D, 0.0D, 0.0D);
        player.fallDistance = 0.0F;
        return true;
    }

    /**
     * The lives count appears only for a Hardcore team that has been finalized, for example
     * "Iron_Five - Hardcore GIM - 3/5 members - active, shared lives: 3"; a forming team shows
     * "forming" and no lives.
     */
    private static MutableComponent groupSummary(GroupIronmanSavedData.Group group) {
        String mode = group.hardcore() ? "Hardcore GIM" : "GIM";
        String state = group.formed() ? "active" : "forming";
        String lives = group.hardcore() && group.formed()
                ? ", shared lives: " + group.lives() : "";
        return Component.literal(group.name() + " - " + mode + " - "
                + group.members().size() + "/" + MAX_MEMBERS + " members - "
                + state + lives);
    }

    /**
     * Gives a bold, coloured label that either runs or suggests its command when clicked, and
     * shows the hover text as a tooltip.
     */
    private static MutableComponent action(
            String label, String command, ClickEvent.Action action,
            ChatFormatting color, String hover) {
        return Component.literal(label).withStyle(style -> style
                .withColor(color)
                .withBold(true)
                .withClickEvent(new ClickEvent(action, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal(hover))));
    }

    /**
     * Members who are offline are skipped, so they do not receive the message later.
     */
    private static void broadcast(
            MinecraftServer server, GroupIronmanSavedData.Group group,
            String message, ChatFormatting color) {
        for (UUID memberId : group.members().keySet()) {
            ServerPlayer member = server.getPlayerList().getPlayer(memberId);
            if (member != null) {
                member.sendSystemMessage(Component.literal("[GIM] " + message).withStyle(color));
            }
        }
    }

    /**
     * Like broadcast, this only reaches members who are online at the time.
     */
    private static void refreshGroup(MinecraftServer server, GroupIronmanSavedData.Group group) {
        for (UUID memberId : group.members().keySet()) {
            ServerPlayer member = server.getPlayerList().getPlayer(memberId);
            if (member != null) {
                NicknameCommands.refreshIdentity(member);
            }
        }
    }

    /**
     * Every lookup goes through the server's single saved-data instance, so all players on one
     * server see the same teams.
     */
    private static GroupIronmanSavedData data(ServerPlayer player) {
        return GroupIronmanSavedData.get(player.server);
    }

    /**
     * NONE is the shared value for players without a team.
     */
    record Badge(boolean member, boolean hardcore) {
        private static final Badge NONE = new Badge(false, false);
    }
}
