/*
 * Keeps one imported hiscores snapshot per player under a single persistent-data compound and
 * mirrors its skill XP into SkillProgress. apply builds the whole compound anew, stores it, hands
 * the XP of the listed skills to replaceExperiences, and refreshes the player's names.
 * reapplyStoredStats mirrors XP again from the saved copy, and copyPersistentData carries the tag
 * to a clone. A player counts as linked only while the stored account name is non-blank. That same
 * check lets blocksLocalExperience stop local XP in the listed skills.
 */
package com.alsavia.anotherscape.skill;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Persists imported account levels and overlays their mirrored XP on Anotherscape's authoritative
 * skill data. Every import replaces this namespace as one coherent account snapshot.
 */
public final class OsrsAccountLinkData {
    /**
     * Package-visible key of the compound that holds everything below, so that removing it unlinks
     * the account in one step.
     */
    static final String PLAYER_TAG = "AnotherscapeOsrsAccount";
    private static final String ACCOUNT_NAME_TAG = "AccountName";
    private static final String MODE_TAG = "Mode";
    private static final String FETCHED_AT_TAG = "FetchedAtEpochMillis";
    private static final String OVERALL_LEVEL_TAG = "OverallLevel";
    private static final String OVERALL_XP_TAG = "OverallExperience";
    private static final String SKILLS_TAG = "Skills";
    private static final String ACTIVITIES_TAG = "Activities";
    private static final String LEVEL_TAG = "Level";
    private static final String EXPERIENCE_TAG = "Experience";
    private static final String RANK_TAG = "Rank";
    private static final String ACTIVITY_NAME_TAG = "Name";
    private static final String SCORE_TAG = "Score";

    /**
     * The 24 skill ids that are saved, mirrored and blocked. Hiscore entries with any other id are
     * ignored by apply and reapplyStoredStats.
     */
    private static final Set<String> ACCOUNT_SKILLS = Set.of(
            "attack", "defence", "strength", "hitpoints", "ranged", "prayer",
            "magic", "cooking", "woodcutting", "fletching", "fishing", "firemaking",
            "crafting", "smithing", "mining", "herblore", "agility", "thieving",
            "slayer", "farming", "runecrafting", "hunter", "construction", "sailing"
    );

    private OsrsAccountLinkData() {
    }

    /**
     * A linked character no longer gains local XP in the account's skills.
     */
    public static boolean blocksLocalExperience(Player player, String skillId) {
        // Returns false for a null player, for a skill outside ACCOUNT_SKILLS, or when the stored
        // account name is blank.
        return player != null && ACCOUNT_SKILLS.contains(skillId) && linkedAccount(player).isPresent();
    }

