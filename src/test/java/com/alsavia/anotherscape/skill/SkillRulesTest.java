/*
 * Checks the skill rules mostly as direct calls on the policy and catalog classes, pinning each
 * rule with worked numbers at its edges: where a level is clamped, where a step begins, which
 * check wins when several fail, and what an unknown or null input returns. A few tests run against
 * the started host instead, acting as a joined player: crafting a rune at an altar, finishing
 * slayer tasks by killing a giant rat, loading account links from a temporary world and saving
 * them back, and reading the spellbook state sent after leaving creative. Each of those joins its
 * own named player.
 */
package com.alsavia.anotherscape.skill;

import static com.alsavia.anotherscape.SavedDataFiles.A;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.SavedDataFiles;
import com.alsavia.anotherscape.StartedHost;
import com.alsavia.anotherscape.skill.SkillCapeEligibilityPolicy.PurchaseDecision;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkillRulesTest {
	@Test
	void essenceUsedOnAnAltarCraftsRunesAndNamesThem() {
		ServerPlayer player = StartedHost.join("Runecrafter");
		ServerLevel level = player.serverLevel();
		BlockPos pos = new BlockPos(300, 80, 300);
		// Flag 3 updates neighbours and clients; the air ruins block is what the essence is used
		// on below.
		level.setBlock(pos, ModBlocks.MYSTERIOUS_RUINS_AIR.get().defaultBlockState(), 3);
		player.getInventory().clearContent();
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RUNE_ESSENCE.get()));
		// The rune's display name is read from the item itself, so the expected message follows
		// whatever name the item carries.
		String runeName = new ItemStack(ModItems.AIR_RUNE.get()).getHoverName().getString();
		player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
		assertTrue(player.getMainHandItem().is(ModItems.AIR_RUNE.get()));
		// getLast reads the newest chat message, which must be the crafting report.
		String told = player.getReceivedMessages().getLast().getString();
		assertTrue(told.startsWith("Crafted 1 " + runeName + " and gained "), told);
	}

	@Test
	void combatLevelFormulaClampsSkillsAndReportsProgress() {
		// A fresh account's numbers give the minimum level 3; all 99s give the maximum 126.
		assertEquals(3, OsrsCombatLevel.calculate(1, 1, 1, 10, 1, 1, 1));
		assertEquals(126, OsrsCombatLevel.calculate(99, 99, 99, 99, 99, 99, 99));
		// Skills above 99 are clamped, so 500s reach the same 126 as 99s even with two skills at
		// 1.
		assertEquals(126, OsrsCombatLevel.calculate(500, 500, 500, 500, 1, 1, 500));
		// Ranged 99 counts as 148: 110 + 148 * 13 = 2034, so level 50.
		assertEquals(50, OsrsCombatLevel.calculate(1, 1, 1, 10, 99, 1, 1));
		// A null map, or one holding only hitpoints 10, both give the same 3 as a fresh account.
		assertEquals(3, OsrsCombatLevel.calculate(null));
		assertEquals(3, OsrsCombatLevel.calculate(Map.of("hitpoints", 10)));
		// An empty map reports no progress, 0, and melee, hitpoints and prayer all at 99 report a
		// full 1.
		assertEquals(0F, OsrsCombatLevel.progressToNextLevel(Map.of()));
		assertEquals(1F, OsrsCombatLevel.progressToNextLevel(Map.of("attack", 99, "strength", 99, "defence", 99,
				"hitpoints", 99, "prayer", 99)));
		// 10 * (40 + 42) + 13 * 80 = 1860, level 46 and half way to 47.
		assertEquals(0.5F, OsrsCombatLevel.progressToNextLevel(Map.of("attack", 40, "strength", 40, "defence", 40,
				"hitpoints", 42)));
	}

	@Test
	void aggressionNeedsAtLeastHalfTheClampedPlayerLevel() {
		// The first argument is the player's level, the second the creature's: 50 meets half of
		// 100, 49 does not.
		assertTrue(OsrsAggressionRules.canNaturallyAggro(100, 50));
		assertFalse(OsrsAggressionRules.canNaturallyAggro(100, 49));
		// Level 0 falls short of half of 3, which is 1.5, while 2 clears half of 1.
		assertFalse(OsrsAggressionRules.canNaturallyAggro(3, 0));
		assertTrue(OsrsAggressionRules.canNaturallyAggro(1, 2));
		// Player levels are clamped to 126, so at 500 the bar is half of 126, which is 63.
		assertTrue(OsrsAggressionRules.canNaturallyAggro(500, 63));
		assertFalse(OsrsAggressionRules.canNaturallyAggro(500, 62));
	}

	@Test
	void skillCapesCheckCapeThenLevelThenCoins() {
		// Checks run in order: an unknown cape fails even with level 99 and a million coins, and
		// level 98 fails before the zero coins are looked at.
		assertEquals(PurchaseDecision.UNKNOWN_CAPE, SkillCapeEligibilityPolicy.evaluatePurchase("necromancy", 99, 1_000_000));
		assertEquals(PurchaseDecision.LEVEL_REQUIRED, SkillCapeEligibilityPolicy.evaluatePurchase("attack", 98, 0));
		// The skill name is trimmed and matched without regard to case, and 98,999 coins is one
		// short of the 99,000 the next line accepts.
		assertEquals(PurchaseDecision.INSUFFICIENT_FUNDS, SkillCapeEligibilityPolicy.evaluatePurchase(" Ranged ", 99, 98_999));
		assertEquals(PurchaseDecision.ELIGIBLE, SkillCapeEligibilityPolicy.evaluatePurchase("runecrafting", 99, 99_000));
		// An item that is no cape can be equipped with no level source at all, while a cape
		// cannot.
		assertTrue(SkillCapeEligibilityPolicy.canEquip("diamond_sword", null));
		assertFalse(SkillCapeEligibilityPolicy.canEquip("ranging_cape", null));
		// The ranging cape needs ranged at 99; the upper-case runecraft cape maps to the
		// runecrafting skill.
		assertFalse(SkillCapeEligibilityPolicy.canEquip("ranging_cape", skill -> skill.equals("ranged") ? 98 : 99));
		assertTrue(SkillCapeEligibilityPolicy.canEquip("RUNECRAFT_CAPE", skill -> skill.equals("runecrafting") ? 99 : 1));
		// Only the trimmed "_t" cape may be transferred.
		assertFalse(SkillCapeEligibilityPolicy.canTransfer("attack_cape"));
		assertTrue(SkillCapeEligibilityPolicy.canTransfer("attack_cape_t"));
	}

	@Test
	void gatheringPerksStartAtFiftyAndStepAtSeventyFiveAndNinetyNine() {
		assertEquals(0.5, GatheringToolRules.reachBonus(50), 1e-9);
		// Negative levels give no speed bonus, and 120 is capped at 0.30.
		assertEquals(0.0, GatheringToolRules.speedBonus(-3), 1e-9);
		assertEquals(0.30, GatheringToolRules.speedBonus(120), 1e-9);
		// The extra-block chance is 0 below 50, starts at 5% there and is capped at 20%.
		assertEquals(0.0, GatheringToolRules.extraBlockChance(49), 1e-9);
		assertEquals(0.05, GatheringToolRules.extraBlockChance(50), 1e-9);
		assertEquals(0.20, GatheringToolRules.extraBlockChance(150), 1e-9);
		// Extra blocks step from 0 to 1 at 50, to 2 at 75 and to 3 at 99, staying flat in between.
		assertEquals(List.of(0, 1, 1, 2, 2, 3), List.of(49, 50, 74, 75, 98, 99).stream()
				.map(GatheringToolRules::extraBlocks).toList());
		assertEquals("Skilled Axeman", GatheringToolRules.perkName("woodcutting"));
		// A null skill falls back to the mining perk's name.
		assertEquals("Vein Miner", GatheringToolRules.perkName(null));
	}

	@Test
	void benefitTextFollowsItsLevelBranches() {
		// Half of the 0.20 maximum at level 50; a negative level gives nothing.
		assertEquals(0.10, SkillBenefits.scaledBonus(50, 0.20), 1e-9);
		assertEquals(0.0, SkillBenefits.scaledBonus(-4, 0.20), 1e-9);
		assertEquals("Reduces incoming damage by 6% (4% in PvP).", SkillBenefits.describe("defence", 50));
		assertEquals("Adds 3 maximum hearts.", SkillBenefits.describe("hitpoints", 50));
		// Repair cost drops from 5 levels to 4 when smithing reaches 25 and is down to 2 at 99.
		assertTrue(SkillBenefits.describe("smithing", 24).endsWith("cost 5 Minecraft XP levels per repair."));
		assertTrue(SkillBenefits.describe("smithing", 25).endsWith("cost 4 Minecraft XP levels per repair."));
		assertTrue(SkillBenefits.describe("smithing", 99).endsWith("cost 2 Minecraft XP levels per repair."));
		assertTrue(SkillBenefits.describe("herblore", 70).contains("have a 7.75% chance"));
		// Herblore 40 still gets the unlock text instead of the chance figure shown at 70.
		assertTrue(SkillBenefits.describe("herblore", 40).startsWith("Potions unlock"));
		assertTrue(SkillBenefits.describe("agility", 99).contains("1.5 blocks of height"));
		// Agility 87 grants a full block of height, 99 one and a half.
		assertTrue(SkillBenefits.describe("agility", 87).contains("gain 1 block of height"));
		// Below 50 the mining text points ahead to the perk's unlock level.
		assertTrue(SkillBenefits.describe("mining", 49).contains("Vein Miner unlocks at level 50."));
		assertTrue(SkillBenefits.describe("woodcutting", 99).contains("Skilled Axeman: 20% chance to harvest up to 3"));
		// A skill with no rules gets empty text and the default milestones 25, 50, 75, 99, while
		// herblore's list starts at 41.
		assertEquals("", SkillBenefits.describe("necromancy", 99));
		assertEquals(List.of(41, 50, 75, 99), SkillBenefits.milestones("herblore"));
		assertEquals(List.of(25, 50, 75, 99), SkillBenefits.milestones("necromancy"));
	}

	@Test
	void productionLevelsFuelsAndRunes() {
		// product gives the skill and level a made item needs, or null for an item with no rule.
		assertEquals(new ProductionSkillRules.Rule("smithing", 48), ProductionSkillRules.product("anotherscape:steel_platebody"));
		assertEquals(99, ProductionSkillRules.product("anotherscape:rune_platebody").level());
		assertEquals(50, ProductionSkillRules.product("anotherscape:mithril_boots").level());
		assertNull(ProductionSkillRules.product("anotherscape:adamant_axe"));
		// An item can need several skills and productRequirements lists each; an unknown item gets
		// an empty list rather than null.
		assertEquals(List.of(new ProductionSkillRules.Rule("smithing", 78), new ProductionSkillRules.Rule("crafting", 78)),
				ProductionSkillRules.productRequirements("anotherscape:crystal_bow"));
		assertEquals(List.of(), ProductionSkillRules.productRequirements("anotherscape:nothing"));
		// Fuel time is in ticks; coal has no entry in this table.
		assertEquals(80_000, ProductionSkillRules.fuel("anotherscape:rosewood_logs").ticks());
		assertNull(ProductionSkillRules.fuel("anotherscape:coal"));
		// A law rune needs runecrafting 54, and an item that is no rune is never blocked.
		assertFalse(RunecraftingProgression.canCraft("anotherscape:law_rune", 53));
		assertTrue(RunecraftingProgression.canCraft("anotherscape:law_rune", 54));
		assertTrue(RunecraftingProgression.canCraft("anotherscape:stone", 1));
		// Ten law runes give 220 experience, 22 each; a negative count gives 0 rather than a
		// negative amount.
		assertEquals(220L, RunecraftingProgression.forItem("anotherscape:law_rune").orElseThrow().experienceForRunes(10));
		assertEquals(0L, RunecraftingProgression.forItem("anotherscape:law_rune").orElseThrow().experienceForRunes(-3));
		assertTrue(RunecraftingProgression.trainsRunecrafting("anotherscape:pure_essence"));
		assertFalse(RunecraftingProgression.trainsRunecrafting("anotherscape:stone"));
	}

	@Test
	void hunterMastersGateByTierAndAvoidRepeats() {
		HunterCatalog.Master wolf = HunterCatalog.master("guild_hunter_wolf");
		// The wolf master offers nothing at hunter 90 and eight creatures at 91.
		assertEquals(List.of(), HunterCatalog.candidates(wolf, 90, Set.of(), null));
		assertEquals(8, HunterCatalog.candidates(wolf, 91, Set.of(), null).size());
		// Blocked creatures and the one given last are left out: 8 minus herbiboar and tecu
		// salamander leaves 6.
		List<HunterCatalog.Creature> fresh = HunterCatalog.candidates(wolf, 91, Set.of("herbiboar"), "tecu_salamander");
		assertEquals(6, fresh.size());
		assertTrue(fresh.stream().noneMatch(c -> c.id().equals("tecu_salamander") || c.id().equals("herbiboar")));
		HunterCatalog.Master teco = HunterCatalog.master("guild_hunter_teco");
		// At 72 only the sunlight antelope is left once the rest are blocked, and the repeat is allowed.
		List<HunterCatalog.Creature> only = HunterCatalog.candidates(teco, 72, Set.of("sunlight_moth", "dark_kebbit",
				"chinchompa", "red_salamander", "carnivorous_chinchompa", "dashing_kebbit"), "sunlight_antelope");
		assertEquals(List.of("sunlight_antelope"), only.stream().map(HunterCatalog.Creature::id).toList());
		// Pity thresholds are set per creature, 100 kills for chinchompas against 14 for
		// herbiboars.
		assertEquals(100, HunterCatalog.creature("chinchompa").pityThreshold());
		assertEquals(14, HunterCatalog.creature("herbiboar").pityThreshold());
		// butterflyExperience gives 0 for a creature that is no butterfly.
		assertEquals(84L, HunterCatalog.butterflyExperience("moonlight_moth"));
		assertEquals(0L, HunterCatalog.butterflyExperience("herbiboar"));
		assertTrue(HunterCatalog.isGuildNpc("guildmaster_apatura"));
		assertFalse(HunterCatalog.isGuildNpc("huntmaster_bob"));
	}

	@Test
	void guideExamplesPointAtTheResourceTheyNameAndLevelsTakeTheirOwnFlag() {
		// Each guide resource's object id must classify back to that resource's own key in upper
		// case.
		for (var example : SkillGuideLocations.RESOURCES.entrySet()) {
			assertEquals(java.util.Optional.of(example.getKey().toUpperCase(java.util.Locale.ROOT)),
					com.alsavia.anotherscape.world.osrs.OsrsResourceClassifier.fromObject(example.getValue().objectId(), null));
		}
		// forActivity reads "resource_" names as resource keys and "stall_" names as stall
		// numbers; an unlisted number, a non-number or an unknown prefix give empty.
		assertEquals(SkillGuideLocations.RESOURCES.get("oak"), SkillGuideLocations.forActivity("resource_oak").orElseThrow());
		assertEquals(SkillGuideLocations.STALLS.get(8), SkillGuideLocations.forActivity("stall_8").orElseThrow());
		assertTrue(SkillGuideLocations.forActivity("stall_3").isEmpty());
		assertTrue(SkillGuideLocations.forActivity("stall_x").isEmpty());
		assertTrue(SkillGuideLocations.forActivity("quest_x").isEmpty());
		SkillGuideEntry entry = new SkillGuideEntry("id", "Title", "combat", List.of(
				new SkillGuideEntry.Requirement("attack", 40, false), new SkillGuideEntry.Requirement("attack", 60, true)),
				"Do it", "Here");
		// levelFor takes the highest requirement listed for a skill, 60 over 40, and 1 for a skill
		// not listed.
		assertEquals(60, entry.levelFor("attack"));
		assertEquals(1, entry.levelFor("magic"));
		// Effective 70 passes the boostable 40, but the base-level 60 reads the base 59.
		assertFalse(entry.levelsMet(skill -> 70, skill -> 59));
		assertTrue(entry.levelsMet(skill -> 40, skill -> 60));
	}

	@Test
	void milestonesEveryTenLevelsToNinetyThenEveryLevelAndNeverTwice() {
		// Tiers count tens up to 90, tier 9, then one per level to 99, tier 18, and stay at 18
		// above that.
		assertEquals(8, SkillMilestonePolicy.tierForLevel(89));
		assertEquals(9, SkillMilestonePolicy.tierForLevel(90));
		assertEquals(10, SkillMilestonePolicy.tierForLevel(91));
		assertEquals(18, SkillMilestonePolicy.tierForLevel(99));
		assertEquals(18, SkillMilestonePolicy.tierForLevel(126));
		// The numbers of skill/SkillMilestoneGameTests: 89 to 91 announces 90 and 91 and stores tier 10.
		assertEquals(new SkillMilestonePolicy.Transition(List.of(90, 91), 10), SkillMilestonePolicy.advance(89, 91, 8));
		// Crossing level 10 with tier 0 stored announces 10 and stores tier 1.
		assertEquals(new SkillMilestonePolicy.Transition(List.of(10), 1), SkillMilestonePolicy.advance(9, 10, 0));
		// From 90 to 99 with tier 1 stored every level from 91 is announced; with tier 18 stored
		// none is, and the tier stays.
		assertEquals(List.of(91, 92, 93, 94, 95, 96, 97, 98, 99), SkillMilestonePolicy.advance(90, 99, 1).levels());
		assertEquals(new SkillMilestonePolicy.Transition(List.of(), 18), SkillMilestonePolicy.advance(90, 99, 18));
		// A stale record from level 90 announces only the new level after a silent jump to 94.
		assertEquals(new SkillMilestonePolicy.Transition(List.of(95), 14), SkillMilestonePolicy.advance(94, 95, 9));
		// Restored XP stays silent up to the stored tier and the record is never lowered.
		assertEquals(new SkillMilestonePolicy.Transition(List.of(), 14), SkillMilestonePolicy.advance(90, 95, 14));
		assertEquals(new SkillMilestonePolicy.Transition(List.of(96), 15), SkillMilestonePolicy.advance(95, 96, 14));
		// A rise from 40 to 60 crosses tiers 4 to 6, all below the stored 14, so nothing is
		// announced and 14 is kept.
		assertEquals(new SkillMilestonePolicy.Transition(List.of(), 14), SkillMilestonePolicy.advance(40, 60, 14));
	}

	/** Sets a one-kill task and kills its target as the player; the last kill rolls the rare reward table. */
	private static void finishTask(ServerPlayer player) {
		// The tag holds a fresh task id, the giant rat as target, and one kill assigned and
		// remaining.
		CompoundTag task = new CompoundTag();
		task.putUUID("TaskId", UUID.randomUUID());
		task.putString("Target", "giant_rat");
		task.putInt("Assigned", 1);
		task.putInt("Remaining", 1);
		player.getPersistentData().put(SlayerTaskSystem.PLAYER_TAG, task);
		// The rat is created but never added to the level; it only needs to be hurt.
		LivingEntity rat = (LivingEntity) BuiltInRegistries.ENTITY_TYPE
				.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "giant_rat")).create(player.serverLevel());
		// Float.MAX_VALUE damage from a player-attack source kills the rat in one hit as the
		// player's kill.
		rat.hurt(player.damageSources().playerAttack(player), Float.MAX_VALUE);
	}

	@Test
	void finishedTasksRollTheRareTableAndPayPointsThatBuyAClue() {
		ServerPlayer player = StartedHost.join("Slayer");
		finishTask(player);
		// One finished task pays 10 points, and the rare roll leaves a twinflame staff in the
		// inventory.
		assertEquals(10, SlayerTaskSystem.points(player));
		assertTrue(player.getInventory().contains(BuiltInRegistries.ITEM.get(
				ResourceLocation.fromNamespaceAndPath("anotherscape", "twinflame_staff")).getDefaultInstance()));
		finishTask(player);
		// After a second task the player holds 20 points; the clue costs 15, leaving 5.
		assertTrue(StartedHost.run(player, "/slayer buy clue").contains("Slayer reward purchased for 15 points."));
		assertEquals(5, SlayerTaskSystem.points(player));
	}

	@Test
	void storedAccountLinksSurviveLoadAndSave(@TempDir Path root) throws Exception {
		// The stored data holds one link from the saved id A to an account name; the world is
		// built from it, and saving must write the same data back.
		Map<String, String> stored = Map.of("anotherscape_osrs_account_links_v1", "{Links:[{Player:" + A + ",Account:\"zezima\"}]}");
		MinecraftServer server = SavedDataFiles.world(root, stored);
		SavedDataFiles.assertSavedBack(server, stored, OsrsAccountLinkSavedData.get(server));
	}

	@Test
	void aPlayerLeavingCreativeIsSentTheirEarnedMagicLevel() {
		ServerPlayer player = StartedHost.join("FormerBuilder");
		player.setGameMode(GameType.CREATIVE);
		player.setGameMode(GameType.SURVIVAL);
		// reduce keeps the last spellbook payload sent, so the check reads the state after the
		// return to survival, which must carry the earned magic level 1.
		SpellbookStatePayload state = (SpellbookStatePayload) StartedHost.sent(player).stream()
				.filter(SpellbookStatePayload.class::isInstance).reduce((first, last) -> last).orElseThrow();
		assertEquals(1, state.magicLevel());
	}
}
