/*
 * Keeps the server's raid parties in memory, indexed two ways: PARTIES groups parties by
 * destination for the board and quick-join, and BY_MEMBER maps each member's UUID to their party.
 * Most public entry points hold the class lock and first prune members who are no longer online,
 * so checks and listings see only connected players. Every change goes through create, join,
 * moveDestination, removeMember or removeParty, which keep both maps consistent and bump
 * boardRevision so viewers can tell the board changed. start checks instance availability,
 * membership and entry costs, teleports every member, then dissolves the party; all state is
 * cleared when the server stops.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Shared, server-authoritative raid parties listed on a party board. */
public final class RaidPartyManager {
    /**
     * Role codes reported in Snapshot.role for the viewing player.
     */
    public static final int ROLE_NONE = 0;
    public static final int ROLE_MEMBER = 1;
    public static final int ROLE_LEADER = 2;

    /**
     * Parties per destination, in creation order; a destination's list is removed once it empties,
     * so quick-join picks the oldest party with room.
     */
    private static final Map<RaidDestination, List<Party>> PARTIES = new EnumMap<>(RaidDestination.class);
    /**
     * A player is in at most one party, because create and join both refuse when an entry already
     * exists here; every UUID in a party's members maps back to that party.
     */
    private static final Map<UUID, Party> BY_MEMBER = new HashMap<>();
    /**
     * Changes on every board mutation and goes back to 0 on server stop; it only signals change
     * and carries no count meaning.
     */
    private static int boardRevision;

    private RaidPartyManager() {
    }

    /**
     * The party destination is -1 when the player has no party, and the maximum size follows the
     * party's destination if there is one, otherwise the selected one; openParties always counts
     * parties for the selected destination.
     */
    public static synchronized Snapshot snapshot(ServerPlayer player, RaidDestination selected) {
        pruneOffline(player.server);
        Party party = BY_MEMBER.get(player.getUUID());
        int role = party == null ? ROLE_NONE : party.leader.equals(player.getUUID()) ? ROLE_LEADER : ROLE_MEMBER;
        return new Snapshot(
                selected.menuId(),
                party == null ? -1 : party.destination.menuId(),
                party == null ? 0 : party.members.size(),
                maximumPartySize(party == null ? selected : party.destination),
                role,
                joinablePartyCount(selected));
    }

    /**
     * Walks destinations in enum order and parties in creation order, skipping any party whose
     * leader cannot be found online, and returns an unmodifiable copy.
     */
    public static synchronized List<Listing> listings(ServerPlayer viewer) {
        pruneOffline(viewer.server);
        List<Listing> result = new ArrayList<>();
        for (RaidDestination destination : RaidDestination.values()) {
            for (Party party : PARTIES.getOrDefault(destination, List.of())) {
                ServerPlayer leader = viewer.server.getPlayerList().getPlayer(party.leader);
                if (leader != null) {
                    result.add(new Listing(party.leader,
                            leader.getName().getString(),
                            destination.menuId(),
                            party.members.size(),
                            maximumPartySize(destination)));
                }
            }
        }
        return List.copyOf(result);
    }

    public static synchronized int boardRevision() {
        return boardRevision;
    }

    public static synchronized Optional<RaidDestination> partyDestination(ServerPlayer player) {
        pruneOffline(player.server);
        Party party = BY_MEMBER.get(player.getUUID());
        return party == null ? Optional.empty() : Optional.of(party.destination);
    }

