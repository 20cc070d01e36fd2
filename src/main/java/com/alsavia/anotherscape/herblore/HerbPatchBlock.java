/*
 * Defines a farmland-type block that never dries out and that, through NeoForge's canSustainPlant
 * hook, turns every plant away. Random ticks replace the inherited drying and reverting logic. The
 * codec returns this same instance because the block has no extra configuration.
 */
package com.alsavia.anotherscape.herblore;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.TriState;

public final class HerbPatchBlock extends FarmBlock {
    public HerbPatchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<FarmBlock> codec() {
        // A unit codec encodes nothing and always decodes to this instance.
        return MapCodec.unit(this);
    }

    // Keeps the patch fully hydrated at all times.
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        // 7 is the top of the MOISTURE range 0 to 7. The check skips a redundant setBlock, and not
        // calling super means the block never reverts to dirt.
        if (state.getValue(MOISTURE) != 7) {
            // UPDATE_CLIENTS sends the change to clients without triggering neighbour updates.
            level.setBlock(position, state.setValue(MOISTURE, 7), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public TriState canSustainPlant(BlockState state,
                                     BlockGetter level,
                                     BlockPos soilPosition,
                                     Direction facing,
                                     BlockState plant) {
        // FALSE refuses every plant on every face, whatever the plant's own placement rules are.
        return TriState.FALSE;
    }
}
