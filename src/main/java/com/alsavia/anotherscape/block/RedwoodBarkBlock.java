package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The cuttable bark of a Woodcutting Guild redwood. RedwoodGatheringEvents sets DEPLETED when the
 * bark is cut and clears it when it grows back.
 */
public final class RedwoodBarkBlock extends Block {
    public static final BooleanProperty DEPLETED = BooleanProperty.create("depleted");

    public RedwoodBarkBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(DEPLETED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DEPLETED);
    }
}
