/*
 * A three-lane smelter that shares one fuel slot: slots 0–2 are lane inputs, slot 3 is fuel, and
 * lane n writes to output slot 4 + n. Each server tick serverTick counts down the shared burn
 * timer, lights new fuel only when some lane can cook and ProductionSkills allows the burn, then
 * advances each cookable lane's own timer and calls finishCooking when it reaches the recipe time.
 * canCook and finishCooking both look up the lane's recipe through recipeFor and assemble its
 * result. Burn and per-lane cook timers are saved to NBT, and setItem restarts a lane's timers
 * when its input item changes.
 */
package com.alsavia.anotherscape.block.entity;

import com.alsavia.anotherscape.ModBlockEntities;
import com.alsavia.anotherscape.skill.ProductionSkills;
import com.alsavia.anotherscape.skill.SkillGameplayEvents;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class EstateTripleRangeBlockEntity extends BaseContainerBlockEntity {
	public static final int LANE_COUNT = 3;
	public static final int FUEL_SLOT = 3;
	public static final int FIRST_OUTPUT_SLOT = 4;
	/**
	 * Nine slots: three inputs, one fuel and three outputs (4–6), plus slots 7 and 8, which the
	 * tick logic never reads and the menu hides.
	 */
	private static final int CONTAINER_SIZE = 9;
	private NonNullList<ItemStack> items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
	/**
	 * Indexed by lane (0–2); progress counts lit ticks spent on the current input item.
	 */
	private final int[] cookingProgress = new int[LANE_COUNT];
	private final int[] cookingTotalTime = new int[LANE_COUNT];
	/**
	 * litTime is the number of ticks left on the shared fuel; litDuration keeps the full burn time
	 * of the last fuel lit and is only saved and loaded.
	 */
	private int litTime;
	private int litDuration;

	public EstateTripleRangeBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.ESTATE_TRIPLE_RANGE.get(), pos, state);
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, EstateTripleRangeBlockEntity range) {
		boolean changed = false;
		// The countdown runs before the relight check, so a lane can keep cooking without an idle
		// tick when the timer reaches zero and more fuel is waiting.
		if (range.litTime > 0) {
			range.litTime--;
			changed = true;
		}

		// Fuel is lit only when at least one lane could use it, so an idle range does not burn
		// through its fuel slot.
		boolean hasCookableLane = false;
		for (int lane = 0; lane < LANE_COUNT; lane++) {
			if (range.canCook(level, lane, range.recipeFor(level, lane))) {
				hasCookableLane = true;
				break;
			}
		}
		if (range.litTime <= 0 && hasCookableLane && ProductionSkills.mayBurn(range, range.items.get(FUEL_SLOT))) {
			// A stack with no smelting burn time returns 0 and is left in the slot unconsumed.
			int burnDuration = range.items.get(FUEL_SLOT).getBurnTime(RecipeType.SMELTING);
			if (burnDuration > 0) {
				range.litTime = burnDuration;
				range.litDuration = burnDuration;
				range.consumeFuel();
				changed = true;
			}
		}

		for (int lane = 0; lane < LANE_COUNT; lane++) {
			Optional<RecipeHolder<SmeltingRecipe>> recipe = range.recipeFor(level, lane);
			// Checking litTime after the relight step lets newly lit fuel cook on the same tick.
			if (range.litTime > 0 && range.canCook(level, lane, recipe)) {
				int total = recipe.orElseThrow().value().getCookingTime();
				// The shared furnace burn timer funds every lane; each lane has its own cook timer.
				range.cookingTotalTime[lane] = Math.max(1, total);
				range.cookingProgress[lane]++;
				changed = true;
				// Example: with a 200-tick recipe, the lane finishes on its 200th lit tick and
				// then starts again from 0 for the next input item.
				if (range.cookingProgress[lane] >= range.cookingTotalTime[lane]) {
					range.finishCooking(level, lane, recipe.orElseThrow());
					range.cookingProgress[lane] = 0;
				}
			} else if (range.cookingProgress[lane] != 0) {
				range.cookingProgress[lane] = 0;
				changed = true;
			}
		}

		if (changed) {
			setChanged(level, pos, state);
		}
	}

	/**
	 * Returns empty for an empty input slot without querying the recipe manager; serverTick calls
	 * this twice per lane each tick.
	 */
	private Optional<RecipeHolder<SmeltingRecipe>> recipeFor(Level level, int lane) {
		ItemStack input = items.get(lane);
		return input.isEmpty()
				? Optional.empty()
				: level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(input), level);
	}

	/**
	 * True only when the lane has an input, a recipe with a non-empty result that ProductionSkills
	 * lets this range produce, and room in the lane's own output slot.
	 */
	private boolean canCook(Level level, int lane, Optional<RecipeHolder<SmeltingRecipe>> recipe) {
		if (items.get(lane).isEmpty() || recipe.isEmpty()) {
			return false;
		}
		ItemStack result = recipe.orElseThrow().value().assemble(new SingleRecipeInput(items.get(lane)), level.registryAccess());
		if (result.isEmpty() || !ProductionSkills.mayProduce(this, result)) {
			return false;
		}
		ItemStack output = items.get(FIRST_OUTPUT_SLOT + lane);
		if (output.isEmpty()) {
			return true;
		}
		// Example: output 60 of the same item plus a result of 1 gives 61, which fits under 64; an
		// output of 64 blocks the lane. The cap is the smaller of the item's and the container's
		// stack limit.
		return ItemStack.isSameItemSameComponents(output, result)
				&& output.getCount() + result.getCount() <= Math.min(output.getMaxStackSize(), getMaxStackSize());
	}

	/**
	 * Relies on canCook having passed this tick, so the output slot is empty or can take the whole
	 * result.
	 */
	private void finishCooking(Level level, int lane, RecipeHolder<SmeltingRecipe> recipe) {
		ItemStack input = items.get(lane);
		ItemStack result = recipe.value().assemble(new SingleRecipeInput(input), level.registryAccess());
		ItemStack output = items.get(FIRST_OUTPUT_SLOT + lane);
		if (output.isEmpty()) {
			// The slot gets a copy, so the stack passed to the award call below is not the one
			// stored in the container.
			items.set(FIRST_OUTPUT_SLOT + lane, result.copy());
		} else {
			output.grow(result.getCount());
		}
		input.shrink(1);
		// With no operator the item is still smelted, but no skill reward is given.
		ServerPlayer player = ProductionSkills.operator(this);
		if (player != null) {
			SkillGameplayEvents.awardSmeltedOutput(player, result);
		}
	}

	/**
	 * The crafting remainder is read before the shrink, because the stack may be empty afterwards;
	 * it replaces the fuel only when the last item was used.
	 */
	private void consumeFuel() {
		ItemStack fuel = items.get(FUEL_SLOT);
		ProductionSkills.fuelConsumed(this, fuel);
		ItemStack remainder = fuel.hasCraftingRemainingItem() ? fuel.getCraftingRemainingItem() : ItemStack.EMPTY;
		fuel.shrink(1);
		if (fuel.isEmpty() && !remainder.isEmpty()) {
			items.set(FUEL_SLOT, remainder);
		}
	}

	/**
	 * Output slots (and slots 7–8) refuse everything, fuel needs a smelting burn time, and lane
	 * inputs need a matching smelting recipe, or any item while the range has no level.
	 */
	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		if (slot >= FIRST_OUTPUT_SLOT) {
			return false;
		}
		if (slot == FUEL_SLOT) {
			return stack.getBurnTime(RecipeType.SMELTING) > 0;
		}
		return slot >= 0 && slot < LANE_COUNT && (level == null || level.getRecipeManager()
				.getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), level).isPresent());
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		ItemStack previous = getItem(slot);
		super.setItem(slot, stack);
		// Adding more of the same item keeps progress; only a different item or different
		// components restarts the lane.
		if (slot >= 0 && slot < LANE_COUNT && !ItemStack.isSameItemSameComponents(previous, stack)) {
			cookingProgress[slot] = 0;
			cookingTotalTime[slot] = 0;
		}
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// A fresh list ensures that slots missing from the tag load as empty instead of keeping
		// old stacks; missing int keys read as 0.
		items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
		ContainerHelper.loadAllItems(tag, items, registries);
		litTime = tag.getInt("BurnTime");
		litDuration = tag.getInt("BurnDuration");
		for (int lane = 0; lane < LANE_COUNT; lane++) {
			cookingProgress[lane] = tag.getInt("CookTime" + lane);
			cookingTotalTime[lane] = tag.getInt("CookTimeTotal" + lane);
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		ContainerHelper.saveAllItems(tag, items, registries);
		tag.putInt("BurnTime", litTime);
		tag.putInt("BurnDuration", litDuration);
		for (int lane = 0; lane < LANE_COUNT; lane++) {
			// Keys are CookTime0–2 and CookTimeTotal0–2, matching the names read in
			// loadAdditional.
			tag.putInt("CookTime" + lane, cookingProgress[lane]);
			tag.putInt("CookTimeTotal" + lane, cookingTotalTime[lane]);
		}
	}

	@Override
	public int getContainerSize() {
		return CONTAINER_SIZE;
	}

	@Override
	protected NonNullList<ItemStack> getItems() {
		return items;
	}

	@Override
	protected void setItems(NonNullList<ItemStack> items) {
		this.items = items;
	}

	@Override
	protected Component getDefaultName() {
		return Component.literal("Estate Triple Range: 3 inputs | fuel | 3 outputs");
	}

	@Override
	protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
		return new TripleRangeMenu(containerId, inventory, this);
	}

	private static final class TripleRangeMenu extends ChestMenu {
		private TripleRangeMenu(int containerId, Inventory inventory, EstateTripleRangeBlockEntity range) {
			// Builds a one-row generic chest layout, then replaces its nine container slots so
			// placement follows this range's rules.
			super(MenuType.GENERIC_9x1, containerId, inventory, range, 1);
			for (int slot = 0; slot < CONTAINER_SIZE; slot++) {
				int rangeSlot = slot;
				// Slots sit 18 pixels apart from x = 8, so slot 3 is drawn at x = 62.
				Slot replacement = new Slot(range, slot, 8 + slot * 18, 18) {
					@Override
					public boolean mayPlace(ItemStack stack) {
						return range.canPlaceItem(rangeSlot, stack);
					}

					@Override
					public boolean mayPickup(Player player) {
						// Slots 7 and 8 can neither be taken from nor shown.
						return rangeSlot < 7;
					}

					@Override
					public boolean isActive() {
						return rangeSlot < 7;
					}
				};
				// slots.set skips the index assignment that addSlot normally does, so the index is
				// set by hand to keep menu and container positions aligned.
				replacement.index = slot;
				slots.set(slot, replacement);
			}
		}
	}
}