    /**
     * Handles three cases: a leader re-points their own party to the new destination, a plain
     * member is refused, and anyone else hosts a new party as its leader and only member.
     */
    public static synchronized boolean create(ServerPlayer player, RaidDestination destination) {
        pruneOffline(player.server);
        if (RaidDimension.isActiveRaidParticipant(player)) {
            message(player, "Leave your current raid before forming another party.", ChatFormatting.RED);
            return false;
        }
        Party current = BY_MEMBER.get(player.getUUID());
        if (current != null && current.leader.equals(player.getUUID())) {
            // A leader may not switch to a destination whose cap is below the current size, e.g. a
            // 6-player party cannot move to Theatre of Blood (cap 5).
            if (current.members.size() > maximumPartySize(destination)) {
                message(player, "This destination supports only " + maximumPartySize(destination)
                        + " player(s). Reduce the party before selecting it.", ChatFormatting.RED);
                return false;
            }
            moveDestination(current, destination);
            broadcast(current, player.getName().getString() + " selected "
                    + destination.displayName().getString() + '.');
            return true;
        }
        if (current != null) {
            message(player, "Leave your current party before hosting a new one.", ChatFormatting.YELLOW);
            return false;
        }
        Party party = new Party(player.server, player.getUUID(), destination);
        party.members.add(player.getUUID());
        PARTIES.computeIfAbsent(destination, ignored -> new ArrayList<>()).add(party);
        BY_MEMBER.put(player.getUUID(), party);
        markBoardChanged();
        message(player, "Created a public " + destination.displayName().getString()
                + " party. Other players can join from any raid party board.", ChatFormatting.GREEN);
        warnRisk(player, destination);
        return true;
    }

    /**
     * Quick-join: picks the first party with room under this destination and hands it to the
     * private join, which repeats the checks.
     */
    public static synchronized boolean join(ServerPlayer player, RaidDestination destination) {
        pruneOffline(player.server);
        if (RaidDimension.isActiveRaidParticipant(player)) {
            message(player, "Leave your current raid before joining a party.", ChatFormatting.RED);
            return false;
        }
        Party current = BY_MEMBER.get(player.getUUID());
        if (current != null) {
            message(player, "You are already in a raid party. Leave it first.", ChatFormatting.YELLOW);
            return false;
        }
        // candidate.destination always equals destination here, since each party sits in its own
        // destination's list.
        Party party = PARTIES.getOrDefault(destination, List.of()).stream()
                .filter(candidate -> candidate.members.size() < maximumPartySize(candidate.destination))
                .findFirst()
                .orElse(null);
        if (party == null) {
            message(player, "No open " + destination.displayName().getString()
                    + " party is being hosted. Create one or check Hosted Parties.", ChatFormatting.YELLOW);
            return false;
        }
        return join(player, party);
    }

    /**
     * The lookup must hit a party whose leader is this UUID, so passing an ordinary member's UUID
     * reports the party as unavailable.
     */
    public static synchronized boolean join(ServerPlayer player, UUID leader) {
        pruneOffline(player.server);
        Party party = BY_MEMBER.get(leader);
        if (party == null || !party.leader.equals(leader)) {
            message(player, "That hosted party is no longer available.", ChatFormatting.YELLOW);
            return false;
        }
        return join(player, party);
    }

    /**
     * Not synchronized itself; both public overloads call it while holding the class lock. The
     * raid and existing-party checks are repeated because the UUID path does not make them first.
     */
    private static boolean join(ServerPlayer player, Party party) {
        if (RaidDimension.isActiveRaidParticipant(player)) {
            message(player, "Leave your current raid before joining a party.", ChatFormatting.RED);
            return false;
        }
        Party current = BY_MEMBER.get(player.getUUID());
        if (current != null) {
            message(player, "You are already in a raid party. Leave it first.", ChatFormatting.YELLOW);
            return false;
        }
        RaidDestination destination = party.destination;
        if (party.members.size() >= maximumPartySize(destination)) {
            message(player, partyLeaderName(party) + "'s party is full.", ChatFormatting.YELLOW);
            return false;
        }
        party.members.add(player.getUUID());
        BY_MEMBER.put(player.getUUID(), party);
        markBoardChanged();
        broadcast(party, player.getName().getString() + " joined the party ("
                + party.members.size() + '/' + maximumPartySize(destination) + ").");
        warnRisk(player, destination);
        return true;
    }

