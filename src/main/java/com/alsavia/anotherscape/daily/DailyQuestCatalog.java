/*
 * Holds the fixed catalog of daily quests and the stateless rules for picking them. Each of four
 * daily slots maps to one tier, and the candidates for a slot are the catalog quests of that tier
 * that the player's skill level, combat level and OSRS access allow. A seeded Random picks one
 * quest per slot. The class also converts wall-clock milliseconds into a UTC day number and
 * seconds until the next day, and scales reward XP by tier and skill level; callers keep the
 * assignments and progress.
 */
package com.alsavia.anotherscape.daily;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.ToIntFunction;

public final class DailyQuestCatalog {
	/**
	 * Declaration order matters: tierForSlot indexes values(), so slot 0 is EASY and slot 3 is
	 * ELITE. The multiplier scales rewardXp.
	 */
	public enum Tier {
		EASY("Easy", 1, 0xFF82C77C), MEDIUM("Medium", 2, 0xFF76BEE8),
		HARD("Hard", 3, 0xFFE3AF60), ELITE("Elite", 5, 0xFFCC91EE);
		public final String label; public final int multiplier; public final int color;
		Tier(String label, int multiplier, int color) {
			this.label = label; this.multiplier = multiplier; this.color = color;
		}
	}
	public enum Category { GATHER, PRODUCE, KILL }
	public enum Location {
		ANY("Any world"), OSRS("OSRS world"), REDWOODS("OSRS Woodcutting Guild");
		public final String label; Location(String label) { this.label = label; }
		/**
		 * ANY accepts everywhere; OSRS needs osrs to be true; REDWOODS needs both osrs and guild,
		 * because && binds tighter than ||.
		 */
		public boolean accepts(final boolean osrs, final boolean guild) {
			return this == ANY || osrs && (this != Location.REDWOODS || guild);
		}
	}
	public record Quest(String id, String title, String objective, Tier tier, Category category, String action,
							int target, String skill, int level, int combat, Location location) {
		/**
		 * A quest is eligible when the player meets both the skill minimum and the combat minimum.
		 * Locations other than ANY need only OSRS access here; the REDWOODS guild requirement is
		 * applied later through accepts, when progress is recorded.
		 */
		public boolean eligible(final ToIntFunction<String> levels, final boolean osrsAccess) {
			return levels.applyAsInt(skill) >= level && levels.applyAsInt("combat") >= combat
					&& (location == Location.ANY || osrsAccess);
		}
	}
	/**
	 * Candidate lists keep this order. Action strings must equal exactly what callers pass to
	 * record, target is the count needed, and level and combat are minimums.
	 */
	public static final List<Quest> ALL = List.of(
			q("wheat","Field Work","Harvest 64 mature Minecraft wheat crops",Tier.EASY,Category.GATHER,"crop:wheat",64,"farming",1,0,Location.ANY),
			q("carrots","Fresh Produce","Harvest 48 mature Minecraft carrot crops",Tier.EASY,Category.GATHER,"crop:carrots",48,"farming",1,0,Location.ANY),
			q("potatoes","Potato Patch","Harvest 48 mature Minecraft potato crops",Tier.EASY,Category.GATHER,"crop:potatoes",48,"farming",1,0,Location.ANY),
			q("logs","Timber Run","Chop 32 logs (Minecraft, OSRS or modded) with an axe",Tier.EASY,Category.GATHER,"logs",32,"woodcutting",1,0,Location.ANY),
			q("fish","Gone Fishing","Catch 16 fish (Minecraft, OSRS or modded)",Tier.EASY,Category.GATHER,"fish",16,"fishing",1,0,Location.ANY),
			q("willows","Willow Worker","Gather 48 willow logs (OSRS or modded)",Tier.MEDIUM,Category.GATHER,"resource:willow",48,"woodcutting",30,0,Location.ANY),
			q("coal","Fuel for the Forge","Mine 32 Minecraft coal or OSRS coal",Tier.MEDIUM,Category.GATHER,"resource:coal",32,"mining",30,0,Location.ANY),
			q("lobsters","Lobster Supper","Catch 24 OSRS lobsters",Tier.MEDIUM,Category.GATHER,"fish:raw_lobster",24,"fishing",40,0,Location.ANY),
			q("yews","Yew Know the Job","Gather 32 yew logs (OSRS or modded)",Tier.HARD,Category.GATHER,"resource:yew",32,"woodcutting",60,0,Location.ANY),
			q("magic_logs","Enchanted Timber","Gather 32 magic logs (OSRS or modded)",Tier.HARD,Category.GATHER,"resource:magic",32,"woodcutting",75,0,Location.ANY),
			q("adamantite","Adamant Effort","Mine 24 OSRS adamantite ore",Tier.HARD,Category.GATHER,"resource:adamantite",24,"mining",70,0,Location.ANY),
			q("sharks","Deep Water","Catch 24 OSRS sharks",Tier.HARD,Category.GATHER,"fish:raw_shark",24,"fishing",76,0,Location.ANY),
			q("redwoods","Among Giants","Gather 32 OSRS redwood logs",Tier.ELITE,Category.GATHER,"resource:redwood",32,"woodcutting",90,0,Location.REDWOODS),
			q("runite","Rune Prospector","Mine 16 OSRS runite ore",Tier.ELITE,Category.GATHER,"resource:runite",16,"mining",85,0,Location.OSRS),
			q("amethyst","Purple Treasure","Mine 12 OSRS amethyst",Tier.ELITE,Category.GATHER,"resource:amethyst",12,"mining",92,0,Location.OSRS),
			q("sticks","Workshop Supplies","Craft 64 Minecraft sticks",Tier.EASY,Category.PRODUCE,"produce:minecraft:stick",64,"crafting",1,0,Location.ANY),
			q("bread","Daily Bread","Craft 16 Minecraft bread",Tier.EASY,Category.PRODUCE,"produce:minecraft:bread",16,"crafting",1,0,Location.ANY),
			q("arrows","Stock the Quiver","Craft 64 Minecraft arrows",Tier.EASY,Category.PRODUCE,"produce:minecraft:arrow",64,"fletching",1,0,Location.ANY),
			q("iron","Iron Supply","Smelt 24 Minecraft iron ingots",Tier.MEDIUM,Category.PRODUCE,"produce:minecraft:iron_ingot",24,"smithing",15,0,Location.ANY),
			q("gold","Golden Delivery","Smelt 24 Minecraft gold ingots",Tier.MEDIUM,Category.PRODUCE,"produce:minecraft:gold_ingot",24,"smithing",40,0,Location.ANY),
			q("zombies","Restless Dead","Defeat 20 Minecraft zombies",Tier.EASY,Category.KILL,"kill:minecraft:zombie",20,"slayer",1,0,Location.ANY),
			q("skeletons","Loose Bones","Defeat 15 Minecraft skeletons",Tier.EASY,Category.KILL,"kill:minecraft:skeleton",15,"slayer",1,0,Location.ANY),
			q("goblins","Goblin Trouble","Defeat 15 OSRS goblins",Tier.EASY,Category.KILL,"kill:goblin",15,"slayer",1,0,Location.ANY),
			q("hill_giants","Giant Problem","Defeat 20 OSRS hill giants",Tier.MEDIUM,Category.KILL,"kill:anotherscape:hill_giant",20,"slayer",1,30,Location.ANY),
			q("moss_giants","Overgrown Trouble","Defeat 15 OSRS moss giants",Tier.MEDIUM,Category.KILL,"kill:anotherscape:moss_giant",15,"slayer",1,40,Location.ANY),
			q("blue_dragons","Blue Menace","Defeat 10 OSRS blue dragons",Tier.HARD,Category.KILL,"kill:anotherscape:blue_dragon",10,"slayer",1,70,Location.ANY),
			q("abyssal_demons","Into the Abyss","Defeat 10 OSRS abyssal demons",Tier.ELITE,Category.KILL,"kill:anotherscape:abyssal_demon",10,"slayer",85,90,Location.OSRS),
			q("giant_mole","Below Falador","Defeat the OSRS Giant Mole once",Tier.ELITE,Category.KILL,"kill:anotherscape:giant_mole",1,"slayer",1,90,Location.OSRS),
			q("black_dragons","Black Dragon Hunt","Defeat 6 OSRS black dragons",Tier.ELITE,Category.KILL,"kill:anotherscape:black_dragon_252",6,"slayer",1,90,Location.OSRS)
	);
	private DailyQuestCatalog() {}
	private static Quest q(String id,String title,String objective,Tier tier,Category category,
			String action,int target,String skill,int level,int combat,Location location) {
		return new Quest(id,title,objective,tier,category,action,target,skill,level,combat,location);
	}
	/**
	 * Linear search that returns null when no quest has this id, which is how callers treat an
	 * unknown slot.
	 */
	public static Quest byId(final String id) {
		return ALL.stream().filter(q -> q.id.equals(id)).findFirst().orElse(null);
	}
	/**
	 * Gives the quest's position in ALL, or -1 for a quest not in it.
	 */
	public static int index(final Quest quest) { return ALL.indexOf(quest); }
	/**
	 * Counts days since the epoch in UTC. floorDiv keeps negative times on the earlier day, so -1
	 * ms gives day -1 rather than 0.
	 */
	public static long day(final long epochMillis) { return Math.floorDiv(epochMillis, 86_400_000L); }
	/**
	 * Counts down within the current UTC day. At 90,000,000 ms the second of the day is 90,000 mod
	 * 86,400 = 3,600, which gives 82,800. At an exact day boundary the result is 86,400, never 0.
	 */
	public static int secondsUntilReset(final long epochMillis) {
		return 86_400 - (int) Math.floorMod(epochMillis / 1000L, 86_400L);
	}
	/**
	 * Base 100 plus 25 per level, with the level clamped to 1..99, times the tier multiplier,
	 * capped at 12,000. For example, level 50 HARD gives (100 + 1,250) × 3 = 4,050, and level 99
	 * ELITE gives 2,575 × 5 = 12,875, which is capped to 12,000.
	 */
	public static int rewardXp(final Tier tier, final int level) {
		return Math.min(12_000, (100 + Math.clamp(level, 1, 99) * 25) * tier.multiplier);
	}
	/**
	 * The slot must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static Tier tierForSlot(final int slot) { return Tier.values()[slot]; }
	public static List<Quest> candidates(final int slot, final ToIntFunction<String> levels,
			final boolean osrsAccess, final Set<String> excluded) {
		return ALL.stream().filter(q -> !excluded.contains(q.id) && q.eligible(levels, osrsAccess)
				&& q.tier == tierForSlot(slot)).toList();
	}
	/**
	 * Returns null when there are no candidates and draws nothing from random in that case;
	 * otherwise it makes one uniform draw.
	 */
	public static Quest choose(final List<Quest> candidates, final Random random) {
		if (candidates.isEmpty()) return null;
		return candidates.get(random.nextInt(candidates.size()));
	}
	/**
	 * One Random drives the picks in slot order, so the same seed, levels and access always give
	 * the same list. The list always has four entries, and any of them may be null when a tier has
	 * no eligible quest.
	 */
	public static List<Quest> assign(final ToIntFunction<String> levels, final boolean osrsAccess, final long seed) {
		Random random = new Random(seed); List<Quest> result = new ArrayList<>();
		for (int slot = 0; slot < 4; slot++) result.add(choose(candidates(slot, levels, osrsAccess, Set.of()), random));
		return result;
	}
}
