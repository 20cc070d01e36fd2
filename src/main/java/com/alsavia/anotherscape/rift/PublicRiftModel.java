/*
 * Holds the state of one rift encounter with no world access. A countdown moves PREPARING to
 * ACTIVE or CANCELED, and then ACTIVE to FAILED on timeout. Callers report harvests, deposits,
 * damage, breaches and finished waves, which can reach VICTORY or FAILED earlier. Each joined
 * player has a Contribution that builds up score, and once the phase is terminal, takeRewards
 * turns scores into marks, coins and loot a single time. Scaling values use the current
 * participant count, so they change as players join.
 */
package com.alsavia.anotherscape.rift;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntUnaryOperator;

/** Pure encounter rules used by the world-running rift controller and unit tests. */
public final class PublicRiftModel {
	public static final int PREPARATION_SECONDS = 60;
	public static final int ACTIVE_SECONDS = 360;
	public static final int MAX_SCALING_PLAYERS = 12;
	public static final int CARRY_LIMIT = 5;

	public enum Kind { DEFENSE, GATHERING, INVASION }
	public enum Phase { PREPARING, ACTIVE, VICTORY, FAILED, CANCELED }
	public record Reward(int marks, long coins, PublicRiftLoot.Loot loot) {
		public Reward(int marks, long coins) {
			this(marks, coins, null);
		}
	}

	private final Kind kind;
	private final PublicRiftEncounter.Theme theme;
	private final Map<UUID, Contribution> players = new LinkedHashMap<>();
	private Phase phase = Phase.PREPARING;
	/**
	 * Seconds left in the current phase: set from the preparation time first, then from
	 * activeDuration once active.
	 */
	private int remaining;

	private final int activeDuration;
	private int energy;
	private int integrity = 100;
	private int waves;
	private boolean rewardsTaken;

	public PublicRiftModel(Kind kind) { this(kind, PublicRiftEncounter.Theme.DEMONS); }

	public PublicRiftModel(Kind kind, PublicRiftEncounter.Theme theme) {
		this(kind, theme, PREPARATION_SECONDS, ACTIVE_SECONDS);
	}

	PublicRiftModel(Kind kind, int preparationSeconds, int activeSeconds) {
		this(kind, PublicRiftEncounter.Theme.DEMONS, preparationSeconds, activeSeconds);
	}

	PublicRiftModel(Kind kind, PublicRiftEncounter.Theme theme, int preparationSeconds, int activeSeconds) {
		this.kind = kind;
		this.theme = theme;
		// Durations below one are raised to one, so every phase lasts at least one tick.
		this.remaining = Math.max(1, preparationSeconds);
		this.activeDuration = Math.max(1, activeSeconds);
	}

	// Joining is open until the rift is terminal, so a canceled rift cannot be
	// converted into a later free reward by joining late.
	public boolean join(UUID player) {
		if (terminal()) return false;
		players.computeIfAbsent(player, ignored -> new Contribution());
		return true;
	}

	// Players can only be removed while the rift is still preparing.
	public void removeBeforeStart(UUID player) {
		if (phase == Phase.PREPARING) players.remove(player);
	}

	public void tick() {
		if (terminal()) return;
		// Expects one call per second, and the phase changes on the call that brings remaining to
		// zero.
		if (--remaining > 0) return;
		if (phase == Phase.PREPARING) {
			// If nobody has joined when preparation ends, the rift is canceled; otherwise the
			// active timer starts. If the active timer runs out, the rift fails.
			phase = players.isEmpty() ? Phase.CANCELED : Phase.ACTIVE;
			remaining = activeDuration;
		} else {
			phase = Phase.FAILED;
		}
	}

	public boolean harvest(UUID player, int node, long second) {
		Contribution entry = players.get(player);
		// Harvesting works only in gathering rifts and on nodes 0 to 3. It is refused when the
		// player already carries CARRY_LIMIT items, is within 3 seconds of their last harvest, or
		// used that node within the last 10 seconds; node cooldowns are kept per player.
		if (phase != Phase.ACTIVE || kind != Kind.GATHERING || entry == null || node < 0 || node >= 4
			|| entry.carried >= CARRY_LIMIT || second < entry.nextHarvest
			|| second < entry.nodeReady.getOrDefault(node, 0L)) return false;
		entry.carried++;
		entry.nextHarvest = second + 3;
		entry.nodeReady.put(node, second + 10);
		return true;
	}

