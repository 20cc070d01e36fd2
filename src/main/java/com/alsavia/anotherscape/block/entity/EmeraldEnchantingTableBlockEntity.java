package com.alsavia.anotherscape.block.entity;

import com.alsavia.anotherscape.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Marks an emerald enchanting table for its renderer. The enchanting state lives in the menu, so
 * the block entity stores nothing.
 */
public final class EmeraldEnchantingTableBlockEntity extends BlockEntity {
	public EmeraldEnchantingTableBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.EMERALD_ENCHANTING_TABLE.get(), pos, state);
	}
}
