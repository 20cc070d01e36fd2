/*
 * GameTests that drive Master Farmer pickpocketing through CoinEconomyEvents.onNpcInteract with a
 * fake player, then check the seed, coin and Thieving XP rewards. Each test builds a Fixture that
 * sets the Thieving and Farming levels, seeds the player's random generator and creates the NPC;
 * closing the Fixture discards the NPC. Removing the last-attempt key before each try lets
 * attempts follow one another, and keeping it tests the cooldown. TestPlayer records dropped
 * stacks instead of spawning them, so overflow can be counted.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_thieving")
@PrefixGameTestTemplate(false)
public final class MasterFarmerPickpocketGameTests {
	/**
	 * Persistent-data key that the tests remove to clear the pickpocket cooldown.
	 */
	private static final String LAST_ATTEMPT = "AnotherscapeThievingLastAttempt";

	@GameTest(template = "pvm_empty", timeoutTicks = 100)
	public static void successfulPickpocketsGiveSeedsAndKeepCoinsAndExperience(GameTestHelper h) {
		try (Fixture f = new Fixture(h, 98, 1)) {
			OsrsGeneratedContent.ThievingProfile profile = OsrsGeneratedContent.thievingProfile(
				ResourceLocation.fromNamespaceAndPath("anotherscape", "master_farmer"));
			long beforeXp = SkillProgress.experience(f.player, "thieving");
			// XP for one success, computed from the profile's coin range and tier; after n
			// successes the gain must be n times this.
			long expectedXp = ThievingRewards.pickpocketExperience(profile.minimumCoins(), profile.maximumCoins(), profile.tier());
			for (int attempt = 1; attempt <= 8; attempt++) {
				f.player.getPersistentData().remove(LAST_ATTEMPT);
				f.pickpocket();
				h.assertValueEqual(seedCount(f.player), attempt, "Every success gives exactly one seed");
				// At Farming 1, every seed received must be guam.
				h.assertValueEqual(f.player.getInventory().countItem(HerbloreContent.GUAM.seed().get()), attempt,
					"Farming 1 receives its unlocked guam seeds");
				h.assertValueEqual(SkillProgress.experience(f.player, "thieving") - beforeXp, expectedXp * attempt,
					"Seed rewards preserve Thieving XP");
			}
			h.assertTrue(CoinPouchData.carried(f.player) > 0, "Seed rewards preserve coins");
			long beforeCoins = CoinPouchData.carried(f.player);
			long afterXp = SkillProgress.experience(f.player, "thieving");
			// The key is not cleared here, so this attempt falls inside the cooldown and must
			// change nothing.
			f.pickpocket();
			h.assertValueEqual(seedCount(f.player), 8, "Cooldown cannot give another seed");
			h.assertValueEqual(CoinPouchData.carried(f.player), beforeCoins, "Cooldown cannot pay coins");
			h.assertValueEqual(SkillProgress.experience(f.player, "thieving"), afterXp, "Cooldown cannot award XP");
		}
		h.succeed();
	}

	@GameTest(template = "pvm_empty", timeoutTicks = 100)
	public static void farmingUnlocksTheFullHerbSeedPool(GameTestHelper h) {
		try (Fixture f = new Fixture(h, 98, 99)) {
			// With the fixture's fixed random seed, 256 successes at Farming 99 are expected to
			// produce every herb seed at least once.
			for (int attempt = 1; attempt <= 256; attempt++) {
				f.player.getPersistentData().remove(LAST_ATTEMPT);
				f.pickpocket();
				h.assertValueEqual(seedCount(f.player), attempt, "Each max-Farming success still gives one seed");
			}
			for (HerbloreContent.HerbEntry herb : HerbloreContent.HERBS) {
				h.assertTrue(f.player.getInventory().countItem(herb.seed().get()) > 0,
					"Farming 99 can receive " + herb.id() + " seeds");
			}
		}
		h.succeed();
	}

	@GameTest(template = "pvm_empty", timeoutTicks = 100)
	public static void rejectedAndFailedPickpocketsGiveNoSeeds(GameTestHelper h) {
		// Thieving 1 leaves the Master Farmer locked, so the first attempt is rejected before any
		// roll.
		try (Fixture f = new Fixture(h, 1, 1)) {
			f.pickpocket();
			h.assertValueEqual(seedCount(f.player), 0, "Locked Master Farmer gives no seeds");
			h.assertValueEqual(CoinPouchData.carried(f.player), 0L, "Locked Master Farmer gives no coins");

			SkillProgress.replaceExperiences(f.player, Map.of("thieving", SkillsBookData.experienceForLevel(38)));
			long failureSeed = -1L;
			// Searches for a seed whose first nextDouble is above 0.999, then resets the generator
			// to it so the attempt's roll comes out that high; the test expects this roll to be
			// caught.
			for (long seed = 0L; seed < 100_000L; seed++) {
				f.player.getRandom().setSeed(seed);
				if (f.player.getRandom().nextDouble() > 0.999D) {
					failureSeed = seed;
					break;
				}
			}
			h.assertTrue(failureSeed >= 0L, "A deterministic failure seed is available");
			f.player.getRandom().setSeed(failureSeed);
			long beforeXp = SkillProgress.experience(f.player, "thieving");
			f.pickpocket();
			// A caught-until time later than the current game time shows the attempt was caught,
			// not rejected.
			h.assertTrue(f.player.getPersistentData().getLong("AnotherscapeThievingCaughtUntil") > f.player.server.overworld().getGameTime(),
				"The attempt was caught");
			h.assertValueEqual(seedCount(f.player), 0, "Failed pickpockets give no seeds");
			h.assertValueEqual(CoinPouchData.carried(f.player), 0L, "Failed pickpockets give no coins");
			h.assertValueEqual(SkillProgress.experience(f.player, "thieving"), beforeXp, "Failed pickpockets give no XP");
		}
		h.succeed();
	}

	@GameTest(template = "pvm_empty", timeoutTicks = 100)
	public static void fullInventoryDropsTheSeedReward(GameTestHelper h) {
		try (Fixture f = new Fixture(h, 98, 1)) {
			// Fills every main inventory slot with a full cobblestone stack so the seed cannot be
			// inserted.
			for (int slot = 0; slot < f.player.getInventory().items.size(); slot++) {
				f.player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
			}
			f.pickpocket();
			h.assertValueEqual(seedCount(f.player), 0, "A full inventory cannot accept the seed");
			// The seed is counted among the stacks that TestPlayer recorded as dropped.
			int droppedSeeds = f.player.drops.stream()
				.filter(stack -> stack.is(HerbloreContent.GUAM.seed().get()))
				.mapToInt(ItemStack::getCount)
				.sum();
			h.assertValueEqual(droppedSeeds, 1, "The seed drops instead of being lost");
		}
		h.succeed();
	}

	/**
	 * Sums every herb seed type, so one count catches a reward of any herb.
	 */
	private static int seedCount(TestPlayer player) {
		return HerbloreContent.HERBS.stream()
			.mapToInt(herb -> player.getInventory().countItem(herb.seed().get()))
			.sum();
	}

	private static final class Fixture implements AutoCloseable {
		final TestPlayer player;
		final OsrsNpcEntity npc;

		Fixture(GameTestHelper h, int thievingLevel, int farmingLevel) {
			player = new TestPlayer(h.getLevel());
			player.setGameMode(GameType.SURVIVAL);
			// Sneaking is set once here and held for every attempt.
			player.setShiftKeyDown(true);
			player.getInventory().clearContent();
			SkillProgress.replaceExperiences(player, Map.of(
				"thieving", SkillsBookData.experienceForLevel(thievingLevel),
				"farming", SkillsBookData.experienceForLevel(farmingLevel)));
			// A fixed seed keeps the reward rolls the same between runs.
			player.getRandom().setSeed(382_026L);
			npc = OsrsGeneratedContent.MASTER_FARMER.get().create(h.getLevel());
			h.assertTrue(npc != null, "Master Farmer is registered");
		}

		void pickpocket() {
			CoinEconomyEvents.onNpcInteract(new PlayerInteractEvent.EntityInteract(
				player, InteractionHand.MAIN_HAND, npc));
		}

		@Override
		public void close() {
			npc.discard();
		}
	}

	private static final class TestPlayer extends FakePlayer {
		final List<ItemStack> drops = new ArrayList<>();

		TestPlayer(ServerLevel level) {
			super(level, new GameProfile(UUID.randomUUID(), "FarmerSeedTest"));
		}

		@Override
		public ItemEntity drop(ItemStack stack, boolean randomize) {
			if (!stack.isEmpty()) {
				drops.add(stack.copy());
			}
			return null;
		}
	}
}
