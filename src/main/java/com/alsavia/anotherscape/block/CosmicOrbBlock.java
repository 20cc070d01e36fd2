/*
 * Block-entity block whose own model is not drawn and whose VARIANT (0 to 7) is fixed by its
 * position. getStateForPlacement asks SpawnCosmicOrbLayout for the variant at the clicked
 * coordinates. visualSeed forwards to the same layout, so both values are computed from x, y and z
 * alone.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.block.entity.CosmicOrbBlockEntity;
import com.alsavia.anotherscape.world.SpawnCosmicOrbLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class CosmicOrbBlock extends BaseEntityBlock {
    public static final int VARIANT_COUNT = 8;
    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, VARIANT_COUNT - 1);

    public CosmicOrbBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(VARIANT, 0));
    }

    @Override
    protected MapCodec<CosmicOrbBlock> codec() {
        // The codec carries no fields and yields this instance.
        return MapCodec.unit(this);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE tells the game not to render a block model for this state.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        // The layout must return 0 to 7; any other value makes setValue throw
        // IllegalArgumentException.
        return defaultBlockState().setValue(VARIANT, variantAt(pos.getX(), pos.getY(), pos.getZ()));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(VARIANT);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed orb gets its own CosmicOrbBlockEntity for this position and state.
        return new CosmicOrbBlockEntity(pos, state);
    }

    public static int variantAt(int x, int y, int z) {
        return SpawnCosmicOrbLayout.variantAt(x, y, z);
    }

    public static long visualSeed(int x, int y, int z) {
        return SpawnCosmicOrbLayout.visualSeed(x, y, z);
    }
}
