/*
 * One ranked leaderboard entry: position, player UUID, name and value.
 */
package com.alsavia.anotherscape.leaderboard;

import java.util.UUID;

public record LeaderboardRow(int rank, UUID playerId, String playerName, long value) {}
