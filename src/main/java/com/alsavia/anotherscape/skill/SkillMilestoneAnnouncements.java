/*
 * Announces skill milestone levels to every online player and keeps, per player and skill, the
 * highest milestone tier already handled as a score in a dummy scoreboard objective named "asm_"
 * plus the skill id. announceLevelGain asks SkillMilestonePolicy which levels to announce from the
 * old level, the new level and the stored tier. It writes the resulting tier back, then broadcasts
 * one chat line per level. seedBaseline only raises stored tiers to match current progress and
 * sends nothing. Both reach the score through milestoneScore, which creates the objective on first
 * use.
 */
package com.alsavia.anotherscape.skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreAccess;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * Broadcasts skill milestone announcements, keeping the highest announced tier
 * per skill in a scoreboard objective so milestones are never repeated.
 */
public final class SkillMilestoneAnnouncements {
    private SkillMilestoneAnnouncements() {}

    public static void announceLevelGain(ServerPlayer player, String skillId, int oldLevel, int newLevel) {
        SkillsBookData.SkillEntry skill = SkillsBookData.SKILLS.stream()
                .filter(candidate -> candidate.id().equals(skillId))
                .findFirst()
                .orElse(null);
        // An unknown skill id returns before any score is read, written or created, and nothing is
        // broadcast.
        if (skill == null) return;

        ScoreAccess score = milestoneScore(player, skill.id());
        SkillMilestonePolicy.Transition milestones = SkillMilestonePolicy.advance(oldLevel, newLevel, score.get());
        // Persist before creative/spectator filtering so skipped milestones
        // are not announced later.
        score.set(milestones.highestTier());
        if (player.isCreative() || player.isSpectator()) return;

        MinecraftServer server = player.server;
        // Each milestone level gets its own message, sent in the order the policy returned them;
        // an empty list broadcasts nothing.
        for (int level : milestones.levels()) {
            Component message = Component.literal("[Skills] ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(player.getGameProfile().getName()).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" reached level " + level + " " + skill.title() + "!")
                            .withStyle(ChatFormatting.GOLD));
            // Passing false sends the line as a chat message rather than an action-bar overlay, to
            // every player in the server's player list, including the one who levelled.
            server.getPlayerList().broadcastSystemMessage(message, false);
        }
    }

    /**
     * Raises each skill's milestone record to the player's current level
     * without lowering a record that is already higher.
     */
    public static void seedBaseline(ServerPlayer player) {
        for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) {
            ScoreAccess score = milestoneScore(player, skill.id());
            score.set(Math.max(
                    score.get(),
                    SkillMilestonePolicy.tierForLevel(SkillProgress.earnedLevel(player, skill.id()))));
        }
    }

    private static ScoreAccess milestoneScore(ServerPlayer player, String skillId) {
        ServerScoreboard scoreboard = player.server.getScoreboard();
        String objectiveName = "asm_" + skillId;
        Objective objective = scoreboard.getObjective(objectiveName);
        if (objective == null) {
            // The DUMMY criterion means no game event changes these scores; only the set calls
            // here and in seedBaseline do.
            objective = scoreboard.addObjective(objectiveName, ObjectiveCriteria.DUMMY,
                    Component.literal(objectiveName), ObjectiveCriteria.RenderType.INTEGER, false, null);
        }
        return scoreboard.getOrCreatePlayerScore(player, objective);
    }
}
