/*
 * Drives runic enchantments through RunicEnchantingLogic, on items from the anotherscape registry
 * and on players joined to the started host. Levels live in a compound inside the item's custom
 * data. The tests set levels directly or apply books, from the hand or through applyBook. They
 * then compare damage, ward, experience, healing, slowness and max-health numbers against fixed
 * inputs. Some checks read a player's newest chat message, so the calls made just before each
 * lastMessage decide what it returns.
 */
package com.alsavia.anotherscape.enchanting;

import static com.alsavia.anotherscape.enchanting.RunicEnchantmentType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.StartedHost;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import org.junit.jupiter.api.Test;

/** Runic enchantment levels kept in an item's custom data, the books that raise them and the numbers of their effects. */
class EnchantingRulesTest {
	/**
	 * Counter that gives each joined player a unique name, Runic1, Runic2 and so on, so no two
	 * calls join the same name.
	 */
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	/**
	 * The four armour slots, each filled with runic plate in the experience and ward test.
	 */
	private static final EquipmentSlot[] ARMOUR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

	private static ServerPlayer player() {
		return StartedHost.join("Runic" + PLAYERS.incrementAndGet());
	}

	private static ItemStack item(String path, RunicEnchantmentType type, int level) {
		// The host is requested before the registry lookup; with a null type the item comes back
		// with no runic data at all.
		StartedHost.server();
		ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", path)));
		if (type != null) RunicEnchantingLogic.setLevel(stack, type, level);
		return stack;
	}

	private static String lastMessage(ServerPlayer player) {
		// Reads only the newest message, and on a player who has been told nothing, get(-1) throws
		// IndexOutOfBoundsException.
		List<Component> told = player.getReceivedMessages();
		return told.get(told.size() - 1).getString();
	}

