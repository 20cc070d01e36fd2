/*
 * Drives crafting, smelting, cooking, brewing and anvil menus the way a client would, then checks
 * the stacks and skill experience that come out. Each test gets its own player and its own spot
 * for a station; open places a block and right-clicks it, put and click send container clicks to
 * whatever menu is open, and tick advances the server so furnaces and stands make progress. Tests
 * that never call open work on the player's own inventory menu. Slot numbers are the open menu's,
 * not the player inventory's.
 */
package com.alsavia.anotherscape.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.StartedHost;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.magic.RuneType;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The host's production stations as a player uses them: a right-click opens the station, clicks move the stacks, ticks cook and brew. */
class ProductionStationsTest {
	/**
	 * Shared across test instances: JUnit makes a new instance for each test, so each increment
	 * gives that test a fresh player name and, through station below, its own spot.
	 */
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	private final ServerPlayer player = StartedHost.join("Producer" + PLAYERS.incrementAndGet());
	private final ServerLevel level = player.getServer().overworld();
	/**
	 * Field initializers run in order, so get() reads the count the player's name just took;
	 * Producer3 builds at x 4030, ten blocks from its neighbours.
	 */
	private final BlockPos station = new BlockPos(4000 + 10 * PLAYERS.get(), 70, 4000);

	/**
	 * Looks up one of the mod's own items by its path in the item registry.
	 */
	private static Item item(String path) {
		return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", path));
	}

