/*
 * GameTests that raise skill progress through SkillProgress and check the milestone broadcasts and
 * stored tiers that result. Each test opens two AnnouncementPlayer fakes with try-with-resources:
 * one gains progress and the other only listens, and both record every "[Skills] " system message
 * they receive. setLevel writes experience straight into persistent data without going through
 * SkillProgress, so it sets up a starting level without announcing anything. tier reads the asm_
 * score back. Closing a fake removes it from the server's player list and resets its scores, so
 * neither recipients nor tiers carry into the next test.
 */
package com.alsavia.anotherscape.skill;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) makes each test use the template name "pvm_empty" as written
 * instead of prefixing it with the class name.
 */
@GameTestHolder("anotherscape_skill_milestones")
@PrefixGameTestTemplate(false)
public final class SkillMilestoneGameTests {
    @GameTest(template = "pvm_empty")
    public static void everySkillBroadcastsBothNinetyAndNinetyOneToOtherPlayers(GameTestHelper h) throws Exception {
        try (AnnouncementPlayer player = new AnnouncementPlayer(h, "MilestoneAward");
             AnnouncementPlayer observer = new AnnouncementPlayer(h, "MilestoneWatch")) {
            // Existing level-89 progress is seeded as the baseline, then
            // training to 91 announces 90 and 91.
            for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) setLevel(player, skill.id(), 89);
            SkillMilestoneAnnouncements.seedBaseline(player);
            h.assertTrue(observer.messages.isEmpty(), "Existing progress seeds silently");

            for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) {
                // Recording the size first lets the subList below hold only the messages produced
                // by this skill's gain.
                int start = observer.messages.size();
                SkillProgress.addRewardExperience(player, skill.id(), xp(91) - xp(89));
                h.assertValueEqual(observer.messages.subList(start, observer.messages.size()), List.of(
                        message(player, skill.title(), 90),
                        message(player, skill.title(), 91)),
                        "Every skill announces both crossed levels in order: " + skill.id());
                // A gain from 89 to 91 on a baseline seeded at 89 must leave the stored tier at
                // 10, the tier this policy uses for level 91.
                h.assertValueEqual(tier(player, skill.id()), 10, "Native gain updates the hotfix's shared record");
            }
            h.assertValueEqual(player.messages, observer.messages, "Awards broadcast to the player and observer");
            // Two messages for each skill adds up to 50 only if SKILLS holds 25 entries.
            h.assertValueEqual(observer.messages.size(), 50, "Exactly two milestones per skill");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void trainingAndRewardXpAnnounceAllCrossedMilestonesOnce(GameTestHelper h) throws Exception {
        try (AnnouncementPlayer player = new AnnouncementPlayer(h, "MilestoneTrain");
             AnnouncementPlayer observer = new AnnouncementPlayer(h, "MilestoneWatch")) {
            setLevel(player, "mining", 9);
            // No seedBaseline call comes first, so the score starts from its default value and the
            // 9-to-10 gain is still expected to announce level 10.
            SkillProgress.addExperience(player, "mining", xp(10) - xp(9));
            h.assertValueEqual(observer.messages, List.of(message(player, "Mining", 10)),
                    "The first native training gain announces the new milestone without prior initialization");
            observer.messages.clear();

            setLevel(player, "mining", 90);
            SkillProgress.addRewardExperience(player, "mining", xp(99) - xp(90));
            List<String> expected = new ArrayList<>();
            // A single reward spanning 90 to 99 must produce nine separate messages, one per level
            // from 91 to 99, in ascending order.
            for (int level = 91; level <= 99; level++) expected.add(message(player, "Mining", level));
            h.assertValueEqual(observer.messages, expected, "One reward announces every level 91 through 99");

            SkillProgress.addRewardExperience(player, "mining", xp(99));
            // Calling announceLevelGain directly with the full 90-to-99 span checks that a stored
            // tier of 18 alone suppresses every repeat.
            SkillMilestoneAnnouncements.announceLevelGain(player, "mining", 90, 99);
            h.assertValueEqual(observer.messages, expected, "Maxed and repeated gains do not broadcast duplicates");
            h.assertValueEqual(tier(player, "mining"), 18, "Level 99 persists the final milestone");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void importsAndRestoredXpRemainSilent(GameTestHelper h) throws Exception {
        try (AnnouncementPlayer player = new AnnouncementPlayer(h, "MilestoneImport");
             AnnouncementPlayer observer = new AnnouncementPlayer(h, "MilestoneWatch")) {
            // Replacing experience outright to level 95 must record tier 14 without a broadcast.
            SkillProgress.replaceExperiences(player, Map.of("smithing", xp(95)));
            h.assertTrue(observer.messages.isEmpty(), "Imported milestones establish a silent baseline");
            h.assertValueEqual(tier(player, "smithing"), 14, "Imported baseline includes every level above 90");

            SkillProgress.replaceExperiences(player, Map.of("smithing", xp(90)));
            // After dropping to level 90 and climbing back to 95, stored tier 14 already covers
            // every level crossed, so nothing is sent.
            SkillProgress.addRewardExperience(player, "smithing", xp(95) - xp(90));
            h.assertTrue(observer.messages.isEmpty(), "XP restoration does not replay prior milestones");
            SkillProgress.addRewardExperience(player, "smithing", xp(96) - xp(95));
            h.assertValueEqual(observer.messages, List.of(message(player, "Smithing", 96)),
                    "Training resumes announcements above the highest historical milestone");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void originalHotfixHistoryDoesNotReplayOldLevelsAboveNinety(GameTestHelper h) throws Exception {
        try (AnnouncementPlayer player = new AnnouncementPlayer(h, "MilestoneLegacy");
             AnnouncementPlayer observer = new AnnouncementPlayer(h, "MilestoneWatch")) {
            // Seeding at 90 and then writing level 94 straight into the data leaves levels 91 to
            // 94 unannounced; the 94-to-95 gain must then announce only 95.
            setLevel(player, "fishing", 90);
            SkillMilestoneAnnouncements.seedBaseline(player);
            setLevel(player, "fishing", 94);
            SkillProgress.addRewardExperience(player, "fishing", xp(95) - xp(94));
            h.assertValueEqual(observer.messages, List.of(message(player, "Fishing", 95)),
                    "Old hotfix scores do not replay previously earned 91-94 levels");
            h.assertValueEqual(tier(player, "fishing"), 14,
                    "The original datapack's next tier-9 scan cannot repeat the native award");
        }
        h.succeed();
    }

    private static long xp(int level) {
        return SkillsBookData.experienceForLevel(level);
    }

    /**
     * Builds the plain-text form of the line announceLevelGain composes, so it compares equal to
     * Component.getString() of a received broadcast.
     */
    private static String message(ServerPlayer player, String skill, int level) {
        return "[Skills] " + player.getGameProfile().getName() + " reached level " + level + " " + skill + "!";
    }

    private static int tier(ServerPlayer player, String skill) {
        ServerScoreboard scoreboard = player.server.getScoreboard();
        // Assumes earlier milestone calls in the test have already created the asm_ objective for
        // this skill.
        return scoreboard.getPlayerScoreInfo(player, scoreboard.getObjective("asm_" + skill)).value();
    }

    private static void setLevel(ServerPlayer player, String skill, int level) {
        // getCompound returns a new empty tag when the key is absent, so each level is put back
        // explicitly below to make the write stick.
        CompoundTag root = player.getPersistentData().getCompound("AnotherscapeSkillProgress");
        CompoundTag experience = root.getCompound("Experience");
        experience.putLong(skill, xp(level));
        root.put("Experience", experience);
        root.putBoolean("Initialized", true);
        player.getPersistentData().put("AnotherscapeSkillProgress", root);
    }

    private static final class AnnouncementPlayer extends FakePlayer implements AutoCloseable {
        final List<String> messages = new ArrayList<>();
        private final List<ServerPlayer> recipients;

        AnnouncementPlayer(GameTestHelper h, String name) throws Exception {
            super(h.getLevel(), new GameProfile(UUID.randomUUID(), name));
            // Survival mode keeps the gaining fake past the creative/spectator check in
            // announceLevelGain, so its milestones are broadcast.
            setGameMode(GameType.SURVIVAL);
            // Places the fake at (1, 2, 1) relative to the test structure, converted to world
            // coordinates.
            BlockPos position = h.absolutePos(new BlockPos(1, 2, 1));
            absMoveTo(position.getX(), position.getY(), position.getZ(), 0, 0);

            // Register this fake player in the server's private player list so
            // broadcasts reach it; it is removed again on close.
            Field players = PlayerList.class.getDeclaredField("players");
            players.setAccessible(true);
            // The cast yields the server's live list itself, so adding to it makes
            // broadcastSystemMessage reach this fake.
            recipients = (List<ServerPlayer>) players.get(server.getPlayerList());
            recipients.add(this);
        }

        @Override
        public void sendSystemMessage(Component message, boolean overlay) {
            String text = message.getString();
            // Only lines starting with "[Skills] " are kept, so other system messages cannot break
            // the list equality checks.
            if (text.startsWith("[Skills] ")) messages.add(text);
        }

        @Override
        public void close() {
            recipients.remove(this);
            // Resetting the scores clears the asm_ tiers stored for this fake's name, so a later
            // fake reusing "MilestoneWatch" starts clean.
            server.getScoreboard().resetAllPlayerScores(this);
        }
    }
}
