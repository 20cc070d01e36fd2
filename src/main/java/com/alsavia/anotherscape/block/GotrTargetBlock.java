package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.minigame.GuardiansOfTheRiftTarget;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Invisible click target over a Guardians of the Rift station. TARGET names the station;
 * GuardiansOfTheRiftEvents reads it when the block is right-clicked.
 */
public final class GotrTargetBlock extends Block {
    public static final EnumProperty<GuardiansOfTheRiftTarget> TARGET = EnumProperty.create("target", GuardiansOfTheRiftTarget.class);

    public GotrTargetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(TARGET, GuardiansOfTheRiftTarget.REWARDS));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The station itself is drawn by the map assets; this block only takes the click.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TARGET);
    }
}
