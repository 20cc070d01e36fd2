/*
 * Keeps the server-wide group ironman state in the overworld's saved data: the groups, the group
 * each player belongs to, and each player's pending invitation. The three maps must stay
 * consistent, so every group member has a groupByMember entry pointing back to its group. Every
 * mutating method updates all the maps it affects and then calls setDirty so the next world save
 * writes them. load rebuilds the maps from NBT and discards malformed or conflicting entries,
 * while save writes them in a sorted order. Callers get the single instance through get and learn
 * why an action was refused from the result enums and records.
 */
package com.alsavia.anotherscape.player;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class GroupIronmanSavedData extends SavedData {
    /**
     * Cap on members per group, enforced by invite and accept and again by load, which drops saved
     * members past the fifth valid one.
     */
    static final int MAX_MEMBERS = 5;
    private static final String DATA_NAME = "anotherscape_group_ironman";
    /**
     * The no-argument constructor serves a world with no stored entry, and load serves an existing
     * one; get pairs this factory with DATA_NAME as the storage key.
     */
    private static final SavedData.Factory<GroupIronmanSavedData> FACTORY = new SavedData.Factory<>(
            GroupIronmanSavedData::new, GroupIronmanSavedData::load);

    private final Map<UUID, Group> groups = new HashMap<>();
    /**
     * Reverse index from player to group id, so a player belongs to at most one group; load skips
     * a member already claimed by an earlier group.
     */
    private final Map<UUID, UUID> groupByMember = new HashMap<>();
    /**
     * One pending invitation per player; a newer invite overwrites the older one.
     */
    private final Map<UUID, UUID> invitationByPlayer = new HashMap<>();

    static GroupIronmanSavedData get(MinecraftServer server) {
        // Stored on the overworld so every dimension shares one instance; computeIfAbsent creates
        // an empty one on first use.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * A saved group is dropped if its id or leader is not a valid UUID, its trimmed name is blank,
     * or its name matches an already loaded group after case-folding, so earlier list entries win.
     */
    static GroupIronmanSavedData load(CompoundTag root, HolderLookup.Provider registries) {
        GroupIronmanSavedData data = new GroupIronmanSavedData();
        ListTag savedGroups = root.getList("Groups", Tag.TAG_COMPOUND);
        Map<String, UUID> claimedNames = new HashMap<>();

        for (int index = 0; index < savedGroups.size(); index++) {
            CompoundTag saved = savedGroups.getCompound(index);
            UUID groupId = parseUuid(saved.getString("Id"));
            UUID leader = parseUuid(saved.getString("Leader"));
            String name = saved.getString("Name").trim();
            String normalizedName = normalize(name);

            if (groupId == null || leader == null || name.isEmpty() || claimedNames.containsKey(normalizedName)) {
                continue;
            }

            LinkedHashMap<UUID, String> members = new LinkedHashMap<>();
            ListTag savedMembers = saved.getList("Members", Tag.TAG_COMPOUND);
            // Invalid ids and players already placed in an earlier group are skipped without
            // counting toward the cap, so a list of seven entries with one duplicate keeps the
            // first five valid ones.
            for (int memberIndex = 0; memberIndex < savedMembers.size() && members.size() < MAX_MEMBERS; memberIndex++) {
                CompoundTag savedMember = savedMembers.getCompound(memberIndex);
                UUID memberId = parseUuid(savedMember.getString("Id"));
                if (memberId != null && !data.groupByMember.containsKey(memberId)) {
                    String memberName = savedMember.getString("Name").trim();
                    // A blank stored name falls back to the first eight characters of the UUID
                    // text.
                    members.put(memberId, memberName.isEmpty() ? shortUuid(memberId) : memberName);
                }
            }
            // A group with no usable members is discarded entirely.
            if (members.isEmpty()) {
                continue;
            }
            // If the saved leader did not survive filtering, leadership passes to the first kept
            // member in list order.
            if (!members.containsKey(leader)) {
                leader = members.keySet().iterator().next();
            }

            boolean hardcore = saved.getBoolean("Hardcore");
            boolean formed = saved.getBoolean("Formed");
            // Lives only apply to a formed hardcore group and are floored at 1 so it never loads
            // with no lives; for example, a saved Lives of 0 with Hardcore and Formed set loads as
            // 1, and any other group loads with 0.
            int lives = hardcore && formed ? Math.max(1, saved.getInt("Lives")) : 0;
            Group group = new Group(groupId, name, leader, members, hardcore, formed, lives);
            data.groups.put(groupId, group);
            claimedNames.put(normalizedName, groupId);
            for (UUID memberId : members.keySet()) {
                data.groupByMember.put(memberId, groupId);
            }
        }

        // Invitations are read after all groups so they can be checked against them; one is kept
        // only if both UUIDs parse, its group was kept, the player is not a member of any group,
        // the group has room, and the group is not formed hardcore.
        ListTag invitations = root.getList("Invitations", Tag.TAG_COMPOUND);
        for (int index = 0; index < invitations.size(); index++) {
            CompoundTag invitation = invitations.getCompound(index);
            UUID playerId = parseUuid(invitation.getString("Player"));
            UUID groupId = parseUuid(invitation.getString("Group"));
            Group group = groupId == null ? null : data.groups.get(groupId);
            if (playerId != null && group != null
                    && !data.groupByMember.containsKey(playerId)
                    && group.members.size() < MAX_MEMBERS
                    && (!group.hardcore || !group.formed)) {
                data.invitationByPlayer.put(playerId, groupId);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        ListTag savedGroups = new ListTag();
        groups.values().stream()
                .sorted(Comparator.comparing(group -> normalize(group.name)))
                .forEach(group -> {
                    CompoundTag saved = new CompoundTag();
                    saved.putString("Id", group.id.toString());
                    saved.putString("Name", group.name);
                    saved.putString("Leader", group.leader.toString());
                    saved.putBoolean("Hardcore", group.hardcore);
                    saved.putBoolean("Formed", group.formed);
                    saved.putInt("Lives", group.lives);
                    ListTag members = new ListTag();
                    group.members.forEach((memberId, memberName) -> {
                        CompoundTag member = new CompoundTag();
                        member.putString("Id", memberId.toString());
                        member.putString("Name", memberName);
                        members.add(member);
                    });
                    saved.put("Members", members);
                    savedGroups.add(saved);
                });
        root.put("Groups", savedGroups);

        ListTag invitations = new ListTag();
        invitationByPlayer.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    CompoundTag invitation = new CompoundTag();
                    invitation.putString("Player", entry.getKey().toString());
                    invitation.putString("Group", entry.getValue().toString());
                    invitations.add(invitation);
                });
        root.put("Invitations", invitations);
        return root;
    }

    Group groupFor(UUID playerId) {
        UUID groupId = groupByMember.get(playerId);
        return groupId == null ? null : groups.get(groupId);
    }

    /**
     * Returns null when there is no invitation or its group no longer exists.
     */
    Group invitedGroup(UUID playerId) {
        UUID groupId = invitationByPlayer.get(playerId);
        return groupId == null ? null : groups.get(groupId);
    }

    /**
     * Removes the player's invitation and membership together and returns the group left, or null
     * if none; state is still marked dirty when only an invitation or a membership to a missing
     * group was removed.
     */
    Group leave(UUID playerId) {
        boolean removedInvite = invitationByPlayer.remove(playerId) != null;
        UUID groupId = groupByMember.remove(playerId);
        Group group = groupId == null ? null : groups.get(groupId);
        if (group == null) {
            if (removedInvite || groupId != null) {
                setDirty();
            }
            return null;
        }

        group.members.remove(playerId);
        // When the last member leaves, the group is deleted and every invitation to it is
        // withdrawn; otherwise a departing leader hands leadership to the earliest remaining
        // member.
        if (group.members.isEmpty()) {
            groups.remove(groupId);
            invitationByPlayer.entrySet().removeIf(entry -> entry.getValue().equals(groupId));
        } else if (group.leader.equals(playerId)) {
            group.leader = group.members.keySet().iterator().next();
        }
        setDirty();
        return group;
    }

    /**
     * Returns null if the leader is already grouped or the name is taken after trimming and
     * case-folding. The group starts unformed with 0 lives even when hardcore, because form sets
     * the lives. The leader's own pending invitation is dropped.
     */
    Group create(UUID leader, String leaderName, String requestedName, boolean hardcore) {
        if (groupFor(leader) != null || nameTaken(requestedName)) {
            return null;
        }
        UUID id = UUID.randomUUID();
        LinkedHashMap<UUID, String> members = new LinkedHashMap<>();
        members.put(leader, leaderName);
        Group group = new Group(id, requestedName.trim(), leader, members, hardcore, false, 0);
        groups.put(id, group);
        groupByMember.put(leader, id);
        invitationByPlayer.remove(leader);
        setDirty();
        return group;
    }

    /**
     * Checks run in order: the caller must lead, the group must have room, it must not be formed
     * hardcore, and the target must be ungrouped. The first failing check decides the result, and
     * success replaces any earlier invitation the target held.
     */
    InviteResult invite(UUID leader, UUID invitedPlayer) {
        Group group = groupFor(leader);
        if (group == null || !group.leader.equals(leader)) {
            return InviteResult.NOT_LEADER;
        }
        if (group.members.size() >= MAX_MEMBERS) {
            return InviteResult.FULL;
        }
        if (group.hardcore && group.formed) {
            return InviteResult.HARDCORE_FORMED;
        }
        if (groupFor(invitedPlayer) != null) {
            return InviteResult.ALREADY_GROUPED;
        }
        invitationByPlayer.put(invitedPlayer, group.id);
        setDirty();
        return InviteResult.INVITED;
    }

    /**
     * Re-checks the invite conditions because the group may have changed since the invite; every
     * failing case consumes the invitation, and only JOINED adds the player under playerName.
     */
    JoinResult accept(UUID playerId, String playerName) {
        Group group = invitedGroup(playerId);
        if (group == null) {
            invitationByPlayer.remove(playerId);
            return JoinResult.NO_INVITE;
        }
        if (groupFor(playerId) != null) {
            invitationByPlayer.remove(playerId);
            setDirty();
            return JoinResult.ALREADY_GROUPED;
        }
        if (group.members.size() >= MAX_MEMBERS) {
            invitationByPlayer.remove(playerId);
            setDirty();
            return JoinResult.FULL;
        }
        if (group.hardcore && group.formed) {
            invitationByPlayer.remove(playerId);
            setDirty();
            return JoinResult.HARDCORE_FORMED;
        }
        group.members.put(playerId, playerName);
        groupByMember.put(playerId, group.id);
        invitationByPlayer.remove(playerId);
        setDirty();
        return JoinResult.JOINED;
    }

    /**
     * Only the leader of an unformed group with at least two members can form it. A hardcore group
     * gets one life per current member, so four members give 4 lives. Forming withdraws all
     * pending invitations to the group, hardcore or not.
     */
    FormResult form(UUID leader) {
        Group group = groupFor(leader);
        if (group == null || !group.leader.equals(leader)) {
            return FormResult.NOT_LEADER;
        }
        if (group.formed) {
            return FormResult.ALREADY_FORMED;
        }
        if (group.members.size() < 2) {
            return FormResult.NEEDS_MEMBER;
        }
        group.formed = true;
        group.lives = group.hardcore ? group.members.size() : 0;
        invitationByPlayer.entrySet().removeIf(entry -> entry.getValue().equals(group.id));
        setDirty();
        return FormResult.FORMED;
    }

    /**
     * Returns null for a player with no group or a group that is not both formed and hardcore.
     * Each call removes one life, floored at 0, and reaching 0 turns hardcore off, so later deaths
     * return null. With 2 lives, the first death leaves 1 and the second leaves 0 with
     * lostHardcore true.
     */
    DeathResult loseHardcoreLife(UUID playerId) {
        Group group = groupFor(playerId);
        if (group == null || !group.formed || !group.hardcore) {
            return null;
        }
        group.lives = Math.max(0, group.lives - 1);
        boolean lostHardcore = group.lives == 0;
        if (lostHardcore) {
            group.hardcore = false;
        }
        setDirty();
        return new DeathResult(group, group.lives, lostHardcore);
    }

    /**
     * Any member can call it, not just the leader. It makes the group hardcore and formed and
     * refills lives to the member count, at least 1, so a three-member group gets 3.
     */
    RestoreResult restoreHardcore(UUID playerId) {
        Group group = groupFor(playerId);
        if (group == null) {
            return RestoreResult.NO_GROUP;
        }
        if (group.hardcore) {
            return RestoreResult.ALREADY_HARDCORE;
        }
        group.hardcore = true;
        group.formed = true;
        group.lives = Math.max(1, group.members.size());
        setDirty();
        return RestoreResult.RESTORED;
    }

    /**
     * Trims and lower-cases with the root locale, so " Iron " and "iron" collide.
     */
    boolean nameTaken(String name) {
        String normalized = normalize(name);
        return groups.values().stream().anyMatch(group -> normalize(group.name).equals(normalized));
    }

    private static String normalize(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Malformed text becomes null so load can skip the entry instead of failing.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String shortUuid(UUID value) {
        return value.toString().substring(0, 8);
    }

    enum InviteResult {
        INVITED,
        NOT_LEADER,
        FULL,
        HARDCORE_FORMED,
        ALREADY_GROUPED
    }

    enum JoinResult {
        JOINED,
        NO_INVITE,
        ALREADY_GROUPED,
        FULL,
        HARDCORE_FORMED
    }

    enum FormResult {
        FORMED,
        NOT_LEADER,
        ALREADY_FORMED,
        NEEDS_MEMBER
    }

    enum RestoreResult {
        RESTORED,
        NO_GROUP,
        ALREADY_HARDCORE
    }

    /**
     * remainingLives is the count after the loss; lostHardcore is true when it reached 0.
     */
    record DeathResult(Group group, int remainingLives, boolean lostHardcore) {}

    /**
     * Fields change only through the outer class; members() returns an unmodifiable copy so
     * callers cannot bypass groupByMember.
     */
    static final class Group {
        private final UUID id;
        private final String name;
        private UUID leader;
        /**
         * Insertion order makes the first entry the earliest remaining member, which leave and
         * load promote to leader.
         */
        private final LinkedHashMap<UUID, String> members;
        private boolean hardcore;
        private boolean formed;
        /**
         * 0 unless the group is hardcore and formed, in which case it is at least 1.
         */
        private int lives;

        private Group(
                UUID id,
                String name,
                UUID leader,
                LinkedHashMap<UUID, String> members,
                boolean hardcore,
                boolean formed,
                int lives
        ) {
            this.id = id;
            this.name = name;
            this.leader = leader;
            this.members = members;
            this.hardcore = hardcore;
            this.formed = formed;
            this.lives = lives;
        }

        UUID id() {
            return id;
        }

        String name() {
            return name;
        }

        UUID leader() {
            return leader;
        }

        Map<UUID, String> members() {
            return Map.copyOf(members);
        }

        boolean hardcore() {
            return hardcore;
        }

        boolean formed() {
            return formed;
        }

        int lives() {
            return lives;
        }
    }
}
