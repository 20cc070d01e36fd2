/*
 * GameTests for the daily quest system, run against NeoForge fake players whose persistent data
 * holds the quest state under "AnotherscapeDailyQuests" and skill XP under
 * "AnotherscapeSkillProgress". Each test seeds that state through the assigned helper and
 * sometimes a hand-built skills tag. It then drives DailyQuestData directly, or calls
 * DailyQuestEvents handlers with hand-built events, and reads the outcome back. Assertions read
 * the root tag the test kept, so they expect DailyQuestData to update that stored compound in
 * place rather than replace it. Slot indices follow tier order: 0 Easy, 1 Medium, 2 Hard, 3 Elite.
 */
package com.alsavia.anotherscape.daily;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.world.SpawnHubDailyBoard;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template prefixing is off, so "pvm_empty" names the structure template directly rather than
 * being prefixed with the class name.
 */
@GameTestHolder("anotherscape_daily_quests")
@PrefixGameTestTemplate(false)
public final class DailyQuestGameTests {
	/**
	 * Covers claim validation, one payout per slot, and the Clone handler copying quest state from
	 * the old player to the new one.
	 */
	@GameTest(template = "pvm_empty")
	public static void claimsAreOnceOnlyAndSurviveCloning(GameTestHelper h) {
		FakePlayer player = player(h.getLevel());
		CompoundTag root = assigned(player, "wheat", 0);
		// 64 wheat is enough to complete the quest, as the successful claim below expects.
		DailyQuestData.record(player, "crop:wheat", 64, player.blockPosition());
		// claim takes slot, quest id and day, and refuses when either the id or the day does not
		// match the assignment, so a menu action built from old data cannot pay.
		h.assertTrue(!DailyQuestData.claim(player, 0, "carrots", DailyQuestData.today()), "Stale quest ID rejected");
		h.assertTrue(!DailyQuestData.claim(player, 0, "wheat", DailyQuestData.today() - 1), "Stale day rejected");
		long before = totalXp(player);
		h.assertTrue(DailyQuestData.claim(player, 0, "wheat", DailyQuestData.today()), "Completed quest pays");
		h.assertTrue(totalXp(player) > before, "Actual skill XP granted");
		long after = totalXp(player);
		h.assertTrue(!DailyQuestData.claim(player, 0, "wheat", DailyQuestData.today()), "Duplicate claim rejected");
		h.assertTrue(after == totalXp(player), "Duplicate cannot pay twice");
		FakePlayer clone = player(h.getLevel());
		// The third argument marks the clone as a death, the case where the new player must
		// inherit the quest tag.
		DailyQuestEvents.clonePlayer(new PlayerEvent.Clone(clone, player, true));
		// Compared against root after the claim, so the copied tag must carry the Claimed flag as
		// well as the progress.
		h.assertTrue(clone.getPersistentData().getCompound("AnotherscapeDailyQuests").equals(root), "Death preserves exact progress and reward");
		h.assertTrue(!DailyQuestData.claim(clone, 0, "wheat", DailyQuestData.today()), "Death cannot reset claimed reward");
		h.succeed();
	}

