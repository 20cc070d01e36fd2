/*
 * Keeps three whole-inventory snapshots per player in persistent NBT and restores one by drawing
 * matching items from the bank and the player's current inventory. Saving serialises a copy of
 * every slot under the preset index. Loading works only on copies. It claims each saved stack from
 * a pooled list, checks that each changed equipment slot may be altered, and puts leftover carried
 * items back into the bank. Bank and inventory are written only after every check passes, so each
 * failure message means nothing moved.
 */
package com.alsavia.anotherscape.economy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

final class BankPresets {
	static final String TAG = "AnotherscapeBankPresets";

	private BankPresets() {}

	static String save(ServerPlayer player, int preset) {
		// Presets are indexed 0 to 2 internally, and the messages show them numbered from 1.
		if (preset < 0 || preset >= 3) {
			return "Unknown preset.";
		}
		// getCompound returns a detached empty tag when the key is absent, which is why the root
		// is put back afterwards.
		var root = player.getPersistentData().getCompound(TAG);
		var tag = new CompoundTag();

		var snapshot = NonNullList.withSize(player.getInventory().getContainerSize(), ItemStack.EMPTY);
		for (int i = 0; i < snapshot.size(); i++) {
			snapshot.set(i, player.getInventory().getItem(i).copy());
		}
		// Passing true writes the Items list even when every slot is empty, so a preset saved from
		// an empty inventory still exists and loads as "carry nothing".
		ContainerHelper.saveAllItems(tag, snapshot, true, player.registryAccess());
		root.put(Integer.toString(preset), tag);
		player.getPersistentData().put(TAG, root);
		return "Saved preset " + (preset + 1) + " (inventory, armour and offhand).";
	}

	static String load(ServerPlayer player, SimpleContainer bank, int capacity, int preset) {
		var root = player.getPersistentData().getCompound(TAG);
		if (preset < 0 || preset >= 3 || !root.contains(Integer.toString(preset))) {
			return "Save this preset first.";
		}
		var inventory = player.getInventory();
		var source = NonNullList.withSize(inventory.getContainerSize(), ItemStack.EMPTY);
		ContainerHelper.loadAllItems(root.getCompound(Integer.toString(preset)), source, player.registryAccess());

		// The pool holds copies of bank slots at indices 0 to capacity-1 and copies of inventory
		// slots after them. Claims shrink these copies, never the live stacks.
		List<ItemStack> stacks = new ArrayList<>();
		for (int i = 0; i < capacity; i++) {
			stacks.add(bank.getItem(i).copy());
		}
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			stacks.add(inventory.getItem(i).copy());
		}
		for (int i = 0; i < source.size(); i++) {
			var desired = source.get(i);
			if (desired.isEmpty()) {
				continue;
			}
			int needed = desired.getCount();
			var exact = ItemStack.EMPTY;
			for (int offset = 0; offset < stacks.size(); offset++) {
				// Starting at capacity searches carried items before banked ones. For example,
				// with capacity 3 and a 41-slot inventory, offset 0 is pool index 3 (inventory
				// slot 0), and offset 41 wraps to index 0 (bank slot 0).
				var candidate = stacks.get((offset + capacity) % stacks.size());
				if (candidate.isEmpty() || !samePresetItem(desired, candidate)) {
					continue;
				}
				int taken = Math.min(needed, candidate.getCount());
				if (exact.isEmpty()) {
					// The restored stack copies the first matching candidate, so worn equipment
					// comes back with its current damage rather than the saved damage.
					exact = candidate.copyWithCount(desired.getCount());
				}
				candidate.shrink(taken);
				needed -= taken;
				if (needed == 0) {
					break;
				}
			}
			if (needed > 0) {
				return "Missing " + needed + " x " + desired.getHoverName().getString()
					+ " with the saved components. Nothing moved.";
			}
			source.set(i, exact);
		}

		// Only player-inventory slots whose contents would change are checked. A stack that cannot
		// be picked up, or a replacement the slot refuses or cannot hold at that count, aborts the
		// load.
		for (var slot : player.inventoryMenu.slots) {
			if (slot.container != inventory) {
				continue;
			}
			int container = slot.getContainerSlot();
			if (container < 0 || container >= source.size() || ItemStack.matches(inventory.getItem(container), source.get(container))) {
				continue;
			}
			if (!inventory.getItem(container).isEmpty() && !slot.mayPickup(player)
				|| !source.get(container).isEmpty()
					&& (!slot.mayPlace(source.get(container)) || source.get(container).getCount() > slot.getMaxStackSize(source.get(container)))) {
				return "This equipment cannot currently be changed.";
			}
		}
		// The pool tail now holds whatever carried items were not claimed. Each one is merged into
		// the bank prefix in place, and anything left over aborts the load.
		for (int i = capacity; i < stacks.size(); i++) {
			var remainder = stacks.get(i);
			if (bank instanceof BankContainer) {
				BankContainer.insert(stacks, capacity, remainder);
			} else {
				insert(stacks, capacity, remainder, bank.getMaxStackSize());
			}
			if (!remainder.isEmpty()) {
				return "Not enough bank space. Nothing moved.";
			}
		}

		// These are the first writes to live state.
		for (int i = 0; i < capacity; i++) {
			bank.getItems().set(i, stacks.get(i));
		}
		for (int i = 0; i < source.size(); i++) {
			inventory.setItem(i, source.get(i).copy());
		}
		bank.setChanged();
		inventory.setChanged();
		player.inventoryMenu.broadcastChanges();
		return "Loaded preset " + (preset + 1) + ".";
	}

	private static boolean samePresetItem(ItemStack desired, ItemStack candidate) {
		if (ItemStack.isSameItemSameComponents(desired, candidate)) {
			return true;
		}
		// Worn damageable equipment cannot match a sealed snapshot exactly. Relax
		// only damage for non-stacking items; every other component remains exact
		// and no equipped item is repaired or replaced.
		if (!desired.isDamageableItem() || desired.getMaxStackSize() != 1) {
			return false;
		}
		// The damage component is stripped from copies, so neither real stack is altered by the
		// comparison.
		var expected = desired.copy();
		var actual = candidate.copy();
		expected.remove(DataComponents.DAMAGE);
		actual.remove(DataComponents.DAMAGE);
		return ItemStack.isSameItemSameComponents(expected, actual);
	}

	/**
	 * Fills the bank part of the pool in two passes: first it tops up stacks with the same item
	 * and components, then it fills empty slots, each limited by the smaller of max and the item's
	 * stack size. For example, with max 64, a remainder of 10 onto a 60-count stack adds 4, and
	 * the other 6 go into the first empty slot. The remainder is shrunk in place.
	 */
	private static boolean insert(List<ItemStack> stacks, int capacity, ItemStack remainder, int max) {
		for (int i = 0; i < capacity && !remainder.isEmpty(); i++) {
			var target = stacks.get(i);
			if (target.isEmpty() || !ItemStack.isSameItemSameComponents(remainder, target)) {
				continue;
			}
			int room = Math.min(remainder.getCount(), Math.min(max, target.getMaxStackSize()) - target.getCount());
			if (room > 0) {
				target.grow(room);
				remainder.shrink(room);
			}
		}
		for (int i = 0; i < capacity && !remainder.isEmpty(); i++) {
			if (stacks.get(i).isEmpty()) {
				int amount = Math.min(remainder.getCount(), Math.min(max, remainder.getMaxStackSize()));
				stacks.set(i, remainder.copyWithCount(amount));
				remainder.shrink(amount);
			}
		}
		return remainder.isEmpty();
	}
}