	@Test
	void aBookUsedFromTheHandEnchantsTheItemInTheOtherHand() {
		ServerPlayer player = player();
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ICE_BARRAGE_BOOK.get()));
		player.setItemInHand(InteractionHand.OFF_HAND, item("dragon_hunter_wand", null, 0));
		// Using the book from the main hand applies level 1 to the off-hand wand and uses up the
		// single book.
		player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
		assertEquals(1, RunicEnchantingLogic.level(player.getOffhandItem(), ICE_BARRAGE));
		assertTrue(player.getMainHandItem().isEmpty());
		assertEquals("Applied Ice Barrage.", lastMessage(player));
	}

	@Test
	void iceBarrageHitsLeaveA3x3PatchOfIce() {
		ServerPlayer attacker = player();
		ServerLevel level = attacker.serverLevel();
		attacker.setItemInHand(InteractionHand.MAIN_HAND, item("dragon_hunter_wand", ICE_BARRAGE, 1));
		Cow cow = EntityType.COW.create(level);
		cow.moveTo(200.5, 90, 200.5);
		level.addFreshEntity(cow);
		BlockPos feet = cow.blockPosition();
		// A hit leaves the patch one time in four; each hit comes after the last one's hurt cooldown.
		for (int hits = 0; hits < 100 && !level.getBlockState(feet).is(ModBlocks.ICE_BARRAGE.get()); hits++) {
			// Full health and a zero hurt cooldown before every round keep the cow alive and let
			// each hurt call land; the loop ends once ice appears or after 100 tries.
			cow.setHealth(cow.getMaxHealth());
			cow.invulnerableTime = 0;
			cow.hurt(attacker.damageSources().playerAttack(attacker), 1.0F);
		}
		// All nine cells of the 3x3 square around the cow's feet, on the feet's own layer, must be
		// ice barrage blocks, and a failure names the cell.
		for (BlockPos cell : BlockPos.betweenClosed(feet.offset(-1, 0, -1), feet.offset(1, 0, 1))) {
			assertTrue(level.getBlockState(cell).is(ModBlocks.ICE_BARRAGE.get()), cell::toString);
		}
	}

	@Test
	void levelsAreCappedStoredByIdAndDroppedAtZeroAndTheThirdAgePickaxeKeepsBlastMineTwo() {
		ItemStack pickaxe = item("dragon_pickaxe", BLAST_MINE, 7);
		// Asking for level 7 stores and reads back the cap of 2.
		assertEquals(2, RunicEnchantingLogic.blastMineLevel(pickaxe));
		// The level is kept as an int under the enchantment's id inside the
		// AnotherScapeRunicEnchantments compound.
		assertEquals(2, pickaxe.get(DataComponents.CUSTOM_DATA).copyTag().getCompound("AnotherScapeRunicEnchantments").getInt("blast_mine"));
		// Writes 9 straight into the stored data, bypassing setLevel, to show the read side caps
		// it as well.
		CustomData.update(DataComponents.CUSTOM_DATA, pickaxe, tag -> {
			net.minecraft.nbt.CompoundTag runic = tag.getCompound("AnotherScapeRunicEnchantments");
			runic.putInt("blast_mine", 9);
			tag.put("AnotherScapeRunicEnchantments", runic);
		});
		assertEquals(2, RunicEnchantingLogic.blastMineLevel(pickaxe));
		// Setting level 0 removes the entry and, with nothing left, the whole runic compound,
		// after which a book can go on again.
		RunicEnchantingLogic.setLevel(pickaxe, BLAST_MINE, 0);
		assertFalse(RunicEnchantingLogic.hasAnyRunicEnchantments(pickaxe));
		assertFalse(pickaxe.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains("AnotherScapeRunicEnchantments"));
		assertTrue(RunicEnchantingLogic.canApplyBook(pickaxe, BLAST_MINE, 1));
		// Forged with Blast Mine II: stored data can't lower it, and no book can raise it.
		ItemStack thirdAge = item("3rd_age_pickaxe", BLAST_MINE, 1);
		assertEquals(2, RunicEnchantingLogic.blastMineLevel(thirdAge));
		assertFalse(RunicEnchantingLogic.canApplyBook(thirdAge, BLAST_MINE, 3));
		// Its only tooltip line gives the level in roman numerals.
		assertEquals(List.of("Blast Mine II"), RunicEnchantingLogic.tooltipLines(thirdAge).stream().map(Component::getString).toList());
		// Other makers' tools take no runic book.
		assertFalse(RunicEnchantingLogic.canApplyBook(new ItemStack(Items.IRON_PICKAXE), BLAST_MINE, 1));
	}

	@Test
	void booksRaiseLevelsOnceRespectBarrageConflictsAndTableOptionsNeedTheirLevels() {
		ServerPlayer player = player();
		ItemStack wand = item("dragon_hunter_wand", FIRE_BARRAGE, 1);
		// Fire Barrage already on the wand blocks an Ice Barrage book, though a bare wand takes
		// one.
		assertFalse(RunicEnchantingLogic.canApplyBook(wand, ICE_BARRAGE, 1));
		assertTrue(RunicEnchantingLogic.canApplyBook(item("dragon_hunter_wand", null, 0), ICE_BARRAGE, 1));
		// A book applies once (the hand's use, above); the same level again leaves the book.
		RunicEnchantingLogic.setLevel(wand, ORB_CHARGE, 2);
		ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
		// When the item already has that level, applyBook returns false, keeps the one book and
		// tells the player why.
		assertFalse(RunicEnchantingLogic.applyBook(player, book, wand, ORB_CHARGE, 2));
		assertEquals(1, book.getCount());
		assertEquals("This book cannot improve that item.", lastMessage(player));
		// An empty other hand fails with its own message.
		assertFalse(RunicEnchantingLogic.applyBook(player, book, ItemStack.EMPTY, ORB_CHARGE, 1));
		assertEquals("Hold the item to enchant in your other hand.", lastMessage(player));
		// Table options at levels 0, 2 and 9 need player levels 10, 20 and 30.
		assertEquals(10, RunicEnchantingLogic.requiredPlayerLevel(0));
		assertEquals(20, RunicEnchantingLogic.requiredPlayerLevel(2));
		assertEquals(30, RunicEnchantingLogic.requiredPlayerLevel(9));
		// With no vanilla enchantments Guthix Balance comes out at level 1; levels 2 and 5 give 3.
		assertEquals(1, RunicEnchantingLogic.guthixBalanceLevelFromVanillaEnchantments(List.of()));
		assertEquals(3, RunicEnchantingLogic.guthixBalanceLevelFromVanillaEnchantments(
				List.of(new EnchantmentInstance(null, 2), new EnchantmentInstance(null, 5))));
	}

	@Test
	void weaponWardAndExperienceBonusesFollowTheirPercentages() {
		ServerPlayer player = player();
		ItemStack sword = item("dragon_scimitar", BLADE_ECHO, 2);
		RunicEnchantingLogic.setLevel(sword, BERSERKERS_EDGE, 2);
		// At full health the sword adds 10% to a hit of 10.
		assertEquals(11.0F, RunicEnchantingLogic.modifyMeleeDamage(sword, player, 10.0F), 1e-4);
		player.setHealth(5.0F);
		// At 5 health the same hit of 10 must reach 12.6.
		assertEquals(12.6F, RunicEnchantingLogic.modifyMeleeDamage(sword, player, 10.0F), 1e-4);
		// Deadeye III adds 15% to ranged damage and Arcane Conduit III 24% to magic speed.
		assertEquals(11.5F, RunicEnchantingLogic.modifyRangedDamage(item("twisted_bow", DEADEYE, 3), 10.0F), 1e-4);
		assertEquals(1.24F, RunicEnchantingLogic.modifyMagicSpeed(item("dragon_hunter_wand", ARCANE_CONDUIT, 3), 1.0F), 1e-4);
		player.setItemSlot(EquipmentSlot.OFFHAND, item("dragon_defender", BULWARK_WARD, 3));
		player.setItemSlot(EquipmentSlot.MAINHAND, item("dragon_defender", BULWARK_WARD, 1));
		assertEquals(8.8F, RunicEnchantingLogic.wardedDamage(player, 10.0F), 1e-4);
		// Adding Prayerful Protection III to the off hand and all four armour pieces still leaves
		// 8.8 while standing.
		RunicEnchantingLogic.setLevel(player.getOffhandItem(), PRAYERFUL_PROTECTION, 3);
		for (EquipmentSlot slot : ARMOUR) {
			player.setItemSlot(slot, item("torva_platebody", PRAYERFUL_PROTECTION, 3));
			RunicEnchantingLogic.setLevel(player.getItemBySlot(slot), SAGES_FAVOR, 3);
		}
		assertEquals(8.8F, RunicEnchantingLogic.wardedDamage(player, 10.0F), 1e-4);
		// Crouch-blocking adds 2% a level, at most 24%.
		player.setShiftKeyDown(true);
		// 6.4 is 10 less 36%: the 12% ward above plus the 24% crouch cap.
		assertEquals(6.4F, RunicEnchantingLogic.wardedDamage(player, 10.0F), 1e-4);
		// Sage's Favor III on all four armour pieces turns 100 experience into 130, and zero stays
		// zero.
		assertEquals(130, RunicEnchantingLogic.modifyExperience(player, 100));
		assertEquals(0, RunicEnchantingLogic.modifyExperience(player, 0));
	}

	@Test
	void guthixBalanceFollowsTheCombatTriangle() {
		ServerPlayer attacker = player();
		ServerPlayer wearer = player();
		// A generic damage source with no weapon has no combat style.
		assertNull(RunicEnchantingLogic.combatStyle(wearer.damageSources().generic(), ItemStack.EMPTY));
		// Expected results of the same empty-handed player hit on each body: torva unchanged,
		// masori 6% more, ancestral 6% less.
		float[] expected = {10.0F, 10.6F, 9.4F};
		String[] bodies = {"torva_platebody", "masori_body", "ancestral_robe_top"};
		for (int index = 0; index < bodies.length; index++) {
			wearer.setItemSlot(EquipmentSlot.CHEST, item(bodies[index], GUTHIX_BALANCE, 3));
			assertEquals(expected[index], RunicEnchantingLogic.modifyGuthixBalanceIncomingDamage(
					wearer, attacker.damageSources().playerAttack(attacker), 10.0F), 1e-4, bodies[index]);
		}
		// Torva resists ranged and is weak to magic.
		wearer.setItemSlot(EquipmentSlot.CHEST, item("torva_platebody", GUTHIX_BALANCE, 3));
		attacker.setItemSlot(EquipmentSlot.MAINHAND, item("dragon_hunter_wand", null, 0));
		// A wand in the attacker's hand makes the same hit on torva 6% worse.
		assertEquals(10.6F, RunicEnchantingLogic.modifyGuthixBalanceIncomingDamage(
				wearer, attacker.damageSources().playerAttack(attacker), 10.0F), 1e-4);
		wearer.setItemSlot(EquipmentSlot.LEGS, item("torva_platelegs", GUTHIX_BALANCE, 2));
		wearer.setItemSlot(EquipmentSlot.FEET, item("pegasian_boots", GUTHIX_BALANCE, 3));
		// With Guthix Balance III, II and III on chest, legs and boots, melee deals 10% more,
		// ranged 6% more, and no style leaves damage unchanged.
		assertEquals(11.0F, RunicEnchantingLogic.modifyGuthixBalanceOutgoingDamage(wearer, RunicEnchantingLogic.CombatStyle.MELEE, 10.0F), 1e-4);
		assertEquals(10.6F, RunicEnchantingLogic.modifyGuthixBalanceOutgoingDamage(wearer, RunicEnchantingLogic.CombatStyle.RANGED, 10.0F), 1e-4);
		assertEquals(10.0F, RunicEnchantingLogic.modifyGuthixBalanceOutgoingDamage(wearer, null, 10.0F), 1e-4);
	}

	@Test
	void hitsHealFreezeAndArmourAddsHeartsUpToThree() {
		ServerPlayer attacker = player();
		ServerPlayer target = player();
		ItemStack sword = item("dragon_scimitar", LIFESTEAL, 3);
		RunicEnchantingLogic.setLevel(sword, FREEZE, 2);
		attacker.setHealth(10.0F);
		RunicEnchantingLogic.applyWeaponHitEffects(sword, attacker, target, 10.0F);
		// A hit of 10 heals 1.5, but the hit of 40 heals only 4 more, less than the same share
		// would give.
		assertEquals(11.5F, attacker.getHealth(), 1e-4);
		RunicEnchantingLogic.applyWeaponHitEffects(sword, attacker, target, 40.0F);
		assertEquals(15.5F, attacker.getHealth(), 1e-4);
		// Against a player, Freeze II slows for 20 ticks a level at amplifier 1.
		assertEquals(List.of(40, 1), List.of(target.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration(),
				target.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier()));
		ServerPlayer warded = player();
		warded.setItemSlot(EquipmentSlot.HEAD, item("torva_full_helm", FROST_WARD, 1));
		RunicEnchantingLogic.applyWeaponHitEffects(sword, attacker, warded, 10.0F);
		assertFalse(warded.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));

		ServerPlayer wearer = player();
		wearer.setItemSlot(EquipmentSlot.HEAD, item("torva_full_helm", HOLY_HEARTS, 2));
		wearer.setItemSlot(EquipmentSlot.CHEST, item("torva_platebody", HOLY_HEARTS, 2));
		wearer.setItemSlot(EquipmentSlot.OFFHAND, item("dragon_defender", HOLY_HEARTS, 2));
		RunicEnchantingLogic.tickArmorEffects(wearer);
		// Holy Hearts II on helm, chest and defender lifts max health from 20 to 24.
		assertEquals(24.0F, wearer.getMaxHealth(), 1e-4);
		ItemStack shield = new ItemStack(Items.SHIELD);
		RunicEnchantingLogic.setLevel(shield, HOLY_HEARTS, 2);
		wearer.setItemSlot(EquipmentSlot.OFFHAND, shield);
		wearer.setItemSlot(EquipmentSlot.LEGS, item("torva_platelegs", HOLY_HEARTS, 2));
		// With a vanilla shield in place of the defender and legs added, max health reaches 26,
		// three hearts above 20, the limit the test name gives.
		RunicEnchantingLogic.tickArmorEffects(wearer);
		assertEquals(26.0F, wearer.getMaxHealth(), 1e-4);
		wearer.setHealth(26.0F);
		// Emptying every slot brings max health back to 20 and pulls current health down from 26
		// to match.
		for (EquipmentSlot slot : EquipmentSlot.values()) wearer.setItemSlot(slot, ItemStack.EMPTY);
		RunicEnchantingLogic.tickArmorEffects(wearer);
		assertEquals(List.of(20.0F, 20.0F), List.of(wearer.getMaxHealth(), wearer.getHealth()));
	}
}