	/**
	 * Checks the single daily reroll and how ensure treats a reload, the next day, and a clock
	 * that goes backwards.
	 */
	@GameTest(template = "pvm_empty")
	public static void dailyResetAndRerollAreBounded(GameTestHelper h) {
		FakePlayer player = player(h.getLevel());
		CompoundTag root = assigned(player, "wheat", 0);
		DailyQuestData.record(player, "crop:wheat", 12, player.blockPosition());
		// Progress of 12 does not block the reroll; the replacement must differ from wheat and
		// start at zero.
		h.assertTrue(DailyQuestData.reroll(player, 0, "wheat", DailyQuestData.today()), "One free reroll");
		String replacement = DailyQuestData.quest(root, 0).id();
		h.assertTrue(!replacement.equals("wheat") && root.getCompound("Slot0").getInt("Progress") == 0, "Different job with cleared progress");
		h.assertTrue(!DailyQuestData.reroll(player, 0, replacement, DailyQuestData.today()), "Second reroll rejected");
		// A copy is stored in place of root, so the equality below shows that ensure on the same
		// day returns the stored tag unchanged.
		CompoundTag saved = root.copy();
		player.getPersistentData().put("AnotherscapeDailyQuests", saved);
		h.assertTrue(DailyQuestData.ensure(player).equals(saved), "Reload does not reroll assignments");
		// Passing an explicit day simulates the next UTC day: the Rerolled budget clears and
		// progress starts again.
		CompoundTag next = DailyQuestData.ensure(player, DailyQuestData.today() + 1);
		h.assertTrue(!next.getBoolean("Rerolled") && next.getCompound("Slot0").getInt("Progress") == 0, "Next UTC day resets budget and progress");
		// Asking again for the earlier day must return the already advanced state rather than
		// build fresh assignments for that day.
		h.assertTrue(DailyQuestData.ensure(player, DailyQuestData.today()).equals(next), "Clock rollback cannot regenerate old rewards");
		h.succeed();
	}

	/**
	 * Seeds an older layout with Easy quests sitting in the Medium and Hard slots, then raises
	 * skills to unlock those tiers within the same day.
	 */
	@GameTest(template = "pvm_empty")
	public static void difficultyUpgradePreservesClaimsAndUnlocksDuringTheDay(GameTestHelper h) {
		FakePlayer player = player(h.getLevel());
		CompoundTag root = assigned(player, "wheat", 0);
		// Slot 1 holds an already claimed Easy quest with its settled reward, slot 2 an Easy
		// combat quest with 20 progress, and the reroll is spent.
		root.getCompound("Slot0").putInt("Progress", 12);
		CompoundTag oldProduction = DailyQuestData.assignment(DailyQuestCatalog.byId("sticks"));
		oldProduction.putBoolean("Claimed", true);
		oldProduction.putString("RewardSkill", "crafting");
		oldProduction.putInt("RewardXp", 125);
		root.put("Slot1", oldProduction);
		CompoundTag oldCombat = DailyQuestData.assignment(DailyQuestCatalog.byId("zombies"));
		oldCombat.putInt("Progress", 20);
		root.put("Slot2", oldCombat);
		root.putBoolean("Rerolled", true);

		DailyQuestData.ensure(player);
		h.assertTrue(DailyQuestData.quest(root, 0).id().equals("wheat") && root.getCompound("Slot0").getInt("Progress") == 12, "Correctly placed quest keeps progress");
		// With no skill XP, quest returns null for slots 1 and 2, since Easy quests are not kept
		// in higher tier slots.
		h.assertTrue(DailyQuestData.quest(root, 1) == null && DailyQuestData.quest(root, 2) == null, "Old Easy quests cannot occupy locked Medium and Hard tabs");
		h.assertTrue(root.getCompound("Slot1").getBoolean("Claimed") && root.getBoolean("Rerolled"), "Upgrade preserves claim and reroll limits while locked");

		// Smithing 15 and woodcutting 60 are the levels this test expects to unlock Medium and
		// Hard, and the Hard pick at these levels is expected to be yews.
		CompoundTag skills = new CompoundTag();
		CompoundTag experience = new CompoundTag();
		experience.putLong("smithing", SkillsBookData.experienceForLevel(15));
		experience.putLong("woodcutting", SkillsBookData.experienceForLevel(60));
		skills.put("Experience", experience);
		player.getPersistentData().put("AnotherscapeSkillProgress", skills);
		DailyQuestData.ensure(player);
		h.assertTrue(DailyQuestData.quest(root, 1).tier() == DailyQuestCatalog.Tier.MEDIUM, "Medium unlocks on the same day");
		h.assertTrue(DailyQuestData.quest(root, 2).id().equals("yews"), "Hard unlocks on the same day");
		// The new Hard assignment starts at zero instead of inheriting the 20 zombie kills from
		// the old slot.
		h.assertTrue(root.getCompound("Slot2").getInt("Progress") == 0, "Old combat progress cannot complete the new Hard task");
		h.assertTrue(root.getCompound("Slot1").getString("RewardSkill").equals("crafting") && root.getCompound("Slot1").getInt("RewardXp") == 125, "Settled reward details survive unlocking");
		// The Claimed flag outlives the reassignment, so claiming the new Medium quest in slot 1
		// still fails.
		h.assertTrue(!DailyQuestData.claim(player, 1, DailyQuestData.quest(root, 1).id(), DailyQuestData.today()), "Unlocking cannot pay an already claimed slot again");
		h.assertTrue(!DailyQuestData.claim(player, 2, "zombies", DailyQuestData.today()), "Old menu action rejected after upgrade");
		CompoundTag snapshot = root.copy();
		// A second ensure after the upgrade must leave every slot as it is.
		h.assertTrue(DailyQuestData.ensure(player).equals(snapshot), "Repeated opens preserve upgraded assignments");
		h.succeed();
	}

