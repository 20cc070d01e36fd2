/*
 * Shapeless repair for magic weapons. findRepairInput scans the grid once and accepts exactly one
 * damaged single weapon plus rune items, then passes the rune tallies to
 * MagicWeaponRuneRepairs.matchesCost. Both matches and assemble run the same scan, so assemble
 * checks the grid again on its own and returns an empty stack when it no longer qualifies.
 */
package com.alsavia.anotherscape.recipe;

import com.alsavia.anotherscape.ModRecipes;
import com.alsavia.anotherscape.item.MagicWeaponItem;
import com.alsavia.anotherscape.item.MagicWeaponRuneRepairs;
import com.alsavia.anotherscape.magic.RuneType;

import java.util.EnumMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class MagicWeaponRuneRepairRecipe extends CustomRecipe {
	public MagicWeaponRuneRepairRecipe(CraftingBookCategory category) {
		super(category);
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		return findRepairInput(input).weapon() != null;
	}

	@Override
	public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
		RepairInput repair = findRepairInput(input);
		if (repair.weapon() == null) {
			return ItemStack.EMPTY;
		}

		ItemStack repaired = repair.weapon().copy();
		repaired.setCount(1);
		// Repairs 5% of max durability, rounded up, and at least one point. Max damage 250 gives
		// (1250 + 99) / 100 = 13, so a weapon at damage 10 ends at 0 because the result is floored
		// at zero.
		int repairAmount = Math.max(1, (repaired.getMaxDamage() * 5 + 99) / 100);
		repaired.setDamageValue(Math.max(0, repaired.getDamageValue() - repairAmount));
		return repaired;
	}

	@Override
	public boolean canCraftInDimensions(int width, int height) {
		// Only grids with nine or more slots, such as 3x3, can hold this recipe, so the 2x2 grid
		// is refused.
		return width * height >= 9;
	}

	@Override
	public RecipeSerializer<?> getSerializer() {
		return ModRecipes.MAGIC_WEAPON_RUNE_REPAIR.get();
	}

	private static RepairInput findRepairInput(CraftingInput input) {
		ItemStack weapon = null;
		EnumMap<RuneType, Integer> suppliedRunes = new EnumMap<>(RuneType.class);

		for (int slot = 0; slot < input.size(); slot++) {
			ItemStack stack = input.getItem(slot);
			if (stack.isEmpty()) {
				continue;
			}

			if (stack.getItem() instanceof MagicWeaponItem) {
				// A second weapon, a stacked weapon or an undamaged one makes the whole grid
				// invalid instead of being skipped.
				if (weapon != null || stack.getCount() != 1 || stack.getDamageValue() <= 0) {
					return RepairInput.INVALID;
				}
				weapon = stack;
				continue;
			}

			RuneType rune = RuneType.fromStack(stack);
			// Any non-empty stack that is neither a magic weapon nor a rune rejects the grid.
			if (rune == null) {
				return RepairInput.INVALID;
			}
			// Each rune slot counts as one rune, whatever its stack size.
			suppliedRunes.merge(rune, 1, Integer::sum);
		}

		return weapon != null && MagicWeaponRuneRepairs.matchesCost(weapon, suppliedRunes)
			? new RepairInput(weapon)
			: RepairInput.INVALID;
	}

	/**
	 * A null weapon marks a grid that does not match, and INVALID is the shared instance for that
	 * case.
	 */
	private record RepairInput(ItemStack weapon) {
		private static final RepairInput INVALID = new RepairInput(null);
	}
}