    static void apply(ServerPlayer player, OsrsHiscoresClient.Snapshot snapshot) {
        // A fresh root replaces the whole tag, so skills or activities from an earlier import
        // cannot survive a new one.
        CompoundTag root = new CompoundTag();
        root.putString(ACCOUNT_NAME_TAG, snapshot.displayName());
        root.putString(MODE_TAG, snapshot.mode().id());
        root.putLong(FETCHED_AT_TAG, snapshot.fetchedAtEpochMillis());
        root.putInt(OVERALL_LEVEL_TAG, snapshot.overallLevel());
        root.putLong(OVERALL_XP_TAG, snapshot.overallExperience());

        CompoundTag savedSkills = new CompoundTag();
        Map<String, Long> mirroredExperience = new LinkedHashMap<>();
        for (String skillId : ACCOUNT_SKILLS) {
            OsrsHiscoresClient.SkillStat source = snapshot.skills().get(skillId);
            // A skill missing from the snapshot is neither saved nor included in the map passed to
            // replaceExperiences.
            if (source == null) continue;
            CompoundTag saved = new CompoundTag();
            saved.putInt(LEVEL_TAG, source.level());
            saved.putLong(EXPERIENCE_TAG, source.experience());
            saved.putInt(RANK_TAG, source.rank());
            savedSkills.put(skillId, saved);
            mirroredExperience.put(skillId, source.experience());
        }
        root.put(SKILLS_TAG, savedSkills);

        ListTag savedActivities = new ListTag();
        // Sorting by activity name makes the saved list order independent of the snapshot map's
        // order.
        snapshot.activities().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    CompoundTag savedActivity = new CompoundTag();
                    savedActivity.putString(ACTIVITY_NAME_TAG, entry.getKey());
                    savedActivity.putLong(SCORE_TAG, entry.getValue().score());
                    savedActivity.putInt(RANK_TAG, entry.getValue().rank());
                    savedActivities.add(savedActivity);
                });
        root.put(ACTIVITIES_TAG, savedActivities);

        // The tag is stored before XP is mirrored and names are refreshed, so the refresh already
        // sees the new link.
        player.getPersistentData().put(PLAYER_TAG, root);
        SkillProgress.replaceExperiences(player, mirroredExperience);
        refreshPlayerName(player);
    }

    static void reapplyStoredStats(ServerPlayer player) {
        CompoundTag root = accountRoot(player);
        // An unlinked player leaves SkillProgress untouched.
        if (root.isEmpty()) return;
        CompoundTag savedSkills = root.getCompound(SKILLS_TAG);
        Map<String, Long> mirroredExperience = new LinkedHashMap<>();
        for (String skillId : ACCOUNT_SKILLS) {
            if (!savedSkills.contains(skillId)) continue;
            // Negative saved XP is clamped to 0 before it is mirrored.
            mirroredExperience.put(skillId, Math.max(0L, savedSkills.getCompound(skillId).getLong(EXPERIENCE_TAG)));
        }
        // An empty map skips replaceExperiences entirely, so a link without saved skills changes
        // no XP.
        if (!mirroredExperience.isEmpty()) {
            SkillProgress.replaceExperiences(player, mirroredExperience);
        }
    }

    /** Copies the linked account data to a cloned player. */
    static void copyPersistentData(Player original, Player clone) {
        if (!original.getPersistentData().contains(PLAYER_TAG)) return;
        // copy() gives the clone its own tag tree instead of sharing the original's instance.
        clone.getPersistentData().put(PLAYER_TAG, original.getPersistentData().getCompound(PLAYER_TAG).copy());
        if (clone instanceof ServerPlayer serverPlayer) {
            refreshPlayerName(serverPlayer);
        }
    }

    /** The linked account's display name, if any. */
    public static Optional<String> linkedDisplayName(Player player) {
        return linkedAccount(player).map(LinkStatus::displayName);
    }

    static Optional<LinkStatus> linkedAccount(Player player) {
        CompoundTag root = accountRoot(player);
        // Account names are trimmed, so a blank name means not linked even if the other fields are
        // present.
        String accountName = root.getString(ACCOUNT_NAME_TAG).trim();
        if (accountName.isEmpty()) return Optional.empty();
        // Out-of-range saved values are clamped: level to at least 1, and the time and XP to at
        // least 0. activityCount is the size of the activities list, which is 0 when the list is
        // missing.
        return Optional.of(new LinkStatus(
                accountName,
                OsrsHiscoresClient.Mode.fromId(root.getString(MODE_TAG)),
                Math.max(0L, root.getLong(FETCHED_AT_TAG)),
                Math.max(1, root.getInt(OVERALL_LEVEL_TAG)),
                Math.max(0L, root.getLong(OVERALL_XP_TAG)),
                root.getList(ACTIVITIES_TAG, Tag.TAG_COMPOUND).size()
        ));
    }

    static void unlink(ServerPlayer player) {
        // Only the account tag is removed here; XP already mirrored into SkillProgress is not
        // changed by this method.
        player.getPersistentData().remove(PLAYER_TAG);
        refreshPlayerName(player);
    }

    private static void refreshPlayerName(ServerPlayer player) {
        // Recomputes both the display name and the tab-list name after the account tag changes.
        player.refreshDisplayName();
        player.refreshTabListName();
    }

    private static CompoundTag accountRoot(Player player) {
        // When there is no tag, a new detached CompoundTag is returned, so reads never add
        // anything to the player's data.
        return player != null && player.getPersistentData().contains(PLAYER_TAG)
                ? player.getPersistentData().getCompound(PLAYER_TAG)
                : new CompoundTag();
    }

    /**
     * A read-only view built by linkedAccount that holds the clamped header fields and a count of
     * the stored activities.
     */
    record LinkStatus(
            String displayName,
            OsrsHiscoresClient.Mode mode,
            long fetchedAtEpochMillis,
            int overallLevel,
            long overallExperience,
            int activityCount
    ) {
    }
}