	public int deposit(UUID player) {
		Contribution entry = players.get(player);
		if (phase != Phase.ACTIVE || kind != Kind.GATHERING || entry == null) return 0;
		// Only what the remaining target needs is taken, and the rest stays carried: with target
		// 24, energy 22 and 5 carried, 2 are accepted and 3 remain. Each accepted unit adds 10
		// score.
		int accepted = Math.min(entry.carried, gatheringTarget() - energy);
		entry.carried -= accepted;
		entry.score += accepted * 10.0;
		energy += accepted;
		if (energy >= gatheringTarget()) phase = Phase.VICTORY;
		return accepted;
	}

	public void recordDamage(UUID player, double damage) {
		Contribution entry = players.get(player);
		if (phase != Phase.ACTIVE || kind == Kind.GATHERING || entry == null || !Double.isFinite(damage) || damage <= 0) return;
		// Score from damage is capped at one million, and non-finite or non-positive damage is
		// ignored.
		entry.score = Math.min(1_000_000.0, entry.score + damage);
	}

	public void breach(int damage) {
		if (phase != Phase.ACTIVE || kind != Kind.DEFENSE) return;
		// Negative damage counts as zero, so a breach can never raise integrity.
		integrity = Math.max(0, integrity - Math.max(0, damage));
		if (integrity == 0) phase = Phase.FAILED;
	}

	public void finishWave() {
		if (phase != Phase.ACTIVE || kind == Kind.GATHERING) return;
		// The third finished wave wins defense and invasion rifts.
		if (++waves >= PublicRiftEncounter.WAVE_COUNT) phase = Phase.VICTORY;
	}

	public void cancel() { if (!terminal()) phase = Phase.CANCELED; }
	public void loseCarried(UUID player) {
		Contribution entry = players.get(player);
		if (entry != null) entry.carried = 0;
	}

	// Players with a score of at least 10 are rewarded by score. Failed or
	// canceled encounters pay nobody.
	public Map<UUID, Reward> takeRewards() { return takeRewards(ThreadLocalRandom.current()::nextInt); }

	public Map<UUID, Reward> takeRewards(IntUnaryOperator random) {
		if (!terminal() || rewardsTaken) return Map.of();
		// The flag is set before the phase check, so after a failed or canceled rift, later calls
		// also return nothing.
		rewardsTaken = true;
		if (phase != Phase.VICTORY) return Map.of();
		Map<UUID, Reward> result = new LinkedHashMap<>();
		players.forEach((id, entry) -> {
			if (entry.score >= 10.0) {
				// Marks are 2 plus one per 50 score, at most 8, and coins are 150 per mark: a
				// score of 120 gives 4 marks and 600 coins. The random operator receives 1000 as
				// its bound and must return a value in [0, 1000) for the loot roll.
				int marks = 2 + Math.min(6, (int)(entry.score / 50.0));
				result.put(id, new Reward(marks, 150L * marks, PublicRiftLoot.roll(theme, marks, random.applyAsInt(1_000))));
			}
		});
		return Map.copyOf(result);
	}

	public boolean joined(UUID player) { return players.containsKey(player); }
	public int participants() { return players.size(); }
	public int scalingPlayers() { return Math.max(1, Math.min(MAX_SCALING_PLAYERS, players.size())); }
	/**
	 * One player needs 24 energy, and each extra player up to twelve adds 12, so three players
	 * need 48.
	 */
	public int gatheringTarget() { return 24 + 12 * (scalingPlayers() - 1); }
	public int waveSize() { return 4 + 2 * (scalingPlayers() - 1); }
	public int bossHealth() { return 160 + 75 * (scalingPlayers() - 1); }
	public int carried(UUID player) { return players.containsKey(player) ? players.get(player).carried : 0; }
	public double score(UUID player) { return players.containsKey(player) ? players.get(player).score : 0; }
	public Kind kind() { return kind; }
	public PublicRiftEncounter.Theme theme() { return theme; }
	public Phase phase() { return phase; }
	public int remaining() { return Math.max(0, remaining); }
	public int energy() { return energy; }
	public int integrity() { return integrity; }
	public int waves() { return waves; }
	public boolean terminal() { return phase != Phase.PREPARING && phase != Phase.ACTIVE; }

	/**
	 * Per-player progress, where nextHarvest and nodeReady hold the earliest second the player may
	 * harvest at all and at each node.
	 */
	private static final class Contribution {
		double score;
		int carried;
		long nextHarvest;
		final Map<Integer, Long> nodeReady = new HashMap<>();
	}
}
