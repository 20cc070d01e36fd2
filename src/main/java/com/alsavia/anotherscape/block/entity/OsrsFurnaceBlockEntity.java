/*
 * A standard smelting furnace that uses the vanilla furnace menu and its data. The only added
 * behaviour is the display name: it reports a 2x blast furnace title whenever
 * KeldagrimBlastFurnace says that this level and position are active, and the normal furnace name
 * otherwise. The name is checked each time it is asked for.
 */
package com.alsavia.anotherscape.block.entity;

import com.alsavia.anotherscape.ModBlockEntities;
import com.alsavia.anotherscape.world.osrs.KeldagrimBlastFurnace;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class OsrsFurnaceBlockEntity extends AbstractFurnaceBlockEntity {
	public OsrsFurnaceBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.OSRS_FURNACE.get(), pos, state, RecipeType.SMELTING);
	}

	@Override
	protected Component getDefaultName() {
		if (KeldagrimBlastFurnace.isActive(getLevel(), getBlockPos())) {
			return Component.literal("Keldagrim Blast Furnace (2x)");
		}
		return Component.translatable("container.furnace");
	}

	@Override
	protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
		return new FurnaceMenu(containerId, inventory, this, this.dataAccess);
	}
}
