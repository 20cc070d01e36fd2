/*
 * Drives the chat-command flow that links a player to public Hiscores stats. preview and refresh
 * both go through beginFetch, which applies per-player cooldowns and allows one request in flight.
 * It fetches asynchronously and then hops back to the server thread. There a preview parks its
 * snapshot in PENDING_LINKS for five minutes, while a refresh applies the stats straight away.
 * confirm consumes the pending snapshot, claims the name in OsrsAccountLinkSavedData and applies
 * the stats; unlink releases the claim. The three static collections live only in memory, are
 * keyed by player UUID, and are shared until clearTransientState empties them.
 */
package com.alsavia.anotherscape.skill;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class OsrsAccountLinkService {
    /**
     * How long a preview stays confirmable, counted from when its fetch completes.
     */
    private static final long PREVIEW_EXPIRY_MILLIS = Duration.ofMinutes(5).toMillis();
    /**
     * Cooldown after a preview request.
     */
    private static final long REQUEST_COOLDOWN_MILLIS = Duration.ofSeconds(30).toMillis();
    /**
     * Cooldown applied to refresh requests.
     */
    private static final long REFRESH_COOLDOWN_MILLIS = Duration.ofMinutes(10).toMillis();
    private static final ConcurrentMap<UUID, PendingLink> PENDING_LINKS = new ConcurrentHashMap<>();
    /**
     * Time of each player's last accepted fetch. Previews and refreshes both write it, so each
     * cooldown runs from the latest request of either kind.
     */
    private static final ConcurrentMap<UUID, Long> LAST_REQUESTS = new ConcurrentHashMap<>();
    /**
     * Players whose fetch is still running; another request is refused until the callback removes
     * the id.
     */
    private static final Set<UUID> IN_FLIGHT = ConcurrentHashMap.newKeySet();

    private OsrsAccountLinkService() {}

    static void preview(ServerPlayer player, OsrsHiscoresClient.Mode mode, String rawDisplayName) {
        String displayName;
        try {
            // A bad name is reported in red before any cooldown or in-flight state is recorded.
            displayName = OsrsHiscoresClient.validateDisplayName(rawDisplayName);
        } catch (IllegalArgumentException exception) {
            player.sendSystemMessage(Component.literal(exception.getMessage()).withStyle(ChatFormatting.RED));
            return;
        }
        beginFetch(player, mode, displayName, false);
    }

    static void confirm(ServerPlayer player) {
        // Removing the entry first makes each preview single-use: an expired, rejected or accepted
        // confirm all discard it, so a fresh /osrs link is needed afterwards.
        PendingLink pending = PENDING_LINKS.remove(player.getUUID());
        if (pending == null || pending.expiresAtEpochMillis() < System.currentTimeMillis()) {
            player.sendSystemMessage(
                Component.literal("No current OSRS preview. Use /osrs link <display name> first.")
                    .withStyle(ChatFormatting.RED)
            );
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) return;
        // The name is checked against the server-wide table before any stats are applied, so a
        // name held by another player leaves this player's data untouched.
        OsrsAccountLinkSavedData.ClaimResult claim = OsrsAccountLinkSavedData.get(server)
            .claim(player.getUUID(), pending.snapshot().displayName());
        if (!claim.accepted()) {
            player.sendSystemMessage(
                Component.literal("That OSRS display name is already linked to another player on this server.")
                    .withStyle(ChatFormatting.RED)
            );
            return;
        }
        OsrsAccountLinkData.apply(player, pending.snapshot());
        player.sendSystemMessage(
            Component.literal("Linked public OSRS profile " + pending.snapshot().displayName() + " (" +
                pending.snapshot().mode().displayName() + ").").withStyle(ChatFormatting.GREEN)
        );
        player.sendSystemMessage(
            Component.literal("Your OSRS-backed skills now mirror the confirmed snapshot. " +
                "Use /osrs refresh after 10 minutes to update them.").withStyle(ChatFormatting.GRAY)
        );
    }

    static void refresh(ServerPlayer player) {
        OsrsAccountLinkData.LinkStatus linked = OsrsAccountLinkData.linkedAccount(player).orElse(null);
        if (linked == null) {
            player.sendSystemMessage(
                Component.literal("No OSRS profile is linked. Use /osrs link <display name> first.")
                    .withStyle(ChatFormatting.RED)
            );
            return;
        }
        // Re-fetches the stored name and mode under the longer ten-minute cooldown.
        beginFetch(player, linked.mode(), linked.displayName(), true);
    }

    static void unlink(ServerPlayer player) {
        OsrsAccountLinkData.LinkStatus linked = OsrsAccountLinkData.linkedAccount(player).orElse(null);
        if (linked == null) {
            player.sendSystemMessage(Component.literal("No OSRS profile is linked.").withStyle(ChatFormatting.RED));
            return;
        }
        MinecraftServer server = player.getServer();
        // Releases the server-wide claim before clearing the player's own link and any pending
        // preview, so others can claim the name at once.
        if (server != null) OsrsAccountLinkSavedData.get(server).release(player.getUUID());
        OsrsAccountLinkData.unlink(player);
        PENDING_LINKS.remove(player.getUUID());
        player.sendSystemMessage(
            Component.literal("Unlinked " + linked.displayName() +
                ". Current skill values were kept as your local baseline.").withStyle(ChatFormatting.YELLOW)
        );
    }

    static void status(ServerPlayer player) {
        OsrsAccountLinkData.LinkStatus linked = OsrsAccountLinkData.linkedAccount(player).orElse(null);
        if (linked == null) {
            player.sendSystemMessage(
                Component.literal("OSRS profile: not linked. Use /osrs link <display name>.")
                    .withStyle(ChatFormatting.GRAY)
            );
            return;
        }
        player.sendSystemMessage(
            Component.literal("OSRS profile: " + linked.displayName() + " (" + linked.mode().displayName() +
                ") — overall " + linked.overallLevel()).withStyle(ChatFormatting.AQUA)
        );
        player.sendSystemMessage(
            Component.literal("Last public snapshot: " + formatTime(linked.fetchedAtEpochMillis()) +
                " · " + linked.activityCount() + " activity records · /osrs refresh")
                .withStyle(ChatFormatting.GRAY)
        );
    }

    /**
     * Drops every pending preview, cooldown timestamp and in-flight marker at once.
     */
    static void clearTransientState() {
        PENDING_LINKS.clear();
        LAST_REQUESTS.clear();
        IN_FLIGHT.clear();
    }

    private static void beginFetch(
        ServerPlayer player,
        OsrsHiscoresClient.Mode mode,
        String displayName,
        boolean applyImmediately
    ) {
        UUID playerId = player.getUUID();
        long now = System.currentTimeMillis();
        // Example: a preview at t=0 followed by a refresh at t=60 s is refused, because 60 000 ms
        // is under the 600 000 ms refresh cooldown; 540 000 ms remain and show as "9 minutes".
        long cooldown = applyImmediately ? REFRESH_COOLDOWN_MILLIS : REQUEST_COOLDOWN_MILLIS;
        Long lastRequest = LAST_REQUESTS.get(playerId);
        if (lastRequest != null && now - lastRequest < cooldown) {
            long remaining = cooldown - (now - lastRequest);
            player.sendSystemMessage(
                Component.literal("Please wait " + formatRemaining(remaining) +
                    " before requesting Hiscores again.").withStyle(ChatFormatting.YELLOW)
            );
            return;
        }
        // add returns false when the id is already present, so the check and the reservation
        // happen in one step.
        if (!IN_FLIGHT.add(playerId)) {
            player.sendSystemMessage(
                Component.literal("Your Hiscores request is already in progress.").withStyle(ChatFormatting.YELLOW)
            );
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            // The reservation is undone on this early exit because no callback will run to remove
            // it.
            IN_FLIGHT.remove(playerId);
            return;
        }
        // Recorded only once the request will actually be sent, so refused attempts don't restart
        // the cooldown.
        LAST_REQUESTS.put(playerId, now);
        player.sendSystemMessage(
            Component.literal("Reading the public " + mode.displayName() + " Hiscores for " +
                displayName + "…").withStyle(ChatFormatting.GRAY)
        );
        // whenComplete runs on the HTTP client's thread. server.execute moves the handling onto
        // the server thread before any player or game data is touched.
        OsrsHiscoresClient.fetch(displayName, mode).whenComplete((snapshot, error) ->
            server.execute(() -> {
                // Cleared first, so the player can request again whatever the outcome, even after
                // logging off.
                IN_FLIGHT.remove(playerId);
                // Looked up again by UUID because the original player object may be stale after a
                // disconnect or rejoin.
                ServerPlayer currentPlayer = server.getPlayerList().getPlayer(playerId);
                if (currentPlayer == null) return;
                if (error != null) {
                    // Exceptions thrown in the fetch's thenApply stage arrive wrapped in a
                    // CompletionException, so the cause carries the readable message, such as the
                    // not-found text.
                    String detail = error.getCause() != null ? error.getCause().getMessage() : error.getMessage();
                    currentPlayer.sendSystemMessage(
                        Component.literal("Could not read that public Hiscores profile: " +
                            safeError(detail)).withStyle(ChatFormatting.RED)
                    );
                    return;
                }
                if (applyImmediately) {
                    // A refresh that finishes after an unlink, or after a link to another name, is
                    // dropped so it cannot relink the player.
                    OsrsAccountLinkData.LinkStatus stillLinked =
                        OsrsAccountLinkData.linkedAccount(currentPlayer).orElse(null);
                    if (stillLinked == null || !stillLinked.displayName().equals(displayName)) return;
                    OsrsAccountLinkData.apply(currentPlayer, snapshot);
                    currentPlayer.sendSystemMessage(
                        Component.literal("Refreshed OSRS stats from " + snapshot.displayName() + " at " +
                            formatTime(snapshot.fetchedAtEpochMillis()) + ".").withStyle(ChatFormatting.GREEN)
                    );
                    return;
                }
                // A new preview replaces any earlier pending one, and its expiry counts from
                // completion, not from when the command was typed.
                PENDING_LINKS.put(playerId, new PendingLink(snapshot, System.currentTimeMillis() + PREVIEW_EXPIRY_MILLIS));
                currentPlayer.sendSystemMessage(
                    Component.literal("Found " + snapshot.displayName() + " (" + snapshot.mode().displayName() +
                        "): overall " + snapshot.overallLevel() + ", " + snapshot.skills().size() +
                        " skills, " + snapshot.activities().size() + " activities.")
                        .withStyle(ChatFormatting.AQUA)
                );
                currentPlayer.sendSystemMessage(
                    Component.literal("Preview only: /osrs confirm will mirror these public stats. " +
                        "A public display name does not prove account ownership.")
                        .withStyle(ChatFormatting.YELLOW)
                );
            })
        );
    }

    private static String formatRemaining(long millis) {
        // Rounds up, first to whole seconds and then to whole minutes. Example: 61 000 ms gives 61
        // seconds, then (61+59)/60 = 2, shown as "2 minutes".
        long seconds = Math.max(1, (millis + 999) / 1000);
        if (seconds < 60) return seconds + " seconds";
        long minutes = (seconds + 59) / 60;
        return minutes + " minutes";
    }

    private static String formatTime(long epochMillis) {
        // Zero or negative times print as "unknown"; others print as an ISO-8601 UTC instant.
        return epochMillis <= 0 ? "unknown" : Instant.ofEpochMilli(epochMillis).toString();
    }

    private static String safeError(String detail) {
        // Null or blank details fall back to a fixed sentence. Longer details are cut to 137
        // characters plus "...", so at most 140 characters are shown.
        if (detail == null || detail.isBlank()) return "the service did not return a usable response.";
        return detail.length() > 140 ? detail.substring(0, 137) + "..." : detail;
    }

    /**
     * A fetched snapshot waiting for confirm, with the epoch-millisecond time after which confirm
     * rejects it.
     */
    private record PendingLink(OsrsHiscoresClient.Snapshot snapshot, long expiresAtEpochMillis) {}
}