	/**
	 * Checks that a Hard reroll with no other unlocked Hard quest fails without spending the
	 * reroll or clearing progress.
	 */
	@GameTest(template = "pvm_empty")
	public static void unavailableSameTierRerollDoesNotSpendBudget(GameTestHelper h) {
		FakePlayer player = player(h.getLevel());
		CompoundTag skills = new CompoundTag();
		CompoundTag experience = new CompoundTag();
		experience.putLong("woodcutting", SkillsBookData.experienceForLevel(60));
		skills.put("Experience", experience);
		player.getPersistentData().put("AnotherscapeSkillProgress", skills);
		CompoundTag root = assigned(player, "yews", 2);
		DailyQuestData.record(player, "resource:yew", 3, player.blockPosition());
		// At woodcutting 60 yews is the only Hard quest available, so there is nothing to reroll
		// into.
		h.assertTrue(!DailyQuestData.reroll(player, 2, "yews", DailyQuestData.today()), "Hard task cannot reroll into an easier task");
		h.assertTrue(!root.getBoolean("Rerolled") && root.getCompound("Slot2").getInt("Progress") == 3, "No alternative preserves progress and free reroll");
		// The test relies on experience being the very tag stored under the skills tag, so this
		// edit raises the player's woodcutting XP without storing it again.
		experience.putLong("woodcutting", SkillsBookData.experienceForLevel(75));
		h.assertTrue(DailyQuestData.reroll(player, 2, "yews", DailyQuestData.today()), "Unlocked Hard alternative allows reroll");
		// At woodcutting 75 the Hard replacement is magic_logs, and it starts from zero.
		h.assertTrue(DailyQuestData.quest(root, 2).id().equals("magic_logs") && root.getCompound("Slot2").getInt("Progress") == 0, "Hard replacement starts fresh");
		h.succeed();
	}

	/**
	 * Checks that the Elite redwoods quest counts only inside the OSRS dimension and only at
	 * accepted map coordinates, and that progress is capped at the target.
	 */
	@GameTest(template = "pvm_empty")
	public static void osrsAndRedwoodLocationsAreEnforced(GameTestHelper h) {
		FakePlayer player = player(h.getLevel());
		CompoundTag root = assigned(player, "redwoods", 3);
		// The player stands in the test level, which is not the OSRS dimension, so this record is
		// ignored.
		DailyQuestData.record(player, "resource:redwood", 32, player.blockPosition());
		h.assertTrue(root.getCompound("Slot3").getInt("Progress") == 0, "Other dimensions cannot complete redwoods");
		ServerLevel osrs = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
		h.assertTrue(osrs != null, "OSRS dimension available");
		FakePlayer visitor = player(osrs);
		CompoundTag progress = assigned(visitor, "redwoods", 3).getCompound("Slot3");
		// minecraftX and minecraftZ turn map coordinates into block coordinates; (3200, 3200) is
		// expected to lie outside the accepted area.
		DailyQuestData.record(visitor, "resource:redwood", 1, new BlockPos(OsrsMapData.minecraftX(3200), 64, OsrsMapData.minecraftZ(3200)));
		h.assertTrue(progress.getInt("Progress") == 0, "Wrong area rejected");
		// Recording 50 at (1570, 3490) is accepted, but progress stops at the objective of 32
		// rather than reaching 50.
		DailyQuestData.record(visitor, "resource:redwood", 50, new BlockPos(OsrsMapData.minecraftX(1570), 64, OsrsMapData.minecraftZ(3490)));
		h.assertTrue(progress.getInt("Progress") == 32, "Guild progress capped to objective");
		h.succeed();
	}

