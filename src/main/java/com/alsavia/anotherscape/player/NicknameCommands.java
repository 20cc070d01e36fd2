/*
 * Registers a /nickname command open to all players and an operator-only /hardcore restore
 * command, and handles NeoForge name-format, death, clone and login events so display and tab-list
 * names match stored identity data. A name is built by choosing an override (a linked account
 * display name, else the active nickname) and prefixing emblems resolved by IronmanBadgePolicy
 * from group and solo identity state. Nicknames live in PlayerIdentitySavedData, with a copy under
 * a legacy tag in the player's persistent NBT that is rewritten on login, set and clear. After any
 * identity change, refreshIdentity is called so the cached names are recomputed through the format
 * handlers.
 */
package com.alsavia.anotherscape.player;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.alsavia.anotherscape.skill.OsrsAccountLinkData;

import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class NicknameCommands {
    /**
     * Key in the player's persistent data holding a copy of the nickname; nickname() falls back to
     * it when saved data has no active nickname, and clones copy it to the new entity.
     */
    private static final String NICKNAME_TAG = "AnotherscapeNickname";
    /**
     * Must match the whole string: 3 to 16 ASCII letters, digits or underscores, so "ab" and
     * "name!" fail while "Steve_99" passes.
     */
    private static final Pattern VALID_NICKNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    /**
     * The image each glyph shows depends on the font it is styled with below, so a glyph and its
     * font must be changed together.
     */
    private static final String MODERATOR_EMBLEM_GLYPH = "\uE000";
    private static final String IRONMAN_EMBLEM_GLYPH = "\uE001";
    private static final String HARDCORE_IRONMAN_EMBLEM_GLYPH = "\uE002";
    private static final String MAIN_DEATH_BADGE_GLYPH = "\u2665";
    private static final ResourceLocation MODERATOR_EMBLEM_FONT = ResourceLocation.fromNamespaceAndPath("anotherscape", "moderator_emblem");
    /**
     * Both ironman glyphs are drawn with one of these two fonts, chosen by whether the badge is a
     * group badge.
     */
    private static final ResourceLocation GROUP_IRONMAN_BADGE_FONT = ResourceLocation.fromNamespaceAndPath("anotherscape", "ironman_badges");
    private static final ResourceLocation SOLO_IRONMAN_BADGE_FONT = ResourceLocation.fromNamespaceAndPath("anotherscape", "solo_ironman_badges");

    private NicknameCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Brigadier picks a matching literal child over an argument, so "/nickname clear" always
        // clears and can never set a nickname of "clear".
        dispatcher.register(Commands.literal("nickname")
                .requires(source -> true)
                .executes(context -> showNickname(context.getSource()))
                .then(Commands.literal("clear").executes(context -> clearNickname(context.getSource())))
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(context -> setNickname(context.getSource(), StringArgumentType.getString(context, "name")))));
        // Permission level 1 is required for the whole /hardcore tree, so players without it never
        // see the restore subcommand.
        dispatcher.register(Commands.literal("hardcore")
                .requires(source -> source.hasPermission(1))
                .then(Commands.literal("restore")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(context -> restoreHardcore(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "player"))))));
    }

    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        String displayOverride = displayNameOverride(event.getEntity());
        // A blank override leaves the name from earlier handlers as it is; otherwise the name is
        // replaced by an aqua literal. Emblems are added in both cases.
        Component displayName = displayOverride.isBlank()
                ? event.getDisplayname()
                : Component.literal(displayOverride).withStyle(ChatFormatting.AQUA);
        event.setDisplayname(withIdentityEmblems(event.getEntity(), displayName));
    }

    @SubscribeEvent
    public static void onTabNameFormat(PlayerEvent.TabListNameFormat event) {
        String displayOverride = displayNameOverride(event.getEntity());
        // A null tab-list name means the default, so the plain entity name is used to give the
        // emblems something to prefix.
        Component displayName = event.getDisplayName() != null
                ? event.getDisplayName()
                : event.getEntity().getName();
        if (!displayOverride.isBlank()) {
            displayName = Component.literal(displayOverride).withStyle(ChatFormatting.AQUA);
        }
        event.setDisplayName(withIdentityEmblems(event.getEntity(), displayName));
    }

    /**
     * LOWEST priority lets handlers at higher priorities cancel the death first; canceled deaths
     * and non-server players are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMainDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        PlayerIdentitySavedData identity = PlayerIdentitySavedData.get(player.server);
        // A false result from markMainDeath ends the handler, so the refresh and broadcast happen
        // only when the saved data reports a change.
        if (!identity.markMainDeath(player.getUUID())) {
            return;
        }

        // Refreshing first makes the broadcast's getDisplayName already show the updated badge.
        refreshIdentity(player);
        player.server.getPlayerList().broadcastSystemMessage(Component.empty()
                .append(player.getDisplayName().copy())
                .append(Component.literal(" died and lost their red Main Account icon.").withStyle(ChatFormatting.RED)), false);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // The tag is copied only when it exists as a string, so a missing or wrongly typed value
        // is not carried over.
        if (event.getOriginal().getPersistentData().contains(NICKNAME_TAG, Tag.TAG_STRING)) {
            event.getEntity().getPersistentData().putString(NICKNAME_TAG,
                    event.getOriginal().getPersistentData().getString(NICKNAME_TAG));
        }
        // Whether this clone counts as a solo ironman death is left to IronmanBadgePolicy, given
        // whether the clone came from a death and whether the player is in a group.
        if (event.getEntity() instanceof ServerPlayer player
                && IronmanBadgePolicy.shouldRecordSoloDeath(
                        event.isWasDeath(),
                        GroupIronmanSystem.isMember(player))) {
            PlayerIdentitySavedData data = PlayerIdentitySavedData.get(player.getServer());
            if (data.markIronmanDeath(player.getUUID())) {
                player.sendSystemMessage(Component.literal(
                                "Your Hardcore Ironman helmet has changed to the standard Ironman helmet.")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        // Runs on every clone, death or not, so the new entity's names are rebuilt from the
        // current data.
        refreshIdentity(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerIdentitySavedData data = PlayerIdentitySavedData.get(player.getServer());
            // getString yields an empty string when the tag is absent. Once the player is
            // registered, the saved data's active nickname is written back over the tag, so saved
            // data wins over a stale tag.
            data.registerPlayer(player, player.getPersistentData().getString(NICKNAME_TAG));
            syncLegacyTag(player, data.activeNickname(player.getUUID()));
            refreshIdentity(player);
        }
    }

    /**
     * Returns 1 on success and 0 on any failure, as the command result.
     */
    private static int setNickname(CommandSourceStack source, String requested) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }

        String nickname = requested.trim();
        if (!VALID_NICKNAME.matcher(nickname).matches()) {
            source.sendFailure(Component.literal("Nicknames must be 3-16 letters, numbers, or underscores."));
            return 0;
        }

        PlayerIdentitySavedData data = PlayerIdentitySavedData.get(player.getServer());
        // Registering first makes a nickname still held only in the legacy tag known to the saved
        // data before ownership is checked.
        data.registerPlayer(player, player.getPersistentData().getString(NICKNAME_TAG));
        UUID owner = data.nicknameOwner(nickname);
        // A name owned by someone else is refused, while reclaiming your own name passes through
        // to claimNickname.
        if (owner != null && !owner.equals(player.getUUID())) {
            source.sendFailure(Component.literal("That nickname is permanently taken."));
            return 0;
        }
        // claimNickname can still refuse after the owner check, and that refusal gets the same
        // message.
        if (!data.claimNickname(player.getUUID(), nickname)) {
            source.sendFailure(Component.literal("That nickname is permanently taken."));
            return 0;
        }

        syncLegacyTag(player, nickname);
        refreshIdentity(player);
        source.sendSuccess(() -> Component.literal("Nickname set to ")
                .append(Component.literal(nickname).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(". This name is now permanently reserved to you.")), false);
        return 1;
    }

    private static int clearNickname(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }

        PlayerIdentitySavedData data = PlayerIdentitySavedData.get(player.getServer());
        data.clearActiveNickname(player.getUUID());
        // The tag must also be removed, because nickname() falls back to it when saved data has no
        // active nickname.
        player.getPersistentData().remove(NICKNAME_TAG);
        refreshIdentity(player);
        source.sendSuccess(() -> Component.literal("Nickname cleared. It remains permanently reserved to you."), false);
        return 1;
    }

    private static int showNickname(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }
        // Shows only the nickname, not a linked account name, even when the linked name is what is
        // displayed.
        String nickname = nickname(player);
        source.sendSuccess(() -> nickname.isBlank()
                ? Component.literal("No nickname is active. Use /nickname <name>.")
                : Component.literal("Current nickname: ").append(Component.literal(nickname).withStyle(ChatFormatting.AQUA)), false);
        return 1;
    }

    private static int restoreHardcore(CommandSourceStack source, String requestedPlayer) {
        MinecraftServer server = source.getServer();
        // Tries online players first, then the server's profile cache, so offline players who have
        // joined before can also be restored.
        ServerPlayer onlinePlayer = server.getPlayerList().getPlayerByName(requestedPlayer);
        GameProfile profile = onlinePlayer != null
                ? onlinePlayer.getGameProfile()
                : server.getProfileCache().get(requestedPlayer).orElse(null);
        if (profile == null) {
            source.sendFailure(Component.literal("No known player named " + requestedPlayer + "."));
            return 0;
        }

        GroupIronmanSavedData.RestoreResult restored = GroupIronmanSystem.restoreHardcoreGroup(
                server,
                profile.getId());
        // Group restore is tried first; only NO_GROUP falls through to the solo path, which
        // refuses Main Accounts.
        if (restored == GroupIronmanSavedData.RestoreResult.NO_GROUP) {
            PlayerIdentitySavedData identity = PlayerIdentitySavedData.get(server);
            if (identity.isMainAccount(profile.getId())) {
                source.sendFailure(Component.literal(
                        profile.getName() + " is a Main Account and cannot regain Ironman status."));
                return 0;
            }
            boolean soloRestored = identity.restoreHardcoreIronman(profile.getId());
            // Only online players are refreshed; an offline player's name is rebuilt the next time
            // they log in.
            if (onlinePlayer != null) {
                refreshIdentity(onlinePlayer);
            }
            // The true flag also reports the success to other operators.
            source.sendSuccess(() -> Component.literal(soloRestored
                            ? "Restored Hardcore Ironman status for " + profile.getName() + "."
                            : profile.getName() + " already has Hardcore Ironman status.")
                    .withStyle(ChatFormatting.GOLD), true);
            return 1;
        }

        // Any result other than RESTORED here is reported as the team already having hardcore
        // status.
        source.sendSuccess(() -> Component.literal(restored == GroupIronmanSavedData.RestoreResult.RESTORED
                        ? "Restored Hardcore GIM status and shared lives for " + profile.getName() + "'s team."
                        : profile.getName() + "'s team already has Hardcore GIM status.")
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * For console or command-block sources this sends the failure and returns null, and the
     * callers then return 0.
     */
    private static ServerPlayer player(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            return player;
        }
        source.sendFailure(Component.literal("The /nickname command must be run by a player."));
        return null;
    }

    private static String nickname(Player player) {
        MinecraftServer server = player.getServer();
        // With no server, for example on a client-side entity, only the persistent tag can be
        // read.
        if (server != null) {
            String active = PlayerIdentitySavedData.get(server).activeNickname(player.getUUID());
            if (!active.isBlank()) {
                return active;
            }
        }
        return player.getPersistentData().getString(NICKNAME_TAG);
    }

    private static String displayNameOverride(Player player) {
        // A linked account display name takes precedence, and the nickname is used only when no
        // link is present.
        return OsrsAccountLinkData.linkedDisplayName(player).orElseGet(() -> nickname(player));
    }

    /**
     * Adds a moderator emblem for permission level 1 or higher, then at most one identity badge,
     * then a copy of the name. Without a server player, only the moderator emblem can appear.
     */
    private static Component withIdentityEmblems(Player player, Component displayName) {
        MutableComponent result = Component.empty();
        if (player.hasPermissions(1)) {
            result = result.append(Component.literal(MODERATOR_EMBLEM_GLYPH)
                            .withStyle(style -> style.withFont(MODERATOR_EMBLEM_FONT)))
                    .append(Component.literal(" "));
        }

        MinecraftServer server = player.getServer();
        if (server != null && player instanceof ServerPlayer serverPlayer) {
            GroupIronmanSystem.Badge groupBadge = GroupIronmanSystem.badge(serverPlayer);
            PlayerIdentitySavedData identity = PlayerIdentitySavedData.get(server);
            boolean soloHardcore = identity.isHardcoreIronman(serverPlayer.getUUID());
            IronmanBadgePolicy.Badge badge = IronmanBadgePolicy.resolve(
                    groupBadge.member(),
                    groupBadge.hardcore(),
                    soloHardcore,
                    identity.isMainAccount(serverPlayer.getUUID()),
                    identity.hasMainDeathBadge(serverPlayer.getUUID()));
            // Both early returns keep any moderator emblem already added to the result.
            if (badge == IronmanBadgePolicy.Badge.NONE) {
                return result.append(displayName.copy());
            }
            if (badge == IronmanBadgePolicy.Badge.MAIN_RED_HEART) {
                return result.append(Component.literal(MAIN_DEATH_BADGE_GLYPH)
                                .withStyle(ChatFormatting.RED))
                        .append(Component.literal(" "))
                        .append(displayName.copy());
            }
            // For example, a hardcore group badge gets the hardcore glyph in the group font, and a
            // standard solo badge gets the standard glyph in the solo font.
            String glyph = badge.hardcore() ? HARDCORE_IRONMAN_EMBLEM_GLYPH : IRONMAN_EMBLEM_GLYPH;
            ResourceLocation badgeFont = badge.group() ? GROUP_IRONMAN_BADGE_FONT : SOLO_IRONMAN_BADGE_FONT;
            result = result.append(Component.literal(glyph)
                            .withStyle(style -> style.withFont(badgeFont)))
                    .append(Component.literal(" "));
        }

        // Reached after an ironman glyph has been added, or directly when there is no server
        // player.
        return result.append(displayName.copy());
    }

    private static void syncLegacyTag(Player player, String nickname) {
        // Null or blank removes the tag rather than storing an empty string.
        if (nickname == null || nickname.isBlank()) {
            player.getPersistentData().remove(NICKNAME_TAG);
        } else {
            player.getPersistentData().putString(NICKNAME_TAG, nickname);
        }
    }

    /**
     * Package-visible so other identity code in this package can rebuild names after changing
     * state; the tab-list refresh needs a ServerPlayer.
     */
    static void refreshIdentity(Player player) {
        player.refreshDisplayName();
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.refreshTabListName();
        }
    }
}
