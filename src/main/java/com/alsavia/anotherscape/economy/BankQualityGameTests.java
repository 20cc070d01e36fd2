/*
 * GameTests for the private bank menu and the equipment presets. They cover client quick deposits
 * that leave everything unchanged, server quick deposits across pages and into a full bank, search
 * and withdrawal, the deposit button, persistence across reopening and player cloning, and
 * all-or-nothing preset loading. Each test builds its own player and bank state, drives the menu
 * through clicks and actions, and checks totals with a helper that sums an item across every slot.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
@GameTestHolder("anotherscape_rune_stacks")
public final class BankQualityGameTests {
	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void clientQuickDepositWaitsForServer(GameTestHelper helper) {
		// Both values of the groupStorage flag must give the same behaviour.
		for (var groupStorage : new boolean[] {false, true}) {
			var player = helper.makeMockPlayer(GameType.SURVIVAL);
			var inventory = player.getInventory();
			var menu = new PrivateBankMenu(7, inventory, player, groupStorage);
			player.containerMenu = menu;
			// Menu data index 5 is set to 15, and index 4 is driven with the page numbers 0, 2 and
			// 14 in turn.
			menu.setData(5, 15);
			for (int page : new int[] {0, 2, 14}) {
				menu.setData(4, page);
				// Filling all 54 visible slots with 64 cobblestone gives 54 × 64 = 3456, the total
				// checked below.
				for (int i = 0; i < 54; i++) {
					menu.slots.get(i).set(new ItemStack(Items.COBBLESTONE, 64));
				}
				inventory.setItem(9, new ItemStack(Items.DIAMOND, 13));
				// Menu slot 54 is the first slot after the 54 bank slots, and the test pairs it
				// with inventory slot 9. Slot 81, which is 54 + 27, is paired with hotbar slot 0.
				menu.clicked(54, 0, ClickType.QUICK_MOVE, player);
				helper.assertValueEqual(inventory.getItem(9).getCount(), 13,
					"a full page waits for the authoritative deposit without crashing");
				helper.assertValueEqual(count(menu.slots.getFirst().container, Items.COBBLESTONE), 3456,
					"client quick deposit leaves the visible bank unchanged");
			}
			for (int searching : new int[] {0, 1}) {
				menu.setData(7, searching);
				// An empty slot 0 next to 60 diamonds offers both an empty-slot guess and a merge
				// guess. The assertions require that neither is predicted.
				menu.slots.getFirst().set(ItemStack.EMPTY);
				menu.slots.get(1).set(new ItemStack(Items.DIAMOND, 60));
				inventory.setItem(0, new ItemStack(Items.DIAMOND, 13));
				menu.clicked(81, 0, ClickType.QUICK_MOVE, player);
				helper.assertValueEqual(inventory.getItem(0).getCount(), 13,
					"hotbar deposits also wait for the server on pages and search results");
				helper.assertTrue(menu.slots.getFirst().getItem().isEmpty(),
					"client cannot guess an empty slot's destination across bank pages");
				helper.assertValueEqual(menu.slots.get(1).getItem().getCount(), 60,
					"client cannot predict merges from a partial bank view");
			}
		}
		helper.succeed();
	}

	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void quickDepositAcrossPagesAndFullBank(GameTestHelper helper) {
		// A FakePlayer is a ServerPlayer, so quick moves here take effect at once.
		var player = new FakePlayer(helper.getLevel(),
			new GameProfile(UUID.randomUUID(), "BankDeposit"));
		player.setGameMode(GameType.SURVIVAL);
		var inventory = player.getInventory();
		var menu = new PrivateBankMenu(7, inventory, player);
		player.containerMenu = menu;

		var bank = menu.slots.getFirst().container;
		for (int i = 0; i < 54; i++) {
			bank.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
		}
		// Slot 54 lies past the first 54-slot page, so this merge target is hidden while page 0 is
		// shown.
		bank.setItem(54, new ItemStack(Items.DIAMOND, 60));

		inventory.setItem(9, new ItemStack(Items.DIAMOND, 13));
		menu.clicked(54, 0, ClickType.QUICK_MOVE, player);
		helper.assertTrue(inventory.getItem(9).isEmpty(), "server deposits beyond the full visible page");
		// 60 + 13 = 73, which shows that bank stacks exceed 64.
		helper.assertValueEqual(bank.getItem(54).getCount(), 73,
			"deposit merges beyond 64 on a hidden page");
		helper.assertTrue(bank.getItem(55).isEmpty(),
			"matching deposits use one bank slot");

		menu.handleAction(player, "search", "cobblestone", 0);
		inventory.setItem(0, new ItemStack(Items.DIAMOND, 7));
		menu.clicked(81, 0, ClickType.QUICK_MOVE, player);
		helper.assertTrue(inventory.getItem(0).isEmpty(),
			"hotbar quick deposits work while searching");
		// 73 + 7 = 80, so the hotbar deposit merged into the same hidden stack even while a
		// cobblestone search was active.
		helper.assertValueEqual(count(bank, Items.DIAMOND), 80, "deposits conserve all items across pages");

		// Slot 54 already holds diamonds, so filling every later unlocked slot leaves no empty
		// slot for the emeralds.
		for (int i = 55; i < menu.unlockedPages() * 54; i++) {
			bank.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
		}
		inventory.setItem(9, new ItemStack(Items.EMERALD, 12));
		menu.clicked(54, 0, ClickType.QUICK_MOVE, player);
		helper.assertValueEqual(inventory.getItem(9).getCount(), 12, "a full bank preserves rejected items");
		helper.assertValueEqual(count(bank, Items.EMERALD), 0, "a full bank cannot use locked pages");
		// The assertions imply a per-slot ceiling of 999000. A stack of 998980 accepts 20 of the
		// 64 diamonds, leaving 44 in the inventory.
		bank.setItem(54, new ItemStack(Items.DIAMOND, 998980));
		inventory.setItem(9, new ItemStack(Items.DIAMOND, 64));
		menu.clicked(54, 0, ClickType.QUICK_MOVE, player);
		helper.assertValueEqual(inventory.getItem(9).getCount(), 44, "partial deposits preserve the remainder");
		helper.assertValueEqual(count(bank, Items.DIAMOND), 999000,
			"partial deposits fill only available space");

		// Closing the menu and reopening storage shows the deposits were saved, not just held in
		// the menu.
		menu.removed(player);
		var reopened = PrivateBankStorage.open(player);
		helper.assertValueEqual(count(reopened, Items.DIAMOND), 999000,
			"quick deposits survive reopening the bank");
		helper.succeed();
	}

	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void searchDepositAndPersistence(GameTestHelper helper) {
		var player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "BankSearch"));
		player.setGameMode(GameType.SURVIVAL);
		var bank = PrivateBankStorage.open(player);
		// Slot 70 is on the second page, which has to be unlocked before it is used.
		bank.unlockNextPage();
		bank.setItem(70, new ItemStack(Items.DIAMOND, 13));

		var menu = new PrivateBankMenu(7, player.getInventory(), player);
		player.containerMenu = menu;
		// The result slot 0 shows the 13 diamonds from slot 70, and quickMoveStack on it withdraws
		// them to the inventory.
		menu.handleAction(player, "search", "diamond", 0);
		helper.assertTrue(menu.searching()
			&& menu.slots.getFirst().getItem().getCount() == 13, "search reaches a later bank page");
		helper.assertFalse(menu.slots.getFirst().mayPlace(new ItemStack(Items.DIRT)),
			"search results cannot replace bank items");
		menu.quickMoveStack(player, 0);
		helper.assertTrue(menu.slots.getFirst().getItem().isEmpty(),
			"search slot remains stable after withdrawal");
		helper.assertValueEqual(count(player.getInventory(), Items.DIAMOND), 13,
			"withdrawal preserves count");

		var inventory = player.getInventory();
		// The withdrawn diamonds are moved out of the hotbar into slot 9. Hotbar slot i then gets
		// i + 1 arrows, so each slot's count is distinct.
		for (int i = 0; i < 9; i++) {
			if (inventory.getItem(i).is(Items.DIAMOND)) {
				inventory.setItem(9, inventory.removeItemNoUpdate(i));
			}
			inventory.setItem(i, new ItemStack(Items.ARROW, i + 1));
		}
		// Slots 9 and 35 are the first and last main-inventory slots, so the deposit button is
		// checked at both edges of its range.
		inventory.setItem(35, new ItemStack(Items.DIAMOND, 7));
		menu.clickMenuButton(player, 5);
		helper.assertValueEqual(count(inventory, Items.DIAMOND), 0,
			"deposit clears main inventory including its first and last slots");
		for (int i = 0; i < 9; i++) {
			helper.assertTrue(inventory.getItem(i).is(Items.ARROW)
				&& inventory.getItem(i).getCount() == i + 1, "deposit preserves hotbar slot " + i);
		}

		// An empty query ends the search before page 0 is renamed. The label is read back below
		// under AnotherscapeBankTabs as private_0.
		menu.handleAction(player, "search", "", 0);
		menu.handleAction(player, "rename", "Combat gear", 0);
		menu.removed(player);
		// The bank held 13 + 7 = 20 diamonds, so any loss or duplication changes this total.
		helper.assertValueEqual(count(PrivateBankStorage.open(player), Items.DIAMOND), 20,
			"bank survives reopening without loss or duplication");

		var clone = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "BankClone"));
		PrivateBankStorage.copy(player, clone);
		helper.assertValueEqual(clone.getPersistentData().getCompound("AnotherscapeBankTabs")
			.getString("private_0"), "Combat gear", "page labels survive player cloning");
		helper.assertValueEqual(count(PrivateBankStorage.open(clone), Items.DIAMOND), 20,
			"bank survives player cloning");
		helper.succeed();
	}

	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void atomicEquipmentPresets(GameTestHelper helper) {
		var player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "BankPreset"));
		player.setGameMode(GameType.SURVIVAL);
		var inventory = player.getInventory();
		var sword = new ItemStack(Items.IRON_SWORD);
		// The damage of 17 is part of the saved components, so an undamaged sword would not match
		// exactly.
		sword.setDamageValue(17);
		inventory.setItem(0, sword.copy());
		inventory.setItem(8, new ItemStack(Items.ARROW, 32));
		BankPresets.save(player, 0);
		inventory.clearContent();

		var bank = new SimpleContainer(3);
		bank.setItem(0, sword.copy());
		bank.setItem(1, new ItemStack(Items.ARROW, 64));
		// A capacity of 3 limits the pool to bank slots 0 to 2. The preset needs 32 of the 64
		// banked arrows, so 32 remain banked.
		var result = BankPresets.load(player, bank, 3, 0);
		helper.assertTrue(result.startsWith("Loaded"), "preset loads from existing bank items");
		helper.assertTrue(ItemStack.isSameItemSameComponents(inventory.getItem(0), sword),
			"saved damage/components retained");
		helper.assertValueEqual(inventory.getItem(8).getCount(), 32,
			"saved inventory positions and counts restored");
		helper.assertValueEqual(count(bank, Items.ARROW), 32, "unused items stay banked");

		// The worn sword differs from the preset only in damage, so the relaxed match accepts it
		// and keeps damage 18.
		inventory.getItem(0).setDamageValue(18);
		result = BankPresets.load(player, bank, 3, 0);
		helper.assertTrue(result.startsWith("Loaded"), "worn equipment still matches its preset");
		helper.assertValueEqual(inventory.getItem(0).getDamageValue(), 18,
			"preset cannot repair worn equipment");

		// A custom name is a non-damage component. No other sword remains in the bank after the
		// first load, so the load reports Missing.
		inventory.getItem(0).set(DataComponents.CUSTOM_NAME, Component.literal("Different sword"));
		result = BankPresets.load(player, bank, 3, 0);
		helper.assertTrue(result.startsWith("Missing"), "component mismatch cannot manufacture a replacement");
		helper.assertValueEqual(inventory.getItem(0).getDamageValue(), 18, "failed restore leaves inventory untouched");
		helper.assertValueEqual(count(bank, Items.ARROW), 32, "failed restore leaves bank untouched");

		inventory.clearContent();
		bank.clearContent();
		// Preset 1 is saved from an empty inventory, so loading it must bank everything currently
		// carried.
		BankPresets.save(player, 1);
		inventory.setItem(0, new ItemStack(Items.DIAMOND));
		for (int i = 0; i < 3; i++) {
			bank.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
		}
		// Three slots of 64 cobblestone (192 in total) leave no room for the diamond, so the load
		// is refused.
		helper.assertTrue(BankPresets.load(player, bank, 3, 1).startsWith("Not enough"),
			"full-bank restore is rejected");
		helper.assertValueEqual(count(inventory, Items.DIAMOND), 1, "full bank cannot lose inventory");
		helper.assertValueEqual(count(bank, Items.COBBLESTONE), 192, "full bank cannot lose stored items");

		var cursed = new ItemStack(Items.IRON_HELMET);
		cursed.enchant(player.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
			.getHolderOrThrow(Enchantments.BINDING_CURSE), 1);
		inventory.clearContent();
		bank.clearContent();
		// Slot 39 is the head armour slot. Because preset 1 is empty, loading it would remove the
		// helmet, and binding curse makes the slot refuse pickup.
		inventory.setItem(39, cursed);
		result = BankPresets.load(player, bank, 3, 1);
		helper.assertTrue(result.startsWith("This equipment"), "preset cannot remove binding armour");
		helper.assertTrue(inventory.getItem(39).is(Items.IRON_HELMET), "binding armour remains equipped");
		helper.succeed();
	}

	/**
	 * Sums every stack of the item regardless of slot position or stack size, so the tests compare
	 * totals rather than layout.
	 */
	private static int count(Container container, Item item) {
		int total = 0;
		for (int i = 0; i < container.getContainerSize(); i++) {
			if (container.getItem(i).is(item)) {
				total += container.getItem(i).getCount();
			}
		}
		return total;
	}
}