    /**
     * Broadcasts before removal so the leaving player also receives the notice.
     */
    public static synchronized boolean leave(ServerPlayer player) {
        pruneOffline(player.server);
        Party party = BY_MEMBER.get(player.getUUID());
        if (party == null) {
            message(player, "You are not in a raid party.", ChatFormatting.YELLOW);
            return false;
        }
        broadcast(party, player.getName().getString() + " left the party.");
        removeMember(party, player.getUUID(), player.server, true);
        return true;
    }

    /**
     * Checks run in this order: leader only, a free instance or level, non-raid occupancy, every
     * member online, solo size, Inferno payment ability, then destination preparation. The party
     * is dissolved only after every member has been moved.
     */
    public static synchronized boolean start(ServerPlayer player) {
        pruneOffline(player.server);
        Party party = BY_MEMBER.get(player.getUUID());
        if (party == null || !party.leader.equals(player.getUUID())) {
            message(player, "Only the party leader can start the raid.", ChatFormatting.RED);
            return false;
        }
        RaidDestination destination = party.destination;
        // Stays -1 for non-raid destinations, which all share RAID_LEVEL, and is passed on
        // unchanged to prepareDestination and teleport.
        int raidInstance = -1;
        ServerLevel raidLevel;
        if (destination.isRaid()) {
            OptionalInt available = RaidDimension.availableInstance(player.server, destination);
            if (available.isEmpty()) {
                message(player, "All five " + destination.displayName().getString()
                        + " raid instances are currently occupied. Wait for one to finish or reset.", ChatFormatting.RED);
                return false;
            }
            raidInstance = available.getAsInt();
            raidLevel = player.server.getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(raidInstance));
        } else {
            raidLevel = player.server.getLevel(RaidDimension.RAID_LEVEL);
        }
        if (raidLevel == null) {
            message(player, "The Emerald raid district is unavailable.", ChatFormatting.RED);
            return false;
        }
        // Only non-raid destinations need this scan; raid destinations already got an instance
        // reported as available.
        boolean occupied = !destination.isRaid() && raidLevel.players().stream()
                .anyMatch(other -> RaidDimension.isAssignedTo(other, destination));
        if (occupied) {
            message(player, destination.displayName().getString()
                    + " is currently occupied. Wait for that raid to finish or reset.", ChatFormatting.RED);
            return false;
        }
        List<ServerPlayer> members = onlineMembers(party, player.server);
        if (members.size() != party.members.size()) {
            message(player, "Every party member must be online before the raid starts.", ChatFormatting.RED);
            return false;
        }
        if (destination.isSoloEncounter() && members.size() != 1) {
            message(player, destination.displayName().getString() + " is a solo encounter.", ChatFormatting.RED);
            return false;
        }
        if (destination == RaidDestination.THE_INFERNO && !InfernoAdmission.canPay(player)) {
            message(player, "TzKal-Zuk requires the leader to consume one Fire cape for the permanent unlock.",
                    ChatFormatting.RED);
            return false;
        }
        if (RaidDimension.prepareDestination(player, destination, raidInstance) == null) {
            return false;
        }