	/**
	 * For every catalog quest, one recorded action outside OSRS must complete a non-Elite quest
	 * and leave an Elite quest short.
	 */
	@GameTest(template = "pvm_empty")
	public static void onlyEliteProgressRequiresALocation(GameTestHelper h) {
		FakePlayer player = player(h.getLevel());
		h.assertTrue(!player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL), "Test runs outside OSRS");
		for (DailyQuestCatalog.Quest quest : DailyQuestCatalog.ALL) {
			boolean elite = quest.tier() == DailyQuestCatalog.Tier.ELITE;
			// The slot is the tier ordinal, which puts each quest in its own tier's slot; assigned
			// replaces the whole root on each pass.
			int slot = quest.tier().ordinal();
			CompoundTag root = assigned(player, quest.id(), slot);
			CompoundTag entry = root.getCompound("Slot" + slot);
			// Starting one short of the target means a single action either completes the quest
			// or, for Elite, is rejected and leaves target minus one.
			entry.putInt("Progress", quest.target() - 1);
			DailyQuestData.record(player, quest.action(), 1, player.blockPosition());
			h.assertTrue(entry.getInt("Progress") == quest.target() - (elite ? 1 : 0),
				"Only Elite requires a location: " + quest.id());
			h.assertTrue(entry.getString("Id").equals(quest.id()) && !entry.getBoolean("Claimed"),
				"Existing assignments and rewards survive location change");
		}
		h.succeed();
	}

	/**
	 * Checks that the Medium coal quest counts the coal items actually dropped by both coal ore
	 * blocks, and ignores Silk Touch and canceled drops.
	 */
	@GameTest(template = "pvm_empty")
	public static void regularCoalCountsRealDropsOutsideOsrs(GameTestHelper h) {
		FakePlayer player = player(h.getLevel());
		CompoundTag entry = assigned(player, "coal", 1).getCompound("Slot1");
		BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
		ItemEntity coal = new ItemEntity(h.getLevel(), pos.getX(), pos.getY(), pos.getZ(), new ItemStack(Items.COAL, 3));
		ItemStack tool = new ItemStack(Items.DIAMOND_PICKAXE);
		// The same three-coal drop is reported once per ore type, so the expected total is 2 × 3 =
		// 6.
		for (Block ore : List.of(Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE)) {
			DailyQuestEvents.gatheredDrops(new BlockDropsEvent(h.getLevel(), pos, ore.defaultBlockState(), null, List.of(coal), player, tool));
		}
		h.assertTrue(entry.getInt("Progress") == 6, "Both ores count actual coal yield");

		// A Silk Touch break drops the ore block item rather than coal, so it must add nothing.
		ItemEntity silk = new ItemEntity(h.getLevel(), pos.getX(), pos.getY(), pos.getZ(), new ItemStack(Items.COAL_ORE));
		DailyQuestEvents.gatheredDrops(new BlockDropsEvent(h.getLevel(), pos, Blocks.COAL_ORE.defaultBlockState(), null, List.of(silk), player, tool));
		// A canceled drop event carrying real coal must also add nothing, leaving progress at 6.
		BlockDropsEvent canceled = new BlockDropsEvent(h.getLevel(), pos, Blocks.COAL_ORE.defaultBlockState(), null, List.of(coal), player, tool);
		canceled.setCanceled(true);
		DailyQuestEvents.gatheredDrops(canceled);
		h.assertTrue(entry.getInt("Progress") == 6, "Silk Touch and canceled drops cannot add coal progress");
		h.succeed();
	}

	/**
	 * Checks fishing progress through the event bus, with bait items held in the inventory
	 * changing the catch, for both the Hard sharks quest and the Easy fish quest.
	 */
	@GameTest(template = "pvm_empty")
	public static void regularFishingCountsRodsAndBaitOutsideOsrs(GameTestHelper h) {
		FakePlayer player = player(h.getLevel());
		player.setPos(Vec3.atCenterOf(h.absolutePos(new BlockPos(2, 2, 2))));
		CompoundTag root = assigned(player, "sharks", 2);
		// Slot 0 holds the general fish quest next to the sharks quest in slot 2, so one catch can
		// advance both.
		root.put("Slot0", DailyQuestData.assignment(DailyQuestCatalog.byId("fish")));
		FishingHook hook = new FishingHook(player, h.getLevel(), 0, 0);
		Item shark = BuiltInRegistries.ITEM.get(ResourceLocation.parse("anotherscape:raw_shark"));
		Item lure = BuiltInRegistries.ITEM.get(ResourceLocation.parse("anotherscape:shark_lure"));
		Item flakes = BuiltInRegistries.ITEM.get(ResourceLocation.parse("anotherscape:spirit_flakes"));
		h.assertTrue(shark != Items.AIR && lure != Items.AIR && flakes != Items.AIR, "Fishing targets exist");
		// With the shark lure in inventory slot 1, the cod catch is canceled and replaced, and the
		// replacement counts once toward each quest.
		player.getInventory().setItem(1, new ItemStack(lure));
		ItemFishedEvent baitCatch = new ItemFishedEvent(List.of(new ItemStack(Items.COD)), 1, hook);
		// Posting to the NeoForge bus runs every registered handler, unlike the direct handler
		// calls used elsewhere.
		NeoForge.EVENT_BUS.post(baitCatch);
		h.assertTrue(baitCatch.isCanceled(), "Lure replaces the original catch");
		h.assertTrue(root.getCompound("Slot2").getInt("Progress") == 1 && root.getCompound("Slot0").getInt("Progress") == 1,
			"Replacement counts once for both tasks");
		// A catch of two sharks adds two, taking the sharks quest from 1 to 3.
		NeoForge.EVENT_BUS.post(new ItemFishedEvent(List.of(new ItemStack(shark, 2)), 1, hook));
		h.assertTrue(root.getCompound("Slot2").getInt("Progress") == 3, "Rod catches count their species and quantity");
		// With spirit flakes in place of the lure, a one-shark catch is expected to raise progress
		// from 3 to 5.
		player.getInventory().setItem(1, new ItemStack(flakes));
		NeoForge.EVENT_BUS.post(new ItemFishedEvent(List.of(new ItemStack(shark)), 1, hook));
		h.assertTrue(root.getCompound("Slot2").getInt("Progress") == 5, "Spirit flakes count each fresh fish once");
		ItemFishedEvent canceled = new ItemFishedEvent(List.of(new ItemStack(shark)), 1, hook);
		canceled.setCanceled(true);
		// Calling the handler directly with a canceled event must add nothing.
		DailyQuestEvents.fished(canceled);
		h.assertTrue(root.getCompound("Slot2").getInt("Progress") == 5, "Canceled original catch adds no progress");
		hook.discard();
		h.succeed();
	}

	/**
	 * Checks that crop progress needs a mature crop, that Creative mode records nothing, and that
	 * one death event is counted once even if handled twice.
	 */
	@GameTest(template = "pvm_empty")
	public static void harvestingAndKillsUseGameplayActions(GameTestHelper h) {
		FakePlayer player = player(h.getLevel());
		CompoundTag root = assigned(player, "wheat", 0);
		BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
		// Wheat's default state is age 0, which must not count.
		BlockEvent.BreakEvent young = new BlockEvent.BreakEvent(h.getLevel(), pos, Blocks.WHEAT.defaultBlockState(), player);
		DailyQuestEvents.harvest(young);
		h.assertTrue(root.getCompound("Slot0").getInt("Progress") == 0, "Young crops do not count");
		DailyQuestEvents.harvest(new BlockEvent.BreakEvent(h.getLevel(), pos, Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 7), player));
		h.assertTrue(root.getCompound("Slot0").getInt("Progress") == 1, "One mature crop counts");
		// In Creative the record call leaves progress at 1 even with 64 wheat.
		player.setGameMode(GameType.CREATIVE);
		DailyQuestData.record(player, "crop:wheat", 64, pos);
		h.assertTrue(root.getCompound("Slot0").getInt("Progress") == 1, "Creative does not advance");
		player.setGameMode(GameType.SURVIVAL);
		root.put("Slot0", DailyQuestData.assignment(DailyQuestCatalog.byId("zombies")));
		Zombie zombie = EntityType.ZOMBIE.create(h.getLevel());
		zombie.setPos(player.position());
		LivingDeathEvent death = new LivingDeathEvent(zombie, player.damageSources().playerAttack(player));
		DailyQuestEvents.killed(death);
		// Handling the same death event twice must still count one kill.
		DailyQuestEvents.killed(death);
		h.assertTrue(root.getCompound("Slot0").getInt("Progress") == 1, "A kill counts exactly once");
		h.succeed();
	}

	/**
	 * Checks that the board can only be placed or generated in the spawn hub, never replaces an
	 * existing block, survives the arrival platform setup, and limits its menu to nearby players.
	 */
	@GameTest(template = "pvm_empty")
	public static void boardPlacementAndMenuStayInHub(GameTestHelper h) {
		ServerLevel level = h.getLevel();
		FakePlayer player = player(level);
		BlockPos pos = h.absolutePos(new BlockPos(1, 2, 1));
		ItemStack stack = new ItemStack(ModBlocks.DAILY_QUEST_BOARD_ITEM.get());
		BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
		BlockPlaceContext context = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack, hit);
		// A null placement state means the board item cannot be placed in this level.
		h.assertTrue(ModBlocks.DAILY_QUEST_BOARD.get().getStateForPlacement(context) == null, "Cannot place outside hub");
		h.assertTrue(!SpawnHubDailyBoard.install(level, pos), "No auto generation outside hub");

		ServerLevel hub = level.getServer().getLevel(SpawnHubDimension.SPAWN_LEVEL);
		BlockPos origin = SpawnHubDimension.HUB_ORIGIN;
		BlockPos board = origin.offset(SpawnHubDailyBoard.OFFSET);
		// Stone is put below the board position and a chest on it, to stand for a structure
		// already built there.
		hub.setBlockAndUpdate(board.below(), Blocks.STONE.defaultBlockState());
		hub.setBlockAndUpdate(board, Blocks.CHEST.defaultBlockState());
		// install refuses to overwrite the chest and reports false.
		h.assertTrue(!SpawnHubDailyBoard.install(hub, origin), "Upgrade preserves existing structures");
		hub.setBlockAndUpdate(board, Blocks.AIR.defaultBlockState());
		h.assertTrue(SpawnHubDailyBoard.install(hub, origin), "Board installs in hub");
		// A second install over the board already in place still reports true.
		h.assertTrue(SpawnHubDailyBoard.install(hub, origin), "Installation is idempotent");
		SpawnHubDimension.ensureArrivalPlatform(hub);
		h.assertTrue(hub.getBlockState(board).is(ModBlocks.DAILY_QUEST_BOARD.get()), "Arrival clearance preserves the board");

		FakePlayer visitor = player(hub);
		visitor.setPos(Vec3.atCenterOf(board.relative(Direction.WEST)));
		DailyQuestMenu menu = new DailyQuestMenu(1, visitor.getInventory(), board);
		visitor.containerMenu = menu;
		h.assertTrue(menu.stillValid(visitor), "Nearby player can use board");
		// Button ids outside the menu's range, such as Integer.MAX_VALUE, must be refused.
		h.assertTrue(!menu.clickMenuButton(visitor, Integer.MAX_VALUE), "Forged button rejected");
		// Twenty blocks east of the board is expected to be out of range, so the menu becomes
		// invalid.
		visitor.setPos(Vec3.atCenterOf(board.offset(20, 0, 0)));
		h.assertTrue(!menu.stillValid(visitor), "Walking away closes board");
		h.succeed();
	}

	/**
	 * Checks that a claim fails and stays unclaimed when every skill is at level 99, and pays the
	 * only skill still below the cap.
	 */
	@GameTest(template = "pvm_empty")
	public static void maxedSkillsNeverWasteAClaim(GameTestHelper h) {
		FakePlayer player = player(h.getLevel());
		CompoundTag root = assigned(player, "wheat", 0);
		root.getCompound("Slot0").putInt("Progress", 64);
		CompoundTag skills = new CompoundTag();
		CompoundTag experience = new CompoundTag();
		// Every skill in SKILLS gets level 99 XP, so the reward has no skill to go to.
		for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) experience.putLong(skill.id(), SkillsBookData.experienceForLevel(99));
		skills.put("Experience", experience);
		player.getPersistentData().put("AnotherscapeSkillProgress", skills);
		h.assertTrue(!DailyQuestData.claim(player, 0, "wheat", DailyQuestData.today()), "All-maxed player cannot waste reward");
		h.assertTrue(!root.getCompound("Slot0").getBoolean("Claimed"), "Failed reward remains unclaimed");
		// Setting farming back to 0 leaves it as the only skill below the cap, so the reward must
		// go to farming.
		experience.putLong("farming", 0L);
		h.assertTrue(DailyQuestData.claim(player, 0, "wheat", DailyQuestData.today()), "Only trainable skill receives reward");
		h.assertTrue(root.getCompound("Slot0").getString("RewardSkill").equals("farming"), "Capped skills excluded from random pool");
		h.succeed();
	}

	/**
	 * Checks that each quest action string names a registered entity or item, except kill:goblin,
	 * which is skipped.
	 */
	@GameTest(template = "pvm_empty")
	public static void everyNamedTargetExists(GameTestHelper h) {
		for (DailyQuestCatalog.Quest quest : DailyQuestCatalog.ALL) {
			String action = quest.action();
			// "kill:" is 5 characters and "produce:" is 8, so each substring is the full registry
			// id after its prefix.
			if (action.startsWith("kill:") && !action.equals("kill:goblin")) {
				h.assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation.parse(action.substring(5))), "Registered enemy for " + quest.id());
			} else if (action.startsWith("produce:")) {
				h.assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(action.substring(8))), "Registered product for " + quest.id());
			} else if (action.startsWith("fish:")) {
				// Fish actions give only a path, which is looked up in the anotherscape namespace.
				h.assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("anotherscape", action.substring(5))), "Registered catch for " + quest.id());
			}
		}
		h.succeed();
	}

	/**
	 * Each call makes a new fake player with a random UUID, in Survival because Creative actions
	 * are not counted.
	 */
	private static FakePlayer player(ServerLevel level) {
		FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "DailyQuestTest"));
		player.setGameMode(GameType.SURVIVAL);
		return player;
	}

	/**
	 * Replaces the player's whole quest tag with a root for today holding one slot, and returns
	 * that root so the test can read later changes.
	 */
	private static CompoundTag assigned(FakePlayer player, String id, int slot) {
		CompoundTag root = new CompoundTag();
		root.putLong("Day", DailyQuestData.today());
		root.put("Slot" + slot, DailyQuestData.assignment(DailyQuestCatalog.byId(id)));
		player.getPersistentData().put("AnotherscapeDailyQuests", root);
		return root;
	}

	/**
	 * Adds up the player's XP across every skill in SKILLS, so a reward is seen whichever skill it
	 * went to.
	 */
	private static long totalXp(FakePlayer player) {
		return SkillsBookData.SKILLS.stream().mapToLong(skill -> SkillProgress.experience(player, skill.id())).sum();
	}
}
