/*
 * Defines a block without state or block entity whose only override is its outline shape.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Decorative Ice Barrage ice. It has no collision and is replaced or broken like snow.
 */
public final class IceBarrageBlock extends Block {
    /**
     * Inset one pixel from each side, so it is 14 pixels wide in x and z, and 14 pixels tall.
     */
    private static final VoxelShape SHAPE = Block.box(1.0, 0.0, 1.0, 15.0, 14.0, 15.0);

    public IceBarrageBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape serves every state, since the block declares no properties.
        return SHAPE;
    }
}