        // Counts members moved for the summary. A failed teleport returns at once, leaving earlier
        // members moved and the party still listed.
        int entered = 0;
        for (ServerPlayer member : members) {
            if (!destination.teleport(member, raidInstance)) {
                message(player, "Could not move " + member.getName().getString() + " into the raid.", ChatFormatting.RED);
                return false;
            }
            entered++;
            member.sendSystemMessage(deathRule(destination));
        }
        // The Fire cape is taken only after every teleport has succeeded; canPay above only
        // checked it could be.
        if (destination == RaidDestination.THE_INFERNO && !InfernoAdmission.payAfterTeleport(player)) {
            return false;
        }
        broadcast(party, "The party entered " + destination.displayName().getString() + " with "
                + entered + " player" + (entered == 1 ? "" : "s") + '.');
        // Must follow the broadcast, because removeParty clears the member set the broadcast
        // walks.
        removeParty(party);
        return true;
    }

    public static synchronized void status(ServerPlayer player) {
        pruneOffline(player.server);
        Party party = BY_MEMBER.get(player.getUUID());
        if (party == null) {
            message(player, "No party selected. Choose a raid, then Create or Join.", ChatFormatting.YELLOW);
            return;
        }
        // Lists only online members, with the leader tagged, while the count below uses the full
        // member set.
        List<String> names = onlineMembers(party, player.server).stream()
                .map(member -> member.getName().getString() + (member.getUUID().equals(party.leader) ? " (leader)" : ""))
                .toList();
        message(player, party.destination.displayName().getString() + " party "
                + party.members.size() + "/" + maximumPartySize(party.destination)
                + ": " + String.join(", ", names), ChatFormatting.AQUA);
    }

    /**
     * Removes the player with leader announcement on, so remaining members hear who took over.
     */
    @SubscribeEvent
    public static synchronized void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Party party = BY_MEMBER.get(player.getUUID());
            if (party != null) {
                removeMember(party, player.getUUID(), player.server, true);
            }
        }
    }

    /**
     * Clears the static state so a later server started in the same process begins with an empty
     * board.
     */
    @SubscribeEvent
    public static synchronized void onServerStopped(ServerStoppedEvent event) {
        PARTIES.clear();
        BY_MEMBER.clear();
        boardRevision = 0;
    }

    /**
     * No-op when the destination is unchanged; otherwise moves the party between destination
     * lists, dropping the old list if it empties.
     */
    private static void moveDestination(Party party, RaidDestination destination) {
        if (party.destination == destination) {
            return;
        }
        List<Party> previous = PARTIES.get(party.destination);
        if (previous != null) {
            previous.remove(party);
            if (previous.isEmpty()) {
                PARTIES.remove(party.destination);
            }
        }
        party.destination = destination;
        PARTIES.computeIfAbsent(destination, ignored -> new ArrayList<>()).add(party);
        markBoardChanged();
    }

    /**
     * Counts parties under this destination whose size is below its cap; full parties are
     * excluded.
     */
    private static int joinablePartyCount(RaidDestination destination) {
        return (int) PARTIES.getOrDefault(destination, List.of()).stream()
                .filter(party -> party.members.size() < maximumPartySize(destination))
                .count();
    }

    /**
     * Solo encounters cap at 1; Chambers of Xeric, Nex and Hueycoatl at 10; Theatre of Blood at 5;
     * Tombs of Amascut and every other destination at 8.
     */
    public static int maximumPartySize(RaidDestination destination) {
        if (destination.isSoloEncounter()) {
            return 1;
        }
        return switch (destination) {
            case CHAMBERS_OF_XERIC, NEX, HUEYCOATL -> 10;
            case THEATRE_OF_BLOOD -> 5;
            case TOMBS_OF_AMASCUT -> 8;
            default -> 8;
        };
    }

    /**
     * Keeps join order and drops members the player list cannot find.
     */
    private static List<ServerPlayer> onlineMembers(Party party, MinecraftServer server) {
        return party.members.stream()
                .map(uuid -> server.getPlayerList().getPlayer(uuid))
                .filter(Objects::nonNull)
                .toList();
    }

    private static void pruneOffline(MinecraftServer server) {
        // Iterates over copies, de-duplicated so each party is visited once, because removeMember
        // mutates both BY_MEMBER and the member set during the loop.
        for (Party party : new ArrayList<>(BY_MEMBER.values()).stream().distinct().toList()) {
            for (UUID member : new ArrayList<>(party.members)) {
                if (server.getPlayerList().getPlayer(member) == null) {
                    // Removes silently, with no new-leader announcement.
                    removeMember(party, member, server, false);
                }
            }
        }
    }

    /**
     * Returns quietly if the UUID is not a member. An emptied party is dissolved; if the leader
     * left, the earliest-joined remaining member leads, e.g. members A (leader), B, C: A leaves,
     * so B becomes leader.
     */
    private static void removeMember(Party party, UUID member, MinecraftServer server, boolean announceLeader) {
        if (!party.members.remove(member)) {
            return;
        }
        BY_MEMBER.remove(member);
        if (party.members.isEmpty()) {
            removeParty(party);
            return;
        }
        if (party.leader.equals(member)) {
            party.leader = party.members.iterator().next();
            if (announceLeader) {
                ServerPlayer replacement = server.getPlayerList().getPlayer(party.leader);
                if (replacement != null) {
                    broadcast(party, replacement.getName().getString() + " is now the party leader.");
                }
            }
        }
        markBoardChanged();
    }

    /**
     * Unmaps every member before clearing the set, then drops the party from its destination list
     * and removes that list if it empties.
     */
    private static void removeParty(Party party) {
        for (UUID member : party.members) {
            BY_MEMBER.remove(member);
        }
        List<Party> parties = PARTIES.get(party.destination);
        if (parties != null) {
            parties.remove(party);
            if (parties.isEmpty()) {
                PARTIES.remove(party.destination);
            }
        }
        party.members.clear();
        markBoardChanged();
    }

    /**
     * Falls back to "The host" when the leader is offline.
     */
    private static String partyLeaderName(Party party) {
        ServerPlayer leader = party.server.getPlayerList().getPlayer(party.leader);
        return leader == null ? "The host" : leader.getName().getString();
    }

    private static void markBoardChanged() {
        // Wraps to 0 instead of overflowing to a negative value.
        boardRevision = boardRevision == Integer.MAX_VALUE ? 0 : boardRevision + 1;
    }

    /**
     * Sends to online members only, with a common prefix.
     */
    private static void broadcast(Party party, String text) {
        for (UUID member : party.members) {
            ServerPlayer player = party.server.getPlayerList().getPlayer(member);
            if (player != null) {
                message(player, "[Raid Party] " + text, ChatFormatting.GOLD);
            }
        }
    }

    /**
     * Raid destinations always get the safe-items notice; other destinations get the safe-death or
     * dangerous notice according to isSafeDeath.
     */
    private static Component deathRule(RaidDestination destination) {
        return destination.isRaid()
                ? Component.literal("SAFE ITEMS: PvE deaths restore carried items and use this raid's recovery rules.")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                : destination.isSafeDeath()
                ? Component.literal("SAFE DEATH: carried items are restored and the encounter resets.")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                : Component.literal("DANGEROUS ENCOUNTER: Death holds non-Soulbound items for reclamation after a reset.")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
    }

    /**
     * Warns at create or join time only when the destination is not flagged safe-death; a raid
     * without that flag still receives the raid notice from deathRule.
     */
    private static void warnRisk(ServerPlayer player, RaidDestination destination) {
        if (!destination.isSafeDeath()) {
            player.sendSystemMessage(deathRule(destination));
        }
    }

    private static void message(ServerPlayer player, String text, ChatFormatting formatting) {
        player.sendSystemMessage(Component.literal(text).withStyle(formatting));
    }

    public record Snapshot(int destinationMenuId, int partyDestinationMenuId, int size, int maximumSize,
                           int role, int openParties) {
    }

    public record Listing(UUID leaderId, String leaderName, int destinationMenuId, int size, int maximumSize) {
        /**
         * Replaces a null leader name with "Unknown".
         */
        public Listing {
            leaderName = leaderName == null ? "Unknown" : leaderName;
        }
    }

    /** A hosted party stays listed until all members leave or the raid starts. */
    private static final class Party {
        /**
         * Held so broadcast and partyLeaderName can look up players without a server being passed
         * in.
         */
        private final MinecraftServer server;
        private UUID leader;
        private RaidDestination destination;
        /**
         * Insertion order is the join order, which removeMember relies on to choose the next
         * leader.
         */
        private final LinkedHashSet<UUID> members = new LinkedHashSet<>();

        private Party(MinecraftServer server, UUID leader, RaidDestination destination) {
            this.server = server;
            this.leader = leader;
            this.destination = destination;
        }
    }
}
