/*
 * Defines a crop block that resolves its seed item from a stored registry id and grows only on
 * plain dirt or vanilla farmland. Placement tests only the block underneath. Survival also needs
 * enough light and must be outside the OSRS map dimension, where the survival check always returns
 * false.
 */
package com.alsavia.anotherscape.herblore;

import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class HerbCropBlock extends CropBlock {
    private final ResourceLocation seedId;

    public HerbCropBlock(ResourceLocation seedId, BlockBehaviour.Properties properties) {
        super(properties);
        // Kept as an id, so the seed item is looked up in the registry on each call rather than
        // stored.
        this.seedId = seedId;
    }

    @Override
    protected ItemLike getBaseSeedId() {
        return BuiltInRegistries.ITEM.get(this.seedId);
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos position) {
        // Here the state is the block beneath; unlike canSurvive, light and dimension are not
        // checked at placement.
        return isSupportedSoil(state);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos position) {
        // Herb crops cannot exist inside the OSRS map dimension.
        if (level instanceof Level world && world.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return false;
        }
        // hasSufficientLight is inherited from CropBlock; the light check and the check on the
        // block directly below must both pass.
        return hasSufficientLight(level, position)
                && isSupportedSoil(level.getBlockState(position.below()));
    }

    private static boolean isSupportedSoil(BlockState state) {
        // state.is compares the exact block, so other FarmBlock subclasses such as HerbPatchBlock
        // do not count as supported soil.
        return state.is(Blocks.DIRT) || state.is(Blocks.FARMLAND);
    }
}