	/** Places the station beside the player and right-clicks it with an empty hand, which opens its menu. */
	private void open(Block block) {
		// setBlockAndUpdate replaces whatever an earlier open left at this spot, so one test can
		// switch from a blast furnace to a crafting table.
		level.setBlockAndUpdate(station, block.defaultBlockState());
		// The player stands at z minus 1.5, the middle of the block two north of the station, with
		// yaw 0 facing south toward it, which is why the hit below lands on the station's north
		// face.
		player.teleportTo(level, station.getX() + 0.5, 70, station.getZ() - 1.5, 0, 0);
		player.getInventory().clearContent();
		player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(station), Direction.NORTH, station, false));
	}

	/** A left click on a slot of the open menu, as the client sends it. */
	private void click(int slot) {
		// Button 0 with PICKUP is a left click: with something carried it places or swaps the
		// stack into the slot, with nothing carried it picks the slot up, and on a result slot it
		// takes the product and uses up the ingredients.
		player.connection.handleContainerClick(player.containerMenu.containerId, slot, 0, ClickType.PICKUP);
	}

	/**
	 * Puts a whole stack into a slot by making it the cursor stack and left-clicking there.
	 */
	private void put(int slot, ItemStack stack) {
		player.containerMenu.setCarried(stack);
		click(slot);
	}

	/**
	 * Reads the live stack in the open menu's slot, so assertions see the state after the last
	 * tick or click.
	 */
	private ItemStack slot(int slot) {
		return player.containerMenu.getSlot(slot).getItem();
	}

	/**
	 * Advances the server the given number of Launcher ticks; cooking and brewing only progress
	 * through these.
	 */
	private static void tick(int ticks) {
		for (int i = 0; i < ticks; i++) Launcher.tick();
	}

	@Test
	void theTripleRangeCooksRawBeefForItsOperator() {
		open(ModBlocks.ESTATE_TRIPLE_RANGE.get());
		// Cooking experience is read after the open and before any input, so the later rise comes
		// only from the cook.
		long cooking = SkillProgress.experience(player, "cooking");
		// Slots 0, 3 and 4 are the range's input, fuel and output; two beef go in, yet 200 ticks
		// with one coal leave one cooked in slot 4 and one raw in slot 0.
		put(0, new ItemStack(Items.BEEF, 2));
		put(3, new ItemStack(Items.COAL));
		tick(200);
		assertTrue(ItemStack.matches(new ItemStack(Items.COOKED_BEEF), slot(4)));
		assertEquals(1, slot(0).getCount());
		assertTrue(SkillProgress.experience(player, "cooking") > cooking);
	}

	@Test
	void aFishedRawSharkCooksOnTheTripleRangeOnlyAtCooking80() {
		open(ModBlocks.ESTATE_TRIPLE_RANGE.get());
		put(0, new ItemStack(item("raw_shark")));
		put(3, new ItemStack(Items.COAL));
		tick(200);
		// Without the level the range does nothing with the shark: the output stays empty and the
		// raw shark stays in its slot.
		assertTrue(slot(4).isEmpty());
		assertEquals(1, slot(0).getCount());
		// Replacing cooking experience with the amount for level 80 lets the same loaded range
		// finish the shark in the next 200 ticks, with no new click.
		SkillProgress.replaceExperiences(player, Map.of("cooking", SkillsBookData.experienceForLevel(80)));
		tick(200);
		assertTrue(slot(4).is(item("shark")));
		assertTrue(slot(0).isEmpty());
	}

	@Test
	void copperOreBlastsIntoABronzeBarAndBarsSmithBronzeBoots() {
		// On the blast furnace slot 0 is the ore, 1 the fuel and 2 the result; copper ore alone,
		// with no second ore, yields the bronze bar after 100 ticks.
		open(Blocks.BLAST_FURNACE);
		put(0, new ItemStack(item("copper_ore")));
		put(1, new ItemStack(Items.COAL));
		tick(100);
		click(2);
		assertTrue(player.containerMenu.getCarried().is(item("bronze_bar")));
		open(Blocks.CRAFTING_TABLE);
		// Crafting-table slots 1 to 9 are the 3×3 grid row by row, so 1, 3, 4 and 6 are the outer
		// cells of the top two rows, the boots shape; slot 0 is the result.
		for (int slot : new int[] {1, 3, 4, 6}) put(slot, new ItemStack(item("bronze_bar")));
		click(0);
		assertTrue(player.containerMenu.getCarried().is(item("bronze_boots")));
		// Slot 1 being empty shows that taking the boots used the bar placed there.
		assertTrue(slot(1).isEmpty());
	}

	@Test
	void anUncutSapphireIsCutInACraftingTable() {
		open(Blocks.CRAFTING_TABLE);
		// The crafting level is set to 20 before the gem goes into slot 5, the grid's centre.
		SkillProgress.replaceExperiences(player, Map.of("crafting", SkillsBookData.experienceForLevel(20)));
		put(5, new ItemStack(item("uncut_sapphire")));
		click(0);
		assertTrue(player.containerMenu.getCarried().is(item("sapphire")));
		assertTrue(slot(5).isEmpty());
	}

	@Test
	void takingIronSmeltedInAFurnaceGivesSmithingXp() {
		open(ModBlocks.OSRS_FURNACE.get());
		put(0, new ItemStack(Items.IRON_ORE));
		put(1, new ItemStack(Items.COAL));
		tick(200);
		// Smithing experience is read after the 200 ticks of smelting and before the take, so the
		// rise checked below comes from taking the ingot out of slot 2.
		long smithing = SkillProgress.experience(player, "smithing");
		click(2);
		assertTrue(player.containerMenu.getCarried().is(Items.IRON_INGOT));
		assertTrue(SkillProgress.experience(player, "smithing") > smithing);
		assertTrue(slot(0).isEmpty());
	}

	@Test
	void craftingPlanksInTheInventoryGridGivesCraftingXp() {
		// No menu is opened here, so containerMenu is the player's own inventory menu: slot 0 is
		// the 2×2 grid's result and slots 1 to 4 its cells; one oak log shows four planks.
		player.getInventory().clearContent();
		long crafting = SkillProgress.experience(player, "crafting");
		put(1, new ItemStack(Items.OAK_LOG));
		assertTrue(ItemStack.matches(new ItemStack(Items.OAK_PLANKS, 4), slot(0)));
		click(0);
		assertTrue(player.containerMenu.getCarried().is(Items.OAK_PLANKS));
		assertTrue(SkillProgress.experience(player, "crafting") > crafting);
		assertTrue(slot(1).isEmpty());
	}

	@Test
	void bloodRunesRepairASanguinestiStaffInACraftingTable() {
		open(Blocks.CRAFTING_TABLE);
		ItemStack staff = new ItemStack(item("sanguinesti_staff"));
		staff.setDamageValue(1000);
		put(1, staff);
		for (int slot = 2; slot <= 4; slot++) put(slot, new ItemStack(RuneType.BLOOD.item(), 5));
		// The previewed result already drops the damage from 1000 to 884, and the take uses one
		// rune from each stack, leaving 4 of the 5 in slot 2.
		assertEquals(884, slot(0).getDamageValue());
		click(0);
		assertEquals(884, player.containerMenu.getCarried().getDamageValue());
		assertTrue(slot(1).isEmpty());
		assertEquals(4, slot(2).getCount());
	}

	@Test
	void aBrewingStandBrewsAGuamUnfinishedPotionThenAnAttackPotion() {
		open(Blocks.BREWING_STAND);
		// Brewing-stand slot 0 is a bottle slot, 3 the ingredient and 4 the blaze-powder fuel; 401
		// ticks is one more than vanilla's 400-tick brew.
		put(0, PotionContents.createItemStack(Items.POTION, Potions.WATER));
		put(3, new ItemStack(HerbloreContent.GUAM.herb().get()));
		put(4, new ItemStack(Items.BLAZE_POWDER));
		tick(401);
		assertSame(HerbloreContent.GUAM_UNFINISHED.value(), potion(slot(0)).value());
		// The same bottle, now the unfinished potion, takes the eye of newt and brews again; the
		// empty ingredient slot afterwards shows the newt was used.
		put(3, new ItemStack(HerbloreContent.EYE_OF_NEWT.get()));
		tick(401);
		assertSame(HerbloreContent.ATTACK_POTION.value(), potion(slot(0)).value());
		assertTrue(slot(3).isEmpty());
	}

	private static Holder<Potion> potion(ItemStack stack) {
		// Throws when the stack carries no potion, so a wrong item fails the test here instead of
		// comparing nothing.
		return stack.get(DataComponents.POTION_CONTENTS).potion().orElseThrow();
	}

	@Test
	void anAnvilRepairsDamagedRuneGearWithDiamondsForLevels() {
		open(Blocks.ANVIL);
		player.setExperienceLevels(10);
		ItemStack scimitar = new ItemStack(item("rune_scimitar"));
		// The scimitar goes in at half its durability; the anvil's preview must show it fully
		// repaired.
		scimitar.setDamageValue(scimitar.getMaxDamage() / 2);
		put(0, scimitar.copy());
		put(1, new ItemStack(Items.DIAMOND, 5));
		assertTrue(slot(2).is(scimitar.getItem()) && !slot(2).isDamaged());
		// The repair costs 5 levels: taking it drops the player from 10 to 5 and leaves 3 of the 5
		// diamonds, so two were used.
		assertEquals(5, ((AnvilMenu) player.containerMenu).getCost());
		click(2);
		assertTrue(player.containerMenu.getCarried().is(scimitar.getItem()));
		assertEquals(5, player.experienceLevel);
		assertTrue(slot(0).isEmpty());
		assertEquals(3, slot(1).getCount());
	}

	@Test
	void aShiftClickedCraftingResultGivesTheSameCraftingXpAsAClick() {
		player.getInventory().clearContent();
		long start = SkillProgress.experience(player, "crafting");
		put(1, new ItemStack(Items.OAK_LOG));
		click(0);
		// One left click takes a single craft of four planks; clicked is the experience that craft
		// gives.
		long clicked = SkillProgress.experience(player, "crafting") - start;
		put(1, new ItemStack(Items.OAK_LOG));
		// QUICK_MOVE is a shift-click on the result; with one log in the grid only one craft can
		// happen, so the total must be exactly twice a single click's gain.
		player.connection.handleContainerClick(player.containerMenu.containerId, 0, 0, ClickType.QUICK_MOVE);
		assertEquals(2 * clicked, SkillProgress.experience(player, "crafting") - start);
	}
}
