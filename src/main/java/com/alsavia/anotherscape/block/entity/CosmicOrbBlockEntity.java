/*
 * Block entity with no state or behaviour of its own; it only ties a position and block state to
 * the registered COSMIC_ORB block entity type.
 */
package com.alsavia.anotherscape.block.entity;

import com.alsavia.anotherscape.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class CosmicOrbBlockEntity extends BlockEntity {
	public CosmicOrbBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.COSMIC_ORB.get(), pos, state);
	}
}
