/*
 * One leaderboard's id, display name, group ("skills", "bosses" or "raids") and unit label.
 */
package com.alsavia.anotherscape.leaderboard;

public record LeaderboardCategory(String id, String name, String group, String unit) {}
