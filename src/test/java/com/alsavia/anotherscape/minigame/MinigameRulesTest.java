/*
 * Checks minigame rules. Motherlode and Wintertodt commands are run as a joined player on a
 * started host, and plain models are exercised: Guardians of the Rift phases, barriers, stability
 * and energy; reward settlement; skilling boss rolls and ticks; and Tempoross reward bands. The
 * model tests change state only through start, tick and the add or damage calls. The order of
 * those calls and the tick counts between them therefore set each expected number.
 */
package com.alsavia.anotherscape.minigame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.StartedHost;
import com.alsavia.anotherscape.minigame.GuardiansOfTheRiftModel.CellTier;
import com.alsavia.anotherscape.minigame.GuardiansOfTheRiftModel.Phase;
import com.alsavia.anotherscape.minigame.TemporossRewardTable.Drop;
import com.alsavia.anotherscape.minigame.TemporossRewardTable.Reward;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class MinigameRulesTest {
	@Test
	void theMotherlodeAliasesReportTheSackThatMlmStatusReports() {
		ServerPlayer player = StartedHost.join("Prospector");
		String status = StartedHost.run(player, "/mlm status");
		// A new player's status shows an empty sack out of 108.
		assertTrue(status.contains("Sack 0/108"), status);
		// Both aliases must return exactly the same status text.
		assertEquals(status, StartedHost.run(player, "/motherlode"));
		assertEquals(status, StartedHost.run(player, "/motherload"));
	}

	@Test
	void wintertodtWaitsForTheOsrsWorldAndLeavingWithNoEncounterTakesItsItemsButKeepsThePlayerInPlace() {
		ServerPlayer player = StartedHost.join("Pyromancer");
		// Without the OSRS map dimension, the start command refuses.
		assertEquals("The OSRS map dimension is unavailable.", StartedHost.run(player, "/wintertodt"));
		assertEquals("Wintertodt has no active encounter. Use /wintertodt to begin.", StartedHost.run(player, "/wintertodt status"));
		// Marks one stick as a bruma root with a custom data tag; the second stick added below is
		// unmarked.
		CompoundTag marker = new CompoundTag();
		marker.putString("AnotherscapeSkillingBossItem", "bruma_root");
		ItemStack root = new ItemStack(Items.STICK);
		root.set(DataComponents.CUSTOM_DATA, CustomData.of(marker));
		player.getInventory().add(root);
		player.getInventory().add(new ItemStack(Items.STICK));
		Level level = player.level();
		BlockPos position = player.blockPosition();
		StartedHost.run(player, "/wintertodt leave");
		// Leaving removes the marked stick and keeps the plain one.
		assertEquals(1, player.getInventory().countItem(Items.STICK));
		// A player in no encounter, with no return point kept, stays where they are.
		assertEquals(level, player.level());
		assertEquals(position, player.blockPosition());
	}

	@Test
	void guardiansRoundRunsThroughPreparationSurgeWardCompletionAndReset() {
		GuardiansOfTheRiftModel model = new GuardiansOfTheRiftModel();
		// A second start while the round is running is refused.
		assertTrue(model.start(0));
		assertFalse(model.start(3));
		assertEquals(250, model.targetCharge());
		// Preparation lasts 900 ticks: after 899, one tick remains and reads as 1 second, so the
		// count rounds up.
		for (int i = 0; i < 899; i++) model.tick();
		assertEquals(1, model.preparationSecondsRemaining());
		// During preparation, charge isn't accepted. A strong cell on barrier 0 returns 150, while
		// a weak cell on barrier 0, or on index 7 (past the seven barriers used below), returns 0.
		assertEquals(0, model.addCharge(10));
		assertEquals(150, model.useCell(0, CellTier.STRONG));
		assertEquals(0, model.useCell(0, CellTier.WEAK));
		assertEquals(0, model.useCell(7, CellTier.WEAK));
		// The 900th tick starts the battle.
		assertTrue(model.tick().battleStarted());
		assertEquals(149, model.addCharge(149));
		// At 149 charge no surge starts; one more point brings the charge to 150, and the next
		// tick starts the surge.
		assertFalse(model.tick().surgeStarted());
		model.addCharge(1);
		assertTrue(model.tick().surgeStarted());
		// Barrier 0, which took the strong cell, reads 300 against 150 for barrier 6.
		assertEquals(300, model.barrierHealth(0));
		assertEquals(150, model.barrierHealth(6));
		// Breaking all seven barriers drops stability to 0.
		for (int barrier = 0; barrier < 7; barrier++) model.damageBarrier(barrier, 1_000);
		assertEquals(0, model.stability());
		// The emergency ward comes on the 18th tick after that, with 2 assisted charge. Stability
		// returns to 300, and barriers 0 and 1 come back at 100 and 75.
		for (int i = 0; i < 17; i++) assertFalse(model.tick().emergencyWard());
		GuardiansOfTheRiftModel.TickResult second = model.tick();
		assertTrue(second.emergencyWard());
		assertEquals(2, second.assistedCharge());
		assertEquals(300, model.stability());
		assertEquals(100, model.barrierHealth(0));
		assertEquals(75, model.barrierHealth(1));
		// Ticks until COMPLETE or 5000 ticks; the charge ends at the 250 target.
		for (int i = 0; i < 5_000 && model.phase() != Phase.COMPLETE; i++) model.tick();
		assertEquals(250, model.charge());
		// After completion, 299 ticks pass without a reset, and the 300th returns the model to
		// WAITING with no participants.
		for (int i = 0; i < 299; i++) assertFalse(model.tick().reset());
		assertTrue(model.tick().reset());
		assertEquals(Phase.WAITING, model.phase());
		assertEquals(0, model.participantCount());
	}

	@Test
	void riftGuardiansAverageTheirPowerIntoThePressureMitigation() {
		GuardiansOfTheRiftModel model = new GuardiansOfTheRiftModel();
		model.start(1);
		// 900 ticks finish preparation before the guardian is made.
		for (int i = 0; i < 900; i++) model.tick();
		assertTrue(model.createGuardian(CellTier.STRONG));
		for (int i = 0; i < 20; i++) model.tick();
		// One participant makes 22 pressure a second; one strong guardian takes off its 11.
		assertEquals(189, model.barrierHealth(0));
	}

	@Test
	void barrierOverflowCostsDoubleStabilityAndEnergyFeedsElementalFirst() {
		GuardiansOfTheRiftModel model = new GuardiansOfTheRiftModel();
		// Damage of 190 and then 30 on barrier 1, before any start, takes 40 stability; at double
		// cost that means 20 of the 220 overflowed. 960 reading as 96 percent means stability is
		// counted out of 1000.
		model.damageBarrier(1, 190);
		model.damageBarrier(1, 30);
		assertEquals(960, model.stability());
		assertEquals(96, model.stabilityPercent());
		model.start(1);
		for (int i = 0; i < 900; i++) model.tick();
		// Adding 240 charge leaves 10 to reach the 250 target.
		model.addCharge(240);
		GuardiansOfTheRiftEnergy energy = new GuardiansOfTheRiftEnergy();
		// Energy gets 6 and 10 in its two kinds. The -3 leaves the totals unchanged, as shown by
		// 16 before feeding and 6 after 10 are fed.
		energy.add(true, 6);
		energy.add(false, 10);
		energy.add(true, -3);
		// Feeding takes only the 10 the target still needs, leaves the elemental kind at 0, and
		// completes the round; a second feed then has nothing to fill.
		assertEquals(10, energy.feed(model));
		assertEquals(0, energy.elemental());
		assertEquals(6, energy.catalytic());
		assertEquals(Phase.COMPLETE, model.phase());
		assertEquals(0, energy.feed(model));
		assertEquals(6, energy.total());
	}

	@Test
	void rewardSettlementAndSkillingBossFlow() {
		assertEquals(new GuardiansOfTheRiftRewards.Settlement(5, 2, 87), GuardiansOfTheRiftRewards.settle(15, 47, 2));
		// Negative inputs settle to all zeros.
		assertEquals(new GuardiansOfTheRiftRewards.Settlement(0, 0, 0), GuardiansOfTheRiftRewards.settle(-5, -3, -1));
		assertEquals(0, SkillingBossRewards.rewardRolls(0, 5));
		// 29 points give one roll and 30 give two; 1000 points are held to the cap of 5, and a cap
		// of 0 gives no rolls.
		assertEquals(1, SkillingBossRewards.rewardRolls(29, 5));
		assertEquals(2, SkillingBossRewards.rewardRolls(30, 5));
		assertEquals(5, SkillingBossRewards.rewardRolls(1_000, 5));
		assertEquals(0, SkillingBossRewards.rewardRolls(10, 0));
		// The maximum int passes through without overflow, and -3 with 2 gives 2.
		assertEquals(Integer.MAX_VALUE, SkillingBossRewards.stackRewardPulls(Integer.MAX_VALUE, 5));
		assertEquals(2, SkillingBossRewards.stackRewardPulls(-3, 2));
		// Completion experience is 2500 for -1 and 3000 for 10.
		assertEquals(2_500L, SkillingBossRewards.completionExperience(-1));
		assertEquals(3_000L, SkillingBossRewards.completionExperience(10));

		SkillingBossModel boss = new SkillingBossModel(3, 2, 3);
		// The boss starts with 420 energy, takes no damage before it starts, and starts on its
		// second tick.
		assertEquals(420, boss.energy());
		assertEquals(0, boss.damage(10));
		assertEquals(SkillingBossModel.TickResult.NONE, boss.tick());
		assertEquals(SkillingBossModel.TickResult.STARTED, boss.tick());
		// Raising the player count to 8 leaves the maximum at 420.
		boss.setPlayerCount(8);
		assertEquals(420, boss.maximumEnergy());
		// Damage is capped at the 420 energy left; the next tick reports victory once, and later
		// ticks report NONE.
		assertEquals(420, boss.damage(500));
		assertEquals(SkillingBossModel.TickResult.VICTORY, boss.tick());
		assertEquals(SkillingBossModel.TickResult.NONE, boss.tick());
		// This boss starts on its first tick and reports victory on its third with no damage
		// dealt.
		SkillingBossModel timed = new SkillingBossModel(1, 0, 2);
		assertEquals(SkillingBossModel.TickResult.STARTED, timed.tick());
		assertEquals(SkillingBossModel.TickResult.NONE, timed.tick());
		assertEquals(SkillingBossModel.TickResult.VICTORY, timed.tick());
	}

	@Test
	void temporossBandsAndFishWindows() {
		// Rare rolls: 148 is the last of the soaked page band and 149 begins the fish barrel. 193
		// and 194 split an empty band from the tome, 199 and 200 split the pet from the harpoon,
		// and 8000 lies past the table.
		assertEquals(new Drop(Reward.SOAKED_PAGE, 5, 9), TemporossRewardTable.rareReward(148));
		assertEquals(Reward.FISH_BARREL, TemporossRewardTable.rareReward(149).reward());
		assertEquals(Reward.NONE, TemporossRewardTable.rareReward(193).reward());
		assertEquals(Reward.TOME_OF_WATER, TemporossRewardTable.rareReward(194).reward());
		assertEquals(Reward.TINY_TEMPOR, TemporossRewardTable.rareReward(199).reward());
		assertEquals(Reward.DRAGON_HARPOON, TemporossRewardTable.rareReward(200).reward());
		assertEquals(Reward.NONE, TemporossRewardTable.rareReward(7_999).reward());
		assertThrows(IllegalArgumentException.class, () -> TemporossRewardTable.rareReward(8_000));
		assertThrows(IllegalArgumentException.class, () -> TemporossRewardTable.primaryReward(-1));
		// Primary rolls switch from the fish table to the supply table between 137 and 138, and -1
		// throws.
		assertEquals(new Drop(Reward.FISH_TABLE, 0, 0), TemporossRewardTable.primaryReward(137));
		assertEquals(Reward.SUPPLY_TABLE, TemporossRewardTable.primaryReward(138).reward());
		// Fish rewards depend on both arguments: 39 with 0 gives exactly 30 herring, and 40 with
		// 3599 gives 5 to 10 lobsters.
		assertEquals(new Drop(Reward.RAW_HERRING, 30, 30), TemporossRewardTable.fishReward(39, 0));
		assertEquals(new Drop(Reward.RAW_LOBSTER, 5, 10), TemporossRewardTable.fishReward(40, 3_599));
		assertEquals(new Drop(Reward.RAW_SHARK, 10, 20), TemporossRewardTable.fishReward(81, 1_710));
		assertEquals(Reward.RAW_SHARK, TemporossRewardTable.fishReward(79, 3_059).reward());
		// Supply rolls of 879 and 280 give fishing bait and oak planks.
		assertEquals(Reward.FISHING_BAIT, TemporossRewardTable.supplyReward(879).reward());
		assertEquals(Reward.OAK_PLANK, TemporossRewardTable.supplyReward(280).reward());
	}
}
